/*
 * Wraps an EditText under a material TextInputLayout floating hint, with top and bottom divider
 * lines, and sends its clicks and focus changes to handlers inherited from BaseFormTextField. Text
 * watchers are forwarded to the inner EditText, and disable turns it into a display that cannot be
 * edited but still answers long clicks.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A multi-line text input with a floating hint.
 */
public class FormTextBox extends BaseFormTextField {

    private View mBottomDivider;
    private TextInputLayout mHint;
    private EditText mText;
    private View mTopDivider;

    public FormTextBox(Context context) {
        super(context);
        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Styleable index 0 is the hint, 1 whether the bottom divider shows (off by default) and 2
        // the starting text.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FormTextBox, defStyle, 0);
        String text = a.getString(2);
        String hint = a.getString(0);
        boolean bottomDivider = a.getBoolean(1, false);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_form_text_box, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        setOrientation(LinearLayout.VERTICAL);
        mHint = (TextInputLayout) findViewById(R.id.hint);
        mText = (EditText) findViewById(R.id.text);
        mTopDivider = findViewById(R.id.top_divider);
        mBottomDivider = findViewById(R.id.bottom_divider);
        mHint.setHint(hint);
        mText.setText(text);
        mText.setTextIsSelectable(true);
        // The click and focus handlers passed as this come from BaseFormTextField, since this
        // class defines none.
        mText.setOnClickListener(this);
        mText.setOnFocusChangeListener(this);
        mBottomDivider.setVisibility(bottomDivider ? View.VISIBLE : View.GONE);
    }

    public FormTextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FormTextBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    public void addTextChangedListener(TextWatcher textWatcher) {
        // Watchers go to the inner EditText, so they see every edit, including calls to setText.
        mText.addTextChangedListener(textWatcher);
    }

    /**
     * Disables editing of the text box. The text is no longer focusable, the top divider is
     * hidden and a long-click listener is registered on the text.
     */
    public void disable() {
        // Clearing both focus flags below keeps touch and keyboard from starting an edit, and min
        // lines drop to one so the box can shrink to its text.
        mTopDivider.setVisibility(View.GONE);
        mText.setFocusable(false);
        mText.setFocusableInTouchMode(false);
        mText.setMinLines(1);
        // Long clicks still reach this widget's inherited handler while editing is off.
        mText.setOnLongClickListener(this);
    }

    @Override
    public void removeTextChangedListener(TextWatcher textWatcher) {
        mText.removeTextChangedListener(textWatcher);
    }

    /**
     * Toggles the bottom divider
     *
     * @param isVisible True if visible, false otherwise
     */
    public void setBottomDividerIsVisible(boolean isVisible) {
        mBottomDivider.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setHint(String hint) {
        mHint.setHint(hint);
    }

    public void setText(String text) {
        mText.setText(text);
    }
}
