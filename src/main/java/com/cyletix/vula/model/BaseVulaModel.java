package com.cyletix.vula.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the listable models: an id and a name read from JSON. Subclasses write their own fields
 * to a parcel after these two and read them back after super(in).
 */
public class BaseVulaModel implements Parcelable {

    @SerializedName("id")
    protected long id;

    @SerializedName("name")
    protected String name;

    public BaseVulaModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected BaseVulaModel(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
    }

    /**
     * The text shown for this item in lists. Subclasses may show something other than the name.
     */
    public String getDisplayName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
    }
}
