/*
 * Keeps the foreground activity and announces each change as a local ACTIVITY_CHANGED broadcast
 * with the new and previous class names and an optional mode. Resume stores the activity, bumps a
 * serial and broadcasts. Pause schedules a check one second later that broadcasts an empty active
 * name only if no resume bumped the serial in the meantime. A connectivity receiver is registered
 * on each resumed activity and unregistered when it pauses.
 */
package no.zenvefen.android.safestorage;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

/** Passively tracks what activity is currently visible */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /** Activities can provide extra info about themselves when asked */
    public interface HasActivityMode {
        String getActivityMode();
    }

    /**
     * Last resumed activity. Pause never clears it, so it still refers to that activity after the
     * app leaves the foreground.
     */
    private Activity mActiveActivity;

    /** For each (onResume,onPause) delay a check, and only treat as left the
     * foreground if nothing else resumed in the mean time */
    private long mSerial;
    private static final long DETECT_APP_EXIT_DELAY = 1000L;

    private static final ActivityTracker sInstance = new ActivityTracker();
    public static ActivityTracker getInstance() { return sInstance; }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(final Activity activity) {}

    @Override
    public void onActivityResumed(final Activity activity) {
        Activity prevActivity = mActiveActivity;
        mActiveActivity = activity;
        // Invalidates pause checks already scheduled: A pauses with serial 5, then B resumes 300
        // ms later and makes it 6, so A's check sees 5 != 6 and sends nothing.
        mSerial++;

        broadcastActivityToForeground(activity, prevActivity);
        addNetworkChangeReceiver(activity);
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        final long pauseSerial = mSerial;
        // The Handler uses the calling thread's looper, so the delayed check runs on the thread
        // that delivered the pause.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Still equal means nothing resumed within the delay. The null active activity
                // becomes an empty class name, and mActiveActivity, the one that paused, is sent
                // as the previous activity.
                if (pauseSerial == mSerial)
                    broadcastActivityToForeground(null, mActiveActivity);

            }
        }, DETECT_APP_EXIT_DELAY);

        // Balances the registration made in onActivityResumed for the same activity.
        removeNetworkChangeReceiver(activity);
    }

    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalyticsHelper.getInstance().updateProfileAttributes();
        }
    };

    private void addNetworkChangeReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(mNetworkChangeReceiver, filter);
    }

    private void removeNetworkChangeReceiver(Activity activity) {
        activity.unregisterReceiver(mNetworkChangeReceiver);
    }

    private void broadcastActivityToForeground(Activity activity, Activity prevActivity) {

        // Null maps to an empty string, which is what the delayed pause check sends as the active
        // name.
        String activeClassName = activity == null ? "" : activity.getClass().getName();
        String prevClassName = prevActivity == null ? "" : prevActivity.getClass().getName();

        // Ask the activity if it wants to add any more info
        String activityMode = "";
        if (activity instanceof HasActivityMode)
            activityMode = ((HasActivityMode)activity).getActivityMode();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(SLApplication.getApp());
        localBroadcastManager.sendBroadcast(LocalBroadcast.BroadcastName.ACTIVITY_CHANGED.createIntent(activeClassName, activityMode, prevClassName));
    }

    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    public Activity getLastActivity() {
        return mActiveActivity;
    }

}
