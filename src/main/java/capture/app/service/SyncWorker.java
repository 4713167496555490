/*
 * WorkManager job, scheduled periodically by Workers, that refreshes timeline and stories when
 * logged in and always pushes client stats. In a window around 04:05–04:35 it randomly skips half
 * the runs. When backgrounded it first refreshes the network state, and it asks for a retry if
 * there is no network. The stats push and the sync then run together, and the worker thread blocks
 * until both finish. Background runs are counted in app settings as started, succeeded or failed.
 */
package capture.app.service;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import capture.app.App;
import capture.app.libimpl.PlatformDelegateImpl;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.util.InitializedServiceProviderWorker;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.state.State;
import capture.lib.util.ClientStatsReporter;
import capture.lib.util.async.AsyncResult;

import java.util.Calendar;

public class SyncWorker extends InitializedServiceProviderWorker {
    /**
     * Settle timeout handed to the downloader's wait-for-sync step.
     */
    private static final double SYNC_SETTLE_TIMEOUT = 30.;

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    protected Result doWork(ServiceProviderImpl sp) {
        // Around Doze exit time (04:05 to 04:35) skip half of the syncs at random.
        Calendar cal = Calendar.getInstance();
        // For example, 04:05 is 4*60+5 = 245 and 04:35 is 275, both inclusive. A skipped run
        // returns success, so no backoff retry follows and the next periodic run proceeds as
        // usual.
        int minutesSinceMidnight = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
        if (minutesSinceMidnight >= 245 && minutesSinceMidnight <= 275 && Math.random() < 0.5) {
            Logger.info("Skipping sync around Doze exit time.");
            return Result.success();
        }

        App app = App.getApp(getApplicationContext());
        AppSettingsService appSettings = sp.getAppSettingsService();
        boolean foregrounded = app.isApplicationInForeground();

        // Refresh the network state only when in the background.
        if (!foregrounded) {
            // Feeds the platform delegate's current connection into the device service, so the
            // hasNetwork check below sees fresh state.
            maybeUpdateNetworkConnection(sp);
        }

        State inMemState = sp.getStateStore().getState();
        if (!inMemState.device.hasNetwork()) {
            Logger.info("Not syncing, missing network");
            // Retry uses the linear backoff set in Workers.getSyncWorkRequest.
            return Result.retry();
        }

        ClientStatsReporter reporter = sp.createClientStatsReporter();
        AsyncResult statsPush = new AsyncResult();
        // statsPush completes with true once the reporter calls back, and the sync runs alongside
        // it.
        reporter.reportStats(() -> statsPush.setValue(true));

        AsyncResult syncResult;
        boolean bgSync = false;
        // Only sync the timeline when logged in.
        if (inMemState.settings.isLoggedIn()) {
            if (!foregrounded) {
                // Count background sync runs; successes and failures are counted below.
                incrementAppSettingIntValue(appSettings, "backgroundSyncStartCount");
                bgSync = true;
            }
            syncResult = sp.getBackendChangeDownloader().updateTimelineAndStoriesThenWaitForSync(false, 1, SYNC_SETTLE_TIMEOUT);
        } else {
            // Already completed, so the wait below depends only on the stats push.
            syncResult = AsyncResult.of(null);
            Logger.info("Not syncing, missing login");
        }

        try {
            // Blocks this worker thread until both results finish; if getValue throws, the run is
            // counted as failed and retried.
            AsyncResult.all(statsPush, syncResult).getValue();
            if (bgSync) {
                incrementAppSettingIntValue(appSettings, "backgroundSyncSuccessCount");
            }
        } catch (Exception e) {
            Logger.exception(e, "error running sync job");
            if (bgSync) {
                incrementAppSettingIntValue(appSettings, "backgroundSyncFailCount");
            }
            return Result.retry();
        }

        Logger.info("SyncWorker finished");
        return Result.success();
    }

    /**
     * Read-modify-write of a counter stored in app settings; a missing key starts from 0.
     */
    private static void incrementAppSettingIntValue(AppSettingsService appSettings, String key) {
        int value = appSettings.getInt(key, 0);
        appSettings.edit().setInt(key, value + 1).apply();
    }

    private static void maybeUpdateNetworkConnection(ServiceProvider sp) {
        // The cast requires the provider's platform delegate to be a PlatformDelegateImpl.
        PlatformDelegateImpl delegate = (PlatformDelegateImpl) sp.getPlatformDelegate();
        sp.getDeviceService().onNetworkConnectionChange(delegate.getNetworkConnection());
    }
}
