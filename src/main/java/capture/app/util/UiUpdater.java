/*
 * Runs a task repeatedly on the main thread's Handler with a fixed delay between runs, until it is
 * stopped. startUpdates runs the task once right away on the calling thread, and the task then
 * reposts itself after each run. stopUpdates removes the queued repost and allows a later start.
 */
package capture.app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Handles events that need repetitive updates in the UI with a specified wait time between those
 * updates
 */
public class UiUpdater {

    private boolean isAlreadyUpdating = false;
    private Handler handler;
    private Runnable statusChecker;

    public UiUpdater(Runnable uiUpdater, final int updateIntervalMS) {
        handler = new Handler(Looper.getMainLooper());

        statusChecker =
            new Runnable() {
                @Override
                public void run() {
                    uiUpdater.run();
                    handler.postDelayed(this, updateIntervalMS);
                }
            };
    }

    public synchronized void startUpdates() {
        // Repeated start calls are ignored while updates run, so only one repost chain is queued.
        if (!isAlreadyUpdating) {
            statusChecker.run();
            isAlreadyUpdating = true;
        }
    }

    public synchronized void stopUpdates() {
        // A run that is already executing still finishes and reposts, since only queued callbacks
        // are removed.
        handler.removeCallbacks(statusChecker);
        isAlreadyUpdating = false;
    }
}
