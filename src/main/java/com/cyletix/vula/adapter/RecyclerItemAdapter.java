/*
 * Adapts a list of RecyclerItem objects in which each item decides its own view type and fills its
 * own view. onCreateViewHolder turns the view type into a layout through RecyclerItemEnum, and one
 * holder class hands binding to the item's populateLayout together with the current search query
 * and the adapter's click listener. The list is replaced or extended through addItems, and single
 * rows can be refreshed with notifyChanged.
 */
package com.cyletix.vula.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;
import com.cyletix.vula.recycler.items.RecyclerItem;
import com.cyletix.vula.recycler.items.RecyclerItemEnum;
import com.cyletix.vula.widget.BaseVulaRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RecyclerItemAdapter extends BaseVulaAdapter {

    private List<RecyclerItem> items = new ArrayList<>();
    private OnRecyclerViewItemClickListener listener = null;

    public RecyclerItemAdapter(){
        this(new ArrayList<RecyclerItem>(),null,null);
    }

    public RecyclerItemAdapter(final List<RecyclerItem> items, final String searchQuery, final OnRecyclerViewItemClickListener listener){
        if(items!=null){
            this.items.addAll(items);
        }
        this.searchQuery = searchQuery;
        this.listener = listener;
    }

    public void addItems(final List<RecyclerItem> items, final boolean replace, final String searchQuery) {
        if (replace) {
            this.items.clear();
        }
        if(items != null) {
            this.items.addAll(items);
        }
        this.searchQuery = searchQuery;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type value is also what onCreateViewHolder receives, so it must be a value
        // RecyclerItemEnum.fromInteger accepts.
        return this.items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(final BaseVulaRecyclerViewHolder holder, final int position) {
        holder.setTag(position);
        ((RecyclerItemViewHolder)holder).setup(this.items.get(position),this.searchQuery);
    }

    @Override
    public BaseVulaRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerItemEnum type = RecyclerItemEnum.fromInteger(viewType);
        View view = type.getLayout(parent.getContext(),parent);
        return new RecyclerItemViewHolder(view);
    }


    public class RecyclerItemViewHolder extends BaseVulaRecyclerViewHolder{
        View view;
        RecyclerItemViewHolder(final View view){
            super(view);
            this.view = view;
        }

        public void setup(final RecyclerItem item, final String query){
                // The item fills the held view itself, receiving the query and the adapter's
                // listener at each bind.
                item.populateLayout(this.view,query,listener);
        }
    }

    /**
     * Finds the item with indexOf, so equals decides the match; an item not in the list is ignored
     * and no row is refreshed.
     */
    public void notifyChanged(final RecyclerItem item){
        int index = this.items.indexOf(item);
        if(index>=0){
            notifyItemChanged(index);
        }
    }
}
