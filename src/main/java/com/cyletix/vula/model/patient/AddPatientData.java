/*
 * Gson target for the id the server assigns to a newly added patient.
 */
package com.cyletix.vula.model.patient;

import com.google.gson.annotations.SerializedName;

public class AddPatientData {

    public long getPatientId() {
        return patientId;
    }

    @SerializedName("patient_id")
    private long patientId;
}
