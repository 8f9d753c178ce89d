package com.cyletix.vula.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.cyletix.vula.app.VulaApplication;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.util.VulaPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * A database table to store the Patient model objects.
 *
 */
public class PatientsTable extends BaseTable {

    /**
     * The name of the table
     */
    public static final String TABLE_NAME = "patients";

    /**
     * The column to store the id
     */
    private static final String COLUMN_ID = "id";

    /**
     * The column to store the patient id
     */
    private static final String COLUMN_PATIENT_ID = "patient_id";

    /**
     * The column to store the first name
     */
    private static final String COLUMN_FIRST_NAME = "first_name";


    /**
     * The column to store the surname
     */
    private static final String COLUMN_SURNAME = "surname";


    /**
     * The column to store the status
     */
    private static final String COLUMN_STATUS = "status";

    /**
     * The column to store the creation date
     */
    private static final String COLUMN_CREATION_DATE = "creation_date";

    /**
     * The column to store the last update
     */
    private static final String COLUMN_LAST_UPDATE = "last_update";

    /**
     * The column to store the discussion id
     */
    private static final String COLUMN_DISCUSSION_ID = "discussion_id";

    /**
     * The column to store the creator id
     */
    private static final String COLUMN_CREATOR_ID = "creator_id";

    /**
     * The column to store the creator name
     */
    private static final String COLUMN_CREATOR_NAME = "creator_name";

    /**
     * The column to store the creator mobile number
     */
    private static final String COLUMN_CREATOR_MOBILE_NUMBER = "creator_mobile_number";

    /**
     * The column to store the creator picture url
     */
    private static final String COLUMN_CREATOR_PICTURE_URL = "creator_picture_url";

    /**
     * The column to store the created at name
     */
    private static final String COLUMN_CREATED_AT_NAME = "created_at_name";

    /**
     * The column to store the assignee id
     */
    private static final String COLUMN_ASSIGNEE_ID = "assignee_id";

    /**
     * The column to store the assignee name
     */
    private static final String COLUMN_ASSIGNEE_NAME = "assignee_name";

    /**
     * The column to store the assignee mobile number
     */
    private static final String COLUMN_ASSIGNEE_MOBILE_NUMBER = "assignee_mobile_number";

    /**
     * The column to store the assignee picture url
     */
    private static final String COLUMN_ASSIGNEE_PICTURE_URL = "assignee_picture_url";

    /**
     * The column to store the assigned at name
     */
    private static final String COLUMN_ASSIGNED_AT_NAME = "assigned_at_name";

    /**
     * The column to store the specialisation id
     */
    private static final String COLUMN_SPECIALISATION_ID = "specialisation_id";

    /**
     * The column to store the comment
     */
    private static final String COLUMN_COMMENT = "comment";

    /**
     * The column to store the unread messages
     */
    private static final String COLUMN_UNREAD_MESSAGES = "unread_messages";

    /**
     * The column to store the phone number
     */
    private static final String COLUMN_PHONE_NUMBER = "phone_number";

    /**
     * The column to store the address
     */
    private static final String COLUMN_ADDRESS = "address";

    /**
     * The column to store the ID number
     */
    private static final String COLUMN_ID_NUMBER = "id_number";

