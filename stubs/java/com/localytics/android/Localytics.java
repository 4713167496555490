// Stand-in for the Localytics analytics SDK (com.localytics.android, not served): records nothing remotely; keeps the settings, customer id, dimensions and profile attributes in memory and writes tagged events and screens to the Android log when logging is enabled.
package com.localytics.android;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Localytics {

    private static final String TAG = "Localytics";

    private static volatile boolean sLoggingEnabled;
    private static volatile boolean sPushDisabled;
    private static volatile String sCustomerId;
    private static volatile String sAnalyticsHost, sMessagingHost, sProfilesHost;
    private static final Map<Integer, String> sDimensions = new ConcurrentHashMap<>();
    private static final Map<String, Object> sProfileAttributes = new ConcurrentHashMap<>();

    private Localytics() {
    }

    public static void setAnalyticsHost(String host) {
        sAnalyticsHost = host;
    }

    public static void setMessagingHost(String host) {
        sMessagingHost = host;
    }

    public static void setProfilesHost(String host) {
        sProfilesHost = host;
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static void setPushDisabled(boolean disabled) {
        sPushDisabled = disabled;
    }

    public static void registerPush(String senderId) {
    }

    public static void handleTestMode(Intent intent) {
    }

    public static void setInAppMessageDismissButtonImage(Resources resources, int id) {
    }

    public static void setCustomerId(String customerId) {
        sCustomerId = customerId;
    }

    public static void setCustomDimension(int dimension, String value) {
        // A null value clears the dimension, as the map cannot hold one.
        if (value == null) {
            sDimensions.remove(dimension);
        } else {
            sDimensions.put(dimension, value);
        }
    }

    public static void setProfileAttribute(String name, String value) {
        putProfileAttribute(name, value);
    }

    public static void setProfileAttribute(String name, long value) {
        putProfileAttribute(name, value);
    }

    private static void putProfileAttribute(String name, Object value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            sProfileAttributes.remove(name);
        } else {
            sProfileAttributes.put(name, value);
        }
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
