/*
 * A tap-to-choose field: a text view under a floating hint that opens a modal popup list anchored
 * to this layout. The popup and getSelectedItem share one BaseFormDropdownAdapter, set through
 * setAdapter, plus an int position where DEFAULT_SELECTED_ITEM_POSITION, -1, means nothing is
 * chosen. A popup pick writes the item's display text, stores the position and then forwards the
 * click to any outside listener. setSelectedItemPosition makes the same text update from code
 * without forwarding anything. Divider visibility starts from layout attributes and the bottom one
 * can be changed later.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.controller.adapters.BaseFormDropdownAdapter;
import com.google.android.material.textfield.TextInputLayout;

public class FormDropdown extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Sentinel for no selection: getSelectedItem returns null and setSelectedItemPosition clears
     * the text at this value.
     */
    public static final int DEFAULT_SELECTED_ITEM_POSITION = -1;

    private BaseFormDropdownAdapter mBaseFormDropdownAdapter;
    private View mBottomDivider;
    private Space mBottomSpace;
    private TextInputLayout mHint;
    private ListPopupWindow mListPopUpWindow;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private int mSelectedItemPosition = DEFAULT_SELECTED_ITEM_POSITION;
    private TextView mText;
    private View mTopDivider;

    public FormDropdown(Context context) {
        super(context);

        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Attribute indexes follow the generated R.styleable.FormDropdown array; when unset, the
        // top divider defaults to shown and the mid and bottom dividers to hidden.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FormDropdown, defStyle, 0);
        String hint = typedArray.getString(0);
        boolean isTopDividerVisible = typedArray.getBoolean(3, true);
        boolean isMidDividerVisible = typedArray.getBoolean(2, false);
        boolean isBottomDividerVisible = typedArray.getBoolean(1, false);
        typedArray.recycle();

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_form_dropdown, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        setOrientation(LinearLayout.VERTICAL);

        // Get view references
        mText = findViewById(R.id.text);
        mHint = findViewById(R.id.hint);
        mBottomSpace = findViewById(R.id.bottom_space);
        mTopDivider = findViewById(R.id.top_divider);
        mBottomDivider = findViewById(R.id.bottom_divider);
        // Kept local because its visibility is set only once, here.
        View mMidDivider = findViewById(R.id.mid_divider);

        mListPopUpWindow = new ListPopupWindow(getContext());

        // Set listeners
        mText.setOnClickListener(this);
        mHint.setOnClickListener(this);

        // Set initial values
        mHint.setHint(hint);

        //noinspection ResourceType
        mBottomDivider.setVisibility(isBottomDividerVisible ? VISIBLE : GONE);
        //noinspection ResourceType
        mTopDivider.setVisibility(isTopDividerVisible ? VISIBLE : GONE);
        //noinspection ResourceType
        mMidDivider.setVisibility(isMidDividerVisible ? VISIBLE : GONE);

        // Anchoring to this layout places the list against the whole field, and the popup reports
        // picks back to onItemClick.
        mListPopUpWindow.setAnchorView(this);
        mListPopUpWindow.setModal(true);
        mListPopUpWindow.setOnItemClickListener(this);
    }

    /**
     * Read-only look: both dividers hidden, the bottom space shown and every compound drawable
     * removed from the text.
     */
    public void disable() {
        mTopDivider.setVisibility(GONE);
        mBottomDivider.setVisibility(GONE);
        mBottomSpace.setVisibility(VISIBLE);
        mText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public BaseFormDropdownAdapter getAdapter() {
        return mBaseFormDropdownAdapter;
    }

    /**
     * Returns null while nothing is chosen or no adapter is set; otherwise the stored position
     * must be valid for the current adapter, since it is passed straight to getItem.
     */
    public Object getSelectedItem() {
        if (mSelectedItemPosition == DEFAULT_SELECTED_ITEM_POSITION) {
            return null;
        }

        if (mBaseFormDropdownAdapter == null) {
            return null;
        }

        return mBaseFormDropdownAdapter.getItem(mSelectedItemPosition);
    }

    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }

    @Override
    public void onClick(View v) {
        mListPopUpWindow.show();
    }

    /**
     * The adapter here is the one the popup shows, so the position maps to the same item. The text
     * is set and the popup closed before the position is stored and the outside listener runs, so
     * a listener calling getSelectedItem sees the new item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mText.setText(mBaseFormDropdownAdapter.getDisplayText(position));
        mListPopUpWindow.dismiss();

        mSelectedItemPosition = position;

        // Disseminate the event
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Resets the stored position so getSelectedItem returns null for the new list, but leaves the
     * shown text alone; setSelectedItemPosition with the default value clears it, as
     * FormDoubleDropdown does.
     */
    public void setAdapter(BaseFormDropdownAdapter baseFormDropdownAdapter) {
        mSelectedItemPosition = DEFAULT_SELECTED_ITEM_POSITION;

        mBaseFormDropdownAdapter = baseFormDropdownAdapter;
        mListPopUpWindow.setAdapter(baseFormDropdownAdapter);
    }

    public void setBottomDividerIsVisible(boolean isVisible) {
        mBottomDivider.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mText.setEnabled(enabled);
        mHint.setEnabled(enabled);
    }

    public void setHint(String hint) {
        mHint.setHint(hint);
    }

    public void setIsValidated(boolean isValidated) {
        int colour = isValidated ? android.R.color.white : R.color.background_field_validation_error;
        setBackgroundColor(ContextCompat.getColor(getContext(), colour));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Stores the position whatever it is. Text shows only for a position above -1 with an adapter
     * present: 2 with an adapter shows that item's display text, while -1, -5 or any position set
     * before an adapter exists clears the text.
     */
    public void setSelectedItemPosition(int selectedItemPosition) {
        mSelectedItemPosition = selectedItemPosition;

        boolean hasItemWithText = selectedItemPosition > DEFAULT_SELECTED_ITEM_POSITION && mBaseFormDropdownAdapter != null;
        if (hasItemWithText) {
            mText.setText(mBaseFormDropdownAdapter.getDisplayText(selectedItemPosition));
        } else {
            mText.setText(null);
        }
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public FormDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public FormDropdown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }
}
