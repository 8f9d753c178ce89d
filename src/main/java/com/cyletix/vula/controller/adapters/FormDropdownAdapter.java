/*
 * A dropdown adapter for a caller-supplied list of strings, which shows each string as-is in both
 * the field and getDisplayText.
 */
package com.cyletix.vula.controller.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class FormDropdownAdapter extends BaseFormDropdownAdapter<String> {

    public FormDropdownAdapter(Context context, List<String> objects) {
        super(context, objects);
    }

    @Override
    public String getDisplayText(int selectedPosition) {
        return getItem (selectedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        String object = getItem(position);
        ((TextView) view).setText(object);

        return view;
    }
}
