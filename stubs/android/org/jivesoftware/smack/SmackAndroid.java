// Stand-in for aSmack's org.jivesoftware.smack.SmackAndroid, which Smack 3.2.1 lacks. On the JVM
// (and under Robolectric) Smack 3.2.1 reads its own configuration, so init has nothing to set up.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid sInstance;

    private SmackAndroid() {
    }

    /**
     * Ignores the context, unlike aSmack, whose init uses it.
     */
    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            sInstance = new SmackAndroid();
        }
        return sInstance;
    }
}
