/*
 * Stacks two FormDropdown views, top and bottom, in one white vertical layout and routes each call
 * to one of them by a TOP or BOTTOM position. The bottom dropdown starts disabled and only becomes
 * usable once setAdapter is called with BOTTOM, which also clears its selection and shown text.
 * Hints come from two layout attributes and can be replaced per position later. disable and
 * setIsValidated act on the pair at once, while setEnabled and setBottomDividerIsVisible touch
 * only the bottom dropdown.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.controller.adapters.BaseFormDropdownAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FormDoubleDropdown extends LinearLayout {

    /**
     * Position values for the Position annotation; they select which inner dropdown a call
     * reaches.
     */
    public static final int TOP = 0;

    private FormDropdown mBottomDropdown;
    public static final int BOTTOM = 1;

    private FormDropdown mTopDropdown;

    public FormDoubleDropdown(Context context) {
        super(context);

        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Attribute indexes follow the generated R.styleable.FormDoubleDropdown array, so index 1
        // feeds the top hint and index 0 the bottom one; swapping them swaps the hints.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FormDoubleDropdown, defStyle, 0);
        String topHint = typedArray.getString(1);
        String bottomHint = typedArray.getString(0);
        typedArray.recycle();

        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_form_double_dropdown, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

        setOrientation(LinearLayout.VERTICAL);

        // Get view references
        mTopDropdown = findViewById(R.id.top_dropdown);
        mBottomDropdown = findViewById(R.id.bottom_dropdown);

        // Set initial values
        mTopDropdown.setHint(topHint);
        mBottomDropdown.setHint(bottomHint);
        // Only the bottom dropdown shows its lower divider, and it stays disabled until setAdapter
        // receives a BOTTOM adapter.
        mTopDropdown.setBottomDividerIsVisible(false);
        mBottomDropdown.setBottomDividerIsVisible(true);
        mBottomDropdown.setEnabled(false);
    }

    /**
     * The bottom dropdown is hidden outright rather than put in its read-only form, leaving only
     * the top one visible.
     */
    public void disable() {
        mTopDropdown.disable();
        mBottomDropdown.setVisibility(GONE);
    }

    /**
     * Any value other than TOP, including an invalid one, reads the bottom dropdown.
     */
    public Object getSelectedItem(@FormDoubleDropdown.Position int position) {
        switch (position) {
            case TOP:
                return mTopDropdown.getSelectedItem();
            default:
                return mBottomDropdown.getSelectedItem();
        }
    }

    /**
     * Setting the bottom adapter also enables it and resets its selection to
     * DEFAULT_SELECTED_ITEM_POSITION, which clears its shown text; the top adapter is set with no
     * enable or reset. A value other than TOP or BOTTOM does nothing here or in the other position
     * switches below.
     */
    public void setAdapter(@FormDoubleDropdown.Position int position, BaseFormDropdownAdapter baseFormDropdownAdapter) {
        switch (position) {
            case BOTTOM:
                mBottomDropdown.setAdapter(baseFormDropdownAdapter);
                mBottomDropdown.setEnabled(true);
                mBottomDropdown.setSelectedItemPosition(FormDropdown.DEFAULT_SELECTED_ITEM_POSITION);
                break;

            case TOP:
                mTopDropdown.setAdapter(baseFormDropdownAdapter);
                break;
        }
    }

    public void setBottomDividerIsVisible(boolean isVisible) {
        mBottomDropdown.setBottomDividerIsVisible(isVisible);
    }

    /**
     * Only the bottom dropdown follows this flag; the top one and this layout's own enabled state
     * stay as they were.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mBottomDropdown.setEnabled(enabled);
    }

    public void setHint(@FormDoubleDropdown.Position int position, String hint) {
        switch (position) {
            case BOTTOM:
                mBottomDropdown.setHint(hint);
                break;

            case TOP:
                mTopDropdown.setHint(hint);
                break;
        }
    }

    /**
     * Both halves share one validation state, so both turn the error colour together.
     */
    public void setIsValidated(boolean isValidated) {
        mTopDropdown.setIsValidated(isValidated);
        mBottomDropdown.setIsValidated(isValidated);
    }

    public void setOnItemClickListener(@FormDoubleDropdown.Position int position, AdapterView.OnItemClickListener listener) {
        switch (position) {
            case BOTTOM:
                mBottomDropdown.setOnItemClickListener(listener);
                break;

            case TOP:
                mTopDropdown.setOnItemClickListener(listener);
                break;
        }
    }

    public void setSelectedItemPosition(@FormDoubleDropdown.Position int position, int selectedItemPosition) {
        switch (position) {
            case BOTTOM:
                mBottomDropdown.setSelectedItemPosition(selectedItemPosition);
                break;

            case TOP:
                mTopDropdown.setSelectedItemPosition(selectedItemPosition);
                break;
        }
    }

    public void setText(@FormDoubleDropdown.Position int position, String text) {
        switch (position) {
            case BOTTOM:
                mBottomDropdown.setText(text);
                break;

            case TOP:
                mTopDropdown.setText(text);
                break;
        }
    }

    public FormDoubleDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public FormDoubleDropdown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    /**
     * Source retention means this only lets lint check that callers pass TOP or BOTTOM; nothing is
     * checked at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BOTTOM, TOP})
    @interface Position {}
}
