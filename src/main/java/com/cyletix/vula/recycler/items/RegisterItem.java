/*
 * Tappable row for a model entry. It shows the model's display name highlighted against the search
 * word, plus a hospital icon and an arrow that can each be hidden, and reports taps with action 0.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public class RegisterItem extends RecyclerItem {

    /**
     * Exposed through getBaseVulaModel, so the click listener can read which entry was tapped.
     */
    private BaseVulaModel baseVulaModel;
    private boolean showFacilityIcon;
    private boolean showArrow;

    public RegisterItem(BaseVulaModel baseVulaModel, boolean showArrow, boolean showFacilityIcon){
        this.baseVulaModel = baseVulaModel;
        this.showArrow = showArrow;
        this.showFacilityIcon = showFacilityIcon;
    }

    public BaseVulaModel getBaseVulaModel(){
        return this.baseVulaModel;
    }

    @Override
    public int getType() {
        return RecyclerItemEnum.getType(RegisterItem.class);
    }


    public static int getLayoutId() {
        return R.layout.item_facility;
    }

    @Override
    public void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener) {
        // A null model returns before binding, so a recycled view keeps its earlier text and click
        // listener.
        if (baseVulaModel == null) return;

        ImageView ivIcon = (ImageView) v.findViewById(R.id.img_facility_icon);
        TextView tvAreaName = (TextView) v.findViewById(R.id.text_facility_name);

        // Both flags are applied as VISIBLE or GONE on every bind, so a recycled row never keeps
        // another row's icon or arrow state.
        ivIcon.setVisibility(showFacilityIcon ? View.VISIBLE : View.GONE);
        ImageView imgArrow = (ImageView) v.findViewById(R.id.img_facility_arrow);
        imgArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        v.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onItemClick(RegisterItem.this, 0);
            }
        });
        ivIcon.setImageResource(R.drawable.ic_hospital);
        tvAreaName.setText(VulaUtils.highlightSearchedText(v.getContext(), baseVulaModel.getDisplayName(), searchWord));
        // Text color is reset to black on every bind instead of keeping whatever the recycled view
        // had.
        tvAreaName.setTextColor(v.getResources().getColor(android.R.color.black));

    }

}
