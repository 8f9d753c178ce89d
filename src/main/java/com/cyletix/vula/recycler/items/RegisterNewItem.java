/*
 * Message-and-link row on the add-new-item layout. A tap on the link or anywhere on the row
 * reports action 0 to the listener, which may be null.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public class RegisterNewItem extends RecyclerItem {

    private String message = null, linkText = null;

    public RegisterNewItem(String message, String linkText){
        this.message = message;
        this.linkText = linkText;
    }

    @Override
    public int getType() {
        return RecyclerItemEnum.getType(RegisterNewItem.class);
    }

    @Override
    public void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener) {
        // There is no null guard here: a null message or link text simply shows as empty.
        TextView tvMessage = (TextView) v.findViewById(R.id.tv_message);
        TextView tvLink = (TextView) v.findViewById(R.id.tv_link);

        tvMessage.setText(message);
        tvLink.setText(linkText);

        // The link gets its own handler because a clickable child consumes its own taps, so the
        // row handler alone would not fire for them.
        tvLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(RegisterNewItem.this, 0);
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(RegisterNewItem.this, 0);
            }
        });
    }

    public static int getLayoutId() {
        return R.layout.item_add_new_item;
    }
}
