/*
 * Schedules the app's background jobs with WorkManager under fixed unique names, so scheduling
 * again replaces the earlier work instead of adding a duplicate. scheduleForStartup queues the
 * asset detector and the periodic sync. scheduleForUpgrade also queues the reinstall tracker.
 * Under REPLACE, any pending or running work with the same name is cancelled first.
 */
package capture.app.service;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public interface Workers {
    /**
     * These names are the unique-work keys; work already queued under another name would not be
     * replaced by these calls.
     */
    String SYNC_WORKER_NAME = "sync";
    String ASSET_DETECTOR_WORKER_NAME = "asset-detector";
    String REINSTALL_WORKER_NAME = "upgrade-event-tracker";

    static void scheduleForStartup(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        wm.enqueueUniqueWork(
                ASSET_DETECTOR_WORKER_NAME,
                ExistingWorkPolicy.REPLACE,
                getAssetDetectorWorkRequest());
        wm.enqueueUniquePeriodicWork(
                SYNC_WORKER_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                getSyncWorkRequest());
    }

    static void scheduleForUpgrade(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        ExistingWorkPolicy recrawl = ExistingWorkPolicy.REPLACE;
        wm.enqueueUniqueWork(
                ASSET_DETECTOR_WORKER_NAME,
                recrawl,
                getAssetDetectorWorkRequest());
        wm.enqueueUniqueWork(
                REINSTALL_WORKER_NAME,
                recrawl,
                getReinstallWorkRequest());
        wm.enqueueUniquePeriodicWork(
                SYNC_WORKER_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                getSyncWorkRequest());
    }

    static OneTimeWorkRequest getAssetDetectorWorkRequest() {
        // Runs one minute after enqueueing, with no constraints, so it does not wait for network.
        return new OneTimeWorkRequest.Builder(AssetDetectorWorker.class)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .setConstraints(Constraints.NONE)
                .build();
    }

    static PeriodicWorkRequest getSyncWorkRequest() {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Repeats every 120 minutes with a 60-minute flex window, so each run falls in the last
        // hour of its period, and only while a network is connected. Linear backoff waits 30 s
        // times the attempt count: 30 s, 60 s, 90 s and so on.
        return new PeriodicWorkRequest.Builder(
                SyncWorker.class,
                120, TimeUnit.MINUTES,
                60, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
    }

    static OneTimeWorkRequest getReinstallWorkRequest() {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Runs 15 seconds after enqueueing, once a network connection is available.
        return new OneTimeWorkRequest.Builder(ReinstallWorker.class)
                .setInitialDelay(15, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();
    }
}
