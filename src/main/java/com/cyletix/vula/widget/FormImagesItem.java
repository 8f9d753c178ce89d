/*
 * One row of the photo grid. It inflates its layout and collects, in child order, every direct
 * child that is a FormImageView; FormImages then fills those tiles with photos or the add button.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;

import java.util.ArrayList;
import java.util.List;

public class FormImagesItem extends LinearLayout {

    public static final int ADD_PHOTO_BUTTON = 1;
    /**
     * The tile count per row that FormImages uses to work out rows. FormImages indexes tiles by
     * the real list size, so the layout should hold this many image views.
     */
    public static final int COLUMNS = 3;

    private List<FormImageView> mFormImageViews;

    public FormImagesItem(Context context) {
        super(context);
        init();
    }

    public FormImagesItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormImagesItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_form_images_item, this, true);

        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int backgroundColor = ContextCompat.getColor(getContext(), android.R.color.white);

        setBackgroundColor(backgroundColor);
        // Pads the sides and bottom but not the top.
        setPadding(padding, 0, padding, padding);
        setOrientation(HORIZONTAL);

        mFormImageViews = new ArrayList<>();
        // Only direct children are scanned, so image views nested inside another layout are not
        // collected.
        for (int i = 0; i < this.getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof FormImageView) {
                FormImageView imageView = (FormImageView) view;
                mFormImageViews.add(imageView);
            }
        }
    }

    /**
     * Returns the internal list itself rather than a copy.
     */
    public List<FormImageView> getFormImageViews() {
        return mFormImageViews;
    }

}
