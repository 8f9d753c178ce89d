/*
 * Registration request body whose fields Gson writes under the snake_case names in their
 * @SerializedName annotations. Callers fill it through setters, and only the country and province
 * ids can be read back. The ids are boxed Long, so any id that is never set stays null.
 */
package com.cyletix.vula.model.auth;

import com.google.gson.annotations.SerializedName;

public class Register {

    /**
     * By default Gson leaves null fields out of its output, so an unset id is absent from the
     * request body rather than sent as zero.
     */
    @SerializedName("country_id")
    private Long countryId;

    @SerializedName("email")
    private String email;

    /**
     * Unlike the other ids, the facility id is a String, so it is written as JSON text.
     */
    @SerializedName("facility_id")
    private String facilityId;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("located_facility")
    private String locatedFacility;

    @SerializedName("mobile_number")
    private String mobileNumber;

    @SerializedName("mp_number")
    private String mpNumber;

    @SerializedName("practice_id")
    private Long practiceId;

    @SerializedName("practice_text")
    private String practiceText;

    @SerializedName("profile_pic")
    private String profilePic;

    @SerializedName("province_id")
    private Long provinceId;

    @SerializedName("referral_facility")
    private String referralFacility;

    @SerializedName("specialisation_id")
    private Long specialisationId;

    @SerializedName("specialisation_text")
    private String specialisationText;

    @SerializedName("surname")
    private String surname;

    @SerializedName("user_type_id")
    private Long userTypeId;

    @SerializedName("user_type_text")
    private String userTypeText;

    /**
     * These are the only two getters, and each returns null until its matching setter has run.
     */
    public Long getCountryId() {
        return countryId;
    }

    public Long getProvinceId() {
        return provinceId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacilityId(String facilityId) {
        this.facilityId = facilityId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLocatedFacility(String locatedFacility) {
        this.locatedFacility = locatedFacility;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setMpNumber(String mpNumber) {
        this.mpNumber = mpNumber;
    }

    /**
     * Takes a primitive long that is boxed on assignment, so once this runs the practice id can no
     * longer be null; setPracticeId(5) stores Long 5.
     */
    public void setPracticeId(long practiceId) {
        this.practiceId = practiceId;
    }

    public void setPracticeText(String practiceText) {
        this.practiceText = practiceText;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setProvinceId(Long provinceId) {
        this.provinceId = provinceId;
    }

    public void setReferralFacility(String referralFacility) {
        this.referralFacility = referralFacility;
    }

    /**
     * Boxes the same way, so this setter cannot clear the specialisation id back to null.
     */
    public void setSpecialisationId(long specialisationId) {
        this.specialisationId = specialisationId;
    }

    public void setSpecialisationText(String specialisationText) {
        this.specialisationText = specialisationText;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * Also takes a primitive, unlike setCountryId and setProvinceId, which accept null.
     */
    public void setUserTypeId(long mUserTypeId) {
        this.userTypeId = mUserTypeId;
    }

    public void setUserTypeText(String userTypeText) {
        this.userTypeText = userTypeText;
    }
}
