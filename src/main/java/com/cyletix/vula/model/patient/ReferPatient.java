/*
 * Request body naming the practice and user a patient is referred to. The boxed Long fields stay
 * null until set, unlike the primitive ids elsewhere.
 */
package com.cyletix.vula.model.patient;

import com.google.gson.annotations.SerializedName;

public class ReferPatient {

    @SerializedName("practice_id")
    private Long practiceId;

    @SerializedName("user_id")
    private Long userId;

    public void setPracticeId(long practiceId) {
        this.practiceId = practiceId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
