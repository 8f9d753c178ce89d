/*
 * Keeps one user's profile as a Realm object whose primary key is the numeric id. Each property
 * has a private field, a realmGet$/realmSet$ pair that only reads or assigns that field, and a
 * public getter and setter that call the pair instead of the field. A managed proxy that overrides
 * the pair therefore sends the public API to stored data. updateFromUser copies every property
 * from a User model. It sets the id only while the object is unmanaged.
 */
package com.cyletix.vula.db.tables;

import com.cyletix.vula.model.user.User;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_cyletix_vula_db_tables_RealmUsersTableRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RealmUsersTable extends RealmObject implements com_cyletix_vula_db_tables_RealmUsersTableRealmProxyInterface {

    /**
     * Holds the property name "practiceId" as text, for code that names the property rather than
     * calling its accessor.
     */
    public static String PRACTICE_ID="practiceId";

    /**
     * Holds the name of the primary-key property "id". It is a property name, not a user id value.
     */
    public static String LOCAL_ID="id";

    /**
     * Primary key. updateFromUser writes it only before the object is managed, so once stored the
     * object keeps the id it was first given.
     */
    @PrimaryKey
    private long      id;
    private String    name;
    private String    email;
    private String    username;
    private String    phoneNumber;
    private String    mobileNumber;
    private String    officeNumber;
    private String    pictureUrl;
    private long      userTypeId;
    /**
     * Its getter is isSpecialist() and its setter is setSpecialist(), both without the field's own
     * "is" prefix on the setter side.
     */
    private boolean   isSpecialist;
    private long      practiceId;
    private String    practiceName;
    private long      facilityId;
    private String    facilityName;
    /**
     * Filled from User.getConfirmedDateString(), so the confirmation time is kept as text, not as
     * a date type.
     */
    private String    confirmedAt;
    private long      referralFacilityId;
    private String    referralFacility;
    private String    lastActive;
    private String    status;
    /**
     * Reached through isLoggedIn() and setLoggedIn(). UsersTable stores the same flag as a 1/0
     * integer column.
     */
    private boolean   isLoggedIn;
    private String    locatedFacility;
    private String    userTypeName;
    /**
     * UsersTable has no column for this flag, so it is kept only in this Realm object.
     */
    private boolean   canAcceptReferrals;

    /**
     * With no arguments, new RealmUsersTable() gives an unmanaged object whose accessors work on
     * the plain fields until it is stored.
     */
    public RealmUsersTable(){
        // Realm proxies need their object context injected on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Every public getter and setter below goes through the realmGet$/realmSet$ accessor, never
     * the field. This lets a managed proxy return the stored value instead of the field's default.
     */
    public boolean isCanAcceptReferrals() {
        return realmGet$canAcceptReferrals();
    }

    public void setCanAcceptReferrals(boolean canAcceptReferrals) {
        realmSet$canAcceptReferrals(canAcceptReferrals);
    }

    public String getUserTypeName() {
        return realmGet$userTypeName();
    }

    public void setUserTypeName(String userTypeName) {
        realmSet$userTypeName(userTypeName);
    }

    public long getId() {
        return realmGet$id();
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getEmail() {
        return realmGet$email();
    }

    public void setEmail(String email) {
        realmSet$email(email);
    }

    public String getUsername() {
        return realmGet$username();
    }

    public void setUsername(String username) {
        realmSet$username(username);
    }

    public String getPhoneNumber() {
        return realmGet$phoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        realmSet$phoneNumber(phoneNumber);
    }

    public String getOfficeNumber() {
        return realmGet$officeNumber();
    }

    public void setOfficeNumber(String officeNumber) {
        realmSet$officeNumber(officeNumber);
    }

    public String getMobileNumber() {
        return realmGet$mobileNumber();
    }

    public void setMobileNumber(String mobileNumber) {
        realmSet$mobileNumber(mobileNumber);
    }

    public String getPictureUrl() {
        return realmGet$pictureUrl();
    }

    public void setPictureUrl(String pictureUrl) {
        realmSet$pictureUrl(pictureUrl);
    }

    public long getUserTypeId() {
        return realmGet$userTypeId();
    }

    public void setUserTypeId(long user_type_id) {
        realmSet$userTypeId(user_type_id);
    }

    public boolean isSpecialist() {
        return realmGet$isSpecialist();
    }

    /**
     * Writes the isSpecialist property. The parameter's snake_case name has no effect on storage.
     */
    public void setSpecialist(boolean is_specialist) {
        realmSet$isSpecialist(is_specialist);
    }

    public long getPracticeId() {
        return realmGet$practiceId();
    }

    public void setPracticeId(long practice_id) {
        realmSet$practiceId(practice_id);
    }

    public String getPracticeName() {
        return realmGet$practiceName();
    }

    public void setPracticeName(String practice_name) {
        realmSet$practiceName(practice_name);
    }

    public long getFacilityId() {
        return realmGet$facilityId();
    }

    public void setFacilityId(long facility_id) {
        realmSet$facilityId(facility_id);
    }

    public String getFacilityName() {
        return realmGet$facilityName();
    }

    public void setFacilityName(String facility_name) {
        realmSet$facilityName(facility_name);
    }

    public String getConfirmedAt() {
        return realmGet$confirmedAt();
    }

    public void setConfirmedAt(String confirmed_at) {
        realmSet$confirmedAt(confirmed_at);
    }

    public long getReferralFacilityId() {
        return realmGet$referralFacilityId();
    }

    public void setReferralFacilityId(long referral_facility_id) {
        realmSet$referralFacilityId(referral_facility_id);
    }

    public String getReferralFacility() {
        return realmGet$referralFacility();
    }

    public void setReferralFacility(String referral_facility) {
        realmSet$referralFacility(referral_facility);
    }

    public String getLastActive() {
        return realmGet$lastActive();
    }

    public void setLastActive(String last_active) {
        realmSet$lastActive(last_active);
    }

    public String getStatus() {
        return realmGet$status();
    }

    public void setStatus(String status) {
        realmSet$status(status);
    }

    public boolean isLoggedIn() {
        return realmGet$isLoggedIn();
    }

    public void setLoggedIn(boolean is_logged_in) {
        realmSet$isLoggedIn(is_logged_in);
    }

    public String getLocatedFacility() {
        return realmGet$locatedFacility();
    }

    public void setLocatedFacility(String located_facility) {
        realmSet$locatedFacility(located_facility);
    }

    /**
     * Copies all of user's properties into this object. On a managed object this must run inside a
     * Realm write transaction, as any realmSet$ call on a managed object does. Example: a new
     * RealmUsersTable() gets id, name and the rest from user. A managed record fetched later keeps
     * its id and takes only the other fields.
     */
    public void updateFromUser(User user) {

        if(!isManaged())        //only want to update the id one time (it can't change)
            realmSet$id(user.getId());

        // Each remaining property is overwritten unconditionally. A null string in user replaces
        // the stored value with null, and a zero long replaces a stored id such as practiceId.
        realmSet$name(user.getName());
        realmSet$email(user.getEmail());
        realmSet$username(user.getUsername());
        realmSet$phoneNumber(user.getPhoneNumber());
        realmSet$mobileNumber(user.getMobileNumber());
        realmSet$officeNumber(user.getOfficeNumber());
        realmSet$pictureUrl(user.getPictureUrl());
        realmSet$userTypeId(user.getUserTypeId());
        realmSet$isSpecialist(user.isSpecialist());
        realmSet$practiceId(user.getPracticeId());
        realmSet$practiceName(user.getPracticeName());
        realmSet$facilityId(user.getFacilityId());
        realmSet$facilityName(user.getFacilityName());
        // Copies the User's string form of the confirmation date, not a date object.
        realmSet$confirmedAt(user.getConfirmedDateString());
        realmSet$referralFacilityId(user.getReferralFacilityId());
        realmSet$referralFacility(user.getReferralFacility());
        realmSet$lastActive(user.getLastActive());
        realmSet$status(user.getStatus());
        realmSet$isLoggedIn(user.isLoggedIn());
        realmSet$locatedFacility(user.getLocatedFacility());
        realmSet$userTypeName(user.getUserTypeName());
        // canAcceptReferrals is copied last. Only this object keeps it, since UsersTable's columns
        // do not include it.
        realmSet$canAcceptReferrals(user.isCanAcceptReferrals());

    }

    /**
     * The realmGet$/realmSet$ pairs from here on carry no checks. Each returns or assigns its own
     * field exactly, so nulls and zeros are kept as given.
     */
    @Override
    public boolean realmGet$canAcceptReferrals() {
        return canAcceptReferrals;
    }

    @Override
    public void realmSet$canAcceptReferrals(boolean canAcceptReferrals) {
        this.canAcceptReferrals = canAcceptReferrals;
    }

    /**
     * On an unmanaged instance the id can be set to any value here. Only updateFromUser's
     * isManaged() check limits when it changes.
     */
    @Override
    public long realmGet$id() {
        return this.id;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public String realmGet$name() {
        return this.name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$email() {
        return this.email;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public String realmGet$username() {
        return this.username;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }

    @Override
    public String realmGet$phoneNumber() {
        return this.phoneNumber;
    }

    @Override
    public void realmSet$phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String realmGet$officeNumber() {
        return this.officeNumber;
    }

    @Override
    public void realmSet$officeNumber(String officeNumber) {
        this.officeNumber = officeNumber;
    }

    @Override
    public String realmGet$mobileNumber() {
        return this.mobileNumber;
    }

    @Override
    public void realmSet$mobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    @Override
    public String realmGet$pictureUrl() {
        return this.pictureUrl;
    }

    @Override
    public void realmSet$pictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    @Override
    public long realmGet$userTypeId() {
        return this.userTypeId;
    }

    @Override
    public void realmSet$userTypeId(long userTypeId) {
        this.userTypeId = userTypeId;
    }

    @Override
    public boolean realmGet$isSpecialist() {
        return this.isSpecialist;
    }

    @Override
    public void realmSet$isSpecialist(boolean isSpecialist) {
        this.isSpecialist = isSpecialist;
    }

    @Override
    public long realmGet$practiceId() {
        return this.practiceId;
    }

    @Override
    public void realmSet$practiceId(long practiceId) {
        this.practiceId = practiceId;
    }

    @Override
    public String realmGet$practiceName() {
        return this.practiceName;
    }

    @Override
    public void realmSet$practiceName(String practiceName) {
        this.practiceName = practiceName;
    }

    @Override
    public long realmGet$facilityId() {
        return this.facilityId;
    }

    @Override
    public void realmSet$facilityId(long facilityId) {
        this.facilityId = facilityId;
    }

    @Override
    public String realmGet$facilityName() {
        return this.facilityName;
    }

    @Override
    public void realmSet$facilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    @Override
    public String realmGet$confirmedAt() {
        return this.confirmedAt;
    }

    @Override
    public void realmSet$confirmedAt(String confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    @Override
    public long realmGet$referralFacilityId() {
        return this.referralFacilityId;
    }

    @Override
    public void realmSet$referralFacilityId(long referralFacilityId) {
        this.referralFacilityId = referralFacilityId;
    }

    @Override
    public String realmGet$referralFacility() {
        return this.referralFacility;
    }

    @Override
    public void realmSet$referralFacility(String referralFacility) {
        this.referralFacility = referralFacility;
    }

    @Override
    public String realmGet$lastActive() {
        return this.lastActive;
    }

    @Override
    public void realmSet$lastActive(String lastActive) {
        this.lastActive = lastActive;
    }

    @Override
    public String realmGet$status() {
        return this.status;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public boolean realmGet$isLoggedIn() {
        return this.isLoggedIn;
    }

    @Override
    public void realmSet$isLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    @Override
    public String realmGet$locatedFacility() {
        return this.locatedFacility;
    }

    @Override
    public void realmSet$locatedFacility(String locatedFacility) {
        this.locatedFacility = locatedFacility;
    }

    /**
     * userTypeName sits beside the numeric userTypeId. updateFromUser copies both from the same
     * User, so they agree only as far as that User's values do.
     */
    @Override
    public String realmGet$userTypeName() {
        return this.userTypeName;
    }

    @Override
    public void realmSet$userTypeName(String userTypeName) {
        this.userTypeName = userTypeName;
    }
}
