package com.cyletix.vula.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.messages.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A database table to store the chat messages of patients.
 *
 */
public class PatientsMessagesTable extends BaseTable {

    /**
     * The name of the table
     */
    private static final String TABLE_NAME = "tbl_patients_messages";

    /**
     * The column to store the patient id
     */
    private static final String COLUMN_PATIENT_ID = "patient_id";

    /**
     * The column to store the discussion id
     */
    private static final String COLUMN_DISCUSSION_ID = "discussion_id";

    /**
     * The column to store the sender id
     */
    private static final String COLUMN_SENDER_ID = "sender_id";

    /**
     * The column to store the sender
     */
    private static final String COLUMN_SENDER = "sender";

    /**
     * The column to store the text
     */
    private static final String COLUMN_TEXT = "text";

    /**
     * The column to store the picture url
     */
    private static final String COLUMN_PICTURE_URL = "picture_url";

    /**
     * The column to store the creation date
     */
    private static final String COLUMN_CREATION_DATE = "creation_date";


    /**
     * The database creation statement
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NAME
            + " ("
            + COLUMN_PATIENT_ID + " INTEGER, "
            + COLUMN_DISCUSSION_ID + " INTEGER, "
            + COLUMN_SENDER_ID + " INTEGER, "
            + COLUMN_SENDER + " TEXT, "
            + COLUMN_TEXT + " TEXT, "
            + COLUMN_PICTURE_URL + " TEXT, "
            + COLUMN_CREATION_DATE + " TEXT"
            + ")";

    /**
     * Retrieves a sql object from a cursor
     *
     * @param cursor The current cursor
     * @return The object
     */
    private static ChatMessage getChatMessageFromCursor(Cursor cursor) {
        // All seven columns are read by position in create order. The first three must hold
        // integer text, because a NULL or non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        ChatMessage message = new ChatMessage();
        // set all the values
        message.setPatientId(Integer.valueOf(cursor.getString(0)));
        message.setDiscussionId(Integer.valueOf(cursor.getString(1)));
        message.setSenderId(Integer.valueOf(cursor.getString(2)));
        message.setSender(cursor.getString(3));
        message.setText(cursor.getString(4));
        message.setPictureUrl(cursor.getString(5));
        message.setCreationDate(cursor.getString(6));

        return message;
    }

    /**
     * Retrieves all the patient messages
     *
     * @param database  The database currently used
     * @param patientId The id of the patient to which the messages belong
     * @param discussId The id of the discussion to which the messages belong
     * @return The list of messages
     */
    public static List<ChatMessage> getMessages(SQLiteDatabase database, String patientId, String discussId) {
        // The patient id takes precedence. The discussion id is used only when the patient id is
        // blank.
        String whereClause;
        String[] whereArgs;
        if (VulaUtils.isNonBlankString(patientId)) {
            whereClause = " WHERE " + PatientsMessagesTable.COLUMN_PATIENT_ID + "=?";
            whereArgs = new String[]{patientId};
        } else if (VulaUtils.isNonBlankString(discussId)) {
            whereClause = " WHERE " + PatientsMessagesTable.COLUMN_DISCUSSION_ID + "=?";
            whereArgs = new String[]{discussId};
        } else {
            // With both ids blank, null is returned rather than an empty list.
            return null;
        }

        // Ids are passed as bound arguments here. creation_date is a TEXT column, so the order is
        // string order of the stored dates.
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + whereClause + " ORDER BY " + COLUMN_CREATION_DATE, whereArgs);

        // No matching rows also yields null. Callers must handle null for both the blank-id case
        // and the empty case.
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        List<ChatMessage> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                list.add(getChatMessageFromCursor(cursor));
            } while (cursor.moveToNext());

        }
        cursor.close();

        return list;
    }

    /**
     * Sets all the messages of a patient
     *
     * @param database The database currently used
     * @param messages The list of messages to insert in the database
     */
    public static void setMessages(SQLiteDatabase database, List<ChatMessage> messages) {
        // A null or empty list is a no-op, and the stored messages stay as they were.
        if (messages == null || messages.size() < 1) {
            return;
        }

        // The first message's ids decide which rows are cleared, so every message in the list is
        // expected to share the same patient and discussion. The + "" turns each id into its
        // decimal text, for example 42 becomes "42".
        ChatMessage message = messages.get(0);
        cleanMessages(database, message.getPatientId() + "", message.getDiscussionId() + "");
        // Clearing happens before adding, so the list replaces the stored messages instead of
        // being appended to them.
        addMessages(database, messages);
    }

    /**
     * Cleans all the messages of a patient
     *
     * @param database  The database currently used
     * @param patientId The id of the patient to which the messages belong
     * @param discussId The id of the discussion to which the messages belong
     */
    private static void cleanMessages(SQLiteDatabase database, String patientId, String discussId) {
        // This uses the same precedence as getMessages: patient id first, then discussion id. If
        // both are blank the where clause stays empty and the DELETE removes every row in the
        // table.
        String whereClause = "";
        if (VulaUtils.isNonBlankString(patientId)) {
            whereClause = " WHERE " + PatientsMessagesTable.COLUMN_PATIENT_ID + "=" + patientId;
        } else if (VulaUtils.isNonBlankString(discussId)) {
            whereClause = " WHERE " + PatientsMessagesTable.COLUMN_DISCUSSION_ID + "=" + discussId;
        }

        database.execSQL("DELETE FROM " + TABLE_NAME + whereClause);
    }

    /**
     * Adds a list of messages for a patient
     *
     * @param database The database currently used
     * @param messages The messages to add
     */
    private static void addMessages(SQLiteDatabase database, List<ChatMessage> messages) {
        // Messages are inserted in list order. The table has no key, so identical messages are
        // stored as separate rows.
        for (ChatMessage message : messages) {
            insertChatMessage(database, message);
        }
    }

    /**
     * Inserts a single message
     *
     * @param database The database currently used
     * @param message  The message
     */
    public static void insertChatMessage(SQLiteDatabase database, ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put(PatientsMessagesTable.COLUMN_PATIENT_ID, message.getPatientId());
        values.put(PatientsMessagesTable.COLUMN_DISCUSSION_ID, message.getDiscussionId());
        values.put(PatientsMessagesTable.COLUMN_SENDER_ID, message.getSenderId());
        values.put(PatientsMessagesTable.COLUMN_SENDER, message.getSender());
        values.put(PatientsMessagesTable.COLUMN_TEXT, message.getText());
        values.put(PatientsMessagesTable.COLUMN_PICTURE_URL, message.getPictureUrl());
        // The date is stored as text and read back through setCreationDate(String).
        values.put(PatientsMessagesTable.COLUMN_CREATION_DATE, message.getCreationDateString());

        database.insert(TABLE_NAME, null, values);
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Stores older than version 2 are dropped and rebuilt, and cached messages are lost.
        if (oldVersion < 2) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

    public static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any downgrade drops all message rows and recreates the current schema.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
