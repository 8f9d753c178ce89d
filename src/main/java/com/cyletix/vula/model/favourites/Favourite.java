/*
 * Represents a favourited user or practice as a flat, parcelable record. Its id is prefixed with
 * user_ or practice_ to tell the two kinds apart, while relatedId keeps the plain numeric id. The
 * User and Practice constructors build it, and the Practice one marks it on call from a matching
 * user; the RealmFavouritesTable and copy constructors restore only the display fields.
 * getReferralPractice turns it back into a Practice with its chosen user set, preferring rows from
 * RealmDatabaseHelper and rebuilding missing ones from the cached name, picture and phone.
 */
package com.cyletix.vula.model.favourites;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.db.tables.RealmFavouritesTable;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.user.User;

import java.util.List;

public class Favourite implements Parcelable {
    private String id;
    /**
     * Numeric id of the user or practice this favourite points at; the same number follows the
     * prefix in id.
     */
    private long relatedId;
    private String userName;
    private String practiceName;
    private String facilityName;
    private String pictureUrl;
    private String phoneNumber;
    /**
     * For a user favourite this holds the user type id, as set by the User constructor.
     */
    private long specialisationId;
    private boolean onCall;                     // Whether the Practice/User is on call.
    /**
     * Zero means no on-call user; getReferralPractice only looks a user up when this is non-zero.
     */
    private long onCallUserId = 0;              // Id of the User who is on call.
    /**
     * Set only by the Parcel constructor and setFavouriteCount.
     */
    private long favouriteCount;

    public Favourite(){
        onCall = false;
    }

    public String getFacilityName() {
        return facilityName;
    }

    public long getFavouriteCount() {
        return favouriteCount;
    }

    public String getId() {
        return id;
    }

