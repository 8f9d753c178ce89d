/*
 * Loading row whose progress bar can be shown or hidden after binding. populateLayout keeps the
 * bound ProgressBar, and setVisible updates it directly.
 */
package com.cyletix.vula.recycler.items;

import android.view.View;
import android.widget.ProgressBar;

import com.cyletix.vula.R;
import com.cyletix.vula.recycler.OnRecyclerViewItemClickListener;

public class SpinnerItem extends RecyclerItem {

    private boolean visible;
    /**
     * The last bound bar, null until the first bind. Until then setVisible only stores the flag,
     * which the next populateLayout applies.
     */
    private ProgressBar progressBar;

    public SpinnerItem(boolean visible) {
        this.visible = visible;
    }
    @Override
    public int getType() {
        return RecyclerItemEnum.getType(SpinnerItem.class);
    }

    public static int getLayoutId() {
        return R.layout.loading_item;
    }

    @Override
    public void populateLayout(View v, String searchWord, final OnRecyclerViewItemClickListener listener) {

        progressBar = (ProgressBar) v.findViewById(R.id.spinner);
        progressBar.setVisibility(visible? View.VISIBLE : View.GONE);

    }

    public void setVisible(boolean visible){
        this.visible = visible;
        if (this.progressBar!=null)
            progressBar.setVisibility(visible? View.VISIBLE : View.GONE);
    }

}
