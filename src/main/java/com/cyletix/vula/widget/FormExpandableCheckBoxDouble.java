/*
 * A form row built around a FormCheckBox. Checking the box reveals a left and a right
 * FormTextField, and unchecking it hides them and clears their text. init inflates the layout into
 * this view, finds the child views, makes this view the checkbox's listener and starts collapsed.
 * Every check change clears both fields before passing the event to an optional outside listener.
 * Callers pick a field with LEFT or RIGHT.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FormExpandableCheckBoxDouble extends LinearLayout implements
        CompoundButton.OnCheckedChangeListener {

    /**
     * Position values used by getTextField and the setTextField methods to pick a field.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private FormCheckBox mCheckBox;

    private FormTextField mLeftTextField;
    private FormTextField mRightTextField;
    private LinearLayout mTextFieldsLayout;

    /**
     * Optional listener that gets each check change after this view has handled it; null means
     * nothing is forwarded.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangedListener;

    public FormExpandableCheckBoxDouble(Context context) {
        super(context);
        init();
    }

    public FormExpandableCheckBoxDouble(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormExpandableCheckBoxDouble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children to this layout, which the findViewById
        // lookups below depend on.
        inflater.inflate(R.layout.widget_form_expandable_check_box_double, this, true);

        int backgroundColor = ContextCompat.getColor(getContext(), android.R.color.white);
        setBackgroundColor(backgroundColor);
        setOrientation(VERTICAL);

        mCheckBox = findViewById(R.id.dropdown);

        mLeftTextField = findViewById(R.id.left_text_field);
        mRightTextField = findViewById(R.id.right_text_field);
        mTextFieldsLayout = findViewById(R.id.text_fields_layout);

        // Routes every check change through onCheckedChanged, which drives the fields' visibility.
        mCheckBox.setOnCheckedChangedListener(this);

        // Starts collapsed, which also empties both fields.
        setTextFieldsAreVisible(false);
    }

    public FormTextField getTextField(@Position int position) {
        FormTextField formTextField;

        switch (position) {
            case LEFT:
                formTextField = mLeftTextField;
                break;

            case RIGHT:
                formTextField = mRightTextField;
                break;

            // Any value other than LEFT or RIGHT returns the right field, so 5 gives
            // mRightTextField.
            default:
                formTextField = mRightTextField;
                break;
        }

        return formTextField;
    }

    //region OnCheckedChangeListener
    //=============================================================================================

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setTextFieldsAreVisible(isChecked);
        // Both fields are cleared on every change in either direction, so unchecking and then
        // rechecking does not bring back earlier text.
        setTextFieldText("", LEFT);
        setTextFieldText("", RIGHT);

        // The outside listener runs only after the fields have been shown or hidden and cleared.
        if (mOnCheckedChangedListener != null) {
            mOnCheckedChangedListener.onCheckedChanged(buttonView, isChecked);
        }
    }

    //endregion

    //region Public methods
    //=============================================================================================

    public void setOnCheckedChangedListener(
            CompoundButton.OnCheckedChangeListener listener) {
        this.mOnCheckedChangedListener = listener;
    }

    public void setText(String text) {
        mCheckBox.setText(text);
    }

    public void setTextFieldHint(String hint, @Position int position) {
        // Unlike getTextField, this method and the other setTextField methods ignore values other
        // than LEFT or RIGHT.
        switch (position) {
            case LEFT:
                mLeftTextField.setHint(hint);
                break;

            case RIGHT:
                mRightTextField.setHint(hint);
                break;
        }
    }

    public void setTextFieldInputType(int type, @Position int position) {
        switch (position) {
            case LEFT:
                mLeftTextField.setInputType(type);
                break;

            case RIGHT:
                mRightTextField.setInputType(type);
                break;
        }
    }

    public void setTextFieldText(String text, @Position int position) {
        switch (position) {
            case LEFT:
                mLeftTextField.setText(text);
                break;

            case RIGHT:
                mRightTextField.setText(text);
                break;
        }
    }

    public void setTextFieldsAreVisible(boolean isVisible) {
        // Hiding also wipes the text of both fields. Showing them leaves their text as it is.
        if (!isVisible) {
            mLeftTextField.setText(null);
            mRightTextField.setText(null);
        }

        mTextFieldsLayout.setVisibility(isVisible ? VISIBLE : GONE);
    }

    //endregion

    @Retention(RetentionPolicy.SOURCE)
    @interface Position {}
}
