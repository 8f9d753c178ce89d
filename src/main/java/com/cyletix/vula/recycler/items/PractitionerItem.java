/*
 * Practice row for the select-user layout. showFullTeam is fixed to false, so any full-team link
 * in the layout is hidden on binding.
 */
package com.cyletix.vula.recycler.items;

import com.cyletix.vula.R;
import com.cyletix.vula.model.practice.Practice;

public class PractitionerItem extends PracticeItem {

    public PractitionerItem(Practice practice, boolean sameTeam){
        super();
        this.practice = practice;
        this.sameTeam = sameTeam;
        this.showFullTeam = false;
    }

    @Override
    public int getType() {
        return RecyclerItemEnum.getType(PractitionerItem.class);
    }

    public static int getLayoutId() {
        return R.layout.item_select_user;
    }

}
