// Stand-in for BugSense's com.bugsense.trace.BugSenseHandler (not served by Maven Central).
// Only the calls the app makes; no crash handler is installed and nothing is sent.
package com.bugsense.trace;

import android.content.Context;

public final class BugSenseHandler {

    private BugSenseHandler() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void startSession(Context context) {
    }

    public static void closeSession(Context context) {
    }
}
