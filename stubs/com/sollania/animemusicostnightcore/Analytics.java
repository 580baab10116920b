package com.sollania.animemusicostnightcore;

import android.util.Log;

/**
 * Stand-in for the app's analytics service, which is not part of this project: events go to the
 * log.
 */
public final class Analytics {
    private Analytics() {}

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " " + action + (label != null ? " " + label : ""));
    }
}
