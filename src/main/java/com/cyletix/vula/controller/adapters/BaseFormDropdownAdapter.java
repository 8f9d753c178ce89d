/*
 * Base for the form's dropdown adapters. The layout passed to ArrayAdapter is simple_spinner_item,
 * which ArrayAdapter also uses for the open dropdown rows, while getView inflates
 * widget_form_dropdown_item for the closed field. Subclasses fill in the row text and supply
 * getDisplayText.
 */
package com.cyletix.vula.controller.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cyletix.vula.R;

import java.util.List;

public abstract class BaseFormDropdownAdapter<T> extends ArrayAdapter<T> {

    BaseFormDropdownAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_spinner_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled view is returned as-is, so subclasses must overwrite its text on every call.
        if (convertView == null) {
            view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_form_dropdown_item, parent, false);
        } else {
            view = convertView;
        }
        return view;
    }

    public abstract String getDisplayText(int selectedPosition);
}
