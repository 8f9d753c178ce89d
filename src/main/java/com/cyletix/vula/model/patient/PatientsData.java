package com.cyletix.vula.model.patient;

import com.google.gson.u.c_2;

import java.util.ArrayList;
import java.util.List;

public class PatientsData {

    @c_2("page")
    private int page;

    @c_2("pages")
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

    @c_2("server_time")
    private String serverTime;

    @c_2("patients")
    private List<Patient> patients = new ArrayList<>();

    /**
     * The field name differs from its annotation key. Both lists start empty rather than null.
     */
    @c_2("invalid_patient_ids")
    private List<Long> archivedPatientIds = new ArrayList<>();

    /**
     * No getter; only page and pages are exposed for paging.
     */
    @c_2("total_patients")
    private int totalPatients;
}
