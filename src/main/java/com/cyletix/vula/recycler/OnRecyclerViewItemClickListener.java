/*
 * Callback that receives the tapped row item and an integer action code chosen by that item.
 */
package com.cyletix.vula.recycler;

import com.cyletix.vula.recycler.items.RecyclerItem;

public interface OnRecyclerViewItemClickListener {
    void onItemClick(RecyclerItem recyclerItem, int action);
}
