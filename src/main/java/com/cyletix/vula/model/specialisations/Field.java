/*
 * Models one form field as Gson maps it from JSON: its type, labels, flags, the options offered
 * and the values entered. Field type strings come from a fixed set of constants, and
 * isValidFieldType checks a field's type against a static list built once when the class loads.
 * Values live in a list of Objects: index 0 serves single-value fields, and setValue(value, index)
 * pads the list for fields that hold several values. A field can nest a Form, and the whole tree
 * (Field, Form, Section, SelectionOption) can cross an Android Parcel, with write and read orders
 * kept identical.
 */
package com.cyletix.vula.model.specialisations;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Field implements Serializable, Parcelable {
    /**
     * These input kinds are read from inputType; nothing in this class checks inputType against
     * them.
     */
    public static final String INPUT_NUMBER = "Number";
    public static final String INPUT_TEXT = "Text";

    /**
     * Identifiers for particular fields, compared with id rather than fieldType.
     */
    public static final String FIELD_ID_DIVIDER = "divider";
    public static final String FIELD_ID_BURNS_ADVICE = "burns_advice";
    public static final String FIELD_ID_BURNS_VIEW_SUMMARY = "burns_view_summary";
    public static final String FIELD_ID_EYE_RESULTS = "eye_results";
    public static final String FIELD_ID_PATIENT_DETAILS = "patient_details";

    public static final String FIELD_TITLE = "Title";
    public static final String FIELD_TEXT_FIELD = "Text Field";
    public static final String FIELD_TEXT_BOX = "Text Box";
    public static final String FIELD_RADIO_GROUP = "Radio Group";
    public static final String FIELD_CHECK_BOX = "Check Box";
    public static final String FIELD_DROP_DOWN = "Drop Down";
    public static final String FIELD_DOUBLE_DROP_DOWN = "Double Drop Down";
    /**
     * This is a separator string rather than a field type, so it is not registered in
     * validFieldTypes.
     */
    public static final String FIELD_DOUBLE_DROP_DOWN_SEPERATOR = ", ";
    public static final String FIELD_TEXT_FIELD_DROP_DOWN = "Text Field Drop Down";
    public static final String FIELD_IMAGES = "Images";
    public static final String FIELD_EYE_TEST = "Eye Test";
    public static final String FIELD_SUBFORM = "Subform";
    /**
     * Subform Title has an index but is not added to validFieldTypes, so isValidFieldType returns
     * false for fields of that type.
     */
    public static final String FIELD_SUBFORM_TITLE = "Subform Title";
    public static final String FIELD_PATIENT_DETAILS = "Patient Details";
    public static final String FIELD_EYE_RESULTS = "Eye Results";
    public static final String FIELD_DIVIDER = "Divider";
    public static final String FIELD_BURN_AREA = "Burn area";
    public static final String FIELD_EXPANDABLE_CHECK_BOX = "Expandable Check Box";
    public static final String FIELD_EXPANDABLE_CHECK_BOX_DOUBLE = "Expandable Check Box Double";
    public static final String FIELD_BURNS_SUMMARY = "Burns summary";
    public static final String FIELD_BURNS_VIEW_SUMMARY = "Burns view summary";


    /**
     * Indices 0 to 19 run without gaps, and FIELD_COUNT equals how many there are. Nothing in this
     * class maps a type string to its index.
     */
    public static final int INDEX_TITLE = 0;
    public static final int INDEX_SUBFORM_TITLE = 1;
    public static final int INDEX_TEXT_FIELD = 2;
    public static final int INDEX_TEXT_BOX = 3;
    public static final int INDEX_RADIO_GROUP = 4;
    public static final int INDEX_CHECK_BOX = 5;
    public static final int INDEX_DROP_DOWN = 6;
    public static final int INDEX_DOUBLE_DROP_DOWN = 7;
    public static final int INDEX_TEXT_FIELD_DROP_DOWN = 8;
    public static final int INDEX_IMAGES = 9;
    public static final int INDEX_EYE_TEST = 10;
    public static final int INDEX_SUBFORM = 11;
    public static final int INDEX_PATIENT_DETAILS = 12;
    public static final int INDEX_EYE_RESULTS = 13;
    public static final int INDEX_DIVIDER = 14;
    public static final int INDEX_BURN_AREA = 15;
    public static final int INDEX_EXPANDABLE_CHECK_BOX = 16;
    public static final int INDEX_EXPANDABLE_CHECK_BOX_DOUBLE = 17;
    public static final int INDEX_BURNS_SUMMARY = 18;
    public static final int INDEX_BURNS_VIEW_SUMMARY = 19;
    public static final int FIELD_COUNT = 20;

    /**
     * Filled once by the static block. Lookups use String.equals, so matching is exact and
     * case-sensitive, and a null field type never matches.
     */
    private static List<String> validFieldTypes = new ArrayList<>();

    static{
        validFieldTypes.add(FIELD_TITLE);
        validFieldTypes.add(FIELD_TEXT_FIELD);
        validFieldTypes.add(FIELD_TEXT_BOX);
        validFieldTypes.add(FIELD_RADIO_GROUP);
        validFieldTypes.add(FIELD_CHECK_BOX);
        validFieldTypes.add(FIELD_DROP_DOWN);
        validFieldTypes.add(FIELD_DOUBLE_DROP_DOWN);
        validFieldTypes.add(FIELD_TEXT_FIELD_DROP_DOWN);
        validFieldTypes.add(FIELD_IMAGES);
        validFieldTypes.add(FIELD_EYE_TEST);
        validFieldTypes.add(FIELD_SUBFORM);
        validFieldTypes.add(FIELD_PATIENT_DETAILS);
        validFieldTypes.add(FIELD_EYE_RESULTS);
        validFieldTypes.add(FIELD_DIVIDER);
        validFieldTypes.add(FIELD_BURN_AREA);
        validFieldTypes.add(FIELD_EXPANDABLE_CHECK_BOX);
        validFieldTypes.add(FIELD_EXPANDABLE_CHECK_BOX_DOUBLE);
        validFieldTypes.add(FIELD_BURNS_SUMMARY);
        validFieldTypes.add(FIELD_BURNS_VIEW_SUMMARY);
    }

    @SerializedName("id")
    private String id;

    @SerializedName("field_type")
    private String fieldType;

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("input_type")
    private String inputType;

    @SerializedName("trigger_option")
    private String triggerOption;

    /**
     * Missing JSON flags stay at false.
     */
    @SerializedName("is_required")
    private boolean isRequired;

    @SerializedName("is_hidden")
    private boolean isHidden;

    @SerializedName("is_enabled")
    private boolean isEnabled;

    /**
     * The initializer gives an empty list when JSON has no "values" key. A present key replaces it
     * with the list Gson parses.
     */
    @SerializedName("values")
    private ArrayList<Object> values = new ArrayList();

    @SerializedName("options")
    private List<String> options = new ArrayList<>();

    @SerializedName("selection_options")
    private List<SelectionOption> selectionOptions = new ArrayList<>();

    @SerializedName("form")
    private Form form;

    public static boolean isValidFieldType(Field f){
        return validFieldTypes.contains(f.getFieldType());
    }

    public Field(){
        // Intentionally empty
    }

    /**
     * A null value is dropped, so this path never stores null.
     */
    public void addValue(Object value) {
        if (value == null) {
            return;
        }

        values.add(value);
    }

    public String getFieldType() {
        return fieldType;
    }

    public Form getForm() {
        return form;
    }

    public String getId() {
        return id;
    }

    public String getInputType() {
        return inputType;
    }

    public List<String> getOptions() {
        return options;
    }

    public List<SelectionOption> getSelectionOptions() {
        return selectionOptions;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getTriggerOption() {
        return triggerOption;
    }

    /**
     * Returns the first value, or null when there are no values.
     */
    public Object getValue() {
        if (values == null || values.isEmpty()) {
            return null;
        }

        return values.get(0);
    }

    /**
     * Returns null for an index at or past the end. For example, with two values, index 2 gives
     * null.
     */
    public Object getValue(int index) {
        if (values == null || values.isEmpty() || index >= values.size()) {
            return null;
        }

        return values.get(index);
    }

    public List<Object> getValues() {
        return values;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isRequired() {
        return isRequired;
    }

    /**
     * Out-of-range positions are ignored. Because the argument is an int, this removes by
     * position, not by matching a value equal to the number.
     */
    public void removeValue(int position) {
        if (values.isEmpty()) {
            return;
        }

        if (position < this.values.size()) {
            values.remove(position);
        }
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * On an empty list this goes through addValue, so setValue(null) leaves the list empty.
     * Otherwise it replaces slot 0, and null is then stored.
     */
    public void setValue(Object value) {
        if (values.isEmpty()) {
            addValue(value);
            return;
        }

        values.set(0, value);
    }

    /**
     * With one value and index 3, empty strings are added at slots 1, 2 and 3, then slot 3 is
     * overwritten, leaving four entries. An index inside the list is replaced directly.
     */
    public void setValue(Object value, int index) {
        // Pad with empty values up to the requested index
        while(index >= values.size()){
            values.add("");
        }
        values.set(index, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor read for read.
        dest.writeString(this.id);
        dest.writeString(this.fieldType);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.inputType);
        dest.writeString(this.triggerOption);
        dest.writeByte(this.isRequired ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isHidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isEnabled ? (byte) 1 : (byte) 0);
        dest.writeList(this.values);
        dest.writeStringList(this.options);
        dest.writeList(this.selectionOptions);
        dest.writeParcelable(this.form, flags);
    }

    private Field(Parcel in) {
        this.id = in.readString();
        this.fieldType = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.inputType = in.readString();
        this.triggerOption = in.readString();
        this.isRequired = in.readByte() != 0;
        this.isHidden = in.readByte() != 0;
        this.isEnabled = in.readByte() != 0;
        // readList appends into the existing list. Field initializers run before the constructor
        // body, so values and selectionOptions are already empty lists here.
        in.readList(this.values, Object.class.getClassLoader());
        // createStringArrayList builds a fresh list, replacing the initializer's empty one.
        this.options = in.createStringArrayList();
        in.readList(this.selectionOptions, SelectionOption.class.getClassLoader());
        this.form = in.readParcelable(Form.class.getClassLoader());
    }

    /**
     * Android calls this factory to rebuild a Field, or an array of them, from a parcel.
     */
    public static final Parcelable.Creator<Field> CREATOR = new Parcelable.Creator<Field>() {
        @Override
        public Field createFromParcel(Parcel source) {
            return new Field(source);
        }

        @Override
        public Field[] newArray(int size) {
            return new Field[size];
        }
    };
}
