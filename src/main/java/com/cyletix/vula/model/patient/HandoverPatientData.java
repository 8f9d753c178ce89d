/*
 * Gson target for a handover reply: the new handover record's id and the receiving user's id.
 */
package com.cyletix.vula.model.patient;

import com.google.gson.annotations.SerializedName;

public class HandoverPatientData {

    @SerializedName("handover_id")
    private long handoverId;

    @SerializedName("to_user_id")
    private long toUserId;

    public long getHandoverId() {
        return handoverId;
    }

    public long getToUserId() {
        return toUserId;
    }
}
