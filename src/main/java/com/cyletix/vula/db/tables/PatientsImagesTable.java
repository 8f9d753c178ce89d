package com.cyletix.vula.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientImage;

import java.util.ArrayList;
import java.util.List;

/**
 * A database table to store the images of a patient.
 *
 */
public class PatientsImagesTable extends BaseTable {

    /**
     * The name of the table
     */
    private static final String TABLE_NAME = "patient_images";

    /**
     * The column to store the patient id
     */
    private static final String COLUMN_PATIENT_LOCAL_ID = "patient_local_id";

    /**
     * The column to store the image URL
     */
    private static final String COLUMN_IMAGE_URL = "image_url";

    /**
     * The column to store the image reference
     */
    private static final String COLUMN_IMAGE_REFERENCE = "reference";


    /**
     * The database creation statement
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NAME
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_PATIENT_LOCAL_ID + " INTEGER, "
            + COLUMN_IMAGE_URL + " TEXT, "
            + COLUMN_IMAGE_REFERENCE + " TEXT, "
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
    private static PatientImage getPatientImageFromCursor(Cursor cursor) {
        // Columns are read by position, in the order of DATABASE_CREATE: 0 is id, 2 is url and 3
        // is reference. Column 1, the patient local id, is skipped. Reordering the columns in the
        // create statement would silently shift these values.
        PatientImage patientImage = new PatientImage();
        // set all the values
        patientImage.id = Integer.parseInt(cursor.getString(0));
        patientImage.url = cursor.getString(2);
        patientImage.reference = cursor.getString(3);

        return patientImage;
    }

    /**
     * Retrieves the list of images of a patient
     *
     * @param database  The database currently used
     * @param patientId The id of the patient
     * @return The list of patient images
     */
    public static List<PatientImage> getPatientImages(SQLiteDatabase database, long patientId) {
        // This matches on the local patient id, not the remote one.
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_PATIENT_LOCAL_ID + "=" + patientId, null);

        List<PatientImage> list = new ArrayList<>();
        // moveToFirst is false on an empty cursor, so the list stays empty and is never null.
        if (cursor.moveToFirst()) {
            do {
                list.add(getPatientImageFromCursor(cursor));
            } while (cursor.moveToNext());

        }
        cursor.close();

        return list;
    }

    /**
     * Inserts a list of images for a patient
     *
     * @param database The database currently used
     * @param patient  The patient object
     */
    public static void insertPatientImages(SQLiteDatabase database, Patient patient) {
        // Existing rows are deleted first, so after this call the table holds exactly the
        // patient's current images. A patient with no images ends up with none stored.
        deletePatientImages(database, patient.getId());
        if (patient.hasPatientImages()) {
            List<PatientImage> images = patient.getPatientImages();
            for (PatientImage patientImage : images) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_PATIENT_LOCAL_ID, patient.getId());
                values.put(COLUMN_IMAGE_URL, patientImage.url);
                values.put(COLUMN_IMAGE_REFERENCE, patientImage.reference);

                // insert returns the new row id, or -1 if the row could not be inserted. That
                // value is written back to the image.
                patientImage.setId((int) database.insert(TABLE_NAME, null,
                        values));
            }
        }
    }

    /**
     * Deletes a single patient image
     *
     * @param database     The database currently used
     * @param patientImage The id of the patient image
     */
    public static void deletePatientImage(SQLiteDatabase database, long patientImage) {
        // The argument is the image row id, not a patient id.
        database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE id=" + patientImage);
    }

    /**
     * Deletes all the patient images of a patient.
     *
     * @param database  The database currently used
     * @param patientId The id of the patient of which the images should be deleted
     */
    public static void deletePatientImages(SQLiteDatabase database, long patientId) {
        database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_PATIENT_LOCAL_ID + "=" + patientId);
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Stores older than version 2 are dropped and rebuilt, and every stored image is lost.
        // Later versions are left untouched.
        if (oldVersion < 2) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

    public static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any downgrade drops all image rows and recreates the current schema.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
