/*
 * A dropdown of the number strings "0" to "109". It is only created through build, because the
 * constructor is private.
 */
package com.cyletix.vula.controller.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BurningManDropdownAdapter extends BaseFormDropdownAdapter<String> {

    private BurningManDropdownAdapter(Context context, List<String> items) {
        super(context, items);
    }

    public static BurningManDropdownAdapter build(Context context) {
        List<String> list = new ArrayList<>();
        // Adds 110 entries, from "0" to "109", so each position equals its displayed number.
        for(int i = 0; i < 110; i++) {
            list.add("" + i);
        }
        return new BurningManDropdownAdapter(context, list);
    }

    @Override
    public String getDisplayText(int selectedPosition) {
        return getItem (selectedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The cast requires the root of widget_form_dropdown_item to be a TextView.
        String object = getItem(position);
        ((TextView) view).setText(object);

        return view;
    }
}
