/*
 * Holds a compact summary of a practice and the user chosen for it, copied from a Practice and
 * passed between Android components as a Parcel. getReferralPractice turns it back into a full
 * Practice. It prefers the practice and user stored locally in Realm over its own fields, and it
 * assigns the resolved user to the user, chosen referee and chosen practitioner roles.
 */
package com.cyletix.vula.model.practice;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.model.user.User;
import com.google.gson.annotations.SerializedName;

public class PreferredPractice implements Parcelable {

    private long id;
    private String name;
    @SerializedName("facility_id")
    private long facilityId;
    @SerializedName("facility_name")
    private String facilityName;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("specialisation_id")
    private long specialisationId;
    /**
     * Unlike Practice, only the practice_for_service_id key is read here; a non-zero value marks
     * the rebuilt Practice as a service.
     */
    @SerializedName("practice_for_service_id")
    private long practiceForServiceId;
    /**
     * Taken from the practice's chosenReferee; getReferralPractice copies its status onto the
     * resolved user.
     */
    @SerializedName("selected_user")
    private User selectedUser;

    public long getFacilityId() {
        return facilityId;
    }

    public String getFacilityName() {
        return facilityName;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getSpecialisationId() {
        return specialisationId;
    }

    public void setFacilityId(long facilityId) {
        this.facilityId = facilityId;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }


    public void setSpecialisationId(long specialisationId) {
        this.specialisationId = specialisationId;
    }

    public long getPracticeForServiceId() {
        return practiceForServiceId;
    }

    public void setPracticeForServiceId(long practiceForServiceId) {
        this.practiceForServiceId = practiceForServiceId;
    }

    public User getSelectedUser() {
        return selectedUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor field by field; selectedUser may be null, and
     * writeParcelable accepts that.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.facilityId);
        dest.writeString(this.facilityName);
        dest.writeString(this.phoneNumber);
        dest.writeLong(this.specialisationId);
        dest.writeLong(this.practiceForServiceId);
        dest.writeParcelable(this.selectedUser, flags);
    }

    public PreferredPractice() {
    }

    public void setSelectedUser(User selectedUser) {
        this.selectedUser = selectedUser;
    }

    /**
     * Keeps only the fields needed to rebuild a referral: chosenReferee becomes selectedUser,
     * while practiceName, onCallUser, the service flags and the remaining fields are dropped.
     */
    public PreferredPractice(Practice practice) {
        this.id = practice.getId();
        this.name = practice.getName();
        this.facilityId = practice.getFacilityId();
        this.facilityName = practice.getFacilityName();
        this.phoneNumber = practice.getPhoneNumber();
        this.specialisationId = practice.getSpecialisationId();
        this.selectedUser = practice.getChosenReferee();
        this.practiceForServiceId = practice.getPracticeForServiceId();
    }

    protected PreferredPractice(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.facilityId = in.readLong();
        this.facilityName = in.readString();
        this.phoneNumber = in.readString();
        this.specialisationId = in.readLong();
        this.practiceForServiceId = in.readLong();
        this.selectedUser = in.readParcelable(User.class.getClassLoader());
    }

    public static final Parcelable.Creator<PreferredPractice> CREATOR = new Parcelable.Creator<PreferredPractice>() {
        @Override
        public PreferredPractice createFromParcel(Parcel source) {
            return new PreferredPractice(source);
        }

        @Override
        public PreferredPractice[] newArray(int size) {
            return new PreferredPractice[size];
        }
    };

    /**
     * Resolves the Practice to refer to. A practice stored locally under id wins, and its stored
     * fields are used as they are; otherwise a practice is assembled from this summary, with name
     * used as both the name and the practice name. Example: a practiceForServiceId of 42 gives
     * isService true, while 0 leaves it false. The resolved user is then written into the result,
     * so a Practice returned by dbHelper is itself modified.
     */
    public Practice getReferralPractice() {
        RealmDatabaseHelper dbHelper = RealmDatabaseHelper.getInstance(VulaApplication.getContext());
        Practice localPractice = dbHelper.getPractice(id);
        User practiceUser = selectedUser;

        Practice referralPractice;
        if (localPractice != null) {
            referralPractice = localPractice;

        }else{
            referralPractice = new Practice();
            referralPractice.setId(id);
            referralPractice.setName(name);
            referralPractice.setPracticeName(name);
            referralPractice.setFacilityId(facilityId);
            referralPractice.setFacilityName(facilityName);
            referralPractice.setPhoneNumber(phoneNumber);
            referralPractice.setSpecialisationId(specialisationId);
            referralPractice.setPracticeForServiceId(practiceForServiceId);
            if(practiceForServiceId != 0){
                referralPractice.setService(true);
            }
        }

        // With no selected user, falls back to the practice's on-call user; both may be null, and
        // in that case the user roles below are set to null.
        if(practiceUser == null){
           practiceUser = referralPractice.getOnCallUser();
        }

        if(practiceUser != null) {
            // prefer the locally stored user, keeping the status from the selection
            User dbUser = dbHelper.getUser(practiceUser.getId());
            if (dbUser != null) {
                practiceUser = dbUser;
            }
            // Only a selected user supplies a status; a user reached through the on-call fallback
            // keeps its own status or the stored one.
            if (selectedUser != null) {
                practiceUser.setStatus(selectedUser.getStatus());
            }
        }
        // The same User object, possibly null, fills all three user roles.
        referralPractice.setUser(practiceUser);
        referralPractice.setChosenReferee(practiceUser);
        referralPractice.setChosenPractitioner(practiceUser);

        // An on-call user is recorded only when the practice has none yet, so an existing on-call
        // user is never replaced.
        if(practiceUser != null && "on_call".equals(practiceUser.getStatus())) {
            if(referralPractice.getOnCallUser() == null){
                referralPractice.setOnCallUser(practiceUser);
            }
        }

        return referralPractice;
    }
}
