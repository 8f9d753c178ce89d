/*
 * Stores one practice's form data as a JSON string, together with the compatibility list taken
 * from the same data as a separate Realm list column. Each writer of the JSON also refreshes the
 * compatibility list, so the two stay in step.
 */
package com.cyletix.vula.db.tables;

import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.specialisations.FormData;
import com.google.gson.Gson;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class RealmPracticeForm extends RealmObject {
    public static String LOCAL_ID = "id";
    public static String PRACTICE_ID = "practiceId";

    @PrimaryKey
    private long id;
    private long practiceId;
    private RealmList<Long> compatibility;
    private String realmFormData;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Long> getCompatibility() {
        return compatibility;
    }

    public void setCompatibility(final List<Long> compatibility) {
        // The incoming values are copied into a new RealmList, which drops any earlier list. For
        // example, [3, 7] becomes a new list holding 3 and 7. A null argument stores null rather
        // than an empty list.
        if (compatibility != null) {
            this.compatibility = new RealmList<>();
            this.compatibility.addAll(compatibility);
        } else {
            this.compatibility = null;
        }


    }

    public long getPracticeId() {
        return practiceId;
    }

    public void setPracticeId(final long practiceId) {
        this.practiceId = practiceId;
    }

    public String getRealmFormData() {
        return realmFormData;
    }

    public void setRealmFormData(final String realmFormData) {
        // The JSON is parsed first to refresh compatibility, so it must be non-null and must parse
        // into FormData; otherwise formData is null and the next line throws.
        FormData formData = new Gson().fromJson(realmFormData, FormData.class);
        setCompatibility(formData.getCompatibility());
        this.realmFormData = realmFormData;
    }

    public void updateFromPractice(final FormData formData, final Practice practice) {
        setPracticeId((practice.getId()));
        // The field is written directly, without the setter, because compatibility is taken from
        // formData below rather than by re-parsing the JSON.
        this.realmFormData = new Gson().toJson(formData);
        setCompatibility((formData.getCompatibility()));
    }

    public void updateFromPractice(final FormData formData, final long practiceId) {
        setPracticeId((practiceId));
        this.realmFormData = new Gson().toJson(formData);
        setCompatibility((formData.getCompatibility()));
    }
}
