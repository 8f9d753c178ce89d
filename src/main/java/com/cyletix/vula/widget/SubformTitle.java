/*
 * Shows a title with an optional subtitle on a white, vertically stacked bar. The texts and the
 * subtitle's starting visibility come from the FormTitle styled attributes, and the setters can
 * replace them later.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

public class SubformTitle extends LinearLayout {

    private TextView mTitle;
    private TextView mSubtitle;

    public SubformTitle(Context context) {
        super(context);
        // No attribute set is passed, so init reads only what the theme may supply. Without that,
        // the title starts blank and the subtitle starts hidden.
        init(null, 0);
    }

    public SubformTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SubformTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FormTitle, defStyle, 0);
        // attribute indices within the FormTitle styleable: title, subtitle, subtitle visibility
        String title = typedArray.getString(0);
        String subtitle = typedArray.getString(1);
        boolean subtitleIsVisible = typedArray.getBoolean(2, false);
        // The values are already copied into locals, so the typed array can be recycled before
        // inflation.
        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_subform_title, this, true);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        setOrientation(VERTICAL);

        mTitle = findViewById(R.id.title);
        mSubtitle = findViewById(R.id.subtitle);

        mTitle.setText(title);
        mSubtitle.setText(subtitle);
        // The subtitle stays hidden when the visibility attribute is absent, even if subtitle text
        // was given.
        mSubtitle.setVisibility(subtitleIsVisible ? VISIBLE : GONE);
    }

    public void setTitle(String value) {
        mTitle.setText(value);
    }

    public void setSubtitle(String value) {
        mSubtitle.setText(value);
    }

    /**
     * Only toggles visibility and leaves the subtitle text as it is.
     */
    public void setSubtitleIsVisible(boolean value) {
        mSubtitle.setVisibility(value ? VISIBLE : GONE);
    }
}
