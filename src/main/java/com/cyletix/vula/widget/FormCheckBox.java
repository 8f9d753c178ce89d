/*
 * Wraps a check box and a plain text copy of its label in a white vertical layout, taking the
 * label from the first styleable attribute at inflation. In normal use the check box shows;
 * disable swaps it for the read-only text. setText keeps both views in step, so the swap never
 * shows a stale label.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

public class FormCheckBox extends LinearLayout {

    private Space mBottomSpace;
    private CheckBox mCheckBox;
    private TextView mCheckBoxResult;

    public FormCheckBox(Context context) {
        super(context);

        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // When built from code attrs is null, so the label is null unless the default style
        // supplies one; the string is copied out before recycle because the array must not be read
        // afterwards.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FormCheckBox, defStyle, 0);
        String text = typedArray.getString(0);
        typedArray.recycle();

        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_form_check_box, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

        setOrientation(LinearLayout.VERTICAL);

        // Get view references
        mCheckBox = findViewById(R.id.check_box);
        mCheckBoxResult = findViewById(R.id.check_box_result);
        mBottomSpace = findViewById(R.id.bottom_space);

        // Set initial values
        mCheckBox.setText(text);
        mCheckBoxResult.setText(text);
    }

    /**
     * One-way switch to a read-only look, since nothing in this class makes the check box or space
     * visible again.
     */
    public void disable() {
        mCheckBox.setVisibility(GONE);
        mBottomSpace.setVisibility(GONE);
        mCheckBoxResult.setVisibility(VISIBLE);
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public void setIsValidated(boolean isValidated) {
        // An unvalidated field gets the error background; passing true restores the white set in
        // init.
        int colour = isValidated ? android.R.color.white : R.color.background_field_validation_error;
        setBackgroundColor(ContextCompat.getColor(getContext(), colour));
    }

    /**
     * The listener goes on the inner CheckBox, so the buttonView it receives is that CheckBox, not
     * this layout.
     */
    public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckBox.setOnCheckedChangeListener(listener);
    }

    public void setText(String text) {
        mCheckBox.setText(text);
        mCheckBoxResult.setText(text);
    }

    public FormCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public FormCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }
}
