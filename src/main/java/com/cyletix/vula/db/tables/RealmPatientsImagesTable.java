package com.cyletix.vula.db.tables;

import com.cyletix.vula.model.patient.PatientImage;

import io.realm.RealmObject;

/**
 * Stored image of a patient, linked from RealmPatientsTable.patientsImagesTables.
 */
public class RealmPatientsImagesTable extends RealmObject {
    /**
     * Field name of id for Realm queries; it must equal the field name below.
     */
    public static String LOCAL_ID = "id";

    private long id;
    private String imageUrl;
    private String imageReference;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageReference() {
        return imageReference;
    }

    /**
     * Copies id, url and reference of the given image. An id of 0 is copied too; the caller
     * assigns a new id then.
     */
    public void updateFromPatientImage(final PatientImage image) {
        setId(image.getId());
        this.imageUrl = image.getUrl();
        this.imageReference = image.getReference();
    }
}
