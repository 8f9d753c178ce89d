/*
 * Stands in for Flurry analytics by writing each call to the debug log instead of sending it
 * anywhere. Every method checks the LOG_FLURRY_CALLS constant, which is true, so each call
 * produces one log line tagged FLURRY.
 */
package com.cyletix.vula.analytics;

import android.content.Context;

import com.cyletix.vula.main.Dbug;

import java.util.Map;

public class FlurryWrapper {
    private static final boolean LOG_FLURRY_CALLS  = true;
    private static final boolean BLOCK_FLURRY_CALLS = true;

    private static final boolean REPORT_LOCATION = false;

    public static final String API_KEY = "YOUR_FLURRY_API_KEY";

    public static void logEvent(String action) {
        if (LOG_FLURRY_CALLS) {
            Dbug.log(" +++++++++++++++ FLURRY EVENT : [" + action +  "]");
        }
    }

    /**
     * params must not be null, because params.toString() is called on it; the map is printed right
     * after the action name with no separator.
     */
    public static void logEvent(String action, Map<String,String> params) {
        if (LOG_FLURRY_CALLS) {
            Dbug.log(" +++++++++++++++ FLURRY EVENT : [" + action + params.toString() +  "]");
        }
    }

    public static void onStartSession(Context context) {
        if (LOG_FLURRY_CALLS) {
            // The start line prints the API_KEY constant.
            Dbug.log(" +++++++++++++++ FLURRY START : [" + API_KEY + "]");
        }
    }

    public static void onEndSession(Context context) {
        if (LOG_FLURRY_CALLS) {
            Dbug.log(" +++++++++++++++ FLURRY DESTROY");
        }
    }

    public static void onPageView() {
        if (LOG_FLURRY_CALLS) {
            Dbug.log(" +++++++++++++++ FLURRY PAGE VIEW");
        }
    }
}
