/*
 * Tappable heading row with an optional icon and arrow. Binding sets the visibility of both, shows
 * the hospital drawable and the heading text, and reports a row tap to the listener with action 0.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public class HeadingItem extends RecyclerItem {

    private String text;
    private boolean showIcon, showArrow;

    public HeadingItem(String text, boolean showArrow, boolean showIcon) {
        this.text = text;
        this.showArrow = showArrow;
        this.showIcon = showIcon;
    }
    @Override
    public int getType() {
        return RecyclerItemEnum.getType(HeadingItem.class);
    }

    public static int getLayoutId() {
        return R.layout.item_heading;
    }

    @Override
    public void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener) {
        // With null text the method returns before touching the view. A recycled view then keeps
        // what an earlier binding left on it, including its click listener.
        if (text == null) return;

        ImageView ivIcon = (ImageView) v.findViewById(R.id.img_heading_icon);
        TextView tvAreaName = (TextView) v.findViewById(R.id.text_heading_name);

        // Visibility is set in both directions on every bind, because a recycled view may still
        // hold the state of another heading.
        ivIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        ImageView imgArrow = (ImageView) v.findViewById(R.id.img_heading_arrow);
        imgArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        v.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onItemClick(HeadingItem.this, 0);
            }
        });
        ivIcon.setImageResource(R.drawable.ic_hospital);
        tvAreaName.setText(text);

    }

}
