package com.cyletix.vula.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A database table to store the patients extra info.
 *
 */
public class PatientsInfoTable extends BaseTable {

    /**
     * The name of the table
     */
    private static final String TABLE_NAME = "patient_info";

    /**
     * The column to store the patient id
     */
    private static final String COLUMN_PATIENT_LOCAL_ID = "patient_local_id";

    /**
     * The column to store the type
     */
    private static final String COLUMN_TYPE = "type";

    /**
     * The column to store the value
     */
    private static final String COLUMN_VALUE = "value";


    /**
     * The database creation statement
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NAME
            + " ("
            + "id"
            + " INTEGER PRIMARY KEY, "
            + COLUMN_PATIENT_LOCAL_ID + " INTEGER, "
            + COLUMN_TYPE + " TEXT, "
            + COLUMN_VALUE + " TEXT, "
            + "FOREIGN KEY ("
            + COLUMN_PATIENT_LOCAL_ID
            + ") REFERENCES "
            + PatientsTable.TABLE_NAME
            + "(id))";

    /**
     * Retrieves a sql object from a cursor
     *
     * @param cursor The current cursor
     * @return The object
     */
    private static PatientInfo getPatientInfoFromCursor(Cursor cursor) {
        // Columns are read by position: 0 is id, 2 is type and 3 is value. Column 1, the patient
        // local id, is skipped. The order must match DATABASE_CREATE.
        PatientInfo patientInfo = new PatientInfo();
        // set all the values
        patientInfo.setId(Long.parseLong(cursor.getString(0)));
        patientInfo.setType(cursor.getString(2));
        patientInfo.setValue(cursor.getString(3));

        return patientInfo;
    }

    /**
     * Retrieves a list of information of a patient
     *
     * @param database  The database currently used
     * @param patientId The id of the patient
     * @return The list of patient extra information
     */
    public static List<PatientInfo> getPatientInformation(SQLiteDatabase database, long patientId) {
        // This returns an empty list, never null, when the patient has no info rows.
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_PATIENT_LOCAL_ID + "=" + patientId, null);

        List<PatientInfo> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                list.add(getPatientInfoFromCursor(cursor));
            } while (cursor.moveToNext());

        }
        cursor.close();

        return list;
    }

    /**
     * Inserts a list of information of a patient
     *
     * @param database The database currently used
     * @param patient  The patient object
     */
    public static void insertPatientInfo(SQLiteDatabase database, Patient patient) {
        // The patient's rows are cleared first, so the stored set mirrors the patient's current
        // list. The id column is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse
        // ids of deleted rows.
        deletePatientInfo(database, patient.getId());
        if (patient.hasPatientInfo()) {
            List<PatientInfo> patientInfo = patient.getPatientInfo();
            for (PatientInfo info : patientInfo) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_PATIENT_LOCAL_ID, patient.getId());
                values.put(COLUMN_TYPE, info.getType());
                values.put(COLUMN_VALUE, info.getValue());
                // The generated row id is not copied back into the PatientInfo object.
                database.insert(TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Deletes all the patient extra information of a patient
     *
     * @param database  The database currently used
     * @param patientId The id of the patient of which the information should be deleted
     */
    public static void deletePatientInfo(SQLiteDatabase database, long patientId) {
        database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_PATIENT_LOCAL_ID + "=" + patientId);
    }


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Stores older than version 2 are dropped and rebuilt, and the stored info is lost.
        if (oldVersion < 2) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

    public static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any downgrade drops all info rows and recreates the current schema.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
