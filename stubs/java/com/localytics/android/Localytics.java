// Stand-in for the Localytics analytics SDK (com.localytics.android, not served): records nothing remotely; writes tagged events and screens to the Android log when logging is enabled.
package com.localytics.android;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import java.util.Map;

public final class Localytics {

    private static final String TAG = "Localytics";

    private static volatile boolean sLoggingEnabled;

    private Localytics() {
    }

    /**
     * The host setters in this stub, this one and the next two, ignore their argument, whereas the
     * Localytics SDK sends its uploads to the hosts set.
     */
    public static void setAnalyticsHost(String host) {
    }

    public static void setMessagingHost(String host) {
    }

    public static void setProfilesHost(String host) {
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static void setPushDisabled(boolean disabled) {
    }

    public static void registerPush(String senderId) {
    }

    public static void handleTestMode(Intent intent) {
    }

    public static void setInAppMessageDismissButtonImage(Resources resources, int id) {
    }

    /**
     * The customer id is dropped here, while the Localytics SDK keeps it and attaches it to the
     * user's data.
     */
    public static void setCustomerId(String customerId) {
    }

    public static void setCustomDimension(int dimension, String value) {
    }

    public static void setProfileAttribute(String name, String value) {
    }

    public static void setProfileAttribute(String name, long value) {
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        tagEvent(event, attributes, 0);
    }

    public static void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
        if (sLoggingEnabled) {
            Log.d(TAG, "event " + event + " " + attributes + " +" + customerValueIncrease);
        }
    }

    public static void tagScreen(String screen) {
        if (sLoggingEnabled) {
            Log.d(TAG, "screen " + screen);
        }
    }

    public static void triggerInAppMessage(String trigger) {
    }
}
