/*
 * Request body collecting type and value pairs under "patient_info" to update a patient's details.
 */
package com.cyletix.vula.model.patient;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UpdatePatientInfo {

    @SerializedName("patient_info")
    private List<PatientInfo> patientInfo = new ArrayList<>();

    /**
     * Appends a new PatientInfo each call, keeping call order; repeating a type adds another entry
     * instead of replacing the earlier one.
     */
    public void addPatientInfo(String type, String value) {
        PatientInfo newPatientInfo = new PatientInfo();
        newPatientInfo.setType(type);
        newPatientInfo.setValue(value);
        patientInfo.add(newPatientInfo);
    }

}
