package com.cyletix.vula.db.tables;

import com.cyletix.vula.model.patient.PatientInfo;

import io.realm.RealmObject;

/**
 * Stored extra information of a patient, linked from RealmPatientsTable.patientsInfoTables.
 */
public class RealmPatientsInfoTable extends RealmObject {
    /**
     * Field name of id for Realm queries; it must equal the field name below.
     */
    public static String LOCAL_ID = "id";

    private long id;
    private String type;
    private String value;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Copies id, type and value of the given info. An id of 0 is copied too; the caller assigns a
     * new id then.
     */
    public void updateFromPatientInfo(final PatientInfo info) {
        setId(info.getId());
        this.type = info.getType();
        this.value = info.getValue();
    }
}
