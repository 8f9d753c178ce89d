/*
 * Gson target for a referral reply: the new referral's id and the receiving user's id.
 */
package com.cyletix.vula.model.patient;

import com.google.gson.annotations.SerializedName;

public class ReferPatientData {

    public long getReferralId() {
        return referralId;
    }

    public long getToUserId() {
        return toUserId;
    }

    @SerializedName("referral_id")
    private long referralId;

    @SerializedName("to_user_id")
    private long toUserId;
}
