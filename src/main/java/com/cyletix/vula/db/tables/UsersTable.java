/*
 * Stores and reads users in a plain SQLite table whose schema is the DATABASE_CREATE string.
 * onCreate, onUpgrade and onDowngrade build or rebuild the table. insertUser writes a whole user
 * as an update-or-insert keyed on id. getUser reads one row back through cursorToUser, which maps
 * columns by position. The column order in DATABASE_CREATE is therefore shared state between the
 * schema and the reader. setUserStatus changes only the status text of an existing row.
 */
package com.cyletix.vula.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyletix.vula.model.user.User;

public class UsersTable extends BaseTable{

    // Database table
    private static final String TABLE_NAME             = "users_table";
    /**
     * Column names. cursorToUser reads by index, so a new column must be appended at the end of
     * DATABASE_CREATE and read at the next index there.
     */
    private static final String COLUMN_USER_ID         = "id";
    private static final String COLUMN_NAME            = "name";
    private static final String COLUMN_EMAIL           = "email";
    private static final String COLUMN_USERNAME        = "username";
    /**
     * These constants list phone, office, mobile, but DATABASE_CREATE and cursorToUser both use
     * phone, mobile, office. Only the DATABASE_CREATE order decides positional reads.
     */
    private static final String COLUMN_PHONE_NUMBER    = "phone_number";
    private static final String COLUMN_OFFICE_NUMBER   = "office_number";
    private static final String COLUMN_MOBILE_NUMBER   = "mobile_number";
    private static final String COLUMN_PICTURE_URL     = "picture_url";
    private static final String COLUMN_USER_TYPE_ID    = "user_type_id";
    private static final String COLUMN_IS_SPECIALIST   = "is_specialist";
    private static final String COLUMN_PRACTICE_ID     = "practice_id";
    private static final String COLUMN_PRACTICE_NAME   = "practice_name";
    private static final String COLUMN_FACILITY_ID     = "facility_id";
    private static final String COLUMN_FACILITY_NAME   = "facility_name";
    private static final String COLUMN_CONFIRMED       = "confirmed_at";
    private static final String COLUMN_REFERRAL_FACILITY_ID    = "referral_facility_id";
    private static final String COLUMN_REFERRAL_FACILITY       = "referral_facility";
    private static final String COLUMN_LAST_ACTIVE     = "last_active";
    private static final String COLUMN_STATUS          = "status";
    private static final String COLUMN_IS_LOGGED_IN    = "is_logged_in";
    private static final String COLUMN_LOCATED_FACILITY= "located_facility";
    private static final String COLUMN_USER_TYPE_NAME  = "user_type_name";

    /**
     * Declaring id as INTEGER PRIMARY KEY makes ids unique in the table. Boolean flags live in
     * INTEGER columns as 1 or 0.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NAME + " ("
            + COLUMN_USER_ID        + " INTEGER PRIMARY KEY, "
            + COLUMN_NAME           + " TEXT, "
            + COLUMN_EMAIL          + " TEXT, "
            + COLUMN_USERNAME       + " TEXT, "
            + COLUMN_PHONE_NUMBER   + " TEXT, "
            + COLUMN_MOBILE_NUMBER  + " TEXT, "
            + COLUMN_OFFICE_NUMBER  + " TEXT, "
            + COLUMN_PICTURE_URL    + " TEXT, "
            + COLUMN_USER_TYPE_ID   + " INTEGER, "
            + COLUMN_IS_SPECIALIST  + " INTEGER, "
            + COLUMN_PRACTICE_ID    + " INTEGER, "
            + COLUMN_PRACTICE_NAME  + " TEXT, "
            + COLUMN_FACILITY_ID    + " INTEGER, "
            + COLUMN_FACILITY_NAME  + " TEXT, "
            + COLUMN_CONFIRMED      + " TEXT, "
            + COLUMN_REFERRAL_FACILITY_ID        + " INTEGER, "
            + COLUMN_REFERRAL_FACILITY           + " TEXT, "
            + COLUMN_LAST_ACTIVE    + " TEXT, "
            + COLUMN_STATUS         + " TEXT, "
            + COLUMN_IS_LOGGED_IN   + " INTEGER, "
            + COLUMN_LOCATED_FACILITY  + " TEXT, "
            + COLUMN_USER_TYPE_NAME + " TEXT)";

    /**
     * Builds a User from the cursor's current row. Index n matches the nth column of
     * DATABASE_CREATE, which SELECT * returns in table order. Integer columns are read as strings
     * and parsed with Long.parseLong, which throws NumberFormatException if any of id,
     * user_type_id, is_specialist, practice_id, facility_id or referral_facility_id is NULL.
     */
    private static User cursorToUser(Cursor cursor) {

        User user = new User();

        user.setId(Long.parseLong(cursor.getString(0)));
        user.setName(cursor.getString(1));
        user.setEmail(cursor.getString(2));
        user.setUsername(cursor.getString(3));
        user.setPhoneNumber(cursor.getString(4));
        user.setMobileNumber(cursor.getString(5));
        user.setOfficeNumber(cursor.getString(6));
        user.setPictureUrl(cursor.getString(7));
        user.setUserTypeId(Long.parseLong(cursor.getString(8)));
        // Parses the stored integer and compares it with 1. Example: "1" gives true, while "0" or
        // "2" give false.
        user.setIsSpecialist(Long.parseLong(cursor.getString(9)) == 1);
        user.setPracticeId(Long.parseLong(cursor.getString(10)));
        user.setPracticeName(cursor.getString(11));
        user.setFacilityId(Long.parseLong(cursor.getString(12)));
        user.setFacilityName(cursor.getString(13));
        user.setConfirmedAt(cursor.getString(14));
        user.setReferralFacilityId(Long.parseLong(cursor.getString(15)));
        user.setReferralFacility(cursor.getString(16));
        user.setLastActive(cursor.getString(17));
        user.setStatus(cursor.getString(18));
        // booleans are stored as 1/0 integers
        user.setIsLoggedIn("1".equals(cursor.getString(19)));
        user.setLocatedFacility(cursor.getString(20));
        user.setUserTypeName(cursor.getString(21));

        return user;
    }


