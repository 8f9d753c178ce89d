/*
 * Request body naming the user and practice a patient is handed over to. Both ids are primitive
 * longs, so an id that is never set is sent as 0.
 */
package com.cyletix.vula.model.patient;

import com.google.gson.annotations.SerializedName;

public class HandoverPatient {

    @SerializedName("to_user_id")
    private long toUserId;

    /**
     * The Java name says "to" but the JSON key is plain "practice_id".
     */
    @SerializedName("practice_id")
    private long toPracticeId;

    public void setToPracticeId(long toPracticeId) {
        this.toPracticeId = toPracticeId;
    }

    public void setToUserId(long toUserId) {
        this.toUserId = toUserId;
    }
}
