package com.cyletix.vula.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * An abstract DB object to represent the database tables,
 * to be extended by single table classes.
 *
 */
public abstract class BaseTable {

    /**
     * Upgrades the database schema
     *
     * @param database   The database currently used
     * @param oldVersion The old version
     * @param newVersion The new version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        //nothing to do
    }

    /**
     * Downgrades the database schema
     *
     * @param database   The database currently used
     * @param oldVersion The old version
     * @param newVersion The new version
     */
    public static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        //nothing to do
    }

    /**
     * Creates the table in the database schema
     *
     * @param database The database currently used
     */
    public static void onCreate(SQLiteDatabase database) {
        //nothing to do
    }

    /**
     * The name of the table
     */
    public static final String TABLE_NAME = "";
}
