package com.cyletix.vula.analytics;

import com.cyletix.vula.main.Dbug;
import com.google.firebase.crashlytics.c_2;

public class CrashLogger {
    private static final String TAG = "CrashLogger";

    /**
     * Each key is also echoed to the debug log before being handed on.
     */
    public static void setKey(String keyName,String keyValue) {
        Dbug.logWithTag(TAG,"[",keyName,"] -> [",keyValue,"]");
        c_2.a().e(keyName,keyValue);
    }

    public static void log(String message) {
        Dbug.logWithTag(TAG,message);
        c_2.a().c(message);
    }


    public static void setUser(String vulaName, int vulaId) {
        Dbug.logWithTag(TAG,"User: [",vulaName,"] (",vulaId,")");
        // Only the numeric id is passed on. The name appears only in the debug log.
        c_2.a().f(String.valueOf(vulaId));
    }

    private static void logException(Exception ex) {
    }
}
