/*
 * Shows patient photos as a grid of FormImagesItem rows, each holding FormImageView tiles, with an
 * add-photo tile after the photos unless the view is disabled. initFormImages builds the empty
 * state. getFormImageViews rebuilds the grid from a list of images. Taps go to FormImagesListener:
 * the add tile calls onAddPhotoClick, a photo calls onPhotoClick with its URL, and a long press on
 * a photo calls onPhotoDeleteClick. A tile's view id marks its role: either the add_photo_button
 * id or the photo's index in the list.
 */
package com.cyletix.vula.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.model.patient.PatientImage;

import java.util.ArrayList;
import java.util.List;

public class FormImages extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * While null, clicks and long presses are ignored.
     */
    private FormImagesListener mFormImagesListener;

    /**
     * Once disable sets this, no add tile is built; nothing in this class sets it back to false.
     */
    private boolean mIsDisabled = false;

    public interface FormImagesListener {

        void onAddPhotoClick();

        void onPhotoClick(String path);

        void onPhotoDeleteClick(int index);

    }

    public FormImages(Context context) {
        super(context);
        init();
    }

    public FormImages(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormImages(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int backgroundColor = ContextCompat.getColor(getContext(), android.R.color.white);
        setBackgroundColor(backgroundColor);
        setOrientation(VERTICAL);
    }

    /**
     * Setup when the button is supposed to be the add photo button
     */
    private void setAddPhotoButton(FormImageView formImageView) {
        formImageView.setOnClickListener(this);
        formImageView.setVisibility(View.VISIBLE);
        formImageView.setId(R.id.add_photo_button);
        formImageView.setImageResource(R.drawable.ic_add_photo);
    }

    /**
     * Setup when the button is supposed to be an image view
     */
    private void setFormImageView(FormImageView formImageView, PatientImage patientImage, int count) {
        formImageView.setOnClickListener(this);
        formImageView.setOnLongClickListener(this);
        formImageView.setVisibility(VISIBLE);
        formImageView.setPatientImage(patientImage);
        // The id doubles as the photo's list index, which onLongClick passes on for deletion.
        formImageView.setId(count);
    }

    public void disable() {
        this.mIsDisabled = true;
    }

    //Updates the image views with the given list
    public List<FormImageView> getFormImageViews(List<Object> patientImages) {
        // A null or empty list returns null and leaves the current views as they are.
        List<FormImageView> imageViews = null;
        if (patientImages != null && !patientImages.isEmpty()) {
            this.removeAllViews();
            imageViews = new ArrayList<>();
            // Rows are the ceiling of count / COLUMNS. With 4 photos plus the add tile, count is
            // 5: 5 % 3 > 0 gives 1, plus 5 / 3 = 1, so 2 rows.
            int addButtonRequired = mIsDisabled ? 0 : 1;
            int count = patientImages.size() + addButtonRequired;
            int rows = (count % FormImagesItem.COLUMNS > 0) ? 1 : 0;
            rows += count / FormImagesItem.COLUMNS;
            for (int i = 0; i < rows; i++) {
                FormImagesItem formImagesItem = new FormImagesItem(getContext());
                List<FormImageView> formImageViews = formImagesItem.getFormImageViews();
                int length = formImageViews.size();
                for (int j = 0; j < length; j++) {
                    // The tile's overall index across rows: row times tiles per row plus column.
                    int count1 = i * length + j;
                    FormImageView formImageView = formImageViews.get(j);
                    formImageView.setId(count1);
                    // Tiles below the photo count get photos; each element is cast to
                    // PatientImage, and any other type throws ClassCastException. The first tile
                    // after the photos becomes the add tile, then its row is added and the method
                    // returns. With 4 photos, tiles 0–3 are photos, tile 4 is the add tile, and
                    // tile 5 keeps its inflated state.
                    if (count1 < count - addButtonRequired) {
                        setFormImageView(formImageView, (PatientImage) patientImages.get(count1), count1);
                        imageViews.add(formImageView);
                    } else if (!mIsDisabled) {
                        setAddPhotoButton(formImageView);
                        addView(formImagesItem);
                        return imageViews;
                    }
                }
                addView(formImagesItem);
            }
        }
        return imageViews;
    }

    /**
     * Without reset, it does nothing if any child exists or the view is disabled. With reset, it
     * always rebuilds, even when disabled.
     */
    public void initFormImages(boolean reset) {
        if (!reset) {
            if (getChildCount() > 0 || mIsDisabled) {
                return;
            }
        }
        //Clear it first
        removeAllViews();


        FormImagesItem formImagesItem = new FormImagesItem(getContext());
        List<FormImageView> formImageViews = formImagesItem.getFormImageViews();

        for (int i = 0; i < formImageViews.size(); i++) {
            FormImageView formImageView = formImageViews.get(i);
            formImageView.setOnClickListener(this);
            formImageView.setVisibility(i == 0 ? VISIBLE : INVISIBLE);
            // The first tile becomes the add button. The other tiles are INVISIBLE, so they keep
            // their space in the row, and their id is set to -1.
            formImageView.setId(i == 0 ? R.id.add_photo_button : -1);
            if (i == 0) {
                formImageView.setImageResource(R.drawable.ic_add_photo);
            }
        }

        addView(formImagesItem);
    }

    @Override
    public void onClick(View v) {
        if (mFormImagesListener != null) {
            int id = v.getId();
            if (id == R.id.add_photo_button) {
                mFormImagesListener.onAddPhotoClick();
            } else {
                FormImageView formImageView = (FormImageView) v;
                mFormImagesListener.onPhotoClick(formImageView.getImagePath());
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mFormImagesListener != null) {
            int id = v.getId();
            // Returns true only when a delete is reported, which consumes the long press. The add
            // tile and a missing listener return false.
            if (id != R.id.add_photo_button) {
                mFormImagesListener.onPhotoDeleteClick(id);
                return true;
            }
        }
        return false;
    }

    public void setFormImagesListener(FormImagesListener listener) {
        mFormImagesListener = listener;
    }

}
