/*
 * Background work that keeps the shared content observer registered on the external image and
 * video MediaStore URIs. doWork registers the observer again and then calls its onChange directly,
 * which forces one scan. delayedRun registers the same observer on the thread pool after a
 * one-second pause.
 */
package capture.app.service;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import capture.app.App;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.util.InitializedServiceProviderWorker;
import capture.lib.logger.Logger;

public class AssetDetectorWorker extends InitializedServiceProviderWorker {
    private CaptureContentObserver contentObserver;

    public AssetDetectorWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    protected ListenableWorker.Result doWork(ServiceProviderImpl serviceProvider) {
        if (contentObserver == null) contentObserver = serviceProvider.getContentObserver();
        ContentResolver resolver = getApplicationContext().getContentResolver();
        if (resolver != null) {
            // Unregistering first stops repeated runs from registering the same observer more than
            // once.
            resolver.unregisterContentObserver(contentObserver);
            registerObserver(resolver, contentObserver);
        }
        // Calling onChange directly runs the change handling even when no media has changed.
        contentObserver.onChange(false);
        return ListenableWorker.Result.success();
    }

    private static void registerObserver(ContentResolver resolver, CaptureContentObserver contentObserver) {
        // Passing true also sends notifications for URIs beneath these collection URIs, such as
        // individual items.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    public static void delayedRun(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ServiceProviderImpl serviceProvider = App.getServiceProvider(context);
        CaptureContentObserver contentObserver = serviceProvider.getContentObserver();
        // Unlike doWork, this path does not unregister first. An interruption or any other failure
        // is only logged.
        serviceProvider.getThreadPoolExecutor().execute(() -> {
            try {
                Thread.sleep(1000);
                registerObserver(resolver, contentObserver);
            } catch (Throwable t) {
                Logger.exception(t, "interrupted while starting asset detector");
            }
        });
    }
}
