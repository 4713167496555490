// Stand-in for the old Crashlytics SDK (com.crashlytics.android, not served): records nothing remotely; writes log lines and logged exceptions to the Android log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static volatile String sUserIdentifier;

    /**
     * This does nothing here, whereas the old SDK's start set up crash reporting.
     */
    public static void start(Context context) {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Logged exception (user " + sUserIdentifier + ")", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }
}
