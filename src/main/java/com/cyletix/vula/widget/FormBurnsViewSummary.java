/*
 * Shows a white summary panel with a front and a back body image and four ring indicators, one
 * each for the full, partial, indeterminate and total counts. Every constructor inflates the
 * layout and then wires the indicators and image views, so the setters work straight after
 * construction. Callers push image URLs through setFrontImageUrl and setBackImageUrl, and push
 * numbers and tick states through the value and tick setters. Each setter hands its argument
 * straight to the matching indicator or image, with no checks or state of its own.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaUtils;

public class FormBurnsViewSummary extends RelativeLayout {

    private ImageView backImage;

    private RingIndicator fullIndicator;
    private ImageView frontImage;

    private RingIndicator indeterminateIndicator;
    private RingIndicator partialIndicator;
    private RingIndicator totalIndicator;

    public FormBurnsViewSummary(Context context) {
        super(context);

        init();
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes this view the parent of the layout's children,
        // which is why the findViewById calls after this line can find them.
        layoutInflater.inflate(R.layout.widget_form_burns_view_summary, this, true);

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

        initialiseRingIndicators();

        frontImage = findViewById(R.id.burning_man_front);
        backImage = findViewById(R.id.burning_man_back);
    }

    /**
     * Each ring starts at zero progress with its own coloured ring drawable and centred subtitle
     * string; the total ring gets a value setter below but no tick setter.
     */
    private void initialiseRingIndicators() {
        fullIndicator = findViewById(R.id.full_summary);
        partialIndicator = findViewById(R.id.partial_summary);
        indeterminateIndicator = findViewById(R.id.indeterminate_summary);
        totalIndicator = findViewById(R.id.total_summary);

        fullIndicator.setProgress(0);
        fullIndicator.setProgressDrawable(R.drawable.shape_ring_red);
        fullIndicator.setSubtitleCentred(getContext().getString(R.string.burns_button_full));

        partialIndicator.setProgress(0);
        partialIndicator.setProgressDrawable(R.drawable.shape_ring_orange);
        partialIndicator.setSubtitleCentred(getContext().getString(R.string.burns_button_partial));

        indeterminateIndicator.setProgress(0);
        indeterminateIndicator.setProgressDrawable(R.drawable.shape_ring_yellow);
        indeterminateIndicator.setSubtitleCentred(getContext().getString(R.string.burns_button_indet));

        totalIndicator.setProgress(0);
        totalIndicator.setProgressDrawable(R.drawable.shape_ring_blue);
        totalIndicator.setSubtitleCentred(getContext().getString(R.string.burns_summary_total));
    }

    /**
     * Shared by both public image setters, which differ only in the image view and the outline
     * drawable passed as the placeholder while the URL loads or if it fails.
     */
    private void setImageUrl(ImageView image, String url, int placeholder) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // A third of the display width in pixels is taken with integer division, so a 1080 pixel
        // wide screen and a 1081 pixel one both pass 360 to VulaUtils.convertPixelsToDp, and the
        // cast drops any fraction of its result.
        int imageWidth = (int) VulaUtils.convertPixelsToDp(displayMetrics.widthPixels / 3, getContext());
        VulaUtils.loadImageWithFallback(getContext(), url, null, placeholder, image, imageWidth);
    }

    public void setBackImageUrl(String url) {
        setImageUrl(backImage, url, R.drawable.man_back_outline);
    }

    public void setFrontImageUrl(String url) {
        setImageUrl(frontImage, url, R.drawable.man_front_outline);
    }

    /**
     * Tick states and values go straight to the indicator; no range is checked in this class.
     */
    public void setFullTick(boolean isTicked) {
        fullIndicator.setTicked(isTicked);
    }

    public void setFullValue(int value) {
        fullIndicator.setProgress(value);
    }

    public void setIndeterminateTick(boolean isTicked) {
        indeterminateIndicator.setTicked(isTicked);
    }

    public void setIndeterminateValue(int value) {
        indeterminateIndicator.setProgress(value);
    }

    public void setPartialTick(boolean isTicked) {
        partialIndicator.setTicked(isTicked);
    }

    public void setPartialValue(int value) {
        partialIndicator.setProgress(value);
    }

    public void setTotalValue(int value) {
        totalIndicator.setProgress(value);
    }

    public FormBurnsViewSummary(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FormBurnsViewSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }
}
