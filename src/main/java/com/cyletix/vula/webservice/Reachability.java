/*
 * Reports whether the device has a usable network, or a fixed answer instead when test mode is on.
 * Both flags are static, so setting them changes the result for every caller in the process. In
 * test mode, isNetworkAvailable returns the stored online flag and skips the platform's
 * connectivity service entirely.
 */
package com.cyletix.vula.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyletix.vula.app.VulaApplication;

public class Reachability {

    private static boolean isTestMode = false;
    private static boolean isTestModeOnline = true;

    public static boolean isIsTestMode() {
        return isTestMode;
    }

    public static boolean isNetworkAvailable() {
        //If we're in test mode just return what we set
        if (isTestMode) {
            return isTestModeOnline;
        }

        ConnectivityManager connectivityManager
                = (ConnectivityManager) VulaApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network, the platform returns null, which counts as offline. A network
        // that is still connecting counts as online.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean isTestModeOnline() {
        return isTestModeOnline;
    }

    public static void setTestMode(boolean testMode) {
        isTestMode = testMode;
    }

    public static void setTestModeOnline(boolean testModeOnline) {
        isTestModeOnline = testModeOnline;
    }

}
