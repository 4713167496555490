// Stand-in for the Leanplum SDK's activity helper (not served): runs a queued action on the main thread.
package com.leanplum;

import android.os.Handler;
import android.os.Looper;

public final class LeanplumActivityHelper {

    private LeanplumActivityHelper() {
    }

    public static void queueActionUponActive(Runnable action) {
        // This is posted whether or not an activity is active, unlike the SDK, which waits for
        // one.
        new Handler(Looper.getMainLooper()).post(action);
    }
}
