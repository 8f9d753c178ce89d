/*
 * Holds one static FirebaseAnalytics instance and sends events through it. onStartSession must run
 * before any event call, because until the instance is set every method only writes a skip message
 * to the debug log. logEvent packs its two strings into the standard SELECT_CONTENT event, while
 * logFirebaseEvent sends a named event with an optional Bundle.
 */
package com.cyletix.vula.analytics;

import android.content.Context;
import android.os.Bundle;

import com.cyletix.vula.main.Dbug;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseWrapper {
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void logFirebaseEvent(String action) {
        logFirebaseEvent(action,null);
    }

    public static void onPageView(String pageLocation) {
        // Screen views are SELECT_CONTENT events with content type "ScreenView" and the page name
        // as item id.
        logEvent("ScreenView", pageLocation);
    }

    /**
     * eventType becomes CONTENT_TYPE and itemId becomes ITEM_ID under the fixed SELECT_CONTENT
     * event. If either string is null, nothing is sent, even once Firebase has started.
     */
    public static void logEvent(String eventType, String itemId) {
        if (eventType!=null && itemId!=null) {
            if (mFirebaseAnalytics!=null) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventType);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            } else {
                Dbug.log("FIREBASE event skipped: Event=" + eventType + " type=" + itemId);
            }

        } else {
            Dbug.log("FIREBASE event skipped: Event=" + eventType + " type=" + itemId);
        }
    }

    /**
     * The bundle may be null, which the one-argument overload always passes.
     */
    public static void logFirebaseEvent(String eventName, Bundle bundle) {
        if (mFirebaseAnalytics == null) {
            Dbug.log("FIREBASE not running yet: Event=" + eventName);
            return;
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }
    public static void onStartSession(Context context) {
        // Must be called before any event is logged; nothing resets the instance to null
        // afterwards.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
}
