/*
 * Background job that asks WorkManager to retry until a push messaging token can be obtained.
 * doWork calls shouldRescheduleDueToMissingFirebaseToken. That method stops waiting when Google
 * Play Services are unavailable or a token is already stored in settings. Otherwise it fetches a
 * token and blocks until the fetch finishes. A null or failed fetch returns retry, and any other
 * outcome ends the work as success.
 */
package capture.app.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import capture.app.App;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.util.InitializedServiceProviderWorker;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutionException;

public class ReinstallWorker extends InitializedServiceProviderWorker {

    public ReinstallWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork(ServiceProviderImpl serviceProviderImpl) {
        if (shouldRescheduleDueToMissingFirebaseToken(serviceProviderImpl.getAppSettingsService(), getApplicationContext())) {
            Logger.info("No firebase token, retrying upgrade event tracker later");
            return ListenableWorker.Result.retry();
        }
        return ListenableWorker.Result.success();
    }

    /**
     * Tasks.await blocks the current thread, so this must not run on the main thread; an interrupt
     * or a fetch error is logged and counted as a missing token, which leads to a retry.
     */
    private boolean shouldRescheduleDueToMissingFirebaseToken(AppSettingsService appSettingsService, Context context) {
        if (!App.areGooglePlayServicesAvailable(context))
            // Without Google Play Services no token can be fetched
            return false;

        if (appSettingsService.getString("firebaseToken", null) != null)
            // We have token we can use/update
            return false;

        String firebaseToken = null;
        try {
            Task<String> task = FirebaseMessaging.getInstance().getToken();
            firebaseToken = Tasks.await(task);
        } catch (ExecutionException | InterruptedException e) {
            Logger.exception(e, "getToken() failed");
        }
        return firebaseToken == null;
    }

}
