/*
 * Sends crash-report breadcrumbs, custom keys and the user id to Firebase Crashlytics, and echoes
 * each one to the local debug log first.
 */
package com.cyletix.vula.analytics;

import com.cyletix.vula.main.Dbug;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashLogger {
    private static final String TAG = "CrashLogger";

    public static void setKey(String keyName,String keyValue) {
        Dbug.logWithTag(TAG,"[",keyName,"] -> [",keyValue,"]");
        FirebaseCrashlytics.getInstance().setCustomKey(keyName,keyValue);
    }

    public static void log(String message) {
        Dbug.logWithTag(TAG,message);
        FirebaseCrashlytics.getInstance().log(message);
    }


    /**
     * Only the numeric id goes to Crashlytics, converted to a string, e.g. 42 becomes "42"; the
     * name appears only in the local log line.
     */
    public static void setUser(String vulaName, int vulaId) {
        Dbug.logWithTag(TAG,"User: [",vulaName,"] (",vulaId,")");
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(vulaId));
    }

    private static void logException(Exception ex) {
    }
}
