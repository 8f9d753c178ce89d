/*
 * Offers static hooks for reporting the outcome of API requests, taking the request time in
 * milliseconds.
 */
package com.cyletix.vula.analytics;

public class ConnectivityMonitor {
    private static final String API_NAME = "Live";

    public static void logApiFailure(long requestTimeMillis, String error) {
    }

    public static void logApiSuccess(long requestTimeMillis) {
    }
}
