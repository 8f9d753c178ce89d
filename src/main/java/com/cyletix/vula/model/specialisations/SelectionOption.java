/*
 * Pairs a trigger option with a list of option strings, filled by Gson from JSON. It can cross an
 * Android Parcel, with the trigger written first and then the string list, and read back in the
 * same order.
 */
package com.cyletix.vula.model.specialisations;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectionOption implements Serializable, Parcelable {

    @SerializedName("trigger_option")
    private String triggerOption;

    /**
     * Starts empty when JSON has no "options" key.
     */
    @SerializedName("options")
    private List<String> options = new ArrayList<>();

    public SelectionOption(){
        //Intentionally empty
    }


    public List<String> getOptions() {
        return options;
    }

    public String getTriggerOption() {
        return triggerOption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.triggerOption);
        dest.writeStringList(this.options);
    }

    protected SelectionOption(Parcel in) {
        this.triggerOption = in.readString();
        // createStringArrayList returns a new list in place of the initializer's empty one.
        this.options = in.createStringArrayList();
    }

    /**
     * Android calls this factory to rebuild a SelectionOption, or an array of them, from a parcel.
     */
    public static final Parcelable.Creator<SelectionOption> CREATOR = new Parcelable.Creator<SelectionOption>() {
        @Override
        public SelectionOption createFromParcel(Parcel source) {
            return new SelectionOption(source);
        }

        @Override
        public SelectionOption[] newArray(int size) {
            return new SelectionOption[size];
        }
    };
}
