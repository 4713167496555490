// Stand-in for Firebase Crashlytics (not served): records nothing remotely; keeps the custom keys, the latest breadcrumb lines and the latest recorded exceptions in memory and writes recorded exceptions to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOG_LINES = 64;
    private static final int MAX_EXCEPTIONS = 8;

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new ConcurrentHashMap<>();
    private final ArrayDeque<String> logLines = new ArrayDeque<>();
    private final ArrayDeque<Throwable> exceptions = new ArrayDeque<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        if (key == null) {
            return;
        }
        // A null value clears the key, as the map cannot hold one.
        if (value == null) {
            customKeys.remove(key);
        } else {
            customKeys.put(key, value);
        }
    }

    public synchronized void log(String message) {
        if (logLines.size() == MAX_LOG_LINES) {
            logLines.removeFirst();
        }
        logLines.addLast(String.valueOf(message));
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        if (exceptions.size() == MAX_EXCEPTIONS) {
            exceptions.removeFirst();
        }
        exceptions.addLast(throwable);
        Log.w(TAG, "Recorded non-fatal exception", throwable);
    }
}
