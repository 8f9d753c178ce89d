/*
 * Stores one patient as a Realm row: every scalar detail is its own column, and images and info
 * entries live in two child lists of separate Realm rows. The model's accessors run through these
 * getters and setters, and updateFromPatient copies a Patient model in, field by field. That
 * method then replaces the child lists with fresh rows built from the patient's images and info,
 * giving each new child a local id and writing that id back onto the model entry. When the object
 * is already managed, Realm requires this call to run inside a write transaction.
 */
package com.cyletix.vula.db.tables;

import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.model.patient.PatientInfo;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * This is a database tables that defines the table that will be used to store Patients
 */
public class RealmPatientsTable extends RealmObject {
    /**
     * These strings name fields for Realm queries, which look fields up by name, so each must
     * match its field's spelling exactly.
     */
    public static String LOCAL_ID = "id";
    public static String PATIENT_ID = "patientId";
    public static String LAST_UPDATE = "lastUpdate";
    public static String DISCUSSION_ID = "discussionId";

    /**
     * Local row key. Realm rejects changing the primary key of a managed object, so
     * updateFromPatient sets it only while the object is unmanaged.
     */
    @PrimaryKey
    private long id;
    /**
     * Kept apart from the local id; updateFromPatient copies both from the patient, but only this
     * one on every call.
     */
    private long patientId;
    private String firstName;
    private String surname;
    private String status;
    /**
     * Both date columns hold the strings from Patient's getCreationDateString and
     * getLastUpdateString, not date objects.
     */
    @DateHint
    private String creationDate;
    @DateHint
    private String lastUpdate;
    private long discussionId;
    private long creatorId;
    private String creatorName;
    private String creatorMobileNumber;
    private String creatorPictureUrl;
    private long currentReferrerId;
    private String currentReferrerName;
    private String currentReferrerMobileNumber;
    private String currentReferrerPictureUrl;
    private String createdAtName;
    private long createdAtId;
    private long assigneeId;
    private String assigneeName;
    private String assigneeMobileNumber;
    private String assigneePictureUrl;
    private String assignedAtName;
    private long assignedAtId;
    private boolean assignedAtIsNationalService;
    private long specialisationId;
    private String comment;
    /**
     * A copied count; nothing here changes it apart from the setter.
     */
    private long unreadMessages;
    private String phoneNumber;
    private String address;
    private String idNumber;

    /**
     * Reference a list objects
     */
    public RealmList<RealmPatientsImagesTable> patientsImagesTables;
    /**
     * Both lists are null on a freshly built object until updateFromPatient creates them.
     */
    public RealmList<RealmPatientsInfoTable> patientsInfoTables;

    // Getters and Setters
    public long getCreatedAtId() {
        return createdAtId;
    }

    public void setCreatedAtId(final long value) {
        createdAtId = value;
    }

    public boolean isAssignedAtIsNationalService() {
        return assignedAtIsNationalService;
    }

    public void setAssignedAtIsNationalService(final boolean value) {
        assignedAtIsNationalService = value;
    }

    public String getAssignedAtName() {
        return assignedAtName;
    }

    public void setAssignedAtName(final String value) {
        assignedAtName = value;
    }

    public long getAssignedAtId() {
        return assignedAtId;
    }

    public void setAssignedAtId(final long value) {
        assignedAtId = value;
    }

    public String getAssigneePictureUrl() {
        return assigneePictureUrl;
    }

    public void setAssigneePictureUrl(final String value) {
        assigneePictureUrl = value;
    }

    public String getAssigneeMobileNumber() {
        return assigneeMobileNumber;
    }

