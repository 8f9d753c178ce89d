/*
 * Reply for a patient sync whose getters unwrap the "data" object and guard against it being null.
 * With no data, the lists and server time come back null, while the page getters fall back to 1.
 */
package com.cyletix.vula.model.patient;

import com.cyletix.vula.model.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PatientsResponse extends BaseResponse {

    @SerializedName("data")
    private PatientsData data = new PatientsData();

    public List<Patient> getPatients() {
        if (data != null) {
            return data.getPatients();
        }
        return null;
    }

    public List<Long> getArchivedPatientIds() {
        if (data != null) {
            return data.getArchivedPatientIds();
        }
        return null;
    }

    /**
     * Without data this falls back to getCurrentPage, which then returns 1, so callers see one
     * page of one.
     */
    public int getTotalPages() {
        if (this.data != null) {
            return this.data.getPages();
        }
        return getCurrentPage();
    }

    public int getCurrentPage() {
        if (this.data != null) {
            return this.data.getPage();
        }
        return 1;
    }

    public String getServerTime() {
        if (this.data != null) {
            return this.data.getServerTime();
        }
        return null;
    }
}
