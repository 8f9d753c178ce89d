/*
 * Wraps a Realm database behind one shared helper that reads and writes patients, chat messages,
 * practices and their services, users, facilities, recent facilities and practice forms. Reads
 * build a RealmQuery from optional arguments, run it, and wrap each matching row in a model object
 * such as Patient, Practice or Facility. Most writes run in blocking Realm transactions; a few
 * deletes run in background transactions. Writes fill detached table objects and upsert them with
 * copyToRealmOrUpdate. Rows created on the device get negative local ids from getNextId, whose
 * in-memory counters are shared through the singleton. Queries and transactions start from
 * getDefaultRealmInstance, so a Realm passed to setDefaultRealm redirects them.
 */
package com.cyletix.vula.db;

import android.content.Context;

import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.db.tables.RealmFacilityTable;
import com.cyletix.vula.db.tables.RealmFavouritesTable;
import com.cyletix.vula.db.tables.RealmPatientsImagesTable;
import com.cyletix.vula.db.tables.RealmPatientsInfoTable;
import com.cyletix.vula.db.tables.RealmPatientsMessagesTable;
import com.cyletix.vula.db.tables.RealmPatientsTable;
import com.cyletix.vula.db.tables.RealmPracticeForm;
import com.cyletix.vula.db.tables.RealmPracticeTable;
import com.cyletix.vula.db.tables.RealmRecentFacilityTable;
import com.cyletix.vula.db.tables.RealmUsersTable;
import com.cyletix.vula.model.facilities.Facility;
import com.cyletix.vula.model.messages.ChatMessage;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.model.patient.PatientInfo;
import com.cyletix.vula.model.practice.Practice;
import com.cyletix.vula.model.specialisations.FormData;
import com.cyletix.vula.model.user.User;
import com.google.gson.Gson;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmDatabaseHelper {

    /**
     * The database version of the Realm database
     */
    public static final long DATABASE_VERSION = 10;
    /**
     * Created on the first getInstance call and returned to every later caller, so the id counters
     * in fieldCounters are shared across the application.
     */
    private static RealmDatabaseHelper mInstance;

    /**
     * Maps the simple class name, a colon and the field name to the last local id getNextId handed
     * out for that column. It exists only in memory and is created together with the singleton.
     */
    private HashMap<String, Long> fieldCounters;
    
    /**
     * When non-null, this Realm replaces Realm.getDefaultInstance() for every query and
     * transaction the helper starts through getDefaultRealmInstance.
     */
    private Realm defaultRealm = null;

    /**
     * Sets an instance to use instead of the default Realm
     *
     * @param defaultRealm to set
     */
    public void setDefaultRealm(Realm defaultRealm) {
        // Passing null restores the fallback to Realm.getDefaultInstance().
        this.defaultRealm = defaultRealm;
    }

    /**
     * Returns only the override, so unlike getDefaultRealmInstance it gives null when none was
     * set.
     */
    public Realm getDefaultRealm() {
        return defaultRealm;
    }

    /**
     * Returns the instance set with setDefaultRealm, or the default Realm when none is set
     *
     * @return realm to work with
     */
    public Realm getDefaultRealmInstance() {
        Realm realm = this.defaultRealm;
        return realm == null ? Realm.getDefaultInstance() : realm;
    }

    /**
     * Helper method to get the default instance
     *
     * @return default
     */
    public static RealmDatabaseHelper getDefaultInstance() {

        // Uses the application context held by VulaApplication and so yields the same singleton as
        // getInstance.
        return getInstance(VulaApplication.getContext());

    }

    /**
     * Returns a database helper instance
     *
     * @param context of the calling application
     * @return the shared instance of the helper
     */
    public static RealmDatabaseHelper getInstance(Context context) {
        // The singleton and its counter map are created together, so fieldCounters is never null
        // once an instance is returned.
        if (mInstance == null) {
            // Return a singleton helper for the application global context
            mInstance = new RealmDatabaseHelper();
            mInstance.fieldCounters = new HashMap<>();
        }
        return mInstance;
    }

    /**
     * Loads the messages of one patient, optionally narrowed to one discussion, and wraps each row
     * in a ChatMessage. A null discussionId keeps the messages of every discussion of that
     * patient.
     */
    public List<ChatMessage> getMessages(final Long patientId, final Long discussionId) {
        List<ChatMessage> chatMessageList = new ArrayList<>();
        final RealmQuery<RealmPatientsMessagesTable> patientsMessagesQuery = getDefaultRealmInstance().where(RealmPatientsMessagesTable.class);
        patientsMessagesQuery.equalTo("patientId", patientId);

        if (discussionId != null) {
            patientsMessagesQuery.equalTo(RealmPatientsTable.DISCUSSION_ID, discussionId);
        }
        // sort with no order argument is ascending, so the oldest message by creationDate comes
        // first in the returned list.
        RealmResults<RealmPatientsMessagesTable> results = patientsMessagesQuery.findAll().sort("creationDate");

        for (final RealmPatientsMessagesTable messagesTable : results) {
            ChatMessage message = new ChatMessage(messagesTable);
            chatMessageList.add(message);
        }

        return chatMessageList;
    }

    /**
     * Returns a list of Practice objects from the Realm database given the search parameters
     *
     * @param specialisationId the id of the specialisation
     * @param excludedPracticeId the id of a practice to leave out
     * @param searchTerm the search query
     * @param canUserSendReferrals only include users that are on call
     * @param filters list of {@link Filter Filter} to filter with
     * @return list of practice
     */
    public List<Practice> getPracticesByUsers(Long specialisationId, Long excludedPracticeId, String searchTerm, boolean canUserSendReferrals, Filter... filters) {

        List<Practice> practiceList = new ArrayList<>();

        RealmQuery<RealmPracticeTable> realmPracticeQuery;

        // Both branches start the same query. Only a non-null specialisationId adds the equality
        // condition.
        if (specialisationId != null) {

            realmPracticeQuery = getDefaultRealmInstance().where(RealmPracticeTable.class);
            realmPracticeQuery.equalTo(RealmPracticeTable.SPECIALISATION_ID, specialisationId);
        } else {
            realmPracticeQuery = getDefaultRealmInstance().where(RealmPracticeTable.class);
        }
        if(excludedPracticeId != null) {
            // The exclusion sits in its own group, so it combines by AND with the groups the
            // filters add after it.
            realmPracticeQuery.beginGroup().notEqualTo(RealmPracticeTable.LOCAL_ID, excludedPracticeId).endGroup();
        }

        // Filters are applied in the given order. Each filter in this file puts its condition in a
        // query group.
        for (Filter filter : filters) {
            realmPracticeQuery = filter.filter(realmPracticeQuery);
        }

        RealmResults<RealmPracticeTable> realmResults = realmPracticeQuery.findAll();

        // Produces one Practice per qualifying user, not one per practice. A practice with three
        // users who can accept referrals can therefore appear three times, each time with a
        // different display user.
        for (RealmPracticeTable practiceTable : realmResults) {
            for (RealmUsersTable userTable : practiceTable.getUsersTables()) {

                // Users who cannot accept referrals are never listed. For users A (accepts,
                // on_call), B (accepts, any other status) and C (does not accept),
                // canUserSendReferrals true gives only A and false gives A and B.
                if (userTable.isCanAcceptReferrals()) {

                    if (canUserSendReferrals && !"on_call".equals(userTable.getStatus())) {
                        continue;
                    }

                    if (searchTerm != null) {
                        // Lowercasing runs again for every user but does not change an already
                        // lowercased term. A plain substring hit on the user name, the practice
                        // name or the facility name is enough to keep the pair.
                        searchTerm = searchTerm.toLowerCase();
                        if (userTable.getName().toLowerCase().contains(searchTerm) || practiceTable.getName().toLowerCase().contains(searchTerm) ||
                                practiceTable.getFacilityName().toLowerCase().contains(searchTerm)) {
                            practiceList.add(getPractice(practiceTable, userTable));
                        }
                    } else {
                        practiceList.add(getPractice(practiceTable, userTable));
                    }

                }
            }

        }

        return practiceList;
    }

    /**
     * Returns a list of Practice objects from the Realm database given the search parameters
     *
     * @param facilityId the id
     * @param specialisationId the id of the specialisation
     * @param searchTerm the search query
     * @param searchFacilityAndUser also match the facility name and the on call user name
     * @param nationalService {@code true} if a national service
     * @param service {@code true} if a service
     * @return list of practice
     */
    public List<Practice> getPractices(Long facilityId, Long specialisationId, String searchTerm, boolean searchFacilityAndUser, Boolean nationalService, Boolean service) {

        List<Practice> practiceList = new ArrayList<>();

        RealmQuery<RealmPracticeTable> realmPracticeQuery = getDefaultRealmInstance().where(RealmPracticeTable.class);

        // A facilityId of -1 is treated like null, and no facility condition is added.
        if (facilityId != null && facilityId != -1) {
            realmPracticeQuery.equalTo(RealmPracticeTable.FACILITY_ID, facilityId);
        }
        if (specialisationId != null) {
            realmPracticeQuery.equalTo(RealmPracticeTable.SPECIALISATION_ID, specialisationId);
        }

        // A null Boolean flag adds no condition. True or false requires that exact stored value.
        if (service != null) {
            realmPracticeQuery.equalTo(RealmPracticeTable.SERVICE, service);
        }
        if (nationalService != null) {
            realmPracticeQuery.equalTo(RealmPracticeTable.NATIONAL_SERVICE, nationalService);
        }

        // The name conditions are grouped so their ORs stay inside the AND of the earlier
        // conditions. For facility 7 and term "card" the query is facility 7 AND (name OR facility
        // name OR on-call user name contains "card"), ignoring case. Without searchFacilityAndUser
        // only the practice name is searched.
        if (searchTerm != null) {
            realmPracticeQuery.beginGroup();
            realmPracticeQuery.contains(RealmPracticeTable.NAME, searchTerm, Case.INSENSITIVE);

            if(searchFacilityAndUser) {
                realmPracticeQuery.or();
                realmPracticeQuery.contains(RealmPracticeTable.FACILITY_NAME, searchTerm, Case.INSENSITIVE);
                realmPracticeQuery.or();
                realmPracticeQuery.contains(RealmPracticeTable.ON_CALL_USER_NAME, searchTerm, Case.INSENSITIVE);
            }
            realmPracticeQuery.endGroup();
        }

        RealmResults<RealmPracticeTable> realmPracticeTables = realmPracticeQuery.findAll();

        for (RealmPracticeTable practiceTable : realmPracticeTables) {

            // A service shows the user from getUser. Any other practice shows its current on-call
            // user. Each row gives exactly one Practice.
            if (practiceTable.isService()) {
                Practice practice = new Practice(practiceTable);
                practice.setDisplayUser(new User(practiceTable.getUser()));
                practiceList.add(practice);
            }
            else {
                Practice practice = new Practice(practiceTable);
                practice.setDisplayUser(new User(practiceTable.getOnCallUser()));
                practiceList.add(practice);
            }

        }

        return practiceList;
    }

    /**
     * Lists the users of one practice and returns null, not an empty list, when the practice row
     * does not exist. Users linked from the practice row are used first. When that list is null or
     * empty, users whose PRACTICE_ID column equals the id are queried instead.
     */
    public List<User> getPracticeUsers(long practiceId, String searchTerm, boolean canUserSendReferrals) {
        List<User> users = new ArrayList<>();

        RealmQuery<RealmPracticeTable> realmPracticeQuery = getDefaultRealmInstance().where(RealmPracticeTable.class);
        realmPracticeQuery.equalTo(RealmPracticeTable.LOCAL_ID, practiceId);

        RealmPracticeTable practiceTable = realmPracticeQuery.findFirst();

        if(practiceTable == null) {
            return null;
        }

        List<RealmUsersTable> userReferrals = practiceTable.getUsersTables();

        if(userReferrals == null || userReferrals.size() == 0){

            RealmQuery<RealmUsersTable> realmUsersTableQuery = getDefaultRealmInstance().where(RealmUsersTable.class);
            realmUsersTableQuery.equalTo(RealmUsersTable.PRACTICE_ID, practiceId);
            userReferrals = realmUsersTableQuery.findAll();
        }

        for (RealmUsersTable userTable : userReferrals) {
            // When canUserSendReferrals is false every user passes. When it is true only users who
            // can accept referrals pass.
            if (userTable.isCanAcceptReferrals() || !canUserSendReferrals) {
                if (searchTerm != null) {
                    // The optional search is a lowercase substring match on the user name only.
                    searchTerm = searchTerm.toLowerCase();
                    if (userTable.getName().toLowerCase().contains(searchTerm)) {
                        users.add(new User(userTable));
                    }
                } else {
                    users.add(new User(userTable));
                }
            }
        }
        return users;
    }


    /**
     * Returns a list of Facility objects from the Realm database given the search parameters
     *
     * @param provinceId id of the province to include
     * @param excludedProvinceId id of the province to leave out
     * @param searchTerm is the search query
     * @return list of facility items
     */
    public List<Facility> getFacilities(Long provinceId, Long excludedProvinceId, String searchTerm) {

        List<Facility> facilityList = new ArrayList<>();

        RealmQuery<RealmFacilityTable> realmFacilitiesQuery = getDefaultRealmInstance().where(RealmFacilityTable.class);



        // Province conditions combine by AND, so passing the same id as both provinceId and
        // excludedProvinceId returns an empty list.
        if (provinceId != null) {
            realmFacilitiesQuery.equalTo(RealmFacilityTable.PROVINCE_ID, provinceId);
        }

        if (excludedProvinceId != null) {
            realmFacilitiesQuery.notEqualTo(RealmFacilityTable.PROVINCE_ID, excludedProvinceId);
        }


        // Case-insensitive substring match on the facility name. A null term adds no condition.
        if (searchTerm != null) {
            realmFacilitiesQuery.contains(RealmFacilityTable.NAME, searchTerm, Case.INSENSITIVE);
        }

        RealmResults<RealmFacilityTable> realmFacilities = realmFacilitiesQuery.findAll();

        for (RealmFacilityTable facilityTable : realmFacilities) {
            Facility facility = new Facility(facilityTable);
            facilityList.add(facility);
        }

        return facilityList;
    }

    /**
     * Returns the facility with the given local id as a model object, or null when no row matches.
     */
    public Facility getFacility(long facilityId) {
        RealmResults<RealmFacilityTable> realmFacilities = getDefaultRealmInstance().where(RealmFacilityTable.class).findAll();
        RealmQuery<RealmFacilityTable> realmFacilitiesQuery = getDefaultRealmInstance().where(RealmFacilityTable.class);

        realmFacilitiesQuery.equalTo(RealmFacilityTable.LOCAL_ID, facilityId);

        RealmFacilityTable facilityTable = realmFacilitiesQuery.findFirst();

        if (facilityTable == null) {
            return null;
        }

        Facility facility = new Facility(facilityTable);
        return facility;

    }

    /**
     * Looks up by local id and gives null when absent.
     */
    public Practice getPractice(long id) {
        RealmQuery<RealmPracticeTable> realmPracticeQuery = getDefaultRealmInstance().where(RealmPracticeTable.class);
        realmPracticeQuery.equalTo(RealmPracticeTable.LOCAL_ID, id);
        RealmPracticeTable practiceTable = realmPracticeQuery.findFirst();
        return practiceTable != null ? new Practice(practiceTable) : null;
    }

    /**
     * Exact, case-sensitive name match. When several practices share the name, only the row
     * findFirst returns is used.
     */
    public Practice getPracticeByName(String name) {
        RealmQuery<RealmPracticeTable> realmPracticeQuery = getDefaultRealmInstance().where(RealmPracticeTable.class);
        realmPracticeQuery.equalTo(RealmPracticeTable.NAME, name);
        RealmPracticeTable practiceTable = realmPracticeQuery.findFirst();
        return practiceTable != null ? new Practice(practiceTable) : null;
    }
    
    /**
     * A null practice or form is ignored. Otherwise the form stored for the practice's id is
     * replaced.
     */
    public void setPracticeForm(Practice practice, FormData formData) {
        
        if(practice != null && formData != null) {
            setPracticeForm(practice.getId(), formData);
        }
    }

    /**
     * Writes one message in a blocking transaction. copyToRealmOrUpdate replaces an existing row
     * with the same primary key instead of adding a second one.
     */
    public void addMessage(final ChatMessage chatMessage) {
        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmPatientsMessagesTable patientsMessagesTable = new RealmPatientsMessagesTable();
                patientsMessagesTable.updateFromChatMessage(chatMessage);
                realm.copyToRealmOrUpdate(patientsMessagesTable);

            }
        });
    }

    /**
     * Upserts one user by primary key in a blocking transaction, the same way addMessage stores
     * messages.
     */
    public void addUser(final User user) {
        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmUsersTable realmUsersTable = new RealmUsersTable();
                realmUsersTable.updateFromUser(user);
                realm.copyToRealmOrUpdate(realmUsersTable);
            }
        });
    }


    /**
     * Must run inside a write transaction on the given Realm. Removes the patient with this local
     * id together with its info, images and messages. An unknown id deletes nothing.
     */
    private void deletePatientFromRealm(Realm realm, long patientLocalId) {
        RealmQuery<RealmPatientsTable> query = realm.where(RealmPatientsTable.class);
        query.equalTo(RealmPatientsTable.LOCAL_ID, patientLocalId);
        RealmResults<RealmPatientsTable> all = query.findAll();
        deletePatientsFromRealm(realm, all);
    }

    /**
     * Children are removed before the patient rows because the patient rows hold the info and
     * image links and the remote ids. Once realmResults is deleted those rows can no longer be
     * read.
     */
    private void deletePatientsFromRealm(Realm realm, RealmResults<RealmPatientsTable> realmResults) {

        // Sized for every patient, but only positive remote ids are stored, counted by i.
        Long[] patientIds = new Long[realmResults.size()];

        int i = 0;
        for (RealmPatientsTable patientsTable : realmResults) {
            patientsTable.getPatientsInfoTables().deleteAllFromRealm();
            patientsTable.getPatientsImagesTables().deleteAllFromRealm();
            // Message rows are matched by remote patient id. A local-only patient has remote id 0
            // and collects nothing.
            if (patientsTable.getPatientId() > 0) {
                patientIds[i] = patientsTable.getPatientId();
                i++;
            }
        }

        // The message query is skipped entirely when no patient in the set had a remote id.
        if (i > 0) {
            RealmQuery<RealmPatientsMessagesTable> query2 = realm.where(RealmPatientsMessagesTable.class);
            // For remote ids 12, 0 and 40 the array ends as [12, 40, null] with i = 2.
            // Arrays.copyOf trims it to [12, 40] before the IN query.
            query2.in("patientId", Arrays.copyOf(patientIds, i));
            query2.findAll().deleteAllFromRealm();
        }

        // The patient rows are deleted last, after their children and messages.
        realmResults.deleteAllFromRealm();
    }

    /**
     * With async true the delete runs in a background transaction, and this method returns before
     * it finishes. With async false it runs on the current thread without opening a transaction,
     * so the caller must already be in a write transaction, as updateOnlinePatients is.
     */
    public void deletePatient(final long patientLocalId, boolean async) {
        Realm realm = getDefaultRealmInstance();

        if (async) {

            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    deletePatientFromRealm(realm, patientLocalId);
                }
            });


        } else {

            deletePatientFromRealm(realm, patientLocalId);

        }

    }

    /**
     * Deletes the image rows whose local id column equals imageId. The sync and async paths work
     * as in deletePatient, including the need for an open transaction when async is false.
     */
    public void deletePatientImage(final long imageId, boolean async) {
        Realm realm = getDefaultRealmInstance();

        if (async) {

            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<RealmPatientsImagesTable> query2 = realm.where(RealmPatientsImagesTable.class);
                    query2.equalTo(RealmPatientsTable.LOCAL_ID, imageId);
                    query2.findAll().deleteAllFromRealm();
                }
            });


        } else {
            RealmQuery<RealmPatientsImagesTable> query2 = realm.where(RealmPatientsImagesTable.class);
            query2.equalTo(RealmPatientsTable.LOCAL_ID, imageId);
            query2.findAll().deleteAllFromRealm();
        }

    }



    /**
     * Empties the four patient tables in one background transaction. The call returns before the
     * rows are gone.
     */
    public void deleteAllPatientData() {
        getDefaultRealmInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmResults<RealmPatientsTable> realmPatients = realm.where(RealmPatientsTable.class).findAll();
                RealmResults<RealmPatientsImagesTable> realmPatientsImages = realm.where(RealmPatientsImagesTable.class).findAll();
                RealmResults<RealmPatientsInfoTable> realmPatientsInfo = realm.where(RealmPatientsInfoTable.class).findAll();
                RealmResults<RealmPatientsMessagesTable> realmPatientsMessages = realm.where(RealmPatientsMessagesTable.class).findAll();

                realmPatients.deleteAllFromRealm();
                realmPatientsImages.deleteAllFromRealm();
                realmPatientsInfo.deleteAllFromRealm();
                realmPatientsMessages.deleteAllFromRealm();
            }
        });
    }

    /**
     * Clears recent facilities and favourites together in one background transaction. The method
     * returns before the transaction completes.
     */
    public void deleteAllFavourites() {
        getDefaultRealmInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmResults<RealmRecentFacilityTable> realmRecentAddresses = realm.where(RealmRecentFacilityTable.class).findAll();

                RealmResults<RealmFavouritesTable> realmFavourites = realm.where(RealmFavouritesTable.class).findAll();

                realmRecentAddresses.deleteAllFromRealm();
                realmFavourites.deleteAllFromRealm();
            }
        });
    }


    /**
     * Returns every recent facility, with no sort applied, each wrapped as a Facility.
     */
    public List<Facility> getRecentFacilities() {
        List<Facility> results = new ArrayList<>();


        RealmResults<RealmRecentFacilityTable> realmRecentAddresses = getDefaultRealmInstance().where(RealmRecentFacilityTable.class).findAll();

        for (RealmRecentFacilityTable addressTable : realmRecentAddresses) {
            Facility realmAddress = new Facility(addressTable);
            results.add(realmAddress);
        }
        return results;

    }


    /**
     * Only patients with a remote id above 0 contribute their ids. Local-only patients with remote
     * id 0 are skipped.
     */
    public List<Long> getPatientIds() {
        RealmQuery<RealmPatientsTable> query = getDefaultRealmInstance().where(RealmPatientsTable.class);
        query.greaterThan(RealmPatientsTable.PATIENT_ID, 0);
        RealmResults<RealmPatientsTable> results = query.findAll();

        List<Long> ids = new ArrayList<>();
        for(RealmPatientsTable rp : results) {
            ids.add(rp.getPatientId());
        }
        return ids;
    }

    /**
     * Get all `Patient` that exist in the Realm DB
     *
     * @return list of Patients
     */
    public List<Patient> getALLPatients() {
        return getPatients(true, true);
    }

    /**
     * @param addLocalPatients true if patients created locally should be included
     * @param addOnlinePatients true if patients with a remote id higher than 0 should be included
     * @return list of patients
     */
    public List<Patient> getPatients(boolean addLocalPatients, boolean addOnlinePatients) {
        // Each branch sorts by LAST_UPDATE with the newest first. (false, true) keeps rows with a
        // remote id above 0 and (true, false) keeps rows with remote id 0. Both true and both
        // false fall through to the last branch, which returns every patient.
        RealmResults<RealmPatientsTable> patientsTables;

        if(addOnlinePatients && !addLocalPatients) {
            RealmQuery<RealmPatientsTable> query = getDefaultRealmInstance().where(RealmPatientsTable.class);
            query.greaterThan(RealmPatientsTable.PATIENT_ID, 0);
            query.sort(RealmPatientsTable.LAST_UPDATE, Sort.DESCENDING);
            patientsTables = query.findAll();
        }
        else if(!addOnlinePatients && addLocalPatients) {
            RealmQuery<RealmPatientsTable> query = getDefaultRealmInstance().where(RealmPatientsTable.class);
            query.equalTo(RealmPatientsTable.PATIENT_ID, 0);
            query.sort(RealmPatientsTable.LAST_UPDATE, Sort.DESCENDING);
            patientsTables = query.findAll();
        }
        else {
            RealmQuery<RealmPatientsTable> query = getDefaultRealmInstance().where(RealmPatientsTable.class);
            query.sort(RealmPatientsTable.LAST_UPDATE, Sort.DESCENDING);
            patientsTables = query.findAll();
        }


        List<Patient> result = new ArrayList<>();
        for (RealmPatientsTable patientItem : patientsTables) {
            result.add(new Patient(patientItem));
        }
        return result;
    }

    /**
     * Uses the column named "id", so the counter key becomes the simple class name followed by
     * ":id".
     */
    public long getNextId(Class realmClass) {
        return getNextId(realmClass, "id");
    }

    /**
     * Returns a new id below both the lowest value stored in the column and the last id handed out
     * for the same class and column. Calls within one process therefore keep decreasing even
     * before the earlier rows are saved.
     */
    public long getNextId(Class realmClass, String fieldName) {
        String key = realmClass.getSimpleName() + ":" + fieldName;
        Long existingId = fieldCounters.get(key);
        if (existingId == null) {
            existingId = 0L;
        }
        // min returns null on an empty table, and that case is treated as 0.
        Number minValue = getDefaultRealmInstance().where(realmClass).min(fieldName);
        Long nextId = minValue != null ? minValue.longValue() : 0L;
        // Takes the lower of the last id handed out and the current stored minimum, then subtracts
        // one. With no counter yet (0) and a stored minimum of 5, this gives min(0, 5) - 1 = -1,
        // and the next call gives -2. With a stored minimum of -3 and no counter, it gives -4.
        nextId = Math.min(existingId, nextId) - 1;
        // The counter lives only in memory. After a restart it starts from 0 again and relies on
        // the stored minimum.
        fieldCounters.put(key, nextId);
        return nextId;
    }

    /**
     * Returns the largest stored value of the column, or 0 for an empty table. No id is reserved
     * or incremented, and fieldCounters is not touched.
     */
    public long getNextRealmId(Class realmClass, String fieldName) {
        Number maxValue = getDefaultRealmInstance().where(realmClass).max(fieldName);
        long nextId;
        if (maxValue != null) {
            nextId = maxValue.longValue();
        } else {
            nextId = 0;
        }
        return nextId;
    }

    /**
     * Queries and gets a patient by his/her localId on the phone
     *
     * @param localPatientId of the patient to get
     * @return patient item result
     */
    public Patient getPatient(long localPatientId) {
        RealmQuery<RealmPatientsTable> query = getDefaultRealmInstance().where(RealmPatientsTable.class);
        query.equalTo(RealmPatientsTable.LOCAL_ID, localPatientId);
        RealmPatientsTable result = query.findFirst();
        if (result != null) {
            return new Patient(result);
        }
        return null;
    }

    /**
     * Queries and gets a patient by its remote id
     *
     * @param remotePatientId of the patient to get
     * @return patient item result
     */
    public Patient getPatientWithRemoteId(long remotePatientId) {
        // Matches the server-side patient id rather than the local one. A value of 0 would match a
        // local-only patient.
        RealmQuery<RealmPatientsTable> query = getDefaultRealmInstance().where(RealmPatientsTable.class);
        query.equalTo(RealmPatientsTable.PATIENT_ID, remotePatientId);
        RealmPatientsTable result = query.findFirst();
        if (result != null) {
            return new Patient(result);
        }
        return null;
    }

    /**
     * Looks up a user by local id and gives null when absent.
     */
    public User getUser(long localId) {
        RealmQuery<RealmUsersTable> realmQuery = getDefaultRealmInstance().where(RealmUsersTable.class);
        realmQuery.equalTo(RealmPatientsTable.LOCAL_ID, localId);
        RealmUsersTable realmUser = realmQuery.findFirst();
        return realmUser != null ? new User(realmUser) : null;
    }

    /**
     * Changes a stored user's status in a blocking transaction. The row found is managed, so the
     * setter writes straight to the database, and an unknown id changes nothing.
     * getPracticesByUsers compares this status with "on_call".
     */
    public void setUserStatus(final long localUserId, final String status) {
        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<RealmUsersTable> query = realm.where(RealmUsersTable.class);
                query.equalTo(RealmPatientsTable.LOCAL_ID, localUserId);
                RealmUsersTable result = query.findFirst();
                if (result != null) {
                    result.setStatus(status);
                }
            }
        });
    }

    /**
     * Upserts a patient in a blocking transaction and picks the existing row by one of three
     * cases. Local id 0 with a remote id looks up by remote id. A non-zero local id looks up by
     * local id. Local and remote id both 0 always create a new row.
     */
    public void addOrUpdatePatient(final Patient patient) {
        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmPatientsTable result = null;
                // For local id 0 and remote id 55, the row with remote id 55 is used. For local id
                // -4, the row with local id -4 is used.
                if(patient.getId() == 0 && patient.getPatientId() > 0) {
                    RealmQuery<RealmPatientsTable> query = realm.where(RealmPatientsTable.class);
                    query.equalTo(RealmPatientsTable.PATIENT_ID, patient.getPatientId());
                    result = query.findFirst();
                }
                else if(patient.getId() != 0) {
                    RealmQuery<RealmPatientsTable> query = realm.where(RealmPatientsTable.class);
                    query.equalTo(RealmPatientsTable.LOCAL_ID, patient.getId());
                    result = query.findFirst();
                    if(result != null) {
                        patient.setId(result.getId());
                    }
                }
                // A new row gets a fresh negative local id. So do its images and info entries that
                // are still at id 0, while entries that already carry an id keep it. The passed
                // Patient and its children are changed in place.
                if (result == null) {
                    patient.setId(getNextId(RealmPatientsTable.class, RealmPatientsTable.LOCAL_ID));
                    for(PatientImage patientImage : patient.getPatientImages()) {
                        if(patientImage.getId() == 0) {
                            patientImage.setId(getNextId(RealmPatientsImagesTable.class, RealmPatientsImagesTable.LOCAL_ID));
                        }
                    }
                    for(PatientInfo patientInfo : patient.getPatientInfo()) {
                        if(patientInfo.getId() == 0) {
                            patientInfo.setId(getNextId(RealmPatientsInfoTable.class, RealmPatientsInfoTable.LOCAL_ID));
                        }
                    }

                    // The new table object stays detached until copyToRealmOrUpdate inserts it. A
                    // found result is a managed row, so updateFromPatient already writes to it and
                    // the final upsert stores the same state.
                    result = new RealmPatientsTable();
                    result.updateFromPatient(patient);
                }
                else {
                    result.updateFromPatient(patient);
                }
                realm.copyToRealmOrUpdate(result);
            }
        });
    }

    /**
     * Stores one practice, its service practices and its users in a single blocking transaction. A
     * null practice does nothing.
     */
    public void setPractice(final Practice realmItem) {
        if (realmItem == null) {
            return;
        }

        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmPracticeTable realmPractice = new RealmPracticeTable();

                //We set these objects up so that we don't try insert each obj and object
                List<RealmModel> objectsToBeInserted = new ArrayList<>();

                // A positive practiceForServiceId marks the practice as a service before it is
                // written, so the stored service flag follows that link.
                if (realmItem.getPracticeForServiceId() > 0) {
                    realmItem.setService(true);
                }

                realmPractice.updateFromPractice(realm, realmItem);
                objectsToBeInserted.add(realmPractice);



                // Each child service is pointed at the parent id and flagged as a service, then
                // queued with the parent so all practice rows are written in one
                // copyToRealmOrUpdate call. The caller's Practice objects are changed in place.
                if(realmItem.getServices() != null){
                    for(Practice service : realmItem.getServices()){
                        RealmPracticeTable realmServicePractice = new RealmPracticeTable();

                        service.setPracticeForServiceId(realmItem.getId());
                        service.setService(true);
                        realmServicePractice.updateFromPractice(realm, service);

                        objectsToBeInserted.add(realmServicePractice);

                    }
                }



                realm.copyToRealmOrUpdate(objectsToBeInserted);


                // Users are upserted after the practice rows, each by its own copyToRealmOrUpdate
                // call.
                for (User item : realmItem.getUsers()) {
                    RealmUsersTable realmUsersTables = new RealmUsersTable();
                    realmUsersTables.updateFromUser(item);
                    realm.copyToRealmOrUpdate(realmUsersTables);
                }
            }
        });
    }

    /**
     * Set a list of `Practice` to the Realm DB
     *
     * @param realmItems to update the Realm Db
     */
    public void setPractices(final List<Practice> realmItems, boolean deleteExisting) {

        // Null or empty input returns without opening a transaction, so the table is never
        // cleared, even when deleteExisting is true.
        if (realmItems == null || realmItems.isEmpty()) {
            return;
        }

        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // Clearing removes every practice row, services included. Because the delete and
                // the inserts share one transaction, other threads never see the table empty
                // between the two steps.
                if (deleteExisting) {
                    RealmResults<RealmPracticeTable> realmPractices = realm.where(RealmPracticeTable.class).findAll();
                    realmPractices.deleteAllFromRealm();
                }

                //We set these objects up so that we don't try insert each obj and object
                List<RealmModel> objectsToBeInserted = new ArrayList<>();
                for (final Practice item : realmItems) {
                    RealmPracticeTable realmPractice = new RealmPracticeTable();

                    if (item.getPracticeForServiceId() > 0) {
                        item.setService(true);
                    }

                    realmPractice.updateFromPractice(realm, item);

                    if(item.getServices() != null){
                        // Each service takes the parent's id as its link, the service flag and the
                        // parent's facility id. The caller's Practice objects are changed in
                        // place.
                        for(Practice service : item.getServices()){
                            RealmPracticeTable realmServicePractice = new RealmPracticeTable();

                            service.setPracticeForServiceId(item.getId());
                            service.setService(true);
                            service.setFacilityId(item.getFacilityId());
                            realmServicePractice.updateFromPractice(realm, service);

                            objectsToBeInserted.add(realmServicePractice);

                        }
                    }

                    objectsToBeInserted.add(realmPractice);

                }
                realm.copyToRealmOrUpdate(objectsToBeInserted);



            }
        });
    }

    /**
     * Updates some practices without replacing the whole table. With a facilityId, the list is
     * treated as the full set of that facility's non-service practices: practices missing from it
     * lose their on-call user, and all of the facility's service rows are deleted so only the
     * services sent now remain. Without a facilityId only the listed practices and their services
     * are touched.
     */
    public void updatePartialPractices(final List<Practice> realmItems, Long facilityId) {

        if (realmItems == null || realmItems.isEmpty()) {
            return;
        }

        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                //We set these objects up so that we don't try insert each obj and object
                List<RealmModel> objectsToBeInserted = new ArrayList<>();

                Map<Long, RealmPracticeTable> facilityPractices = new HashMap<>();
                Map<Long, Practice> updatePractices = new HashMap<>();
                if (facilityId != null) {
                    for (Practice updatePractice : realmItems) {
                        updatePractices.put(updatePractice.getId(), updatePractice);
                    }

                    RealmQuery<RealmPracticeTable> realmPracticeQuery = null;
                    realmPracticeQuery = realm.where(RealmPracticeTable.class);
                    realmPracticeQuery.equalTo(RealmPracticeTable.FACILITY_ID, facilityId);
                    realmPracticeQuery.equalTo(RealmPracticeTable.SERVICE, false);
                    RealmResults<RealmPracticeTable> realmResults = realmPracticeQuery.findAll();
                    for (RealmPracticeTable practiceTable : realmResults) {
                        // A detached copy is kept so edits made to it later do not write straight
                        // into the database. Its stored fields are the starting point that
                        // updateFromPractice overwrites.
                        RealmPracticeTable facilityPractice = realm.copyFromRealm(practiceTable);
                        facilityPractices.put(practiceTable.getId(), facilityPractice);

                        // For facility rows 1, 2 and 3 and an update list holding 1 and 3,
                        // practice 2's on-call user is cleared on the managed row, which changes
                        // the database at once. Practices 1 and 3 continue from their copies.
                        if (updatePractices.get(facilityPractice.getId()) == null) {
                            practiceTable.setOnCallUser(null);
                        }
                    }
                    RealmQuery<RealmPracticeTable> realmPracticeServicesQuery = realm.where(RealmPracticeTable.class);
                    realmPracticeServicesQuery.equalTo(RealmPracticeTable.FACILITY_ID, facilityId);
                    realmPracticeServicesQuery.equalTo(RealmPracticeTable.SERVICE, true);
                    realmPracticeServicesQuery.findAll().deleteAllFromRealm();
                }

                for (final Practice item : realmItems) {

                    // Each item starts from its stored state: the facility copy first, then a
                    // detached copy found by local id, and a new object only when the practice is
                    // not stored at all.
                    RealmPracticeTable realmPractice = facilityPractices.get(item.getId());
                    if(realmPractice == null) {
                        RealmQuery<RealmPracticeTable> query2 = realm.where(RealmPracticeTable.class);
                        query2.equalTo(RealmPracticeTable.LOCAL_ID, item.getId());
                        realmPractice = query2.findFirst();
                        if(realmPractice != null) {
                            realmPractice = realm.copyFromRealm(realmPractice);
                        }
                    }
                    if(realmPractice == null) {
                        realmPractice = new RealmPracticeTable();
                    }


                    if (item.getPracticeForServiceId() > 0) {
                        item.setService(true);
                    }

                    realmPractice.updateFromPractice(realm, item);

                    List<Practice> itemServices = item.getServices();

                    // A null service list counts as no services, so the loop below deletes all of
                    // this practice's stored services.
                    if(itemServices == null) {
                        itemServices = new ArrayList();
                    }


                    // Stored services linked to this practice are read now. The new services are
                    // only queued and are written at the end of the transaction.
                    RealmQuery<RealmPracticeTable> realmServiceQuery = realm.where(RealmPracticeTable.class);
                    realmServiceQuery.equalTo(RealmPracticeTable.SERVICE_PRACTICE, item.getId());
                    List<RealmPracticeTable> realmItemServices = realmServiceQuery.findAll();

                    Map<Long, Practice> updatePracticeServices = new HashMap<>();

                    for(Practice service : itemServices){
                        updatePracticeServices.put(service.getId(), service);
                        RealmPracticeTable realmServicePractice = new RealmPracticeTable();

                        service.setPracticeForServiceId(item.getId());
                        service.setService(true);
                        service.setFacilityId(item.getFacilityId());
                        realmServicePractice.updateFromPractice(realm, service);

                        objectsToBeInserted.add(realmServicePractice);

                    }

                    // Stored services whose ids are absent from the incoming list are deleted.
                    // With stored services 10 and 11 and incoming 11 and 12, service 10 is
                    // deleted, 11 is updated and 12 is added.
                    for (RealmPracticeTable realmService : realmItemServices) {
                        if(updatePracticeServices.get(realmService.getId()) == null) {
                            RealmQuery<RealmPracticeTable> query2 = realm.where(RealmPracticeTable.class);
                            query2.equalTo(RealmPracticeTable.LOCAL_ID, realmService.getId());
                            query2.findAll().deleteAllFromRealm();
                        }
                    }

                    objectsToBeInserted.add(realmPractice);

                }
                // All practice and service rows are upserted in one call at the end of the
                // transaction.
                realm.copyToRealmOrUpdate(objectsToBeInserted);



            }
        });
    }

    /**
     * A null form returns without deleting anything. Otherwise the practice's existing forms are
     * deleted, and the new form is stored under a fresh negative id from getNextId.
     */
    public void setPracticeForm(long practiceId, FormData formData) {
        if(formData == null) {
            return;
        }

        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<RealmPracticeForm> existingForms = realm.where(RealmPracticeForm.class);
                existingForms.equalTo(RealmPracticeForm.PRACTICE_ID, practiceId);
                // Deleting first leaves the practice with exactly the one new form row after this
                // call.
                existingForms.findAll().deleteAllFromRealm();

                // The id comes from the shared counter, so two forms stored during one process run
                // get different ids even when the first was deleted.
                long expectedRowId = getNextId(RealmPracticeForm.class, RealmPracticeForm.LOCAL_ID);

                RealmPracticeForm realmForm = new RealmPracticeForm();
                realmForm.updateFromPractice(formData, practiceId);
                realmForm.setId(expectedRowId);
                realm.copyToRealmOrUpdate(realmForm);
            }
        });
    }

    /**
     * Set a list of `Facility` to the Realm DB
     *
     * @param facilities to update
     */
    public void setFacilities(final List<Facility> facilities, boolean deleteExisting) {
        // Null or empty input returns early and leaves the table untouched, even when
        // deleteExisting is true.
        if (facilities == null || facilities.isEmpty()) {
            return;
        }

        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                if (deleteExisting) {
                    RealmResults<RealmFacilityTable> realmFacilities = realm.where(RealmFacilityTable.class).findAll();
                    realmFacilities.deleteAllFromRealm();
                }

                //We set these objects up so that we don't try insert each obj and object
                List<RealmModel> objectsToBeInserted = new ArrayList<>();
                // The long counter is cast back to int for List.get. Every facility becomes one
                // table object, and all are upserted in a single call.
                for (long i = 0; i < facilities.size(); i++) {
                    RealmFacilityTable realmFacility = new RealmFacilityTable();

                    Facility facility = facilities.get((int) i);

                    realmFacility.updateFromFacility(facility);
                    objectsToBeInserted.add(realmFacility);
                }
                realm.copyToRealmOrUpdate(objectsToBeInserted);


            }
        });
    }

    /**
     * Replaces the cached facilities of a country with the given list, in one transaction. With
     * provinceId only that province's rows are replaced; with excludedProvinceId the rows of every
     * other province are replaced. A null countryId leaves the country out of the match.
     *
     * @param countryId of the facilities
     * @param provinceId id of the province to replace
     * @param excludedProvinceId id of the province to keep
     * @param facilities to store
     */
    public void updateCountryFacilities(final Long countryId, final Long provinceId, final Long excludedProvinceId, final List<Facility> facilities) {
        // Only null returns early. An empty list still deletes the matching rows and so clears
        // that scope.
        if (facilities == null) {
            return;
        }

        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // The three conditions combine by AND, and with all of them null every facility
                // row is deleted. For country 1 with excluded province 5, the rows of country 1
                // outside province 5 are replaced and province 5 is kept.
                RealmQuery<RealmFacilityTable> realmFacilitiesQuery = realm.where(RealmFacilityTable.class);

                if (countryId != null) {
                    realmFacilitiesQuery.equalTo(RealmFacilityTable.COUNTRY_ID, countryId);
                }

                if (provinceId != null) {
                    realmFacilitiesQuery.equalTo(RealmFacilityTable.PROVINCE_ID, provinceId);
                }

                if (excludedProvinceId != null) {
                    realmFacilitiesQuery.notEqualTo(RealmFacilityTable.PROVINCE_ID, excludedProvinceId);
                }

                realmFacilitiesQuery.findAll().deleteAllFromRealm();

                List<RealmModel> objectsToBeInserted = new ArrayList<>();
                for (Facility facility : facilities) {
                    RealmFacilityTable realmFacility = new RealmFacilityTable();
                    realmFacility.updateFromFacility(facility);
                    objectsToBeInserted.add(realmFacility);
                }
                realm.copyToRealmOrUpdate(objectsToBeInserted);
            }
        });
    }

    /**
     * Update a list of `Patient` that  in the Realm DB
     *
     * @param patients to update
     */
    public void updateOnlinePatients(final List<Patient> patients, boolean updateOnly) {
        // Passes no full wipe and no archived ids, so only the reconcile and upsert steps run.
        updateOnlinePatients(patients, updateOnly, false, null);
    }

    /**
     * Update a list of `Patient` that  in the Realm DB
     *
     * @param patients to update
     * @param updateOnly to update
     */
    public void updateOnlinePatients(final List<Patient> patients, final boolean updateOnly, final boolean deleteAllOnlinePatients, final List<Long> archivedPatientIds) {
        // Runs every step in one blocking transaction: an optional wipe of online patients,
        // removal of archived ones, reconciliation of stored online patients with the incoming
        // list, then an upsert of each incoming patient. The patients list is iterated without a
        // null check.
        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // Uses deletePatientsFromRealm, so the images, info and messages of those patients
                // go too. After a wipe the reconcile step finds no online rows.
                if(deleteAllOnlinePatients) {
                    RealmQuery<RealmPatientsTable> query = realm.where(RealmPatientsTable.class);
                    query.greaterThan(RealmPatientsTable.PATIENT_ID, 0);
                    query.sort(RealmPatientsTable.LAST_UPDATE, Sort.DESCENDING);
                    RealmResults<RealmPatientsTable> all = query.findAll();

                    deletePatientsFromRealm(realm, all);
                }

                // The archived ids are remote patient ids. The matching rows are removed together
                // with their children and messages.
                if(archivedPatientIds != null && archivedPatientIds.size() > 0) {
                    Long[] archivedPatientIdsLong = archivedPatientIds.toArray(new Long[archivedPatientIds.size()]);
                    RealmQuery<RealmPatientsTable> query = realm.where(RealmPatientsTable.class);
                    query.in(RealmPatientsTable.PATIENT_ID, archivedPatientIdsLong);
                    RealmResults<RealmPatientsTable> all = query.findAll();
                    deletePatientsFromRealm(realm, all);
                }

                RealmQuery<RealmPatientsTable> query = realm.where(RealmPatientsTable.class);
                query.greaterThan(RealmPatientsTable.PATIENT_ID, 0);
                query.sort(RealmPatientsTable.LAST_UPDATE, Sort.DESCENDING);
                List<RealmPatientsTable> existingOnlinePatients = query.findAll();
                if (!existingOnlinePatients.isEmpty()) {

                    // Each stored online patient is matched to an incoming one by remote id, using
                    // a linear scan for each row. A match receives the stored local id, so the
                    // upsert below updates that row. An unmatched row is deleted unless updateOnly
                    // is set, which makes the incoming list the complete online set.
                    for (RealmPatientsTable existingOnlinePatient : existingOnlinePatients) {

                        Patient updatePatient = null;
                        for(Patient patient : patients) {
                            if(patient.getPatientId() ==  existingOnlinePatient.getPatientId()) {
                                patient.setId(existingOnlinePatient.getId());
                                updatePatient = patient;
                                break;
                            }
                        }


                        if(updatePatient != null){
                            updatePatient.setId(existingOnlinePatient.getId());
                        }
                        else if(!updateOnly) {
                            // The synchronous delete runs inside this transaction, which it
                            // requires.
                            deletePatient(existingOnlinePatient.getId(), false);
                        }

                    }

                }

                for (Patient patient : patients) {

                    // The proxy object created by createObject is chained to the Realm object, so
                    // Changes to the proxy object is reflected in the Realm immediately as well
                    RealmQuery<RealmPatientsTable> query2 = realm.where(RealmPatientsTable.class);
                    // Looks up by remote id again, so rows matched above are found here and
                    // updated in place.
                    query2.equalTo(RealmPatientsTable.PATIENT_ID, patient.getPatientId());

                    RealmPatientsTable realmPatient = query2.findFirst();

                    // An unknown remote id gets a new row whose primary key is a fresh negative
                    // local id, and the Patient object takes the same id.
                    if (realmPatient == null) {
                        long nextId = getNextId(RealmPatientsTable.class, RealmPatientsTable.LOCAL_ID);
                        patient.setId(nextId);
                        realmPatient = realm.createObject(RealmPatientsTable.class, nextId);
                    }

                    realmPatient.updateFromPatient(patient);
                    // realmPatient is already managed, so the upsert writes its current state back
                    // under the same primary key.
                    realm.copyToRealmOrUpdate(realmPatient);

                }
            }
        });
    }

    /**
     * Replaces the stored messages of the patient or discussion of the first message with the given list
     *
     * @param messages to update
     */
    public void setMessages(final List<ChatMessage> messages) {
        // Null or empty input returns early, so no stored messages are deleted.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                List<RealmModel> objectsToBeInserted = new ArrayList<>();

                // Only the first message decides which stored messages are replaced: its patient
                // id if above 0, else its discussion id if above 0, else the whole message table.
                // For a first message with patient id 0 and discussion id 9, every message of
                // discussion 9 is deleted before the list is stored.
                ChatMessage message = messages.get(0);

                RealmQuery<RealmPatientsMessagesTable> query = null;
                if (message.getPatientId() > 0) {
                    query = realm.where(RealmPatientsMessagesTable.class);
                    query.equalTo("patientId", message.getPatientId());
                } else if (message.getDiscussionId() > 0) {
                    query = realm.where(RealmPatientsMessagesTable.class);
                    query.equalTo("discussionId", message.getDiscussionId());
                } else {
                    query = realm.where(RealmPatientsMessagesTable.class);
                }

                RealmResults<RealmPatientsMessagesTable> results = query.findAll();
                // The delete and the inserts share the transaction, so other threads see either
                // the old set or the new one.
                results.deleteAllFromRealm();

                //We set these objects up so that we don't try insert each obj and object
                for (ChatMessage chatMessage : messages) {

                    RealmPatientsMessagesTable patientsMessagesTable = new RealmPatientsMessagesTable();
                    patientsMessagesTable.updateFromChatMessage(chatMessage);
                    // Every stored message gets status 0, whatever status it arrived with.
                    patientsMessagesTable.setStatusMessage(0);
                    objectsToBeInserted.add(patientsMessagesTable);

                }

                realm.copyToRealmOrUpdate(objectsToBeInserted);
            }
        });
    }

    /**
     * Replaces all recent facilities with the given list in one blocking transaction. Null or
     * empty input leaves the current ones in place.
     */
    public void setRecentFacilities(final List<Facility> facilities) {
        if (facilities == null || facilities.isEmpty()) {
            return;
        }

        getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmResults<RealmRecentFacilityTable> realmRecentFacilities = realm.where(RealmRecentFacilityTable.class).findAll();
                realmRecentFacilities.deleteAllFromRealm();

                //We set these objects up so that we don't try insert each obj and object
                List<RealmModel> objectsToBeInserted = new ArrayList<>();
                for (long i = 0; i < facilities.size(); i++) {

                    RealmRecentFacilityTable recentFacilityTable = new RealmRecentFacilityTable();
                    Facility recentFacility = facilities.get((int) i);
                    recentFacilityTable.updateFromFacility(recentFacility);

                    objectsToBeInserted.add(recentFacilityTable);
                }

                realm.copyToRealmOrUpdate(objectsToBeInserted);
            }
        });
    }

    /**
     * Returns the service practices whose SERVICE_PRACTICE column holds the given parent practice
     * id, the link setPractice and setPractices write.
     */
    public List<Practice> getServices(long id) {
        RealmQuery<RealmPracticeTable> realmPracticeQuery = getDefaultRealmInstance().where(RealmPracticeTable.class);
        realmPracticeQuery.equalTo(RealmPracticeTable.SERVICE_PRACTICE, id);
        RealmResults<RealmPracticeTable> realmResults = realmPracticeQuery.findAll();

        List<Practice> practices = new ArrayList<>();
        for(RealmPracticeTable realmPractice : realmResults) {
            practices.add(new Practice(realmPractice));
        }
        return practices;
    }

    /**
     * Reads the practice's form row and parses its stored JSON with Gson. A practice without a
     * form gives null, and when several rows exist only the one findFirst returns is parsed.
     */
    public FormData getPracticeForm(long practiceId) {
        RealmQuery<RealmPracticeForm> realmPracticeFormQuery = getDefaultRealmInstance().where(RealmPracticeForm.class);
        realmPracticeFormQuery.equalTo(RealmPracticeForm.PRACTICE_ID, practiceId);
        RealmPracticeForm practiceForm = realmPracticeFormQuery.findFirst();
        FormData formData = null;
        if(practiceForm != null) {
            Gson gson = new Gson();
            formData = gson.fromJson(practiceForm.getRealmFormData(), FormData.class);
        }

        return formData;
    }

    /**
     * Resets the unread counter of the patient with this remote id to 0 in a blocking transaction.
     * An unknown id changes nothing.
     */
    public void markPatientMessagesRead(final long patientId) {
            getDefaultRealmInstance().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<RealmPatientsTable> query = realm.where(RealmPatientsTable.class);
                    query.equalTo(RealmPatientsTable.PATIENT_ID, patientId);
                    RealmPatientsTable result = query.findFirst();
                    if (result != null) {
                        result.setUnreadMessages(0L);
                    }
                }
            });
    }



    /**
     * Pairs a practice with the user shown for it. getPracticesByUsers calls it once for each
     * qualifying user.
     */
    private Practice getPractice(RealmPracticeTable practiceTable, RealmUsersTable userTable) {
        Practice practice = new Practice(practiceTable);
        practice.setDisplayUser(new User(userTable));
        return practice;
    }

    /**
     * Adds conditions to a practice query and returns the query to use next. getPracticesByUsers
     * applies the filters in order and keeps each returned query.
     */
    public interface Filter<T> {
        RealmQuery<T> filter(RealmQuery<T> query);
    }

    /**
     * Keeps only practices linked to a parent, that is, rows whose SERVICE_PRACTICE value is above
     * 0. The field names come from RealmPracticeTable, so the query must be over that table
     * whatever T is.
     */
    public static class ServiceFilter<T> implements Filter<T> {
        @Override
        public RealmQuery<T> filter(RealmQuery<T> query) {
            query.beginGroup();
            query.greaterThan(RealmPracticeTable.SERVICE_PRACTICE, 0);
            query.endGroup();
            return query;
        }
    }

    /**
     * Keeps only practices with no parent link (SERVICE_PRACTICE equal to 0). Combined with
     * ServiceFilter, it matches nothing.
     */
    public static class PracticeFilter<T> implements Filter<T> {
        @Override
        public RealmQuery<T> filter(RealmQuery<T> query) {
            query.beginGroup();
            query.equalTo(RealmPracticeTable.SERVICE_PRACTICE, 0);
            query.endGroup();
            return query;

        }
    }

    /**
     * Requires NATIONAL_SERVICE to equal the flag given at construction. Passing false keeps only
     * practices that are not national services; it does not drop the condition.
     */
    public static class NationServiceFilter<T> implements Filter<T> {

        private boolean onlyNationalServices;

        public NationServiceFilter(boolean onlyNationalServices) {
            this.onlyNationalServices = onlyNationalServices;
        }

        @Override
        public RealmQuery<T> filter(RealmQuery<T> query) {
            query.beginGroup();
            query.equalTo(RealmPracticeTable.NATIONAL_SERVICE, onlyNationalServices);
            query.endGroup();
            return query;
        }
    }
}
