/*
 * Abstract RecyclerView adapter base for BaseVulaRecyclerViewHolder rows, holding a search query
 * for subclasses.
 */
package com.cyletix.vula.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.widget.BaseVulaRecyclerViewHolder;

public abstract class BaseVulaAdapter extends RecyclerView.Adapter<BaseVulaRecyclerViewHolder> {

    protected String searchQuery;

}
