package com.cyletix.vula.model.patient;

import com.google.gson.u.c_2;

/**
 * Both ids read 0 if never filled.
 */
public class HandoverPatientData {

    @c_2("handover_id")
    private long handoverId;

    @c_2("to_user_id")
    private long toUserId;

    public long getHandoverId() {
        return handoverId;
    }

    public long getToUserId() {
        return toUserId;
    }
}
