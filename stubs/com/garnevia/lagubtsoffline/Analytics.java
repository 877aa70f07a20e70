package com.garnevia.lagubtsoffline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which this project does not rebuild: events and details are
 * only written to the log.
 */
final class Analytics {

    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
        Log.d("Analytics", category + " / " + action + " / " + label);
    }

    static void logDetail(String category, String action, String detail) {
        Log.d("Analytics", category + " / " + action + " : " + detail);
    }
}