    /**
     * The database creation statement
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NAME
            + " ("
            + COLUMN_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_PATIENT_ID + " INTEGER, "
            + COLUMN_FIRST_NAME + " TEXT, "
            + COLUMN_SURNAME + " TEXT, "
            + COLUMN_STATUS + " TEXT, "
            + COLUMN_CREATION_DATE + " TEXT, "
            + COLUMN_LAST_UPDATE + " TEXT, "
            + COLUMN_DISCUSSION_ID + " INTEGER, "
            + COLUMN_CREATOR_ID + " INTEGER, "
            + COLUMN_CREATOR_NAME + " TEXT, "
            + COLUMN_CREATOR_MOBILE_NUMBER + " TEXT, "
            + COLUMN_CREATOR_PICTURE_URL + " TEXT, "
            + COLUMN_CREATED_AT_NAME + " TEXT, "
            + COLUMN_ASSIGNEE_ID + " INTEGER, "
            + COLUMN_ASSIGNEE_NAME + " TEXT, "
            + COLUMN_ASSIGNEE_MOBILE_NUMBER + " TEXT, "
            + COLUMN_ASSIGNEE_PICTURE_URL + " TEXT, "
            + COLUMN_ASSIGNED_AT_NAME + " TEXT, "
            + COLUMN_SPECIALISATION_ID + " INTEGER, "
            + COLUMN_COMMENT + " TEXT, "
            + COLUMN_UNREAD_MESSAGES + " INTEGER, "
            + COLUMN_PHONE_NUMBER + " TEXT, "
            + COLUMN_ADDRESS + " TEXT, "
            + COLUMN_ID_NUMBER + " TEXT"
            + ")";

    /**
     * Retrieves a sql object from a cursor
     *
     * @param cursor The current cursor
     * @return The object
     */
    private static Patient getPatientFromCursor(Cursor cursor) {
        // Columns are looked up by name, so column order does not matter here. Every id and count
        // column goes through Long.parseLong. A NULL in patient_id, discussion_id, creator_id,
        // assignee_id, specialisation_id or unread_messages therefore throws
        // NumberFormatException.
        Patient patient = new Patient();
        // set all the values
        patient.setId(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_ID))));
        patient.setPatientId(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_PATIENT_ID))));
        patient.setFirstName(cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME)));
        patient.setSurname(cursor.getString(cursor.getColumnIndex(COLUMN_SURNAME)));
        patient.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
        patient.setCreationDate(cursor.getString(cursor.getColumnIndex(COLUMN_CREATION_DATE)));
        patient.setLastUpdate(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_UPDATE)));
        patient.setDiscussionId(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_DISCUSSION_ID))));
        patient.setCreatorId(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_CREATOR_ID))));
        patient.setCreatorName(cursor.getString(cursor.getColumnIndex(COLUMN_CREATOR_NAME)));
        patient.setCreatorMobileNumber(cursor.getString(cursor.getColumnIndex(COLUMN_CREATOR_MOBILE_NUMBER)));
        patient.setCreatorPictureUrl(cursor.getString(cursor.getColumnIndex(COLUMN_CREATOR_PICTURE_URL)));
        patient.setCreatedAtName(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_AT_NAME)));
        patient.setAssigneeId(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_ASSIGNEE_ID))));
        patient.setAssigneeName(cursor.getString(cursor.getColumnIndex(COLUMN_ASSIGNEE_NAME)));
        patient.setAssigneeMobileNumber(cursor.getString(cursor.getColumnIndex(COLUMN_ASSIGNEE_MOBILE_NUMBER)));
        patient.setAssigneePictureUrl(cursor.getString(cursor.getColumnIndex(COLUMN_ASSIGNEE_PICTURE_URL)));
        patient.setAssignedAtName(cursor.getString(cursor.getColumnIndex(COLUMN_ASSIGNED_AT_NAME)));
        patient.setSpecialisationId(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_SPECIALISATION_ID))));
        patient.setComment(cursor.getString(cursor.getColumnIndex(COLUMN_COMMENT)));
        patient.setUnreadMessages(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_UNREAD_MESSAGES))));
        patient.setPhoneNumber(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE_NUMBER)));
        patient.setAddress(cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS)));
        patient.setIdNumber(cursor.getString(cursor.getColumnIndex(COLUMN_ID_NUMBER)));

        return patient;
    }

    /**
     * Retrieves a list of Patient objects
     *
     * @param database    The database currently used
     * @param localOnly   Whether the local patients (not yet on the backend) should be returned
     * @param onlineMerge Whether the patients from the backend should be returned
     * @return The list of patients
     */
    public static List<Patient> getPatients(SQLiteDatabase database, boolean localOnly, boolean onlineMerge) {
        // A patient_id of 0 marks a local-only patient, and a value above 0 marks one known to the
        // backend. With onlineMerge and not localOnly, only remote rows are returned. With
        // localOnly and not onlineMerge, only local rows are returned. When both flags are equal,
        // every row is returned. Rows with a NULL patient_id fail both filters.
        List<Patient> list = new ArrayList<>();

        String query = "SELECT * FROM " + TABLE_NAME;
        // last_update is TEXT, so "newest first" is descending string order of the stored value.
        String queryTail = " ORDER BY " + COLUMN_LAST_UPDATE + " DESC";

        if (onlineMerge && !localOnly) {
            query += " WHERE " + COLUMN_PATIENT_ID + ">0";
        } else if (!onlineMerge && localOnly) {
            query += " WHERE " + COLUMN_PATIENT_ID + "=0";
        }

        Cursor cursor = database.rawQuery(query + queryTail, null);
        // The result is an empty list, never null, when nothing matches.
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(getPatientFromCursor(cursor));
                    } while (cursor.moveToNext());

                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Retrieves the patient with the given id
     *
     * @param database The database currently used
     * @param id       The id of the patient (not the remote patient id)
     * @return The patient object
     */
    public static Patient getPatient(SQLiteDatabase database, long id) {
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + "=" + id, null);
        // id is the primary key, so at most one row matches. The method returns null when there is
        // none.
        if (cursor != null && cursor.getCount() >= 1) {
            Patient patient = new Patient();
            if (cursor.moveToFirst()) {
                do {
                    patient = getPatientFromCursor(cursor);
                } while (cursor.moveToNext());

            }
            cursor.close();

            return patient;
        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Retrieves the patient with the given patient id
     *
     * @param database  The database currently used
     * @param patientId The id of the patient (not the local patient id)
     * @return The patient object
     */
    public static Patient getPatientWithRemoteId(SQLiteDatabase database, long patientId) {
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_PATIENT_ID + "=" + patientId, null);
        // patient_id is not unique, so several rows can match. The loop overwrites, so the last
        // row the cursor returns is kept. The method returns null when nothing matches.
        if (cursor != null && cursor.getCount() >= 1) {
            Patient patient = new Patient();
            if (cursor.moveToFirst()) {
                do {
                    patient = getPatientFromCursor(cursor);
                } while (cursor.moveToNext());

            }
            cursor.close();

            return patient;
        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Inserts an patient into the database
     *
     * @param database The database currently used
     * @param patient  The patient object to be inserted
     */
    public static void insertPatient(SQLiteDatabase database, Patient patient) {
        ContentValues values = new ContentValues();
        // A positive local id is written so that the existing row is targeted. With id 0,
        // AUTOINCREMENT assigns a fresh one.
        if (patient.getId() > 0) {
            values.put(COLUMN_ID, patient.getId());
        }
        values.put(COLUMN_PATIENT_ID, patient.getPatientId());
        values.put(COLUMN_FIRST_NAME, patient.getFirstName());
        values.put(COLUMN_SURNAME, patient.getSurname());
        values.put(COLUMN_STATUS, patient.getStatus());
        values.put(COLUMN_CREATION_DATE, patient.getCreationDateString());
        values.put(COLUMN_LAST_UPDATE, patient.getLastUpdateString());
        values.put(COLUMN_DISCUSSION_ID, patient.getDiscussionId());
        values.put(COLUMN_CREATOR_ID, patient.getCreatorId());
        values.put(COLUMN_CREATOR_NAME, patient.getCreatorName());
        values.put(COLUMN_CREATOR_MOBILE_NUMBER, patient.getCreatorMobileNumber());
        values.put(COLUMN_CREATOR_PICTURE_URL, patient.getCreatorPictureUrl());
        values.put(COLUMN_CREATED_AT_NAME, patient.getCreatedAtName());
        values.put(COLUMN_ASSIGNEE_ID, patient.getAssigneeId());
        values.put(COLUMN_ASSIGNEE_NAME, patient.getAssigneeName());
        values.put(COLUMN_ASSIGNEE_MOBILE_NUMBER, patient.getAssigneeMobileNumber());
        values.put(COLUMN_ASSIGNEE_PICTURE_URL, patient.getAssigneePictureUrl());
        values.put(COLUMN_ASSIGNED_AT_NAME, patient.getAssignedAtName());
        values.put(COLUMN_SPECIALISATION_ID, patient.getSpecialisationId());
        values.put(COLUMN_COMMENT, patient.getComment());
        values.put(COLUMN_UNREAD_MESSAGES, patient.getUnreadMessages());
        values.put(COLUMN_PHONE_NUMBER, patient.getPhoneNumber());
        values.put(COLUMN_ADDRESS, patient.getAddress());
        values.put(COLUMN_ID_NUMBER, patient.getIdNumber());

        // The only unique column is id. CONFLICT_REPLACE therefore deletes and reinserts a row
        // with the same local id, which makes this an upsert keyed by local id. Two rows with the
        // same remote patient_id are not merged. The call returns -1 if the row could not be
        // written.
        long id = database.insertWithOnConflict(TABLE_NAME, null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        // The generated id is copied back only for new patients. The cast keeps the low 32 bits,
        // so ids above Integer.MAX_VALUE would not survive.
        if (patient.getId() == 0) {
            patient.setId((int) id);
        }
    }

    /**
     * Sets that a chat is read
     *
     * @param database    The database currently used
     * @param remotePatientId The id of the patient
     */
    public static void markPatientMessagesRead(SQLiteDatabase database, String remotePatientId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UNREAD_MESSAGES, 0);
        // This matches the remote patient_id, not the local id. Every row with that remote id gets
        // its count set to 0.
        database.update(TABLE_NAME, values, COLUMN_PATIENT_ID + " = ?", new String[]{String.valueOf(remotePatientId)});
    }

    /**
     * Deletes a single patient
     *
     * @param database The database currently used
     * @param patientId   The local id of the patient
     */
    public static void deletePatient(SQLiteDatabase database, long patientId) {
        // This deletes by local id. Image and info rows for the patient are not touched here.
        database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + "=" + patientId);
    }

    /**
     * Deletes the patients with the given remote ids
     *
     * @param database   The database currently used
     * @param patientIds The id of the patients to be deleted
     */
    public static void deletePatients(SQLiteDatabase database, List<Long> patientIds) {
        // The list is joined into a comma-separated IN list, for example ids 3 and 7 give IN
        // (3,7). Rows are matched on the remote patient_id.
        database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_PATIENT_ID + " IN (" + TextUtils.join(",", patientIds) + ")");
    }

    /**
     * Retrieves all remote patient ids
     *
     * @param database   The database currently used
     * @return The ids of the patients
     */
    public static List<Long> getAllPatientIds(SQLiteDatabase database) {
        List<Long> list = new ArrayList<>();

        // Local-only rows (0) and rows without a remote id are excluded.
        String query = "SELECT " + COLUMN_PATIENT_ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_PATIENT_ID + " != 0 AND " + COLUMN_PATIENT_ID +" IS NOT NULL";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    // There is no DISTINCT, so a remote id stored in several rows appears several
                    // times in the result.
                    list.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_PATIENT_ID))));
                } while (cursor.moveToNext());

            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Stores older than version 2 are dropped and rebuilt, and all patients are lost. Such
        // stores skip the branch below, so the last-modified value is not cleared for them.
        if (oldVersion < 2) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        } else if (oldVersion < 4) {
            // Adds the creator contact and assignee columns; recreates the table if that fails
            try {
                // The defaults give existing rows '' for the text columns and 0 for assignee_id.
                // That keeps Long.parseLong on assignee_id from failing when old rows are read.
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CREATOR_MOBILE_NUMBER + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CREATOR_PICTURE_URL + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CREATED_AT_NAME + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ASSIGNEE_ID + " INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ASSIGNEE_NAME + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ASSIGNEE_MOBILE_NUMBER + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ASSIGNEE_PICTURE_URL + " TEXT DEFAULT ''");
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ASSIGNED_AT_NAME + " TEXT DEFAULT ''");
            } catch (SQLiteException e) {
                // Any failing ALTER leads here. The whole table, including columns already added
                // and all stored patients, is discarded.
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(database);
            }
            // This runs for versions 2 and 3 whether the columns were added or the table was
            // rebuilt.
            VulaPreferences.clearLastModified(VulaApplication.getContext());
        }
    }

    public static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any downgrade drops all patients and recreates the current schema.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
