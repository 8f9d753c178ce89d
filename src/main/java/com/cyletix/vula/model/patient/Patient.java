/*
 * Holds one patient record and converts it between three forms: JSON through Gson's field names, a
 * Realm table row through the table constructor, and an Android Parcel through writeToParcel and
 * the Parcel constructor. getPatientRecordStatus works out where the record stands from the local
 * id, the server patientId, the status string and the current user. getReferralPractice and
 * getReferralPracticeId use that status to choose where the referral practice comes from. Patient
 * info is a list of typed key/value entries. The preferred-practice and preferred-referee entries
 * hold JSON, which is parsed on demand. User and practice lookups go to the Realm helper, and
 * placeholder users are built from the record's own fields when no local row exists.
 */
package com.cyletix.vula.model.patient;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.db.tables.RealmPatientsImagesTable;
import com.cyletix.vula.db.tables.RealmPatientsInfoTable;
import com.cyletix.vula.db.tables.RealmPatientsTable;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseVulaModel;
import com.cyletix.vula.model.favourites.Favourite;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.practice.PreferredPractice;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.controller.PracticeApiController;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Fields marked with SerializedName map to JSON keys for Gson. The local id is transient, so Gson
 * neither writes nor reads it.
 */
public class Patient implements Parcelable {

    private static final String TAG = Patient.class.getSimpleName();

    /**
     * These two formats produce the human-readable date and time shown by
     * getReadableCreationDateString and getReadableCreationTimeString.
     */
    private static final String FORM_DATE_FORMAT = "dd MMM yyyy";
    private static final String FORM_TIME_FORMAT = "hh:mm aa";
    /**
     * The update and creation formats are the string forms the Realm table stores. The table
     * constructor parses them back with the UTC helpers.
     */
    private static final String UPDATED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String CREATED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    //Fields for controlling special information
    public static final String AGE = "age";
    public static final String WEIGHT_IN_KG = "weight_in_kg";
    public static final String GENDER = "gender";
    public static final String PERCENTAGE_OF_BODY_BURNED = "percentage_of_body_burned";
    public static final String WHERE_SHOULD_PATIENT_BE_TREATED = "where_should_patient_be_treated";
    public static final String CALCULATE_BURN_AREA = "calculate_burn_area";
    public static final String BURN_DEPTH_FULL_THICKNESS = "burn_depth_full_thickness";
    public static final String BURN_DEPTH_INDETERMINATE = "burn_depth_indeterminate";
    public static final String BURN_DEPTH_PARTIAL_THICKNESS = "burn_depth_partial_thickness";
    public static final String TOTAL_BURNS_SURFACE_AREA = "total_burns_surface_area";
    public static final String DEPTH = "depth";

    public static final String PAIN_TYPE_LEFT = "pain_type_left";
    public static final String HOW_LONG_LEFT = "how_long_left";
    public static final String SCORE_LEFT = "score_left";
    public static final String APPEARANCE_LEFT = "appearance_left";
    public static final String PAIN_TYPE_RIGHT = "pain_type_right";
    public static final String HOW_LONG_RIGHT = "how_long_right";
    public static final String SCORE_RIGHT = "score_right";
    public static final String APPEARANCE_RIGHT = "appearance_right";
    public static final String ADVICE_SENT = "advice_sent";
    public static final String COMMENT = "comment";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String ID_NUMBER = "id_number";
    public static final String VISION_TEST_RIGHT_EYE = "vision_test_right_eye";

    public static final String CANT_SEE_RIGHT = "cant_see_right";
    public static final String CANT_SEE_LEFT = "cant_see_left";

    public static final String OTHER_DRUGS = "other_drugs";

    public static final String BURNS_SUMMARY = "burns_summary";
    public static final String OTHER = "other";

    /**
     * These two info keys hold JSON rather than plain text. getPracticeFromPatientInfo parses
     * PREFERRED_PRACTICE as a PreferredPractice and PREFERRED_REFEREE as a Favourite.
     */
    public static final String PREFERRED_REFEREE = "preferred_referee";
    public static final String PREFERRED_PRACTICE = "preferred_practice";

    //Special number to indicate that local data is not cached in the database
    public static final int PATIENT_STATUS_NEW = 1;

