/*
 * Carries one patient info entry between the server's JSON, the Realm cache and parcels. Gson
 * fills the fields by their serialized names, the Realm constructor copies a stored row, and
 * writeToParcel with the Parcel constructor turns it into parcel data and back.
 */
package com.cyletix.vula.model.patient;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyletix.vula.db.tables.RealmPatientsInfoTable;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One extra piece of patient information: a type (usually a form field id) and its value as text.
 * Supports both Parcel and Java serialization, like PatientImage.
 */
public class PatientInfo implements Serializable, Parcelable {

    /**
     * The serialized names are the JSON keys the server sends; the fields are public, so they can
     * also be set without the setters.
     */
    @SerializedName("id")
    public long id;

    @SerializedName("type")
    public String type;

    @SerializedName("value")
    public String value;

    public PatientInfo() {
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order long, string, string must match the Parcel constructor; reading in another
        // order would shift type into value.
        dest.writeLong(this.id);
        dest.writeString(this.type);
        dest.writeString(this.value);
    }

    protected PatientInfo(Parcel in) {
        this.id = in.readLong();
        this.type = in.readString();
        this.value = in.readString();
    }

    public static final Creator<PatientInfo> CREATOR = new Creator<PatientInfo>() {
        @Override
        public PatientInfo createFromParcel(Parcel source) {
            return new PatientInfo(source);
        }

        @Override
        public PatientInfo[] newArray(int size) {
            // The array holds only nulls, which the parcel reader fills.
            return new PatientInfo[size];
        }
    };

    /**
     * Copies a stored Realm row.
     */
    public PatientInfo(RealmPatientsInfoTable info) {
        // When the row is managed, its Realm must still be open while these getters run.
        this.id = info.getId();
        this.type = info.getType();
        this.value = info.getValue();
    }
}
