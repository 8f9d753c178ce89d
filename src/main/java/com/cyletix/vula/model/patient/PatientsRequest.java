/*
 * Request body for a patient sync: a last-modified marker as text and the patient ids the client
 * holds.
 */
package com.cyletix.vula.model.patient;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PatientsRequest {

    @SerializedName("last_modified")
    private String lastModified;

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setPatientIds(List<Long> patientIds) {
        this.patientIds = patientIds;
    }

    @SerializedName("patient_ids")
    private List<Long> patientIds;
}