    public void setAssigneeMobileNumber(final String value) {
        assigneeMobileNumber = value;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(final String value) {
        phoneNumber = value;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String value) {
        address = value;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(final String value) {
        idNumber = value;
    }

    public String getCreatedAtName() {
        return createdAtName;
    }

    public void setCreatedAtName(final String value) {
        createdAtName = value;
    }

    public String getAssigneeName() {
        return assigneeName;
    }

    public void setAssigneeName(final String value) {
        assigneeName = value;
    }

    public long getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(final long value) {
        unreadMessages = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(final String value) {
        comment = value;
    }

    public RealmList<RealmPatientsImagesTable> getPatientsImagesTables() {
        return patientsImagesTables;
    }

    public void setPatientsImagesTables(final RealmList<RealmPatientsImagesTable> value) {
        patientsImagesTables = value;
    }

    public String getCurrentReferrerPictureUrl() {
        return currentReferrerPictureUrl;
    }

    public void setCurrentReferrerPictureUrl(final String value) {
        currentReferrerPictureUrl = value;
    }

    public String getCreatorPictureUrl() {
        return creatorPictureUrl;
    }

    public void setCreatorPictureUrl(final String value) {
        creatorPictureUrl = value;
    }

    public String getCurrentReferrerMobileNumber() {
        return currentReferrerMobileNumber;
    }

    public void setCurrentReferrerMobileNumber(final String value) {
        currentReferrerMobileNumber = value;
    }

    public String getCreatorMobileNumber() {
        return creatorMobileNumber;
    }

    public void setCreatorMobileNumber(final String value) {
        creatorMobileNumber = value;
    }

    public String getCurrentReferrerName() {
        return currentReferrerName;
    }

    public void setCurrentReferrerName(final String value) {
        currentReferrerName = value;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(final String value) {
        creatorName = value;
    }

    public long getCurrentReferrerId() {
        return currentReferrerId;
    }

    public void setCurrentReferrerId(final long value) {
        currentReferrerId = value;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(final  long value) {
        creatorId = value;
    }

    public long getDiscussionId() {
        return discussionId;
    }

    public void setDiscussionId(final  long value) {
        discussionId = value;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(final String value) {
        lastUpdate = value;
    }

    public long getSpecialisationId() {
        return specialisationId;
    }

    public void setSpecialisationId(final long value) {
        this.specialisationId = value;
    }

    public long getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(final long value) {
        this.assigneeId = value;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getPatientId() {
        return patientId;
    }

    public void setPatientId(final long patientId) {
        this.patientId = patientId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(final String surname) {
        this.surname = surname;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(final String creationDate) {
        this.creationDate = creationDate;
    }

    public RealmList<RealmPatientsInfoTable> getPatientsInfoTables() {
        return patientsInfoTables;
    }

    public void setPatientsInfoTables(final RealmList<RealmPatientsInfoTable> patientsInfoTables) {
        this.patientsInfoTables = patientsInfoTables;
    }

    /**
     * Update and populate the local database with patient details as per
     * a patient object
     */
    public void updateFromPatient(final Patient patient) {
        // A managed row keeps its existing key, and the patient's id is ignored for it.
        if (!isManaged()) {
            setId(patient.getId());
        }

        // Every scalar column is overwritten, including with null strings or zero ids if the
        // patient holds them.
        setPatientId(patient.getPatientId());
        setFirstName(patient.getFirstName());
        setSurname(patient.getSurname());
        setStatus(patient.getStatus());
        setCreationDate(patient.getCreationDateString());
        setLastUpdate(patient.getLastUpdateString());
        setDiscussionId(patient.getDiscussionId());
        setCreatorId(patient.getCreatorId());
        setCreatorName(patient.getCreatorName());
        setCreatorMobileNumber(patient.getCreatorMobileNumber());
        setCreatorPictureUrl(patient.getCreatorPictureUrl());
        setCurrentReferrerId(patient.getCurrentReferrerId());
        setCurrentReferrerName(patient.getCurrentReferrerName());
        setCurrentReferrerMobileNumber(patient.getCurrentReferrerMobileNumber());
        setCurrentReferrerPictureUrl(patient.getCurrentReferrerPictureUrl());
        setCreatedAtName(patient.getCreatedAtName());
        setAssigneeId(patient.getAssigneeId());
        setAssigneeName(patient.getAssigneeName());
        setAssigneeMobileNumber(patient.getAssigneeMobileNumber());
        setAssigneePictureUrl(patient.getAssigneePictureUrl());
        setAssignedAtName(patient.getAssignedAtName());
        setSpecialisationId(patient.getSpecialisationId());
        setComment(patient.getComment());
        setUnreadMessages(patient.getUnreadMessages());
        setPhoneNumber(patient.getPhoneNumber());
        setAddress(patient.getAddress());
        setIdNumber(patient.getIdNumber());
        setAssignedAtId(patient.getAssignedAtId());
        setAssignedAtIsNationalService(patient.isAssignedAtIsNationalService());
        setCreatedAtId(patient.getCreatedAtId());

        // Lists are created empty when absent, so the add calls below always have a list to append
        // to.
        if (getPatientsImagesTables() == null) {
            setPatientsImagesTables(new RealmList<RealmPatientsImagesTable>());
        }

        if (getPatientsInfoTables() == null) {
            setPatientsInfoTables(new RealmList<RealmPatientsInfoTable>());
        }

        // Delete the current images and info before adding the ones of the given patient
        if (isManaged()) {
            // deleteAllFromRealm removes the child rows from the Realm, not just their links, so
            // old images and info entries do not linger as orphans. On an unmanaged object nothing
            // is cleared, and the new entries are appended after any already in the list.
            getPatientsImagesTables().deleteAllFromRealm();
            getPatientsInfoTables().deleteAllFromRealm();
        }

        // Add the images
        for (final PatientImage image : patient.getPatientImages()) {
            final RealmPatientsImagesTable realmImages = new RealmPatientsImagesTable();
            realmImages.updateFromPatientImage(image);

            //Set an Id if it is new
            if (realmImages.getId() == 0) {
                final long id = RealmDatabaseHelper.getDefaultInstance().getNextId(RealmPatientsImagesTable.class,
                        RealmPatientsImagesTable.LOCAL_ID);
                realmImages.setId(id);
                image.setId(realmImages.getId());
            }

            // Adding an unmanaged child to a managed list copies it into the Realm. For an
            // unmanaged parent, the child stays in memory until the parent is saved.
            getPatientsImagesTables().add(realmImages);
        }

        // Add the info
        for (final PatientInfo info : patient.getPatientInfo()) {
            final RealmPatientsInfoTable realmInfo = new RealmPatientsInfoTable();
            realmInfo.updateFromPatientInfo(info);

            //Set an Id if it is new
            if (realmInfo.getId() == 0) {
                final long id = RealmDatabaseHelper.getDefaultInstance().getNextId(RealmPatientsInfoTable.class,
                        RealmPatientsInfoTable.LOCAL_ID);
                realmInfo.setId(id);
                info.setId(id);
            }

            getPatientsInfoTables().add(realmInfo);
        }
    }
}
