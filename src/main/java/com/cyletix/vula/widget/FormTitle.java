/*
 * Shows a title and an optional subtitle read from XML attributes on a white vertical layout. init
 * reads the attributes, inflates the layout and fills both text views; the setters change them
 * afterwards.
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

public class FormTitle extends LinearLayout{
    private TextView mSubtitle;
    private TextView mTitle;

    public FormTitle(Context context) {
        super(context);
        init(null, 0);
    }

    public FormTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FormTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FormTitle, defStyle, 0);

        String title = a.getString(0);

        String subtitle = a.getString(1);

        // Without the attribute the subtitle starts GONE, so a subtitle given only in XML is not
        // shown unless visibility is also set true.
        boolean subtitleIsVisible = a.getBoolean(2, false);

            a.recycle();

        // Inflate
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_form_title, this, true);

        // Style
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        setOrientation(VERTICAL);

        // Get components
        mTitle = (TextView) findViewById(R.id.title);
        mSubtitle = (TextView) findViewById(R.id.subtitle);

        // Set values
        mTitle.setText(title);
        mSubtitle.setText(subtitle);

        // GONE rather than INVISIBLE, so a hidden subtitle takes no space in the layout.
        mSubtitle.setVisibility(subtitleIsVisible ? VISIBLE : GONE);
    }

    public void setSubtitle(String aSubtitle) {
        mSubtitle.setText(aSubtitle);
    }

    public void setSubtitleIsVisible(boolean aVisible) {
        mSubtitle.setVisibility(aVisible ? VISIBLE : GONE);
    }

    public void setTitle(String aTitle) {
        mTitle.setText(aTitle);
    }
}
