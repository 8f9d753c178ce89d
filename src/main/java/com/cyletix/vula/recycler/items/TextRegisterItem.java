/*
 * Facility-style row like RegisterItem, but built from a plain string. The text is highlighted
 * against the search word, the icon and arrow are optional, and taps report action 0 to the
 * listener.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public class TextRegisterItem extends RecyclerItem {

    private String text;
    private boolean showFacilityIcon;
    private boolean showArrow;

    public TextRegisterItem(String text, boolean showArrow, boolean showFacilityIcon){
        this.text = text;
        this.showArrow = showArrow;
        this.showFacilityIcon = showFacilityIcon;
    }


    @Override
    public int getType() {
        return RecyclerItemEnum.getType(TextRegisterItem.class);
    }


    public static int getLayoutId() {
        return R.layout.item_facility;
    }

    @Override
    public void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener) {
        // Null text returns before any view is touched, leaving a recycled row as it was.
        if (text == null) return;

        ImageView ivIcon = (ImageView) v.findViewById(R.id.img_facility_icon);
        TextView tvAreaName = (TextView) v.findViewById(R.id.text_facility_name);

        ivIcon.setVisibility(showFacilityIcon ? View.VISIBLE : View.GONE);
        ImageView imgArrow = (ImageView) v.findViewById(R.id.img_facility_arrow);
        imgArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        // The listener receives this item itself, but the string has no getter.
        v.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onItemClick(TextRegisterItem.this, 0);
            }
        });
        ivIcon.setImageResource(R.drawable.ic_hospital);
        tvAreaName.setText(VulaUtils.highlightSearchedText(v.getContext(), text, searchWord));
        // Color is forced to black on each bind, matching RegisterItem, which shares the same
        // layout.
        tvAreaName.setTextColor(v.getResources().getColor(android.R.color.black));
    }
}
