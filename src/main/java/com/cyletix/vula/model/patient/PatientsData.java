/*
 * Gson target for one page of patient sync data: paging counters, server time, updated patients
 * and ids the server flags as invalid. Both lists start empty, so a reply that omits either key
 * still yields an empty list rather than null.
 */
package com.cyletix.vula.model.patient;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PatientsData {

    @SerializedName("page")
    private int page;

    @SerializedName("pages")
    private int pages;

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    public String getServerTime() {
        return serverTime;
    }

    public List<Patient> getPatients() {
        return patients;
    }

    public List<Long> getArchivedPatientIds() {
        return archivedPatientIds;
    }

    @SerializedName("server_time")
    private String serverTime;

    @SerializedName("patients")
    private List<Patient> patients = new ArrayList<>();

    /**
     * Filled from "invalid_patient_ids"; callers read these as archived patients.
     */
    @SerializedName("invalid_patient_ids")
    private List<Long> archivedPatientIds = new ArrayList<>();

    @SerializedName("total_patients")
    private int totalPatients;
}
