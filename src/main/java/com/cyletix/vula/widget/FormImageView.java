/*
 * A square ImageView that holds the PatientImage it stands for, so a click handler can read back
 * that image's URL.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyletix.vula.model.patient.PatientImage;

public class FormImageView extends ImageView {
    private PatientImage patientImage;

    public FormImageView(Context context) {
        super(context);
    }

    public FormImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setPatientImage must have been called first; with no image set this throws
     * NullPointerException.
     */
    public String getImagePath() {
        return patientImage.getUrl();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures normally, then forces the height to match the measured width, so a tile 300 px
        // wide becomes 300 × 300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }

    public void setPatientImage(PatientImage patientImage) {
        this.patientImage = patientImage;
    }
}
