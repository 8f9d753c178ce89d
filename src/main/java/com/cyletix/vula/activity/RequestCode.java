/*
 * Maps each constant to an integer activity request code equal to 700 plus its position, and maps
 * integers back. REQUEST_CODE_CAMERA gives 700 and REQUEST_CODE_VULA_CAMERA gives 716. Reordering
 * or inserting constants changes these codes.
 */
package com.cyletix.vula.activity;

public enum RequestCode {
    REQUEST_CODE_CAMERA,
    REQUEST_CODE_CAMERA_PERMISSION,
    REQUEST_CODE_CHANGE_REFEREE,
    REQUEST_CODE_COUNTRY,
    REQUEST_CODE_EYE_TEST,
    REQUEST_CODE_FACILITY,
    REQUEST_CODE_FORWARD_REFEREES,
    REQUEST_CODE_FULL_TEAM,
    REQUEST_CODE_GALLERY,
    REQUEST_CODE_HANDOVER_PATIENT,
    REQUEST_CODE_NATIONAL_TEAM,
    REQUEST_CODE_ON_CALL,
    REQUEST_CODE_PRACTICE,
    REQUEST_CODE_RANK,
    REQUEST_CODE_REGION,
    REQUEST_CODE_SPECIALISATION,
    REQUEST_CODE_VULA_CAMERA;

    /**
     * Cached once because values() builds a new array on every call.
     */
    public static final RequestCode values[] = values();
    public final static int BASE_ID = 700;
    public int getIntegerCode() {
        return BASE_ID + this.ordinal();
    }

    public static RequestCode fromInteger(int value) {
        int pos = value - BASE_ID;
        // Codes outside 700 to 716, for example 699 or 717, give null.
        if (pos < 0 || pos >= values.length) {
            return null;
        }
        return values[pos];
    }
}
