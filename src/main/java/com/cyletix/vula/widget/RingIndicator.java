/*
 * Shows a ring progress bar with a percentage label, a subtitle in one of two positions, and a
 * tick that can replace the text. init inflates the layout and caches the children, and the
 * setters then only change text, drawable and visibility. No setter makes the percentage or the
 * first subtitle visible again. So after setTicked or setSubtitleCentred has hidden them, they
 * stay hidden.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyletix.vula.R;

public class RingIndicator extends LinearLayout {

    private ProgressBar progress;
    private TextView percentage;
    private TextView subtitle;
    private TextView subtitleCentred;
    private ImageView tick;

    public RingIndicator(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the children during construction and looks up the references to them, which the
     * setters below use.
     */
    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_burns_ring_indicator, this, true);

        setOrientation(VERTICAL);
        progress = findViewById(R.id.progress_ring);
        percentage = findViewById(R.id.progress_percentage_text);
        subtitle = findViewById(R.id.indicator_subtitle);
        subtitleCentred = findViewById(R.id.indicator_subtitle_centred);
        tick = findViewById(R.id.tick_icon);
    }

    public void setProgress(int newProgress) {
        // The same integer feeds both the label and the bar. Passing 75 shows "75%" and sets the
        // bar to 75 of its maximum.
        percentage.setText(newProgress + "%");
        progress.setProgress(newProgress);
    }

    public void setProgressDrawable(int drawableID) {
        progress.setProgressDrawable(getResources().getDrawable(drawableID));
    }

    public void setSubtitle(String text) {
        subtitle.setText(text);
    }

    public void setSubtitleCentred(String text) {
        // Hides the normal subtitle so that only the centred one shows.
        subtitle.setVisibility(GONE);
        subtitleCentred.setVisibility(VISIBLE);
        subtitleCentred.setText(text);
    }

    public void setTicked(boolean isTicked) {
        // All the text views are hidden whatever isTicked is, so passing false leaves the ring
        // with neither text nor tick.
        percentage.setVisibility(GONE);
        subtitleCentred.setVisibility(GONE);
        subtitle.setVisibility(GONE);
        tick.setVisibility(isTicked ? VISIBLE : GONE);
    }

    public RingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
