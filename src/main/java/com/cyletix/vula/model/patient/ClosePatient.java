package com.cyletix.vula.model.patient;

import com.google.gson.u.c_2;

/**
 * Carries only a closing comment, which is fixed at construction.
 */
public class ClosePatient {

    @c_2("comment")
    private String comment;

    public ClosePatient(String comment) {
        this.comment = comment;
    }
}