    //Special number to indicate that local data have ids for patient and its information
    public static final int PATIENT_STATUS_SAVED_LOCAL = 2;

    //Special number to indicate that local data have been saved in the remote database
    public static final int PATIENT_STATUS_SAVED_REMOTE = 4;

    //Special number to indicate that the patient has been referred and is not assigned to the current user
    public static final int PATIENT_STATUS_REFERRED = 8;

    /**
     * Returned when the current user is the assignee and the assignee is also the creator.
     */
    public static final int PATIENT_STATUS_REFERRED_BACK = 16;

    /**
     * Returned when the current user is the assignee but someone else created the record.
     * getPatientRecordStatus always returns exactly one of these values, never a combination.
     */
    public static final int PATIENT_STATUS_REFERRED_TO_SELF = 32;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("surname")
    private String surname;

    /**
     * getPatientRecordStatus compares status, ignoring case, against "new" and "Offline". Either
     * of those means a saved record has not yet been referred.
     */
    @SerializedName("status")
    private String status = Status.OFFLINE;

    @SerializedName("creation_date")
    private Date creationDate;

    @SerializedName("last_update")
    private Date lastUpdate;

    @SerializedName("discussion_id")
    private long discussionId;

    @SerializedName("creator_id")
    private long creatorId;

    @SerializedName("creator_name")
    private String creatorName;

    @SerializedName("creator_mobile_number")
    private String creatorMobileNumber;

    @SerializedName("creator_picture_url")
    private String creatorPictureUrl;

    @SerializedName("created_at_id")
    private long createdAtId;

    @SerializedName("current_referrer_id")
    private long currentReferrerId;

    @SerializedName("current_referrer_name")
    private String currentReferrerName;

    @SerializedName("current_referrer_mobile_number")
    private String currentReferrerMobileNumber;

    @SerializedName("current_referrer_picture_url")
    private String currentReferrerPictureUrl;

    @SerializedName("created_at_name")
    private String createdAtName;

    @SerializedName("assignee_id")
    private long assigneeId;

    @SerializedName("assignee_name")
    private String assigneeName;

    @SerializedName("assignee_mobile_number")
    private String assigneeMobileNumber;

    @SerializedName("assignee_picture_url")
    private String assigneePictureUrl;

    @SerializedName("assigned_at_name")
    private String assignedAtName;

    @SerializedName("assigned_at_id")
    private long assignedAtId;

    @SerializedName("assigned_at_is_national_service")
    private boolean assignedAtIsNationalService;

    /**
     * Starts at 1 for a freshly built patient. Deserialising or the table constructor can replace
     * it.
     */
    @SerializedName("specialisation_id")
    private long specialisationId = 1;

    @SerializedName("comment")
    private String comment;

    @SerializedName("unread_messages")
    private long unreadMessages;

    /**
     * Starts empty, but setPatientInfo and setPatientImages accept null, so the helper methods
     * check for null before use.
     */
    @SerializedName("patient_info")
    private List<PatientInfo> patientInfo = new ArrayList<>();

    @SerializedName("images")
    private List<PatientImage> patientImages = new ArrayList<>();

    @SerializedName("phone_number")
    private String phoneNumber;

    @SerializedName("address")
    private String address;

    /**
     * The server-side id. A value of 0 means the record has not been saved remotely.
     */
    @SerializedName("id")
    private long patientId;

    @SerializedName("id_number")
    private String idNumber;

    /**
     * Filled with a random value by the no-argument constructor and carried through the Parcel.
     * The table constructor does not assign it.
     */
    @SerializedName("uuid")
    private String uuid;

    /**
     * The local database row id. A value of 0 together with patientId 0 marks a brand-new record.
     */
    private transient long id;

    /**
     * Gives every patient built this way a client-side identifier before it has any local or
     * server id.
     */
    public Patient() {
        uuid = UUID.randomUUID().toString();
    }

    public class Status {
        public static final String OFFLINE = "Offline";
    }

    public String getAddress() {
        return address;
    }

    public long getAssignedAtId() {
        return assignedAtId;
    }

    public String getAssignedAtName() {
        return assignedAtName;
    }

