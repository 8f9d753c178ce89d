/*
 * Presents a text input with a floating hint, an optional description and an optional chevron,
 * configured from XML attributes and later setters. Clicks, focus changes and long clicks go to
 * handlers inherited from BaseFormTextField, and the keyboard's next action goes either to a
 * caller's listener or to a downward focus move. Its hint and text survive state saving through
 * its own SavedState, while its children save nothing themselves.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A single-line text input with a floating hint, an optional description and an optional
 * chevron.
 */
public class FormTextField extends BaseFormTextField implements TextView.OnEditorActionListener {

    /**
     * Decimal numbers: the number class plus the decimal flag.
     */
    public final static int INPUT_TYPE_NUMBER = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    /**
     * Holds the same flags as INPUT_TYPE_TEXT_CAP_SENTENCES: text that starts each sentence with a
     * capital.
     */
    public final static int INPUT_TYPE_TEXT = (InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
    public final static int INPUT_TYPE_TEXT_CAP_SENTENCES = (InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);

    private View mDivider;
    private TextInputLayout mHint;
    /**
     * When set, takes over all editor actions, including the next-field move that onEditorAction
     * makes otherwise.
     */
    TextView.OnEditorActionListener onEditorActionListener;
    private EditText mText;

    public FormTextField(Context context) {
        super(context);
        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FormTextField, defStyle, 0);
        // Attribute indexes: 0 hint, 1 input type (plain text by default), 2 selectable (true by
        // default), 3 chevron, 4 description text, 5 whether the description shows; flags 3 and 5
        // default to false.
        String hint = a.getString(0);
        String description = a.getString(4);
        boolean showDescription = a.getBoolean(5, false);
        int inputType = a.getInt(1, InputType.TYPE_CLASS_TEXT);
        boolean selectable = a.getBoolean(2, true);
        boolean chevronVisible = a.getBoolean(3, false); // chevron must be explicitly turned on through an attribute
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_form_text_field, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        setOrientation(LinearLayout.VERTICAL);
        mHint = (TextInputLayout) findViewById(R.id.hint);
        mText = (EditText) findViewById(R.id.text);
        TextView mDescription = (TextView) findViewById(R.id.description);
        mDivider = findViewById(R.id.divider);
        ImageView mChevron = (ImageView) findViewById(R.id.chevron);
        mChevron.setVisibility(chevronVisible ? View.VISIBLE : View.GONE);
        mHint.setHint(hint);
        mText.setInputType(inputType);
        mText.setOnFocusChangeListener(this);

        // A selectable field reports clicks to this widget; otherwise it takes no focus but stays
        // clickable, so a listener from setCustomClickListener can still react to taps.
        if (selectable) {
            mText.setTextIsSelectable(true);
            mText.setOnClickListener(this);
        } else {
            mText.setFocusable(false);
            mText.setClickable(true);
        }

        mDescription.setText(description);
        mDescription.setVisibility(showDescription ? View.VISIBLE : View.GONE);
        mText.clearFocus();
        mText.setOnEditorActionListener(this);
    }

    public FormTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FormTextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    public void addTextChangedListener(TextWatcher textWatcher) {
        mText.addTextChangedListener(textWatcher);
    }

    /**
     * Disables editing of the text field. The text is no longer focusable, the divider is hidden
     * and a long-click listener is registered on the text.
     */
    public void disable() {
        // Clearing both focus flags keeps touch and keys from starting an edit; the divider is
        // hidden and long clicks go to the inherited handler.
        mText.setFocusable(false);
        mText.setFocusableInTouchMode(false);
        mDivider.setVisibility(View.GONE);
        mText.setOnLongClickListener(this);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Mirrors dispatchSaveInstanceState: only this view's own state is restored, and
        // onRestoreInstanceState then sets the hint and text itself.
        super.dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children are not frozen by ID; every FormTextField inflates the same child IDs, so
        // several fields on one screen would otherwise overwrite one another's saved text in the
        // shared container.
        super.dispatchFreezeSelfOnly(container);
    }

    /**
     * Returns the live Editable, so changes made to it show in the field.
     */
    public Editable getText() {
        return mText.getText();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A caller's listener wins outright and its result is returned as is.
        if (onEditorActionListener != null)
            return onEditorActionListener.onEditorAction(v, actionId, event);
        // Without one, next moves focus to the nearest focusable view below; the action counts as
        // handled even when no such view is found.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            View next = focusSearch(FOCUS_DOWN);
            if (next != null)
                next.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state built by onSaveInstanceState below; Android only saves and
        // restores a view's state when the view has an ID.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        mHint.setHint(savedState.getHint());
        // Setting the text here also fires any attached TextWatchers.
        mText.setText(savedState.getText());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // A missing hint is saved as null; otherwise getHint() is converted with toString().
        CharSequence hint = mHint.getHint();
        return new SavedState(superState, hint == null ? null : hint.toString(), mText.getText().toString());
    }

    @Override
    public void removeTextChangedListener(TextWatcher textWatcher) {
        mText.removeTextChangedListener(textWatcher);
    }

    public void setCustomClickListener(OnClickListener customClickListener) {
        // Each view is tagged with this widget's ID so a shared listener can tell fields apart
        // from whichever view was tapped; on the text this replaces the click listener set in
        // init.
        setTag(getId());
        mText.setTag(getId());
        mDivider.setTag(getId());
        mHint.setTag(getId());
        mText.setOnClickListener(customClickListener);
        mDivider.setOnClickListener(customClickListener);
        mHint.setOnClickListener(customClickListener);
    }

    public void setHint(String hint) {
        mHint.setHint(hint);
    }

    public void setInputType(int inputType) {
        mText.setInputType(inputType);
    }

    public void setIsVisible(boolean isVisible) {
        // GONE frees the field's space in the layout, unlike INVISIBLE.
        setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener editorActionListener) {
        onEditorActionListener = editorActionListener;
    }

    public void setText(String text) {
        mText.setText(text);
    }

    protected static class SavedState extends BaseSavedState {

        /**
         * Required by Parcelable to rebuild saved states from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private final String hint;
        private final String text;

        public String getHint() {
            return hint;
        }

        public String getText() {
            return text;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Hint, then text; the Parcel constructor must read them in this same order.
            super.writeToParcel(out, flags);
            out.writeString(hint);
            out.writeString(text);
        }

        private SavedState(Parcelable superState, String hint, String text) {
            super(superState);
            this.hint = hint;
            this.text = text;
        }

        private SavedState(Parcel in) {
            super(in);
            hint = in.readString();
            text = in.readString();
        }
    }
}
