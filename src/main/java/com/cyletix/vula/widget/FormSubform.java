/*
 * Shows a titled, tappable row standing for a sub-form, with a completion circle, an arrow and a
 * list of already added entries beneath it. Clicks on the row, on an entry and on an entry's
 * delete button all arrive at onClick, which tells them apart by view ID and reports to one
 * OnSubformClickListener, naming entries by their list position. setEnabled recolors the title and
 * arrow, and the enabled state also gates onClick, so a disabled widget reports nothing.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

import java.util.List;

/**
 * A form row that opens a sub-form and lists the items already added through it.
 */
public class FormSubform extends LinearLayout implements View.OnClickListener {

    private View mBottomDivider;
    private ImageView mCircle;
    private LinearLayout mItemsLayout;
    /**
     * Receives every click; while null, onClick drops all clicks.
     */
    private OnSubformClickListener mOnSubformClickListener;
    private ImageView mRightArrow;
    private RelativeLayout mSubformLayout;
    private TextView mTitle;

    public FormSubform(Context context) {
        super(context);
        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Styleable index 0 holds the title and index 1 whether the bottom divider shows, hidden
        // by default.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FormSubform, defStyle, 0);
        String title = a.getString(0);
        boolean bottomDivider = a.getBoolean(1, false);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this view, so the lookups below find the layout's children.
        inflater.inflate(R.layout.widget_form_subform, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        setOrientation(LinearLayout.VERTICAL);
        mTitle = (TextView) findViewById(R.id.title);
        mCircle = (ImageView) findViewById(R.id.circle);
        mRightArrow = (ImageView) findViewById(R.id.right_arrow);
        mBottomDivider = findViewById(R.id.bottom_divider);
        mSubformLayout = (RelativeLayout) findViewById(R.id.subform_layout);
        mItemsLayout = (LinearLayout) findViewById(R.id.items_layout);
        mTitle.setText(title);
        mBottomDivider.setVisibility(bottomDivider ? View.VISIBLE : View.GONE);
        // Only the row area is wired here; entries are wired as setItems creates them.
        mSubformLayout.setOnClickListener(this);
    }

    public FormSubform(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FormSubform(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Empties the entry list but leaves its visibility as it is.
     */
    public void clearItems() {
        mItemsLayout.removeAllViews();
    }

    @Override
    public void onClick(View view) {
        // isEnabled reflects setEnabled, so disabling the widget silences the row, the entries and
        // their delete buttons alike.
        if (mOnSubformClickListener == null || (!isEnabled()))
            return;
        int id = view.getId();
        if (id == R.id.subform_layout) { // The user clicked on the subform
            mOnSubformClickListener.onSubformClick(view);
        } else if (id == R.id.delete_button) { // The user clicked on the delete button
            // The delete button's grandparent is the FormSubformItem, whose ID is its position
            // from setItems; this relies on the button sitting one level inside the item's
            // inflated root layout.
            View parent = (View) ((View) view.getParent()).getParent();
            mOnSubformClickListener.onSubformItemDeleteClick(view, parent.getId());
        } else { // The user clicked on one of the listed items
            // Any other ID is taken as an entry's position, e.g. a tap on the third entry reports
            // 2.
            mOnSubformClickListener.onSubformItemClick(view, id);
        }
    }

    /**
     * Toggles the sub-selection divider at the bottom of the sub-selection
     *
     * @param isVisible True if visible, false otherwise
     */
    public void setBottomDividerIsVisible(boolean isVisible) {
        mBottomDivider.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mRightArrow.setImageResource(enabled ? R.drawable.ic_right_arrow_blue : R.drawable.ic_right_arrow_grey);
        int color = ContextCompat.getColor(getContext(), enabled ? R.color.text_dark_blue : R.color.text_grey);
        mTitle.setTextColor(color);
    }

    /**
     * Toggles the completion status circle
     *
     * @param isComplete True if complete, false otherwise
     */
    public void setIsComplete(boolean isComplete) {
        mCircle.setImageResource(isComplete ? R.drawable.ic_circle_checked : R.drawable.ic_circle_unchecked);
    }

    /**
     * Sets a white background on the sub-selection if validated, and an error color if not.
     */
    public void setIsValidated(boolean isValidated) {
        int backgroundColor = ContextCompat.getColor(getContext(), isValidated ? android.R.color.white : R.color.background_field_validation_error);
        // Only the row area is tinted, not the entries beneath it.
        mSubformLayout.setBackgroundColor(backgroundColor);
    }

    /**
     * Replaces the displayed sub-selection items with one item per title. Each item's ID is its
     * position in the list.
     */
    public void setItems(List<String> titles) {
        mItemsLayout.removeAllViews();
        // Shown here even when the list is empty.
        mItemsLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < titles.size(); i++) {
            FormSubformItem formSubformItem = new FormSubformItem(getContext());
            // IDs 0, 1, 2 and so on are what onClick passes on as positions.
            formSubformItem.setId(i);
            formSubformItem.setTitle(titles.get(i));
            // FormSubformItem also hands this listener to its delete button.
            formSubformItem.setOnClickListener(this);
            mItemsLayout.addView(formSubformItem);
        }
    }

    public void setOnSubformClickListener(OnSubformClickListener onSubformClickListener) {
        mOnSubformClickListener = onSubformClickListener;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public interface OnSubformClickListener {
        void onSubformClick(View view);

        void onSubformItemClick(View view, int position);

        void onSubformItemDeleteClick(View view, int position);
    }
}