    /**
     * Looks up the assignee in the local Realm database first. If there is no row but an assignee
     * name is known, it builds a placeholder User from the assignee fields, with status "neither"
     * and the assigned-at practice. It returns null when neither a local row nor a name exists.
     */
    public User getAssignee() {

        RealmDatabaseHelper db = RealmDatabaseHelper.getInstance(VulaApplication.getContext());

        User user = db.getUser(assigneeId);

        if(user == null && assigneeName != null) {

            user = new User();

            user.setId(assigneeId);

            user.setName(assigneeName);
            user.setMobileNumber(assigneeMobileNumber);
            user.setPictureUrl(assigneePictureUrl);
            user.setStatus("neither");
            user.setPracticeName(assignedAtName);
            user.setPracticeId(assignedAtId);

            // Asks the practice API for the assigned practice's details. Its result is not used
            // here, and the placeholder is returned straight away.
            PracticeApiController.getDetailedPractice(assignedAtId);

            return user;
        }


        return user;
    }

    public long getAssigneeId() {
        return assigneeId;
    }

    public String getAssigneeMobileNumber() {
        return assigneeMobileNumber;
    }

    public String getAssigneeName() {
        return assigneeName;
    }

    public String getAssigneePictureUrl() {
        return assigneePictureUrl;
    }

    /**
     * Reads the assigned practice from the local Realm database by assignedAtId. No network
     * request is made here.
     */
    public Practice getAssigneePractice() {

        RealmDatabaseHelper db = RealmDatabaseHelper.getInstance(VulaApplication.getContext());

        return db.getPractice(assignedAtId);
    }

    public String getComment() {
        return comment;
    }

    public long getCreatedAtId() {
        return createdAtId;
    }

