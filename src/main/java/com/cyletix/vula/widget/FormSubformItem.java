/*
 * Shows one entry of a FormSubform's list as a title with a delete button on a light turquoise
 * background. Whatever click listener it gets also goes to that button, so its owner hears both
 * kinds of click and sorts them by view ID.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

/**
 * An item listed in a {@link FormSubform}, with a title and a delete button.
 */
public class FormSubformItem extends LinearLayout {

    private ImageView mDeleteButton;
    private TextView mTitle;

    public FormSubformItem(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into this view so the delete button is nested inside it and the lookups below
        // can reach it.
        inflater.inflate(R.layout.widget_form_subform_item, this, true);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_light_turquoise));
        mTitle = (TextView) findViewById(R.id.title);
        mDeleteButton = (ImageView) findViewById(R.id.delete_button);
    }

    public FormSubformItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormSubformItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Both the row and the delete button report to the same listener; the button keeps its own
        // ID, which is how the receiver tells a delete from a plain tap.
        super.setOnClickListener(onClickListener);
        mDeleteButton.setOnClickListener(onClickListener);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
