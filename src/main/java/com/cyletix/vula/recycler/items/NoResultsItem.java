/*
 * Placeholder row that writes a single message into tv_message of the empty-item layout and sets
 * up no click handling.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public class NoResultsItem extends RecyclerItem
{
    private String text;

    public NoResultsItem(String text) {
        this.text = text;
    }
    @Override
    public int getType() {
        return RecyclerItemEnum.getType(NoResultsItem.class);
    }

    public static int getLayoutId() {
        return R.layout.item_empty_item;
    }

    @Override
    public void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener) {
        // Null text skips binding entirely, so the view keeps whatever it already showed, possibly
        // text from another row.
        if (text == null) return;

        TextView tvMessage = (TextView) v.findViewById(R.id.tv_message);
        tvMessage.setText(text);
    }

}
