package com.cyletix.vula.model.patient;

import com.google.gson.u.c_2;

import java.util.ArrayList;
import java.util.List;

public class UpdatePatientInfo {

    @c_2("patient_info")
    private List<PatientInfo> patientInfo = new ArrayList<>();

    /**
     * Every call appends a new entry, so repeated types stay as separate entries instead of being
     * merged.
     */
    public void addPatientInfo(String type, String value) {
        PatientInfo newPatientInfo = new PatientInfo();
        newPatientInfo.setType(type);
        newPatientInfo.setValue(value);
        patientInfo.add(newPatientInfo);
    }

}
