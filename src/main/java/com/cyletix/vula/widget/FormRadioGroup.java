/*
 * Builds a single-choice list of labelled buttons laid out two per row. A list of labels, from the
 * XML text array or from setItems, becomes one FormRadioGroupItem row per pair, and each button's
 * view ID is set to its label's position. Every button's clicks come back to onClick here, which
 * walks all rows, checks only the button whose ID matches, records its label as the selected item
 * and passes the position to the listener. setIsValidated swaps the background between white and
 * an error color.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of radio buttons laid out in rows of two, built from the entries given in XML or
 * through {@link #setItems(List)}.
 */
public class FormRadioGroup extends LinearLayout implements View.OnClickListener {

    // Widget is used to create a grid of radio buttons with this many columns
    private static final int COLUMNS = 2;

    /**
     * Optional; while null, clicks still update the check marks and the selection but notify no
     * one.
     */
    private OnCheckedChangedListener mOnCheckedChangedListener;
    /**
     * Label of the last button checked by a click; stays null until the first click and is not
     * cleared when setItems replaces the rows.
     */
    private String mSelectedItem = null;

    public FormRadioGroup(Context context) {
        super(context);
        init(null, 0);
    }

    private String getTitle(List<String> items, int index) {
        // Positions past the end give null, which setRadioButton turns into an empty, invisible
        // button; e.g. with three labels, index 3 for the second row's right side is null.
        return index >= items.size() ? null : items.get(index);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // With null attrs, as from the one-argument constructor, no entries are found and the
        // group starts empty.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FormRadioGroup, defStyle, 0);
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();

        Resources resources = getResources();
        int radioGroupBottomPadding = resources.getDimensionPixelSize(R.dimen.form_radio_group_bottom_padding);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        setPadding(0, radioGroupBottomPadding, 0, radioGroupBottomPadding);
        setOrientation(LinearLayout.VERTICAL);

        if (entries != null) {
            // Entries arrive as CharSequence, so they are turned into Strings and then take the
            // same path as a call to setItems.
            List<String> entryList = new ArrayList<>();
            for (CharSequence item : entries) {
                entryList.add(item.toString());
            }
            setItems(entryList);
        }
    }

    private void setRadioButton(FormRadioGroupItem item, List<String> items, @FormRadioGroupItem.Side int side, int index) {
        String text = getTitle(items, index);
        item.setRadioButtonText(side, text);
        // INVISIBLE rather than GONE keeps the empty right slot's width, so a lone left button
        // stays in the left column.
        item.setRadioButtonIsVisible(side, text != null);
        // The position doubles as the view ID, which is how onClick matches a click to a button
        // and what the listener receives.
        item.setRadioButtonId(side, index);
        item.setRadioButtonOnClickedListener(side, this);
    }

    private void setRadioButtonClicked(FormRadioGroupItem item, @FormRadioGroupItem.Side int side, int id) {
        // Runs for every button on each click: a matching ID checks the button and makes its label
        // the selection, and any other ID unchecks it, so only the clicked button stays checked.
        int otherId = item.getRadioButtonId(side);
        item.setRadioButtonChecked(side, id == otherId);
        setSelectedItem(item, side, id == otherId);
        // Fires once per click, from the matching button only.
        if (id == otherId && mOnCheckedChangedListener != null) {
            mOnCheckedChangedListener.onCheckedChanged(this, id);
        }
    }

    public String getSelectedItem() {
        return mSelectedItem;
    }

    public FormRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    @Override
    public void onClick(View view) {
        int clickedId = view.getId();
        for (int i = 0; i < getChildCount(); i++) {
            FormRadioGroupItem item = (FormRadioGroupItem) getChildAt(i);
            // E.g. clicking the label at position 2 checks row 1's left button and unchecks every
            // other button in both columns.
            setRadioButtonClicked(item, FormRadioGroupItem.LEFT, clickedId);
            setRadioButtonClicked(item, FormRadioGroupItem.RIGHT, clickedId);
        }
    }

    public FormRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Sets a white background if validated, and an error color if not
     */
    public void setIsValidated(boolean isValidated) {
        setBackgroundColor(ContextCompat.getColor(getContext(), isValidated ? android.R.color.white : R.color.background_field_validation_error));
    }

    /**
     * Sets list of radio button items
     *
     * @param items Labels of radio button items to add to the group
     */
    public void setItems(List<String> items) {
        // Old rows go first, so calling this again replaces rather than appends, and earlier check
        // marks are lost.
        removeAllViews();

        // Rows needed for two columns: five labels give 5/2 + 5%2 = 2 + 1 = 3 rows, the last with
        // only a left button.
        int numSubViews = items.size() / COLUMNS + items.size() % COLUMNS;
        for (int i = 0; i < numSubViews; i++) {
            FormRadioGroupItem radioGroupItem = new FormRadioGroupItem(getContext());
            setRadioButton(radioGroupItem, items, FormRadioGroupItem.LEFT, COLUMNS * i);
            setRadioButton(radioGroupItem, items, FormRadioGroupItem.RIGHT, COLUMNS * i + 1);
            addView(radioGroupItem);
        }
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener onCheckedChangedListener) {
        mOnCheckedChangedListener = onCheckedChangedListener;
    }

    /**
     * Only the check marks change here; mSelectedItem and the listener are left as they were.
     */
    public void setSelectedItem(String selectedItem) {
        for (int i = 0; i < getChildCount(); i++) {
            FormRadioGroupItem formRadioGroupItem = (FormRadioGroupItem) getChildAt(i);
            String leftText = formRadioGroupItem.getRadioButtonText(FormRadioGroupItem.LEFT);
            String rightText = formRadioGroupItem.getRadioButtonText(FormRadioGroupItem.RIGHT);
            // selectedItem must not be null, since equals is called on it; a label not in the list
            // unchecks every button.
            formRadioGroupItem.setRadioButtonChecked(FormRadioGroupItem.LEFT, selectedItem.equals(leftText));
            formRadioGroupItem.setRadioButtonChecked(FormRadioGroupItem.RIGHT, selectedItem.equals(rightText));
        }
    }

    public void setSelectedItem(FormRadioGroupItem item, @FormRadioGroupItem.Side int side, boolean enabled) {
        // A false flag leaves the previous selection in place, so passing false never clears it.
        if (enabled)
            mSelectedItem = item.getRadioButtonText(side);
    }

    public interface OnCheckedChangedListener {
        void onCheckedChanged(FormRadioGroup formRadioGroup, int checkedId);
    }
}
