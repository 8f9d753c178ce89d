/*
 * Keeps one lazily created SubformModel shared across the app. It can be stored in and brought
 * back from a Bundle under the class's simple name. All parcel data is handled by FormModel.
 */
package com.cyletix.vula.main;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * SubformModel Class.
 *
 */
@SuppressWarnings("unused")
public class SubformModel extends FormModel {

    private static final String TAG = SubformModel.class.getSimpleName();

    private static SubformModel mInstance;

    public static SubformModel getInstance() {
        if (mInstance == null) {
            mInstance = new SubformModel();
        }

        return mInstance;
    }

    /**
     * This only fills the slot when it is empty, so an instance already built by getInstance is
     * never replaced by the saved copy.
     */
    public static void restore(Bundle state) {
        if ((state != null) && state.containsKey(TAG)) {
            if (mInstance == null) {
                mInstance = state.getParcelable(TAG);
            }
        }
    }

    public static void save(Bundle state) {
        // This stores whatever the slot holds, which can be null if getInstance was never called.
        state.putParcelable(TAG, mInstance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<SubformModel> CREATOR = new Parcelable.Creator<SubformModel>() {
        public SubformModel createFromParcel(Parcel in) {
            return new SubformModel(in);
        }

        public SubformModel[] newArray(int size) {
            return new SubformModel[size];
        }
    };

    protected SubformModel(Parcel in) {
        super(in);
    }

    public SubformModel() {
        super();
    }
}
