/*
 * Message-and-link row on the shared add-new-item layout. Its link starts the app's share flow
 * through VulaUtils.shareVula, and the click listener is never used.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public class ShareVulaItem extends RecyclerItem {

    private String message = null, linkText = null;

    public ShareVulaItem(String message, String linkText){
        this.message = message;
        this.linkText = linkText;
    }

    @Override
    public int getType() {
        return RecyclerItemEnum.getType(ShareVulaItem.class);
    }

    @Override
    public void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener) {
        TextView tvMessage = (TextView) v.findViewById(R.id.tv_message);
        TextView tvLink = (TextView) v.findViewById(R.id.tv_link);

        tvMessage.setText(message);
        tvLink.setText(linkText);

        // Only the link is wired, so taps elsewhere on the row do nothing. The view's current
        // context is passed, so sharing starts from the hosting screen.
        tvLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VulaUtils.shareVula(v.getContext());
            }
        });
    }

    public static int getLayoutId() {
        return R.layout.item_add_new_item;
    }
}
