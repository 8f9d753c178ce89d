/*
 * An ArrayAdapter that inflates generic_list_row for each position, or reuses the recycled row. It
 * does not write the item at that position into the view.
 */
package com.cyletix.vula.controller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cyletix.vula.R;

import java.util.List;

public class GenericListAdapter<T> extends ArrayAdapter<T> {

    public GenericListAdapter(Context context, List<T> objects) {
        super(context, R.layout.generic_list_row, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // The new view is inflated against the parent but not attached to it, as a list
            // adapter requires.
            view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generic_list_row, parent, false);
        } else {
            view = convertView;
        }
        return view;
    }
}
