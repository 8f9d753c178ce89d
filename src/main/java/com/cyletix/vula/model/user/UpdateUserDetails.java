package com.cyletix.vula.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for changing the user's own details. Only edited fields are set; the others stay
 * null, and Gson leaves null fields out, so the server keeps their current values.
 */
public class UpdateUserDetails {

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("surname")
    private String surname;

    @SerializedName("mobile_number")
    private String mobileNumber;

    @SerializedName("email")
    private String email;

    public UpdateUserDetails() {
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getSurname() {
        return surname;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
