// Stand-in for the Adjust attribution SDK (not served): contacts no server; keeps the config, the enabled and resumed state and the last opened link in memory, and drops tracked events.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

public final class Adjust {

    private static AdjustConfig config;
    private static boolean enabled = true;
    private static boolean resumed;
    private static Uri lastOpenedUrl;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        // Only the first configuration counts, as a second start of the SDK is ignored.
        if (config == null) {
            config = adjustConfig;
        }
    }

    public static void trackEvent(AdjustEvent event) {
        // Dropped: there is no attribution server here.
    }

    public static synchronized void appWillOpenUrl(Uri url, Context context) {
        if (enabled) {
            lastOpenedUrl = url;
        }
    }

    public static synchronized void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }
}
