/*
 * Groups a form's fields under a section type and orientation, with an order value that
 * Form.getSections uses to sort sections. It is filled by Gson and can be parceled, writing and
 * reading in the same order.
 */
package com.cyletix.vula.model.specialisations;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Section implements Serializable, Parcelable {
    /**
     * Known section type names; nothing in this class checks sectionType against them.
     */
    public final static String SECTION_BURNS = "Burns";
    public final static String SECTION_OPHTHALMOLOGY = "Ophthalmology";
    public final static String SECTION_IMAGES = "Images";
    public final static String SECTION_PATIENT_INFORMATION = "Patient Information";

    @SerializedName("section_type")
    private String sectionType;

    @SerializedName("orientation")
    private String orientation;

    /**
     * Defaults to 0 when JSON omits it, so unordered sections sort together at that position.
     */
    @SerializedName("order")
    private int order;

    @SerializedName("fields")
    private List<Field> fields = new ArrayList<>();

    public Section(){
        // Intentionally empty
    }

    public List<Field> getFields() {
        return fields;
    }

    public int getOrder() {
        return order;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getSectionType() {
        return sectionType;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written as type, orientation, order, then fields; the private constructor reads them back in
     * this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sectionType);
        dest.writeString(this.orientation);
        dest.writeInt(this.order);
        dest.writeList(this.fields);
    }

    /**
     * Private, so rebuilding from a parcel goes only through CREATOR.
     */
    private Section(Parcel in) {
        this.sectionType = in.readString();
        this.orientation = in.readString();
        this.order = in.readInt();
        // readList appends into the fields list created by the initializer.
        in.readList(this.fields, Field.class.getClassLoader());
    }

    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            return new Section(source);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
}