    public String getCreatedAtName() {
        return createdAtName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Produces the UTC string in the creation format, which is the same form the table constructor
     * parses back.
     */
    public String getCreationDateString() {
        return VulaUtils.dateToStringUTC(CREATED_FORMAT, creationDate, false);
    }

    /**
     * Follows the same lookup-then-placeholder pattern as getAssignee, using the creator fields
     * and the created-at practice.
     */
    public User getCreator() {

        RealmDatabaseHelper db = RealmDatabaseHelper.getInstance(VulaApplication.getContext());

        User user = db.getUser(creatorId);

        if(user == null && creatorName != null) {
            user = new User();

            user.setId(creatorId);

            user.setName(creatorName);
            user.setMobileNumber(creatorMobileNumber);
            user.setPictureUrl(creatorPictureUrl);
            user.setStatus("neither");
            user.setPracticeName(createdAtName);
            user.setPracticeId(createdAtId);

            PracticeApiController.getDetailedPractice(createdAtId);

            return user;
        }

        return user;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public String getCreatorMobileNumber() {
        return creatorMobileNumber;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getCreatorPictureUrl() {
        return creatorPictureUrl;
    }

    /**
     * Follows the same lookup-then-placeholder pattern, keyed by currentReferrerId. The
     * placeholder's practice name and id come from the created-at fields.
     */
    public User getCurrentReferrer() {

        RealmDatabaseHelper db = RealmDatabaseHelper.getInstance(VulaApplication.getContext());

        User user = db.getUser(currentReferrerId);

        if(user == null && currentReferrerName != null) {
            user = new User();

            user.setId(currentReferrerId);

            user.setName(currentReferrerName);
            user.setMobileNumber(currentReferrerMobileNumber);
            user.setPictureUrl(currentReferrerPictureUrl);
            user.setStatus("neither");
            user.setPracticeName(createdAtName);
            user.setPracticeId(createdAtId);

            PracticeApiController.getDetailedPractice(createdAtId);

            return user;
        }

        return user;
    }

    public long getCurrentReferrerId() {
        return currentReferrerId;
    }

    public String getCurrentReferrerMobileNumber() {
        return currentReferrerMobileNumber;
    }

    public String getCurrentReferrerName() {
        return currentReferrerName;
    }

    public String getCurrentReferrerPictureUrl() {
        return currentReferrerPictureUrl;
    }

    public long getDiscussionId() {
        return discussionId;
    }

    public String getFirstName() {
        return firstName;
    }

    public long getId() {
        return id;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getLastUpdateString() {
        return VulaUtils.dateToStringUTC(UPDATED_FORMAT, lastUpdate, false);
    }

    /**
     * Joins whichever name parts are present. For example, "Sam" with a null surname gives "Sam",
     * "Sam" with "Ng" gives "Sam Ng", and two nulls give an empty string rather than null.
     */
    public String getName() {
        if(surname == null && firstName == null)
            return "";
        else if(firstName == null)
            return surname;
        else if(surname == null)
            return firstName;
        else
            return firstName + " " + surname;
    }

    public long getPatientId() {
        return patientId;
    }

    public List<PatientImage> getPatientImages() {
        return patientImages;
    }

    public List<PatientInfo> getPatientInfo() {
        return patientInfo;
    }

    /**
     * Returns the value of the first entry of the given type, or null when there is no such entry.
     * Because putPatientInfo never stores a null value, a null result here means the key is
     * absent.
     */
    public String getPatientInfoValue(String type) {

        PatientInfo patientInfo = getPatientInfo(type);

        if (patientInfo == null)
            return null;

        return patientInfo.value;
    }

    public int getPatientRecordStatus() {

        // A record with neither a local id nor a server id is NEW. A record with a local id but no
        // server id is SAVED_LOCAL, whatever its status string says.
        if(id == 0 && patientId == 0)
            return PATIENT_STATUS_NEW;

        else if(patientId == 0)
            return PATIENT_STATUS_SAVED_LOCAL;

        // From here on, patientId is non-zero. Any status other than "new" or "Offline" means the
        // record has entered the referral flow.
        if(!status.equalsIgnoreCase("new") &&
                !status.equalsIgnoreCase("Offline")) {

            // Reads the signed-in user from preferences. If no user is stored, the record counts
            // as REFERRED.
            User user = VulaPreferences.getCurrentUser(VulaApplication.getContext());

            // For example, with current user 7: assignee 7 and creator 7 give REFERRED_BACK,
            // assignee 7 and creator 3 give REFERRED_TO_SELF, and assignee 9 gives REFERRED.
            if(user != null && user.getId()
                    == assigneeId) {
                if(creatorId == assigneeId)
                    return PATIENT_STATUS_REFERRED_BACK;
                else
                    return PATIENT_STATUS_REFERRED_TO_SELF;
            }
            else
                return PATIENT_STATUS_REFERRED;

        }

        // Saved on the server but still "new" or "Offline", so the record is not yet referred.
        return PATIENT_STATUS_SAVED_REMOTE;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * A PREFERRED_PRACTICE entry takes precedence. The referee entry is consulted only when there
     * is no practice entry. A JSON parse failure in either branch falls through to the final null.
     */
    public Practice getPracticeFromPatientInfo() {

        String json;

        PatientInfo info;

        info = getPatientInfo(Patient.PREFERRED_PRACTICE);

        PatientInfo referee = getPatientInfo(PREFERRED_REFEREE);

        if (info != null) {

            json = info.getValue();

            try {
                // The stored value is expected to be the JSON form of PreferredPractice, and the
                // practice is taken from its referral practice.
                PreferredPractice preferredPractice = new Gson().fromJson(json, PreferredPractice.class);

                return preferredPractice.getReferralPractice();
            }

            catch (JsonParseException e) {
                //An unparseable value means there is no practice
            }
        }

        else if (referee != null) {

            json = referee.getValue();

            try {

                // The referee is stored as a Favourite, which may point to a user or a practice.
                // Either way, its referral practice is returned.
                Favourite fave = new Gson().fromJson(json, Favourite.class);

                return fave.getReferralPractice();

            }
            catch (JsonParseException e) {
                //An unparseable value means there is no practice
            }

        }

        return null;
    }

    /**
     * Both readable strings format creationDate with VulaUtils.dateToString, not the UTC variant.
     */
    public String getReadableCreationDateString() {
        return VulaUtils.dateToString(FORM_DATE_FORMAT, creationDate);
    }

    public String getReadableCreationTimeString() {
        return VulaUtils.dateToString(FORM_TIME_FORMAT, creationDate);
    }

    /**
     * VulaUtils.readableDateOrTime chooses the display form for the last update.
     */
    public String getReadableLastUpdateString() {
        return VulaUtils.readableDateOrTime(lastUpdate);
    }

    /**
     * A record that has not been referred (NEW, SAVED_LOCAL or SAVED_REMOTE) still takes its
     * destination from the practice chosen in patient info. Once referred, the destination is the
     * assigned practice in the local database. Each comparison calls getPatientRecordStatus again.
     */
    public Practice getReferralPractice() {

        if (getPatientRecordStatus() == Patient.PATIENT_STATUS_NEW ||
                getPatientRecordStatus() == Patient.PATIENT_STATUS_SAVED_LOCAL ||
                getPatientRecordStatus() == Patient.PATIENT_STATUS_SAVED_REMOTE) {

            return getPracticeFromPatientInfo();

        } else {

            RealmDatabaseHelper db =
                    RealmDatabaseHelper.getInstance(VulaApplication.getContext());

            return db.getPractice(getAssignedAtId());

        }

    }

    /**
     * Uses the same status split as getReferralPractice. An unreferred record with no practice in
     * its info falls back to assignedAtId, so this returns an id even when getReferralPractice
     * would return null.
     */
    public long getReferralPracticeId() {

        if (getPatientRecordStatus() == Patient.PATIENT_STATUS_NEW
                || getPatientRecordStatus() == Patient.PATIENT_STATUS_SAVED_LOCAL ||
                getPatientRecordStatus() == PATIENT_STATUS_SAVED_REMOTE) {

            // Only the id is needed here, so the practice is held through its base type.
            BaseVulaModel practice = getPracticeFromPatientInfo();

            if (practice == null)
                return getAssignedAtId();
            else
                return practice.getId();

        }

        return getAssignedAtId();
    }

    public long getSpecialisationId() {
        return specialisationId;
    }

    public String getStatus() {
        return status;
    }

    public String getSurname() {
        return surname;
    }

    /**
     * Returns the URL of the first image in list order that has both a reference and a URL and
     * whose reference does not start with "burnpic_". Images added without a reference are never
     * chosen. Since putPatientImage puts new referenced images at the front, the most recently
     * added referenced image wins: after adding "a" then "b", "b" is returned.
     */
    public String getThumbnailUrl() {

        if(patientImages != null && patientImages.size() > 0) {
            for(PatientImage image : patientImages)
                if(image.getReference() != null
                        && image.getUrl() != null
                        && !image.getReference().startsWith("burnpic_"))
                    return image.getUrl();
        }

        return null;
    }

    public long getUnreadMessages() {
        return unreadMessages;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Both has-methods treat a null list the same as an empty one.
     */
    public boolean hasPatientImages() {
        return patientImages != null && patientImages.size() > 0;
    }

    public boolean hasPatientInfo() {
        return patientInfo != null && patientInfo.size() > 0;
    }

    public boolean isAssignedAtIsNationalService() {
        return assignedAtIsNationalService;
    }

    /**
     * True whenever there is no PREFERRED_PRACTICE entry, whether or not a referee entry exists.
     */
    public boolean isPatientInfoALegacyReferral() {

        PatientInfo referralPatientInfo =
                getPatientInfo(PREFERRED_PRACTICE);

        return (referralPatientInfo == null);
    }

    /**
     * True only when there is no practice entry, a referee entry exists, and that entry parses as
     * a Favourite that is not a practice. A parse failure gives false.
     */
    public boolean isPatientInfoALegacyUserReferral() {

        PatientInfo referralPatientInfo =
                getPatientInfo(PREFERRED_PRACTICE);

        PatientInfo referredToUser = getPatientInfo(PREFERRED_REFEREE);

        if (referralPatientInfo != null) {
            return false;
        } else if (referredToUser == null) {
            return false;
        } else {

            String json = referredToUser.getValue();

            Favourite user = null;

            try {
                user = new Gson().fromJson(json, Favourite.class);

            } catch (JsonParseException e) {

                return false;
            }

            return !user.isPractice();
        }

    }


    /**
     * With a null reference, a new image holding just the URL is appended every time, with no
     * de-duplication. With a reference, the image that has the same reference gets its URL
     * replaced in place, or a new image is created at the front. For example, adding "a" then "b"
     * gives [b, a]; adding "a" again only changes its URL, and the order stays the same.
     */
    public PatientImage putPatientImage(String imageUrl, String reference) {

        if(patientImages == null)
            patientImages = new ArrayList<>();

        if(reference == null) {

            PatientImage newPatientImage = new PatientImage();

            newPatientImage.url = imageUrl;

            patientImages.add(newPatientImage);

            return newPatientImage;
        }

        PatientImage patientImage = null;

        for(PatientImage pi : patientImages) {

            if(reference.equals(pi.reference)) {
                patientImage = pi;
                break;
            }
        }

        if(patientImage == null) {
            patientImage = new PatientImage();
            patientImage.reference = reference;

            //New referenced images go to the front of the list
            patientImages.add(0, patientImage);
        }

        patientImage.url = imageUrl;

        return patientImage;
    }

    /**
     * A null value deletes every entry for the key. A non-null value replaces any earlier entries
     * of the same key and is appended, so getPatientInfo sees the latest value.
     */
    public void putPatientInfo(String key, String value) {

        // The list is created on demand because setPatientInfo may have left it null.
        if(patientInfo == null)
            patientInfo = new ArrayList<>();

        if(value == null) {
            removePatientInfo(key);
            return;
        }

        // Removing first keeps at most one entry per key. It also moves an updated key to the end
        // of the list.
        removePatientInfo(key);

        PatientInfo pi = new PatientInfo();
        pi.type = key;
        pi.value = value;

        patientInfo.add(pi);
    }

    /**
     * Removes every entry whose type equals the key. Nothing happens when the list or the key is
     * null, and entries with a null type are never matched.
     */
    public void removePatientInfo(String key) {

        if(patientInfo == null)
            return;

        if(key == null)
            return;

        // Removing through the iterator lets entries be dropped while the loop runs. Removing from
        // the list directly inside a for-each loop would throw ConcurrentModificationException.
        for(Iterator<PatientInfo> iterator = patientInfo.iterator(); iterator.hasNext(); ) {
            if(key.equals(iterator.next().type))
                iterator.remove();
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAssignedAtId(long assignedAtId) {
        this.assignedAtId = assignedAtId;
    }

    public void setAssignedAtIsNationalService(boolean assignedAtIsNationalService) {
        this.assignedAtIsNationalService = assignedAtIsNationalService;
    }

    public void setAssignedAtName(String assignedAtName) {
        this.assignedAtName = assignedAtName;
    }

    public void setAssigneeId(long assigneeId) {
        this.assigneeId = assigneeId;
    }

    public void setAssigneeMobileNumber(String assigneeMobileNumber) {
        this.assigneeMobileNumber = assigneeMobileNumber;
    }

    public void setAssigneeName(String assigneeName) {
        this.assigneeName = assigneeName;
    }

    public void setAssigneePictureUrl(String assigneePictureUrl) {
        this.assigneePictureUrl = assigneePictureUrl;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreatedAtId(long createdAtId) {
        this.createdAtId = createdAtId;
    }

    public void setCreatedAtName(String createdAtName) {
        this.createdAtName = createdAtName;
    }

    /**
     * Parses with stringToDate, not the UTC variant the table constructor uses.
     */
    public void setCreationDate(String creationDate) {
        setCreationDate(VulaUtils.stringToDate(CREATED_FORMAT, creationDate));
    }

    /**
     * Also seeds lastUpdate when it is unset, so a new record starts with its update time equal to
     * its creation time. A lastUpdate that is already set is left alone.
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;

        if(lastUpdate == null)
            lastUpdate = creationDate;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreatorMobileNumber(String creatorMobileNumber) {
        this.creatorMobileNumber = creatorMobileNumber;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setCreatorPictureUrl(String creatorPictureUrl) {
        this.creatorPictureUrl = creatorPictureUrl;
    }

    public void setCurrentReferrerId(long currentReferrerId) {
        this.currentReferrerId = currentReferrerId;
    }

    public void setCurrentReferrerMobileNumber(String currentReferrerMobileNumber) {
        this.currentReferrerMobileNumber = currentReferrerMobileNumber;
    }

    public void setCurrentReferrerName(String currentReferrerName) {
        this.currentReferrerName = currentReferrerName;
    }

    public void setCurrentReferrerPictureUrl(String currentReferrerPictureUrl) {
        this.currentReferrerPictureUrl = currentReferrerPictureUrl;
    }

    public void setDiscussionId(long discussionId) {
        this.discussionId = discussionId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    /**
     * Parses the string in the update format with the non-UTC helper.
     */
    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = VulaUtils.stringToDate(UPDATED_FORMAT, lastUpdate);
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    public void setPatientImages(List<PatientImage> patientImages) {
        this.patientImages = patientImages;
    }

    public void setPatientInfo(List<PatientInfo> patientInfo) {
        this.patientInfo = patientInfo;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setSpecialisationId(long specialisationId) {
        this.specialisationId = specialisationId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setUnreadMessages(long unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    /**
     * Copies each column of the Realm row, parsing both dates as UTC strings in the same formats
     * getCreationDateString and getLastUpdateString produce. It rebuilds the info and image lists
     * from the child tables. This constructor does not call the no-argument one, so uuid stays
     * null.
     */
    public Patient(RealmPatientsTable patientsTable) {

        this.id = patientsTable.getId();
        this.patientId = patientsTable.getPatientId();
        this.firstName = patientsTable.getFirstName();
        this.surname = patientsTable.getSurname();
        this.status = patientsTable.getStatus();
        this.creationDate = VulaUtils.stringToDateUTC(CREATED_FORMAT, patientsTable.getCreationDate());
        this.lastUpdate = VulaUtils.stringToDateUTC(UPDATED_FORMAT, patientsTable.getLastUpdate());
        this.discussionId = patientsTable.getDiscussionId();
        this.creatorId = patientsTable.getCreatorId();
        this.creatorName = patientsTable.getCreatorName();
        this.creatorMobileNumber = patientsTable.getCreatorMobileNumber();
        this.creatorPictureUrl = patientsTable.getCreatorPictureUrl();
        this.currentReferrerId = patientsTable.getCurrentReferrerId();
        this.currentReferrerName = patientsTable.getCurrentReferrerName();
        this.currentReferrerMobileNumber = patientsTable.getCurrentReferrerMobileNumber();
        this.currentReferrerPictureUrl = patientsTable.getCurrentReferrerPictureUrl();
        this.createdAtName = patientsTable.getCreatedAtName();
        this.assigneeId = patientsTable.getAssigneeId();
        this.assigneeName = patientsTable.getAssigneeName();
        this.assigneeMobileNumber = patientsTable.getAssigneeMobileNumber();
        this.assigneePictureUrl = patientsTable.getAssigneePictureUrl();
        this.assignedAtName = patientsTable.getAssignedAtName();
        this.specialisationId = patientsTable.getSpecialisationId();
        this.comment = patientsTable.getComment();
        this.unreadMessages = patientsTable.getUnreadMessages();
        this.phoneNumber = patientsTable.getPhoneNumber();
        this.address = patientsTable.getAddress();
        this.idNumber = patientsTable.getIdNumber();
        this.patientInfo = new ArrayList<>();
        this.patientImages = new ArrayList<>();
        this.assignedAtId = patientsTable.getAssignedAtId();
        this.assignedAtIsNationalService = patientsTable.isAssignedAtIsNationalService();
        this.createdAtId = patientsTable.getCreatedAtId();

        for(RealmPatientsInfoTable info : patientsTable.getPatientsInfoTables()) {
            PatientInfo patientInfo = new PatientInfo(info);
            this.patientInfo.add(patientInfo);
        }

        for(RealmPatientsImagesTable image : patientsTable.getPatientsImagesTables()) {
            PatientImage patientImage = new PatientImage(image);
            this.patientImages.add(patientImage);
        }

    }

    /**
     * Returns 0 because the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Performs a linear scan and returns the first entry whose type equals toSearch, or null.
     * putPatientInfo keeps one entry per key, so the first match is normally the only one.
     */
    public PatientInfo getPatientInfo(String toSearch) {
        if (!hasPatientInfo())
            return null;

        for (PatientInfo info : patientInfo) {
            if (info.type.equals(toSearch))
                return info;
        }

        return null;
    }

    /**
     * The write order must match the Parcel constructor exactly, field for field, because Parcel
     * values carry no names. Moving, adding or removing one write without the matching read shifts
     * every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(this.id);
        dest.writeLong(this.patientId);

        dest.writeString(this.firstName);
        dest.writeString(this.surname);

        dest.writeString(this.status);

        // A null date is written as -1, and the Parcel constructor turns -1 back into null.
        dest.writeLong(this.creationDate != null ? this.creationDate.getTime() : -1);
        dest.writeLong(this.lastUpdate != null ? this.lastUpdate.getTime() : -1);
        dest.writeLong(this.discussionId);
        dest.writeLong(this.creatorId);
        dest.writeString(this.creatorName);
        dest.writeString(this.creatorMobileNumber);
        dest.writeString(this.creatorPictureUrl);
        dest.writeLong(this.createdAtId);
        dest.writeLong(this.currentReferrerId);
        dest.writeString(this.currentReferrerName);
        dest.writeString(this.currentReferrerMobileNumber);
        dest.writeString(this.currentReferrerPictureUrl);
        // createdAtId is written a second time here and is read back at the same position, which
        // keeps the two sequences aligned.
        dest.writeLong(this.createdAtId);
        dest.writeString(this.createdAtName);
        dest.writeLong(this.assigneeId);
        dest.writeString(this.assigneeName);
        dest.writeString(this.assigneeMobileNumber);
        dest.writeString(this.assigneePictureUrl);
        dest.writeString(this.assignedAtName);
        dest.writeLong(this.assignedAtId);
        dest.writeLong(this.specialisationId);
        dest.writeString(this.comment);
        dest.writeLong(this.unreadMessages);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.address);
        dest.writeString(this.idNumber);
        dest.writeTypedList(this.patientInfo);
        dest.writeTypedList(this.patientImages);
        dest.writeString(this.uuid);
        // The boolean travels as one byte, 1 or 0, and is read back as true for any non-zero
        // value.
        dest.writeByte(this.assignedAtIsNationalService ? (byte) 1 : (byte) 0);
    }

    /**
     * Restores the fields in the same order writeToParcel wrote them. It does not call the
     * no-argument constructor, so the uuid comes from the Parcel rather than being generated anew.
     */
    protected Patient(Parcel in) {
        this.id = in.readLong();
        this.patientId = in.readLong();
        this.firstName = in.readString();
        this.surname = in.readString();
        this.status = in.readString();
        long tmpCreationDate = in.readLong();
        this.creationDate = tmpCreationDate == -1 ? null : new Date(tmpCreationDate);
        long tmpLastUpdate = in.readLong();
        this.lastUpdate = tmpLastUpdate == -1 ? null : new Date(tmpLastUpdate);
        this.discussionId = in.readLong();
        this.creatorId = in.readLong();
        this.creatorName = in.readString();
        this.creatorMobileNumber = in.readString();
        this.creatorPictureUrl = in.readString();
        this.createdAtId = in.readLong();
        this.currentReferrerId = in.readLong();
        this.currentReferrerName = in.readString();
        this.currentReferrerMobileNumber = in.readString();
        this.currentReferrerPictureUrl = in.readString();
        this.createdAtId = in.readLong();
        this.createdAtName = in.readString();
        this.assigneeId = in.readLong();
        this.assigneeName = in.readString();
        this.assigneeMobileNumber = in.readString();
        this.assigneePictureUrl = in.readString();
        this.assignedAtName = in.readString();
        this.assignedAtId = in.readLong();
        this.specialisationId = in.readLong();
        this.comment = in.readString();
        this.unreadMessages = in.readLong();
        this.phoneNumber = in.readString();
        this.address = in.readString();
        this.idNumber = in.readString();
        this.patientInfo = in.createTypedArrayList(PatientInfo.CREATOR);
        this.patientImages = in.createTypedArrayList(PatientImage.CREATOR);
        this.uuid = in.readString();
        this.assignedAtIsNationalService = in.readByte() != 0;
    }

    /**
     * Android requires this CREATOR field to rebuild a Patient, and arrays of patients, from a
     * Parcel.
     */
    public static final Parcelable.Creator<Patient> CREATOR = new Parcelable.Creator<Patient>() {
        @Override
        public Patient createFromParcel(Parcel source) {
            return new Patient(source);
        }

        @Override
        public Patient[] newArray(int size) {
            return new Patient[size];
        }
    };
}
