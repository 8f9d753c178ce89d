package com.cyletix.vula.model.patient;

import com.google.gson.u.c_2;

public class AddPatientData {

    public long getPatientId() {
        return patientId;
    }

    /**
     * Reads 0 if never filled.
     */
    @c_2("patient_id")
    private long patientId;
}
