/*
 * Defines the contract between a sync engine and its per-type syncers. A caller initializes a
 * syncer, reads its supportedBatchSize, hands it batches of stored objects with a cancellation
 * token through startBatchOperation, and later shuts it down; the lifecycle calls return an
 * AsyncResult. The Delegate supplies the shared services. It also receives progress updates and
 * each batch's outcome, which is an error code plus a TransactionRunnable holding the local store
 * changes to apply.
 */
package capture.lib.sync;

import capture.lib.AssetStore;
import capture.lib.LifecycleManager;
import capture.lib.analytics.Analytics;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.services.CardService;
import capture.lib.state.StateStore;
import capture.lib.util.FileCleaner;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.checksum.ChecksummerFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

public interface AbstractSyncer {
    interface OperationProgressListener {
        void operationProgressed(double normalizedProgress);
    }

    interface Delegate {

        void registerScheduledOperation(long objectId, int operation, CancellationToken token);

        /**
         * Reports a finished batch: the object ids it covered, an error code and a runnable with
         * the matching local changes; the synchronous syncers pass 0 on success.
         */
        void batchOperationWasFinished(int batchId, long[] objectIds, int error, TransactionRunnable runnable);

        void updateOperationProgress(long objectId, double normalizedProgress);

        PlatformDelegate getPlatformDelegate();

        CancellationToken getCancellationTokenForObject(long objectId);

        FileCleaner getFileCleaner();

        boolean allowMobileUpload(FileObject file);

        LifecycleManager getLifecycleManager();

        CardService getCardService();

        Executor getThreadPoolExecutor();

        AssetStore getAssetStore();

        ApiClientFactory getApiClientFactory();

        ChecksummerFactory getChecksummerFactory();

        Analytics getAnalytics();

        StateStore getStateStore();

        AppSettingsService getAppSettingsService();

        ObjectStore getObjectStore();
    }

    /**
     * Deferred local write that a syncer returns after its remote work; its throws clause matches
     * performOperation, so the store step may fail with the same checked exceptions.
     */
    interface TransactionRunnable {
        void run() throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException, HttpStatusException, IOException, InterruptedException;
    }

    AsyncResult initialize();
    AsyncResult shutdown();
    int supportedBatchSize();
    void startBatchOperation(int batchId, List<StoredObject> objects, CancellationToken cancellationToken);
}
