/*
 * Attaches a DividerItemDecorator built from the app's list_item_divider drawable to a
 * RecyclerView, passing the given indexes on to the decorator.
 */
package com.cyletix.vula.util;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyletix.vula.R;
import com.cyletix.vula.widget.DividerItemDecorator;

import java.util.List;

public class DividerItemDecoratorUtil {
    public static void addDecorator(RecyclerView recyclerView, List<Integer> emptyItemIndexes){
        recyclerView.addItemDecoration(new DividerItemDecorator(ContextCompat
                .getDrawable(recyclerView.getContext(), R.drawable.list_item_divider), emptyItemIndexes));
    }
}
