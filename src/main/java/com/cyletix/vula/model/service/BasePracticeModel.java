/*
 * Holds the practice and facility details shared by practice-like models: the facility, the
 * specialisation, service flags and a link id. Gson fills most of them from JSON keys. Two users,
 * a chosen referee and a display user, are set by callers. All of these values survive an Android
 * Parcel round trip through writeToParcel and the Parcel constructor, which must read fields in
 * exactly the order they are written. Subclasses can refine how the referral contact is picked.
 */
package com.cyletix.vula.model.service;

import android.os.Parcel;

import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.user.User;
import com.google.gson.annotations.SerializedName;

public class BasePracticeModel extends BaseVulaModel {
    @SerializedName("facility_name") protected String facilityName;
    @SerializedName("specialisation_id") protected long specialisationId;
    @SerializedName("facility_id") protected long facilityId;
    @SerializedName("is_service") protected boolean isService;
    @SerializedName("is_national_service") protected boolean isNationalService;
    @SerializedName("practice_for_service_id") protected long practiceForServiceId;

    private User chosenReferee;
    private User displayUser;

    public BasePracticeModel() {
    }

    public User getChosenReferee() {
        return chosenReferee;
    }

    public User getDisplayUser() {
        return displayUser;
    }

    public long getFacilityId() {
        return facilityId;
    }

    public String getFacilityName() {
        return facilityName;
    }

    public long getPracticeForServiceId() {
        return practiceForServiceId;
    }

    public long getSpecialisationId() {
        return specialisationId;
    }

    public boolean isNationalService() {
        return isNationalService;
    }

    public boolean isService() {
        return isService;
    }

    /**
     * The base version ignores the patient and returns defaultReferee unchanged, so a null default
     * gives a null contact.
     */
    public User getReferralContact(User defaultReferee, Patient patient) {
        return defaultReferee;
    }

    public void setChosenReferee(User chosenReferee) {
        this.chosenReferee = chosenReferee;
    }

    public void setDisplayUser(User displayUser) {
        this.displayUser = displayUser;
    }

    public void setFacilityId(long facilityId) {
        this.facilityId = facilityId;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public void setNationalService(boolean nationalService) {
        isNationalService = nationalService;
    }

    public void setPracticeForServiceId(long practiceForServiceId) {
        this.practiceForServiceId = practiceForServiceId;
    }

    public void setService(boolean service) {
        isService = service;
    }

    public void setSpecialisationId(long specialisationId) {
        this.specialisationId = specialisationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass data goes first because the Parcel constructor calls super(in) before
        // reading anything here, and both sides must consume the same byte sequence.
        super.writeToParcel(dest, flags);
        dest.writeLong(this.specialisationId);
        dest.writeString(this.facilityName);
        dest.writeLong(this.facilityId);
        // The referee and display user are nested parcelables and may be null. On the read side
        // they are rebuilt with User's class loader.
        dest.writeParcelable(this.chosenReferee, flags);
        dest.writeParcelable(this.displayUser, flags);
        // Booleans travel as a single byte, 1 or 0, and are read back as true for any non-zero
        // byte.
        dest.writeByte(this.isNationalService ? (byte) 1 : (byte) 0);
        dest.writeLong(this.practiceForServiceId);
        dest.writeByte(this.isService ? (byte) 1 : (byte) 0);
    }

    protected BasePracticeModel(Parcel in) {
        // Reads each value in the order writeToParcel wrote it: specialisation, facility name,
        // facility id, the two users, then the national flag, the link id and the service flag.
        // Swapping any two reads would misalign every value after them.
        super(in);
        this.specialisationId = in.readLong();
        this.facilityName = in.readString();
        this.facilityId = in.readLong();
        this.chosenReferee = in.readParcelable(User.class.getClassLoader());
        this.displayUser = in.readParcelable(User.class.getClassLoader());
        this.isNationalService = in.readByte() != 0;
        this.practiceForServiceId = in.readLong();
        this.isService = in.readByte() != 0;
    }
}
