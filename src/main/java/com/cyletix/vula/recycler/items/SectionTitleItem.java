/*
 * Non-interactive section header that writes its name into section_text and ignores the listener
 * and the search word.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;
import android.widget.TextView;

import com.cyletix.vula.R;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public class SectionTitleItem extends RecyclerItem {

    private String sectionName;

    public SectionTitleItem(String sectionName) {
        this.sectionName = sectionName;
    }
    @Override
    public int getType() {
        return RecyclerItemEnum.getType(SectionTitleItem.class);
    }

    public static int getLayoutId() {
        return R.layout.section_title;
    }

    @Override
    public void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener) {
        // A null name leaves the recycled view untouched, so it may still show an earlier
        // section's text.
        if(sectionName==null) return;

        TextView tvSectionName = (TextView) v.findViewById(R.id.section_text);

        // section header
        tvSectionName.setText(sectionName);

    }
}
