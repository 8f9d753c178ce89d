/*
 * Patient image record with id, URL and reference, built from JSON, from a stored
 * RealmPatientsImagesTable row, or rebuilt from an Android Parcel. It is also Serializable, so it
 * can travel in Intents or Bundles either way. Parcelling writes the three fields in a fixed order
 * that the Parcel constructor reads back in the same order.
 */
package com.cyletix.vula.model.patient;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyletix.vula.db.tables.RealmPatientsImagesTable;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PatientImage implements Serializable, Parcelable {

    @SerializedName("id")
    public long id;

    @SerializedName("url")
    public String url;

    @SerializedName("reference")
    public String reference;

    public PatientImage() {
    }

    public long getId() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public String getUrl() {
        return url;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.url);
        dest.writeString(this.reference);
    }

    protected PatientImage(Parcel in) {
        this.id = in.readLong();
        this.url = in.readString();
        this.reference = in.readString();
    }

    /**
     * Android uses this static factory to rebuild instances and typed arrays from a Parcel.
     */
    public static final Creator<PatientImage> CREATOR = new Creator<PatientImage>() {
        @Override
        public PatientImage createFromParcel(Parcel source) {
            return new PatientImage(source);
        }

        @Override
        public PatientImage[] newArray(int size) {
            return new PatientImage[size];
        }
    };

    /**
     * Maps the stored image columns onto this model's fields.
     */
    public PatientImage(RealmPatientsImagesTable image) {
        this.id = image.getId();
        this.url = image.getImageUrl();
        this.reference = image.getImageReference();
    }
}