    /**
     * Returns the User whose id equals userId, or null when no row matches. Because userId is a
     * long, concatenating it into the SQL yields only digits and an optional minus sign.
     */
    public static User getUser(SQLiteDatabase database, long userId) {

        User user = null;

        String WHERE_CLAUSE = "SELECT * "
                + "FROM " + TABLE_NAME
                + " WHERE " + COLUMN_USER_ID + "=" + userId;

        Cursor cursor = database.rawQuery(WHERE_CLAUSE, null);

        // Both branches close the cursor, so it is released whether or not a row was found.
        if (cursor != null && cursor.getCount() >= 1) {

            user = new User();

            if (cursor.moveToFirst()) {
                // Walks every row and keeps the last one. Since id is the primary key, a match has
                // exactly one row.
                while (!cursor.isAfterLast()) {
                    user = cursorToUser(cursor);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return user;
    }

    /**
     * Writes the user as a full row. It updates an existing row with the same id, or inserts a new
     * one if none exists, so calling it twice for the same user leaves one row.
     */
    public static void insertUser(SQLiteDatabase database, User user) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_USER_ID,             user.getId());
        values.put(COLUMN_NAME,                user.getName());
        values.put(COLUMN_EMAIL,               user.getEmail());
        values.put(COLUMN_USERNAME,            user.getUsername());
        values.put(COLUMN_PHONE_NUMBER,        user.getPhoneNumber());
        values.put(COLUMN_MOBILE_NUMBER,       user.getMobileNumber());
        values.put(COLUMN_OFFICE_NUMBER,       user.getOfficeNumber());
        values.put(COLUMN_PICTURE_URL,         user.getPictureUrl());
        values.put(COLUMN_USER_TYPE_ID,        user.getUserTypeId());
        // ContentValues stores Boolean values as 1 or 0 in SQLite. cursorToUser decodes these as
        // true only for 1.
        values.put(COLUMN_IS_SPECIALIST,       user.isSpecialist());
        values.put(COLUMN_PRACTICE_ID,         user.getPracticeId());
        values.put(COLUMN_PRACTICE_NAME,       user.getPracticeName());
        values.put(COLUMN_FACILITY_ID,         user.getFacilityId());
        values.put(COLUMN_FACILITY_NAME,       user.getFacilityName());
        values.put(COLUMN_CONFIRMED,           user.getConfirmedDateString());
        values.put(COLUMN_REFERRAL_FACILITY_ID,user.getReferralFacilityId());
        values.put(COLUMN_REFERRAL_FACILITY,   user.getReferralFacility());
        values.put(COLUMN_LAST_ACTIVE,         user.getLastActive());
        values.put(COLUMN_STATUS,              user.getStatus());
        values.put(COLUMN_IS_LOGGED_IN,        user.isLoggedIn());
        values.put(COLUMN_LOCATED_FACILITY,    user.getLocatedFacility());
        values.put(COLUMN_USER_TYPE_NAME,      user.getUserTypeName());

        // update returns the number of rows changed. Example: id 42 already stored gives 1, so
        // nothing is inserted. An unknown id gives 0, and the same values are then inserted.
        if(database.update(TABLE_NAME, values, COLUMN_USER_ID + " = ?",
                new String[]{String.valueOf(user.getId())}) == 0) {
            database.insert(TABLE_NAME, null, values);
        }

    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * From any version below 5 the table is dropped and recreated empty, losing cached users.
     * Example: 3 to 6 rebuilds it, while 5 to 6 leaves the table and its rows unchanged.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        if (oldVersion < 5) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(database);
        }
    }

    /**
     * Every downgrade drops and recreates the table, whatever the versions, so all stored users
     * are cleared.
     */
    public static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    /**
     * Sets status on the row whose id text equals userId. When no row matches, update changes 0
     * rows and nothing is inserted.
     */
    public static void setUserStatus(SQLiteDatabase database, String userId, String status) {

        ContentValues values = new ContentValues();

        // Rewrites id with the same value the WHERE clause matches, so the key stays unchanged.
        values.put(COLUMN_USER_ID,  userId);
        values.put(COLUMN_STATUS,   status);

        database.update(TABLE_NAME, values, COLUMN_USER_ID + " = ?",
                new String[]{String.valueOf(userId)});

    }

}
