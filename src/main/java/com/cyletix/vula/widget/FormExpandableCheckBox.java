/*
 * A FormCheckBox with a FormTextField underneath that shows only while the box is checked. This
 * view listens to the check box itself, updates the text field first and then forwards the change
 * to an outside listener. Hiding the field also clears its text, so unchecking throws away
 * anything typed, and the field starts hidden and empty.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

public class FormExpandableCheckBox extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private FormCheckBox mCheckBox;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangedListener;
    private FormTextField mTextField;

    public FormExpandableCheckBox(Context context) {
        super(context);

        init();
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_form_expandable_check_box, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

        setOrientation(LinearLayout.VERTICAL);

        // Get view references
        mCheckBox = findViewById(R.id.dropdown);
        mTextField = findViewById(R.id.text_field);

        // Set listeners
        mCheckBox.setOnCheckedChangedListener(this);

        // Set initial values
        setTextFieldIsVisible(false);
    }

    /**
     * Returns the live field, so callers can read the typed text or change the field directly.
     */
    public FormTextField getTextField() {
        return mTextField;
    }

    /**
     * The field's visibility changes before the outside listener runs, so that listener already
     * sees the updated field and, when unchecked, its cleared text.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Update the visibility of the text field
        setTextFieldIsVisible(isChecked);

        // Disseminate the event
        if (mOnCheckedChangedListener != null) {
            mOnCheckedChangedListener.onCheckedChanged(buttonView, isChecked);
        }
    }

    public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        mOnCheckedChangedListener = listener;
    }

    public void setText(String text) {
        mCheckBox.setText(text);
    }

    public void setTextFieldHint(String hint) {
        mTextField.setHint(hint);
    }

    public void setTextFieldInputType(int inputType) {
        mTextField.setInputType(inputType);
    }

    /**
     * Text is cleared before hiding, so a later check shows an empty field; showing leaves any
     * existing text in place.
     */
    public void setTextFieldIsVisible(boolean isVisible) {
        if (!isVisible) {
            mTextField.setText(null);
        }
        mTextField.setIsVisible(isVisible);
    }

    public void setTextFieldText(String text) {
        mTextField.setText(text);
    }

    public FormExpandableCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FormExpandableCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }
}
