package com.cyletix.vula.model.patient;

import com.google.gson.u.c_2;

import java.util.List;

/**
 * Both fields stay null until their setters are called.
 */
public class PatientsRequest {

    @c_2("last_modified")
    private String lastModified;

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setPatientIds(List<Long> patientIds) {
        this.patientIds = patientIds;
    }

    @c_2("patient_ids")
    private List<Long> patientIds;
}
