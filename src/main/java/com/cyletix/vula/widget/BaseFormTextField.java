/*
 * Gives form fields a shared base: a LinearLayout that serves as the click, long-click and focus
 * listener for the views it holds, and that colours its own background to show whether its input
 * is valid. Each constructor stores the context and runs init, so the clipboard manager is ready
 * before any long press arrives. Subclasses must supply how text watchers are added and removed.
 */
package com.cyletix.vula.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;

/**
 * Base Vula widget for forms with implementation for long press
 * functionality
 */
public abstract class BaseFormTextField extends LinearLayout implements View.OnLongClickListener, View.OnClickListener, View.OnFocusChangeListener {
    protected Context mContext;
    private ClipboardManager mCbManager;
    /**
     * Both colour fields hold colour resource ids, not ARGB values; they are resolved through
     * ContextCompat.getColor when applied.
     */
    private int defaultValidatedBackgroundColour = android.R.color.white;
    private int defaultErrorBackgroundColour = R.color.background_field_validation_error;

    public BaseFormTextField(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public BaseFormTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public BaseFormTextField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        // Every constructor calls this, so onLongClick never runs before mCbManager is set.
        mCbManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void onClick(View view) {
        // On API 26 and higher the keyboard is shown only when the view lacks focus; on older
        // versions every click shows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!view.hasFocus())
                VulaUtils.showSoftKeyboard(this.getContext(), view);
        } else {
            VulaUtils.showSoftKeyboard(this.getContext(), view);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Passes the focus change on as a window focus change. Gaining focus then runs
        // performClick, which reaches onClick when this object is the view's click listener.
        view.dispatchWindowFocusChanged(hasFocus);

        if (hasFocus)
            view.performClick();
    }

    @Override
    public boolean onLongClick(View view) {
        if (view instanceof EditText) {
            EditText txtView = (EditText) view;
            // Only non-empty EditTexts that cannot take focus, such as read-only fields, copy
            // their text to the clipboard and show a toast. Returning false leaves the long click
            // unconsumed.
            if (!TextUtils.isEmpty(txtView.getText()) && !view.isFocusable()) {
                String copiedText = txtView.getText().toString();
                ClipData clipData = ClipData.newPlainText("copiedText", copiedText);
                mCbManager.setPrimaryClip(clipData);
                String clipboardText = String.format(view.getContext().getString(R.string.text_clipboard_copied), copiedText);
                Toast.makeText(view.getContext(), clipboardText, Toast.LENGTH_LONG).show();
            }
        }

        return false;
    }

    public abstract void addTextChangedListener(TextWatcher textWatcher);

    public abstract void removeTextChangedListener(TextWatcher textWatcher);

    /**
     * Stores the resource and paints it at once, so the field shows the new colour before any
     * validation result arrives.
     */
    public void setDefaultValidatedBackgroundColour(int defaultValidatedBackgroundColour) {
        this.defaultValidatedBackgroundColour = defaultValidatedBackgroundColour;
        setBackgroundColor(ContextCompat.getColor(getContext(), defaultValidatedBackgroundColour));
    }

    public void setIsValidated(boolean isValid) {
        // For example, false paints the error colour, and a later call with true restores the
        // stored validated colour.
        setBackgroundColor(ContextCompat.getColor(getContext(), isValid ?
                defaultValidatedBackgroundColour : defaultErrorBackgroundColour));
    }
}
