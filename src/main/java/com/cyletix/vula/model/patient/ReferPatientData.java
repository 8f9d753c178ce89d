package com.cyletix.vula.model.patient;

import com.google.gson.u.c_2;

/**
 * Both ids read 0 if never filled.
 */
public class ReferPatientData {

    public long getReferralId() {
        return referralId;
    }

    public long getToUserId() {
        return toUserId;
    }

    @c_2("referral_id")
    private long referralId;

    @c_2("to_user_id")
    private long toUserId;
}
