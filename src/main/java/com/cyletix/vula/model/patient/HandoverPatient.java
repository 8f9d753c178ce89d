package com.cyletix.vula.model.patient;

import com.google.gson.u.c_2;

public class HandoverPatient {

    /**
     * Both ids are primitives, so an unset target stays 0 rather than null.
     */
    @c_2("to_user_id")
    private long toUserId;

    @c_2("practice_id")
    private long toPracticeId;

    public void setToPracticeId(long toPracticeId) {
        this.toPracticeId = toPracticeId;
    }

    public void setToUserId(long toUserId) {
        this.toUserId = toUserId;
    }
}
