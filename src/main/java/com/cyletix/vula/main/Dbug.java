package com.cyletix.vula.main;

/**
 * Dbug
 *
 * Debug logging helper; logging is currently disabled, so both methods do nothing.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Dbug {
    // Default tag for log; logWithTag lets callers pass their own tag instead.
    private static final String  TAG     = "VULA";

    public static void log(Object... args) {
        logWithTag(TAG, args);
    }

    public static void logWithTag(String tag, Object... args){
    }
}
