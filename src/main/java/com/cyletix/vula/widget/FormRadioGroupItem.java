package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One row of a {@link FormRadioGroup}, holding a left and a right button.
 */
public class FormRadioGroupItem extends LinearLayout {

    /** ID of the left button */
    public static final int LEFT = 0;

    /** ID of the right button */
    public static final int RIGHT = 1;

    /**
     * Both buttons are CheckBox views. FormRadioGroup unchecks the others itself so they act as
     * radio buttons.
     */
    private CheckBox mLeftRadioButton;
    private CheckBox mRightRadioButton;

    public FormRadioGroupItem(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view, so the buttons can be found only after inflate returns.
        inflater.inflate(R.layout.widget_form_radio_group_item, this, true);

        Resources resources = getResources();
        int activityHorizontalMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int formFieldPadding = resources.getDimensionPixelSize(R.dimen.form_field_padding);

        // These params take effect once the row is added to FormRadioGroup's LinearLayout. The
        // horizontal margin is applied on both sides.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(activityHorizontalMargin, formFieldPadding, activityHorizontalMargin, formFieldPadding);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setLayoutParams(params);
        setOrientation(LinearLayout.HORIZONTAL);
        mLeftRadioButton = (CheckBox) findViewById(R.id.left_radio_button);
        mRightRadioButton = (CheckBox) findViewById(R.id.right_radio_button);
    }

    public FormRadioGroupItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormRadioGroupItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Gets a button's ID
     *
     * @param side Side of the button, either LEFT (0) or RIGHT (1)
     */
    public int getRadioButtonId(@Side int side) {
        // Any side other than LEFT reads the right button.
        switch (side) {
            case LEFT:
                return mLeftRadioButton.getId();
            default:
                return mRightRadioButton.getId();
        }
    }

    /**
     * Gets a button's text
     *
     * @param side Side of the button, either LEFT (0) or RIGHT (1)
     */
    public String getRadioButtonText(@Side int side) {
        // Any side other than LEFT reads the right button.
        switch (side) {
            case LEFT:
                return mLeftRadioButton.getText().toString();
            default:
                return mRightRadioButton.getText().toString();
        }
    }

    /**
     * Checks or unchecks a button
     *
     * @param side    Side of the button, either LEFT (0) or RIGHT (1)
     * @param checked True if checked, false otherwise
     */
    public void setRadioButtonChecked(@Side int side, boolean checked) {
        // Sides other than LEFT or RIGHT are ignored.
        switch (side) {
            case LEFT:
                mLeftRadioButton.setChecked(checked);
                break;
            case RIGHT:
                mRightRadioButton.setChecked(checked);
                break;
        }
    }

    /**
     * Sets a button's ID
     *
     * @param side Side of the button, either LEFT (0) or RIGHT (1)
     * @param id   ID to use
     */
    public void setRadioButtonId(@Side int side, int id) {
        // FormRadioGroup sets the item's list index as the view ID and matches clicks against it.
        // Sides other than LEFT or RIGHT are ignored.
        switch (side) {
            case LEFT:
                mLeftRadioButton.setId(id);
                break;
            case RIGHT:
                mRightRadioButton.setId(id);
                break;
        }
    }

    /**
     * Toggles a button's visibility
     *
     * @param side      Side of the button, either LEFT (0) or RIGHT (1)
     * @param isVisible True if button should be visible, false otherwise
     */
    public void setRadioButtonIsVisible(@Side int side, boolean isVisible) {
        switch (side) {
            case LEFT:
                // INVISIBLE rather than GONE keeps the space of a hidden button in the row.
                mLeftRadioButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                break;
            case RIGHT:
                mRightRadioButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                break;
        }
    }

    /**
     * Adds a click listener to a button
     *
     * @param side           Side of the button, either LEFT (0) or RIGHT (1)
     * @param onClickListener Listener to register
     */
    public void setRadioButtonOnClickedListener(@Side int side, OnClickListener onClickListener) {
        switch (side) {
            case LEFT:
                mLeftRadioButton.setOnClickListener(onClickListener);
                break;
            case RIGHT:
                mRightRadioButton.setOnClickListener(onClickListener);
                break;
        }
    }

    /**
     * Sets a button's text
     *
     * @param side Side of the button, either LEFT (0) or RIGHT (1)
     * @param text Text to use
     */
    public void setRadioButtonText(@Side int side, String text) {
        switch (side) {
            case LEFT:
                mLeftRadioButton.setText(text);
                break;
            case RIGHT:
                mRightRadioButton.setText(text);
                break;
        }
    }

    /**
     * Marks int parameters that take LEFT or RIGHT. It is kept in source only, so it has no effect
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Side {
    }
}
