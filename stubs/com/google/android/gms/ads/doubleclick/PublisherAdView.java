// Stand-in for Google Mobile Ads (Ad Manager): a view that draws a plain placeholder box (light fill,
// thin border, the word "Ad") in the first ad size given; loadAd reports onAdLoaded on the main
// looper without asking any ad server.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Unlike the real view, a ViewGroup that hosts the served ad, this stub is a plain View sized from
 * the first ad size, with no size when none is set.
 */
public class PublisherAdView extends View {

    private final Paint fillPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private AdListener adListener;
    private String adUnitId;
    private AdSize[] adSizes;

    public PublisherAdView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        fillPaint.setColor(0xFFEEEEEE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
        requestLayout();
    }

    /**
     * The request, ad unit ID and sizes are ignored and onAdLoaded always follows; the real view
     * needs the ad unit ID and size set first and can report onAdFailedToLoad.
     */
    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * A load still pending reports nothing.
     */
    public void destroy() {
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (adSizes != null && adSizes.length > 0) {
            width = adSizes[0].getWidthInPixels(getContext());
            height = adSizes[0].getHeightInPixels(getContext());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float inset = borderPaint.getStrokeWidth() / 2;
        canvas.drawRect(0, 0, width, height, fillPaint);
        canvas.drawRect(inset, inset, width - inset, height - inset, borderPaint);
        float textY = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText("Ad", width / 2f, textY, textPaint);
    }
}
