/*
 * Base for list rows. Each row reports a view type id and fills a recycled view, wiring taps to an
 * optional listener.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;

import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public abstract class RecyclerItem {

    public abstract int getType();

    public abstract void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener);
}
