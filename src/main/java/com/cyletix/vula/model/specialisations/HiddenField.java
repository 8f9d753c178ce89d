/*
 * Pairs a form field with the id of the field before it, set and read by callers through plain
 * accessors, with no JSON or parcel mapping.
 */
package com.cyletix.vula.model.specialisations;

public class HiddenField {
    private String previousFieldId;
    private Field field;

    public Field getField() {
        return field;
    }

    public String getPreviousFieldId() {
        return previousFieldId;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setPreviousFieldId(String previousFieldId) {
        this.previousFieldId = previousFieldId;
    }
}
