/*
 * Practice row for the on-call layout, where the caller decides whether the full-team link may
 * appear. The view type id comes from RecyclerItemEnum through its class.
 */
package com.cyletix.vula.recycler.items;

import com.cyletix.vula.R;
import com.cyletix.vula.model.practice.Practice;

public class PracticeOnCallItem extends PracticeItem {

    public PracticeOnCallItem(Practice practice, boolean sameTeam, boolean showFullTeam) {
        super();
        this.practice = practice;
        this.sameTeam = sameTeam;
        this.showFullTeam = showFullTeam;
    }

    @Override
    public int getType() {
        return RecyclerItemEnum.getType(PracticeOnCallItem.class);
    }

    public static int getLayoutId() {
        return R.layout.item_practice_on_call;
    }
}
