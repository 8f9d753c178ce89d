/*
 * A dropdown of UserType items, which shows and reports each item by its getName() value.
 */
package com.cyletix.vula.controller.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyletix.vula.model.user.UserType;

import java.util.List;

public class UserTypesAdapter extends BaseFormDropdownAdapter<UserType> {

    public UserTypesAdapter(Context context, List<UserType> objects) {
        super(context, objects);
    }

    @Override
    public String getDisplayText(int selectedPosition) {
        // A null item at this position would throw a NullPointerException here and in getView.
        return getItem(selectedPosition).getName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        UserType object = getItem(position);
        ((TextView) view).setText(object.getName());

        return view;
    }
}