    public long getOnCallUserId() {
        return onCallUserId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getPracticeName() {
        return practiceName;
    }

    /**
     * Get a Practice to use in the referral flow.
     *
     * @return the Practice
     */
    public Practice getReferralPractice(){
        // Starts null, but every branch below assigns a Practice before it is returned.
        Practice referralPractice = null;
        RealmDatabaseHelper helper = RealmDatabaseHelper.getInstance(VulaApplication.getContext());

        // If a Practice
        if (isPractice()){
            // relatedId is a practice id here because the id carries the practice_ prefix.
            referralPractice = helper.getPractice(relatedId);

            // If it is not in the database, create it.
            if (referralPractice == null){
                // Fallback Practice built only from the favourite's cached fields; anything the
                // favourite does not hold stays unset.
                referralPractice = new Practice();
                referralPractice.setId(relatedId);
                referralPractice.setName(practiceName);
                referralPractice.setPracticeName(practiceName);
                referralPractice.setFacilityName(facilityName);
                referralPractice.setPictureUrl(pictureUrl);
                referralPractice.setPhoneNumber(phoneNumber);
                referralPractice.setSpecialisationId(specialisationId);
            }

            // Set the on call User.
            if (onCallUserId != 0){
                User onCallUser = helper.getUser(onCallUserId);

                // If the User is not in the database, create them.
                if (onCallUser == null){
                    // The rebuilt user takes the favourite's phone and picture, which the Practice
                    // constructor replaced with the on-call user's. Its practice id is that of
                    // referralPractice, and its status is set to neither.
                    onCallUser = new User();
                    onCallUser.setId(onCallUserId);
                    onCallUser.setMobileNumber(phoneNumber);
                    onCallUser.setPictureUrl(pictureUrl);
                    onCallUser.setPracticeId(referralPractice.getId());
                    onCallUser.setPracticeName(practiceName);
                    onCallUser.setFacilityName(facilityName);
                    onCallUser.setName(userName);
                    onCallUser.setStatus("neither");
                }

                // The single on-call user fills all four user slots, so the returned Practice
                // already has that user chosen as practitioner and referee.
                referralPractice.setOnCallUser(onCallUser);
                referralPractice.setUser(onCallUser);
                referralPractice.setChosenPractitioner(onCallUser);
                referralPractice.setChosenReferee(onCallUser);
            }

        // If a User
        } else {
            // relatedId is a user id in this branch, since the id does not start with practice_.
            User referralUser = helper.getUser(relatedId);

            // If it is not in the database, create it.
            if (referralUser == null){
                // Without a stored user there is no practice id to use, so the practice is looked
                // up by its cached name instead.
                referralPractice = helper.getPracticeByName(practiceName);

                 // If the Practice is not in the database, create it.
                if (referralPractice == null) {
                    referralPractice = new Practice();
                    // Id 0 marks a practice found neither by name nor by id; the new User's
                    // practiceId below then also becomes 0.
                    referralPractice.setId(0);
                    referralPractice.setName(practiceName);
                    referralPractice.setPracticeName(practiceName);
                    referralPractice.setFacilityName(facilityName);
                    referralPractice.setPictureUrl(pictureUrl);
                    referralPractice.setPhoneNumber(phoneNumber);
                    referralPractice.setSpecialisationId(specialisationId);
                }

                // Create the User
                referralUser = new User();
                referralUser.setId(relatedId);
                referralUser.setMobileNumber(phoneNumber);
                referralUser.setPictureUrl(pictureUrl);
                referralUser.setPracticeId(referralPractice.getId());
                referralUser.setPracticeName(practiceName);
                referralUser.setFacilityName(facilityName);
                referralUser.setName(userName);
                referralUser.setStatus("neither");

            // If in the database, set the Practice.
            } else {
                // A stored user carries its own practice id, which is used here instead of the
                // cached practice name.
                referralPractice = helper.getPractice(referralUser.getPracticeId());

                // If the Practice is not in the database, create it.
                if (referralPractice == null) {
                    // Same id-0 fallback as above, used when the stored user's practice row is
                    // missing.
                    referralPractice = new Practice();
                    referralPractice.setId(0);
                    referralPractice.setName(practiceName);
                    referralPractice.setPracticeName(practiceName);
                    referralPractice.setFacilityName(facilityName);
                    referralPractice.setPictureUrl(pictureUrl);
                    referralPractice.setPhoneNumber(phoneNumber);
                    referralPractice.setSpecialisationId(specialisationId);
                }
            }

            if (referralPractice != null){
                referralPractice.setChosenPractitioner(referralUser);
                referralPractice.setChosenReferee(referralUser);
                referralPractice.setUser(referralUser);
            }
        }

        return referralPractice;
    }

    public long getRelatedId() {
        return relatedId;
    }

    public long getSpecialisationId() {
        return specialisationId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isOnCall(){
        return onCall;
    }

    public boolean isPractice(){
        // id must be set before this is called, or startsWith throws NullPointerException. Any id
        // without the practice_ prefix, including user_ ids, counts as a user.
        return id.startsWith("practice_");
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public void setFavouriteCount(long favouriteCount) {
        this.favouriteCount = favouriteCount;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setOnCall(boolean onCall) {
        this.onCall = onCall;
    }

    public void setOnCallUserId(long onCallUserId) {
        this.onCallUserId = onCallUserId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }

    public void setRelatedId(long relatedId) {
        this.relatedId = relatedId;
    }

    public void setSpecialisationId(long specialisationId) {
        this.specialisationId = specialisationId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Create a Favourite from a User.
     *
     * @param user The User.
     */
    public Favourite(User user){
        // The prefix keeps user and practice favourites with the same numeric id distinct, for
        // example user_12 and practice_12.
        this.id = "user_" + user.getId();
        setRelatedId(user.getId());
        setUserName(user.getName());
        setPracticeName(user.getPracticeName());
        setFacilityName(user.getFacilityName());
        setPictureUrl(user.getPictureUrl());
        setPhoneNumber(user.getMobileNumber());
        setSpecialisationId(user.getUserTypeId());
        // Throws NullPointerException if the user's status is null; any status other than on_call
        // leaves onCall false.
        setOnCall(user.getStatus().equals("on_call"));
    }

    /**
     * Create a Favourite from a Practice.
     *
     * @param practice The Practice
     * @param users The Users
     */
    public Favourite(Practice practice, List<User> users){
        this.id = "practice_" + practice.getId();
        setRelatedId(practice.getId());
        // Empty until an on-call user of this practice is found below.
        setUserName("");
        setPracticeName(practice.getName());
        setFacilityName(practice.getFacilityName());
        setPictureUrl(practice.getPictureUrl());
        setPhoneNumber(practice.getPhoneNumber());
        setSpecialisationId(practice.getSpecialisationId());

        // Determine if the Practice is on call. If they are, change some values to match them.
        if (users != null) {
            // Each matching on-call user overwrites the previous one. With two on-call users for
            // practice 7, the later one in the list supplies the name, picture, phone and
            // onCallUserId.
            for (User user : users) {
                // The ids are compared as primitives. Because && short-circuits, the status is
                // read only for users whose practice id matches.
                if (user.getPracticeId() == practice.getId()
                        && user.getStatus().equals("on_call")) {
                    setUserName(user.getName());
                    setPictureUrl(user.getPictureUrl());
                    setPhoneNumber(user.getMobileNumber());
                    setOnCallUserId(user.getId());
                    setOnCall(true);
                }
            }
        }
    }

    /**
     * Copies identity and display fields only. onCall, onCallUserId and favouriteCount keep their
     * defaults of false, 0 and 0, so a copy of an on-call practice favourite yields no on-call
     * user from getReferralPractice.
     */
    public Favourite(Favourite favourite){
        this.id = favourite.getId();
        setRelatedId(favourite.getRelatedId());
        setUserName(favourite.getUserName());
        setPracticeName(favourite.getPracticeName());
        setFacilityName(favourite.getFacilityName());
        setPictureUrl(favourite.getPictureUrl());
        setPhoneNumber(favourite.getPhoneNumber());
        setSpecialisationId(favourite.getSpecialisationId());
    }

    /**
     * Create a Favourite from a RealmFavouritesTable.
     *
     * @param favourite The RealmFavouritesTable
     */
    public Favourite(RealmFavouritesTable favourite){
        // Like the copy constructor, this restores only the stored display fields and leaves
        // on-call state and favourite count at their defaults.
        this.id = favourite.getId();
        setRelatedId(favourite.getRelatedId());
        setUserName(favourite.getUserName());
        setPracticeName(favourite.getPracticeName());
        setFacilityName(favourite.getFacilityName());
        setPictureUrl(favourite.getPictureUrl());
        setPhoneNumber(favourite.getPhoneNumber());
        setSpecialisationId(favourite.getSpecialisationId());
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. onCall is not in the parcel, so
     * it comes back false while onCallUserId survives.
     */
    protected Favourite(Parcel in) {
        id = in.readString();
        relatedId = in.readLong();
        userName = in.readString();
        practiceName = in.readString();
        facilityName = in.readString();
        pictureUrl = in.readString();
        phoneNumber = in.readString();
        specialisationId = in.readLong();
        onCallUserId = in.readLong();
        favouriteCount = in.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing the order or adding a field here needs the same change in the Parcel
        // constructor.
        dest.writeString(id);
        dest.writeLong(relatedId);
        dest.writeString(userName);
        dest.writeString(practiceName);
        dest.writeString(facilityName);
        dest.writeString(pictureUrl);
        dest.writeString(phoneNumber);
        dest.writeLong(specialisationId);
        dest.writeLong(onCallUserId);
        dest.writeLong(favouriteCount);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Favourite instances from a
     * Parcel.
     */
    public static final Creator<Favourite> CREATOR = new Creator<Favourite>() {
        @Override
        public Favourite createFromParcel(Parcel in) {
            return new Favourite(in);
        }

        @Override
        public Favourite[] newArray(int size) {
            return new Favourite[size];
        }
    };
}
