/*
 * Represents a form: a title, a subform completion rule, whether it generates subforms, a label
 * source id and an ordered list of sections, each holding fields. Gson fills it from JSON. It can
 * be parceled, and getSections can return its sections sorted by their order value.
 */
package com.cyletix.vula.model.specialisations;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Form implements Serializable, Parcelable {
    /**
     * One value the subform_completion key can take; this class does not compare against it.
     */
    public static final String SUBFORM_COMPLETION_ALL = "All";

    @SerializedName("title")
    private String title;

    @SerializedName("subform_completion")
    private String subformCompletion;

    @SerializedName("generates_subforms")
    private boolean generatesSubforms = false;

    @SerializedName("label_source_id")
    private String labelSourceId;

    @SerializedName("sections")
    private List<Section> sections = new ArrayList<>();

    public Form() {
        // Intentionally empty constructor
    }

    public boolean generatesSubforms() {
        return generatesSubforms;
    }

    public String getLabelSourceId() {
        return labelSourceId;
    }

    /**
     * When isSorted is false, the stored list is returned as is. When true, that same list is
     * sorted in place by ascending order, so later unsorted calls also see the sorted order.
     * Sections with orders 3, 1, 2 come back as 1, 2, 3. Collections.sort is stable, so sections
     * with equal orders keep their relative position.
     */
    public List<Section> getSections(boolean isSorted) {
        if (!isSorted) {
            return sections;
        }


        Comparator<Section> comparator = new Comparator<Section>() {
            @Override
            public int compare(Section s, Section s2) {
                int i1 = s.getOrder();
                int i2 = s2.getOrder();
                // The comparison avoids subtraction, which could overflow for orders of opposite
                // sign near the int limits.
                return i1 < i2 ? -1 : i1 == i2 ? 0 : 1;
            }
        };
        Collections.sort(sections, comparator);
        return sections;
    }

    public String getSubformCompletion() {
        return subformCompletion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subformCompletion);
        dest.writeString(this.labelSourceId);
        dest.writeByte(this.generatesSubforms ? (byte) 1 : (byte) 0);
        // Fields are written as title, completion rule, label source, flag, sections; the
        // constructor reads them back in this exact order.
        dest.writeList(this.sections);
    }

    protected Form(Parcel in) {
        this.title = in.readString();
        this.subformCompletion = in.readString();
        this.labelSourceId = in.readString();
        this.generatesSubforms = in.readByte() != 0;
        // readList appends into the sections list the initializer already created.
        in.readList(this.sections, Section.class.getClassLoader());
    }

    public static final Parcelable.Creator<Form> CREATOR = new Parcelable.Creator<Form>() {
        @Override
        public Form createFromParcel(Parcel source) {
            return new Form(source);
        }

        @Override
        public Form[] newArray(int size) {
            return new Form[size];
        }
    };
}
