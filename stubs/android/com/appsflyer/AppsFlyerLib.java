// Stand-in for AppsFlyer's com.appsflyer.AppsFlyerLib, old static API (not served by Maven Central).
// Only the calls the app makes; nothing is recorded or sent.
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {

    private AppsFlyerLib() {
    }

    public static void sendTracking(Context context) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }
}
