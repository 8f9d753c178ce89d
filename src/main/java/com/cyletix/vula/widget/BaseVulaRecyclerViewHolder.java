/*
 * Base holder for RecyclerView rows. It passes search highlighting to VulaUtils and keeps an int
 * position reference in the item view's keyed tag.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;

public abstract class BaseVulaRecyclerViewHolder extends RecyclerView.ViewHolder {
    public BaseVulaRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    protected SpannableString highlightSearchedText(Context context, String searchedText, String parentSearchedText) {
        return VulaUtils.highlightSearchedText(context, searchedText, parentSearchedText);
    }

    /**
     * Get UI Item Position reference
     */
    public int getTag() {
        // Returns -1 when no reference was stored; the cast expects the Integer written by setTag.
        if (itemView.getTag(R.string.recycler_tag_key) != null) {
            return (int) itemView.getTag(R.string.recycler_tag_key);
        }

        return -1;
    }

    /**
     * Set UI Item Position reference
     */
    public void setTag(int tag) {
        // Using a resource id as the key keeps this value apart from the view's plain tag.
        itemView.setTag(R.string.recycler_tag_key, tag);
    }
}
