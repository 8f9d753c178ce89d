/*
 * Request body carrying the comment sent when a patient is closed.
 */
package com.cyletix.vula.model.patient;

import com.google.gson.annotations.SerializedName;

public class ClosePatient {

    @SerializedName("comment")
    private String comment;

    public ClosePatient(String comment) {
        this.comment = comment;
    }
}
