/*
 * Footer bar for a form, with an optional disclaimer, an optional link and a main button, all
 * first set up from layout attributes. The disclaimer and link are hidden unless their visibility
 * attributes are true. Later setters change text, visibility and click listeners one view at a
 * time, and setButtonsEnabled switches the link and the button together.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

public class FormEditorFooter extends RelativeLayout {

    private AppCompatButton mButton;
    private TextView mDisclaimer;
    private TextView mLink;

    public FormEditorFooter(Context context) {
        super(context);

        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Indexes follow the generated R.styleable.FormEditorFooter array, and every value is read
        // before recycle because the array can't be used afterwards. When built from code attrs is
        // null, so the texts come back null and both visibility flags false unless the default
        // style supplies them.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FormEditorFooter, defStyle, 0);
        String disclaimerText = typedArray.getString(2);
        String linkText = typedArray.getString(4);
        String buttonText = typedArray.getString(0);
        boolean disclaimerIsVisible = typedArray.getBoolean(1, false);
        boolean linkIsVisible = typedArray.getBoolean(3, false);
        typedArray.recycle();

        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_form_editor_footer, this, true);

        // Unlike the other form widgets here, this uses its own footer background colour instead
        // of white.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_form_footer));

        // Get view references
        mDisclaimer = findViewById(R.id.disclaimer);
        mLink = findViewById(R.id.link);
        mButton = findViewById(R.id.button);

        // Set initial values
        mDisclaimer.setText(disclaimerText);
        mLink.setText(linkText);
        mButton.setText(buttonText);
        //noinspection ResourceType
        mDisclaimer.setVisibility(disclaimerIsVisible ? VISIBLE : GONE);
        //noinspection ResourceType
        mLink.setVisibility(linkIsVisible ? VISIBLE : GONE);
    }

    public void setButtonText(String text) {
        mButton.setText(text);
    }

    /**
     * Each view is skipped if findViewById did not find it in the inflated layout, so a missing
     * link or button does not stop the other one being switched.
     */
    public void setButtonsEnabled(boolean enabled) {
        if (mLink != null) {
            mLink.setEnabled(enabled);
        }

        if (mButton != null) {
            mButton.setEnabled(enabled);
        }
    }

    public void setDisclaimerIsVisible(boolean isVisible) {
        mDisclaimer.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setDisclaimerText(String text) {
        mDisclaimer.setText(text);
    }

    public void setLinkIsVisible(boolean isVisible) {
        mLink.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setLinkText(String text) {
        mLink.setText(text);
    }

    /**
     * The listener goes on the inner button, so the View it receives is that button, not this
     * footer.
     */
    public void setOnButtonClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void setOnLinkClickListener(View.OnClickListener listener) {
        mLink.setOnClickListener(listener);
    }

    public FormEditorFooter(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }

    public FormEditorFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }
}
