/*
 * Callback for a click on a list item, with the view, position and id.
 */
package com.cyletix.vula.util;

import android.view.View;

public interface OnRecyclerviewItemClickListener {
    void onItemClick(View view, int position, int id);
}
