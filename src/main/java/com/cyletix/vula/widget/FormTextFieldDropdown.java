/*
 * Combines a dropdown and a text field stacked vertically, with the text field hidden until the
 * dropdown selection's display text equals a trigger string set by the caller. init inflates the
 * layout, wires this object as the text field's focus listener and the dropdown's item-click
 * listener, then hides the field. Each click goes through onItemClick, which toggles the field and
 * then forwards the event to the caller's listener. Text watchers, hints and input type go to the
 * text field; the adapter, selection, displayed text and enabled state go to the dropdown;
 * validation state goes to both.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.controller.adapters.BaseFormDropdownAdapter;

/**
 * Set the trigger with setTriggerItem before users pick items, or the text field never appears
 * through a click.
 */
public class FormTextFieldDropdown extends BaseFormTextField implements View.OnFocusChangeListener, AdapterView.OnItemClickListener {
    private FormDropdown mDropdown;
    private FormTextField mTextField;

    /**
     * Compared by equals against the adapter's display text of the clicked position, so the match
     * is exact and case-sensitive.
     */
    private String mTriggerItem;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public FormTextFieldDropdown(Context context) {
        super(context);
        init(null, 0);
    }

    public FormTextFieldDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FormTextFieldDropdown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FormTextFieldDropdown, defStyle, 0);

        // Hints are read by position in the FormTextFieldDropdown styleable array; a missing
        // attribute yields null, which then goes to setHint.
        String dropdownHint = a.getString(1);

        String textFieldHint = a.getString(0);

        // Recycled before inflation because only the two strings are needed afterwards.
        a.recycle();

        // Inflate
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_form_text_field_dropdown, this, true);

        // Style
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        setOrientation(VERTICAL);

        // Get components
        mDropdown = (FormDropdown) findViewById(R.id.dropdown);
        mTextField = (FormTextField) findViewById(R.id.text_field);

        // Set values
        mDropdown.setHint(dropdownHint);
        mTextField.setHint(textFieldHint);

        // The field stays hidden when construction ends, whatever the hints are.
        mTextField.setOnFocusChangeListener(this);
        mDropdown.setOnItemClickListener(this);

        setTextFieldIsVisible(false);
    }

    @Override
    public void addTextChangedListener(TextWatcher aWatcher) {
        mTextField.addTextChangedListener(aWatcher);
    }

    /**
     * Sets the field GONE directly instead of calling setTextFieldIsVisible(false), so any typed
     * text is kept rather than cleared.
     */
    public void disable() {
        mDropdown.disable();
        mTextField.setVisibility(View.GONE);
    }

    public Object getSelectedItem() {
        return mDropdown.getSelectedItem();
    }

    public String getTriggerItem() {
        return mTriggerItem;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Forwards the text field's focus change to that view as a window focus change.
        v.dispatchWindowFocusChanged(hasFocus);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no trigger item set, a click doesn't toggle the field but still reaches
        // mOnItemClickListener.
        if (mTriggerItem == null) {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(parent, view, position, id);
            return;
        }

        // With no adapter the click returns here, so mOnItemClickListener is not called in this
        // case.
        BaseFormDropdownAdapter adapter = mDropdown.getAdapter();
        if (adapter == null)
            return;

        String displayText = adapter.getDisplayText(position);

        // For example, with trigger "Other", clicking "Other" shows the field, and clicking any
        // other item hides it and clears its text.
        setTextFieldIsVisible(mTriggerItem.equals(displayText));

        // Runs after the visibility change, so the caller's listener sees the field already shown
        // or hidden.
        if (mOnItemClickListener != null)
            mOnItemClickListener.onItemClick(parent, view, position, id);
    }

    @Override
    public void removeTextChangedListener(TextWatcher aWatcher) {
        mTextField.removeTextChangedListener(aWatcher);
    }

    public void setAdapter(BaseFormDropdownAdapter aAdapter) {
        mDropdown.setAdapter(aAdapter);
    }

    public void setBottomDividerIsVisible(boolean aBool) {
        mDropdown.setBottomDividerIsVisible(aBool);
    }

    public void setDropdownHint(String aHint) {
        mDropdown.setHint(aHint);
    }

    @Override
    public void setEnabled(boolean aEnabled) {
        // Only the dropdown is affected; the text field keeps its enabled state.
        mDropdown.setEnabled(aEnabled);
    }

    @Override
    public void setIsValidated(boolean aBool) {
        mDropdown.setIsValidated(aBool);
        mTextField.setIsValidated(aBool);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener aListener) {
        mOnItemClickListener = aListener;
    }

    public void setSelectedItemPosition(int aPosition) {
        mDropdown.setSelectedItemPosition(aPosition);
    }

    public void setText(String aText) {
        // Sets the dropdown's text, not the text field's; use setTextFieldText for the field.
        mDropdown.setText(aText);
    }

    public void setTextFieldHint(String aHint) {
        mTextField.setHint(aHint);
    }

    public void setTextFieldInputType(int aInputType) {
        mTextField.setInputType(aInputType);
    }

    public void setTextFieldIsVisible(boolean aVisible) {
        // Hiding clears the text first, so a hidden field never keeps a stale value that watchers
        // or readers could pick up.
        if (!aVisible)
            mTextField.setText(null);

        mTextField.setIsVisible(aVisible);
    }

    public void setTextFieldText(String aText) {
        mTextField.setText(aText);
    }

    public void setTriggerItem(String aItem) {
        mTriggerItem = aItem;
    }
}
