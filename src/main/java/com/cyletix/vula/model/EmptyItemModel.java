/*
 * Holds the message for an empty-list item, taken either as a ready string or as a string resource
 * resolved through the application context.
 */
package com.cyletix.vula.model;

import com.cyletix.vula.app.VulaApplication;

public class EmptyItemModel extends BaseVulaModel {

    private String message;

    public EmptyItemModel(int emptyResource) {
        message = VulaApplication.getContext().getResources().getString(emptyResource);
    }

    public String getMessage() {
        return message;
    }

    public EmptyItemModel(String message) {
        this.message = message;
    }
}
