/*
 * Gives three event calls that take the same category, action and label; each writes one info line
 * under the "Analytics" tag, prefixed track, log or send so the calls stay apart in the log.
 */
package com.belvotor.lagujamrudband;

import android.util.Log;

/**
 * Stand-in for the analytics service: no service can be had here, so each event is only logged.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "track " + category + "/" + action + "/" + label);
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "log " + category + "/" + action + "/" + label);
    }

    public static void sendEvent(String category, String action, String label) {
        Log.i(TAG, "send " + category + "/" + action + "/" + label);
    }
}
