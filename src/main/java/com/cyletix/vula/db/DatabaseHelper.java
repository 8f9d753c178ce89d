/*
 * Keeps the app's local SQLite data behind one shared helper. It covers patients, their info and
 * images, chat messages and users, and each is handled by a table class that receives the open
 * database. Most writes open a transaction, call one or more table methods, mark success and end
 * the transaction in finally, so an exception rolls back work not yet committed. A patient is
 * spread over three tables keyed by its local id; reads load the patient row first and then attach
 * its info and images. Schema creation, upgrade and downgrade are passed to all five table classes
 * in the same fixed order, and updateOnlinePatients merges a server list into the stored patients.
 */
package com.cyletix.vula.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyletix.vula.db.tables.PatientsImagesTable;
import com.cyletix.vula.db.tables.PatientsInfoTable;
import com.cyletix.vula.db.tables.PatientsMessagesTable;
import com.cyletix.vula.db.tables.PatientsTable;
import com.cyletix.vula.db.tables.UsersTable;
import com.cyletix.vula.main.Dbug;
import com.cyletix.vula.model.messages.ChatMessage;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.user.User;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Single shared instance, created lazily on the first getInstance call and kept in a static
     * field for the life of the process.
     */
    private static DatabaseHelper mInstance = null;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older file is
     * opened, while a file with a higher stored version triggers onDowngrade.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String DATABASE_NAME = "Vula.db";


    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context ctx) {
        if (mInstance == null) {
            // The application context is stored instead of the caller's, so a short-lived screen
            // passed in is not held by the static instance.
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public void addMessage(ChatMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            PatientsMessagesTable.insertChatMessage(db, message);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addOrUpdatePatient(final Patient patient) {
        // The log line dereferences patient, so a null patient throws here before any database
        // access.
        Dbug.log("addPatient " + patient.getName());
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            PatientsTable.insertPatient(db, patient);
            // Each yield ends the transaction as successful and starts a new one if other threads
            // are waiting, so steps before a yield may already be committed when a later step
            // throws.
            db.yieldIfContendedSafely();
            PatientsInfoTable.insertPatientInfo(db, patient);
            db.yieldIfContendedSafely();
            PatientsImagesTable.insertPatientImages(db, patient);
            db.yieldIfContendedSafely();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

        }
    }

    public void addUser(final User user) {
        // A null user is ignored without opening the database.
        if (user == null) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            UsersTable.insertUser(db, user);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePatient(long id) {
        String message = "deletePatient " + id;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // All three tables are cleared for the same local id inside one transaction, so a
            // failure in any delete leaves that patient's rows as they were.
            PatientsTable.deletePatient(db, id);
            PatientsInfoTable.deletePatientInfo(db, id);
            PatientsImagesTable.deletePatientImages(db, id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePatientImage(long id) {
        final SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            PatientsImagesTable.deletePatientImage(db, id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Patient> getALLPatients() {
        return getPatients(true, true);
    }

    public List<ChatMessage> getMessages(final String patientGUID, final String userName) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The read runs inside a transaction so all message rows come from one consistent view; if
        // the query throws, the exception propagates after the transaction ends.
        db.beginTransaction();
        List<ChatMessage> messages;
        try {
            messages = PatientsMessagesTable.getMessages(db, patientGUID, userName);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return messages;
    }

    public Patient getPatient(final long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Null when no row has this local id; info and images are only looked up for a found
        // patient and are keyed by its local id.
        Patient patient = PatientsTable.getPatient(db, id);
        if (patient != null) {
            patient.setPatientInfo(PatientsInfoTable.getPatientInformation(db, patient.getId()));
            patient.setPatientImages(PatientsImagesTable.getPatientImages(db, patient.getId()));
        }
        return patient;

    }

    public List<Long> getPatientIds() {
        return PatientsTable.getAllPatientIds(this.getReadableDatabase());
    }

    public Patient getPatientWithRemoteId(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Same assembly as getPatient, but the row is found by remote id; the attached info and
        // images still use the local id read from that row.
        Patient patient = PatientsTable.getPatientWithRemoteId(db, id);
        if (patient != null) {
            patient.setPatientInfo(PatientsInfoTable.getPatientInformation(db, patient.getId()));
            patient.setPatientImages(PatientsImagesTable.getPatientImages(db, patient.getId()));
        }
        return patient;
    }

    public List<Patient> getPatients(boolean getOnline, boolean getDb) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Each returned patient triggers two more queries, so n patients cost 2n + 1 table reads,
        // none of them inside a transaction.
        List<Patient> patients = PatientsTable.getPatients(db, getOnline, getDb);
        for (Patient patient : patients) {
            patient.setPatientInfo(PatientsInfoTable.getPatientInformation(db, patient.getId()));
            patient.setPatientImages(PatientsImagesTable.getPatientImages(db, patient.getId()));
        }
        return patients;
    }

    public User getUser(long id) {
        // Ids of zero or below return null without opening the database.
        if (id <= 0) {
            return null;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        return UsersTable.getUser(db, id);
    }

    public void markPatientMessagesRead(final String patientGUID) {
        SQLiteDatabase db = this.getReadableDatabase();
        PatientsTable.markPatientMessagesRead(db, patientGUID);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The five tables are created in the same order in which onUpgrade and onDowngrade visit
        // them.
        PatientsTable.onCreate(db);
        PatientsInfoTable.onCreate(db);
        PatientsImagesTable.onCreate(db);
        PatientsMessagesTable.onCreate(db);
        UsersTable.onCreate(db);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        PatientsTable.onDowngrade(db, oldVersion, newVersion);
        PatientsInfoTable.onDowngrade(db, oldVersion, newVersion);
        PatientsImagesTable.onDowngrade(db, oldVersion, newVersion);
        PatientsMessagesTable.onDowngrade(db, oldVersion, newVersion);
        UsersTable.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        PatientsTable.onUpgrade(db, oldVersion, newVersion);
        PatientsInfoTable.onUpgrade(db, oldVersion, newVersion);
        PatientsImagesTable.onUpgrade(db, oldVersion, newVersion);
        PatientsMessagesTable.onUpgrade(db, oldVersion, newVersion);
        UsersTable.onUpgrade(db, oldVersion, newVersion);
        // Even if old version table exists in user's db, clean it up
        if (oldVersion < 4) {
            // Runs after the per-table upgrades and only for files older than version 4; IF EXISTS
            // keeps it from failing where the table was never created.
            db.execSQL("DROP TABLE IF EXISTS " + "patient_referrals");
        }
    }

    public void setMessages(final List<ChatMessage> messages) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            PatientsMessagesTable.setMessages(db, messages);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setUserStatus(String uuid, String status) {
        // Either value being null makes this a no-op.
        if (uuid == null || status == null) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            UsersTable.setUserStatus(db, uuid, status);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateOnlinePatients(final List<Patient> onlinePatients, boolean isShareFrag) {
        // Loads the stored patients with their info and images so they can be matched against the
        // server list by remote patient id.
        List<Patient> patientsInDatabase = getPatients(false, true);

        if (!patientsInDatabase.isEmpty()) {
            for (Patient patient : patientsInDatabase) {
                Patient match = null;
                for (Patient onlinePatient : onlinePatients) {
                    // Linear search for each stored patient, so n stored and m online patients
                    // cost up to n × m comparisons.
                    if (onlinePatient.getPatientId() == patient.getPatientId()) {
                        match = onlinePatient;
                        break;
                    }
                }
                if (match != null) {
                    // The online object takes the stored local id, so the insert below is given
                    // the existing local id.
                    match.setId(patient.getId());
                } else if (!isShareFrag) {
                    // Stored patients missing from the online list are deleted, each in its own
                    // transaction, unless isShareFrag is true.
                    deletePatient(patient.getId());
                }
            }
        }

        // update the database
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // All online patients are written in one transaction, yielding after each complete
            // patient so other threads can run between patients.
            for (Patient patient : onlinePatients) {
                PatientsTable.insertPatient(db, patient);
                PatientsInfoTable.insertPatientInfo(db, patient);
                PatientsImagesTable.insertPatientImages(db, patient);
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePatients(final boolean includeOnline, final boolean includeOffline) {
        // Full patients are loaded only to collect their local ids; an empty result returns before
        // the writable database is opened.
        List<Patient> patients = getPatients(includeOnline, includeOffline);
        if (patients.isEmpty()) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Patient patient : patients) {
                PatientsTable.deletePatient(db, patient.getId());
                PatientsInfoTable.deletePatientInfo(db, patient.getId());
                PatientsImagesTable.deletePatientImages(db, patient.getId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePatients(final List<Long> patientIds) {
        PatientsTable.deletePatients(this.getReadableDatabase(), patientIds);
    }
}
