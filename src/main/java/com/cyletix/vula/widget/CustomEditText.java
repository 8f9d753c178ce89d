/*
 * An EditText that registers itself as its own editor action listener, so Done, Search, Next and
 * unspecified actions hide the soft keyboard. Passing null to setOnEditorActionListener restores
 * this behaviour; any other listener replaces it.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText implements TextView.OnEditorActionListener {

    public CustomEditText(Context context) {
        super(context);
        // Passing null makes the override below install this view as its listener.
        setOnEditorActionListener(null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(null);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnEditorActionListener(null);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // These four actions are consumed after the keyboard is hidden, so their default handling
        // (for example, moving focus on Next) does not run. Other actions return false and keep
        // the default.
        if (
    actionId == EditorInfo.IME_ACTION_DONE
        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
        || actionId == EditorInfo.IME_ACTION_SEARCH
        || actionId == EditorInfo.IME_ACTION_NEXT
        ) {
            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    @Override
    public void setOnEditorActionListener(OnEditorActionListener innerListener) {
        // Null reinstalls this view rather than clearing the listener.
        if (innerListener == null) {
            super.setOnEditorActionListener(this);
        } else
            super.setOnEditorActionListener(innerListener);
    }

}
