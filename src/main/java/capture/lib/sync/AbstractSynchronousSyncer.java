/*
 * Base for syncers that handle exactly one object per batch and do the remote work on the calling
 * thread. For a single-object batch, startBatchOperation reports zero progress and calls the
 * subclass's performOperation. It turns any throwable into an error code and then reports the
 * batch to the delegate whether or not the operation threw. initialize and shutdown complete at
 * once with a null result.
 */
package capture.lib.sync;

import capture.lib.AssetStore;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.checksum.ChecksummerFactory;

import java.io.IOException;
import java.util.List;

abstract class AbstractSynchronousSyncer implements AbstractSyncer {
    protected final Delegate delegate;

    protected final ObjectStore objectStore;
    protected final ApiClientFactory apiClientFactory;
    protected final AssetStore assetStore;
    protected final ChecksummerFactory checksummerFactory;

    /**
     * Reads the shared services from the delegate once, so subclasses use the fields instead of
     * calling the delegate again.
     */
    AbstractSynchronousSyncer(Delegate delegate) {
        this.delegate = delegate;
        this.objectStore = delegate.getObjectStore();
        this.assetStore = delegate.getAssetStore();
        this.apiClientFactory = delegate.getApiClientFactory();
        this.checksummerFactory = delegate.getChecksummerFactory();
    }

    /**
     * Does the remote work for one object and returns the runnable with the matching local store
     * update; the base class forwards that runnable to the delegate instead of running it.
     */
    abstract TransactionRunnable performOperation(StoredObject object, CancellationToken cancellationToken) throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException, HttpStatusException, IOException, InterruptedException;

    @Override
    public AsyncResult initialize() {
        return AsyncResult.of(null);
    }

    @Override
    public AsyncResult shutdown() {
        return AsyncResult.of(null);
    }

    @Override
    public int supportedBatchSize() {
        // Matches the check in startBatchOperation, where any batch of a size other than one
        // throws a RuntimeException before anything is reported.
        return 1;
    }

    @Override
    public void startBatchOperation(int batchId, List objects, CancellationToken cancellationToken) {
        if (objects.size() != 1) {
            throw new RuntimeException("expected only a single object");
        }
        StoredObject object = (StoredObject) objects.get(0);
        int error;
        // Starts as a no-op, so a failed operation still hands the delegate a runnable that
        // changes nothing.
        TransactionRunnable transactionRunnable = () -> {
            // Empty runnable
        };
        try {
            delegate.updateOperationProgress(object.id, 0.0);
            transactionRunnable = performOperation(object, cancellationToken);
            error = 0;
        } catch (IgnorableSyncException e) {
            e.maybeLog();
            error = OperationError.errorFromThrowable(e);
        } catch (Throwable e) {
            // Intermittent network failures get a one-line message; any other failure is logged
            // with its full exception.
            if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                Logger.error("network error performing operation: " + e.getMessage());
            } else {
                Logger.exception(e, "error performing operation");
            }
            error = OperationError.errorFromThrowable(e);
        }
        delegate.batchOperationWasFinished(batchId, new long[] { object.id }, error, transactionRunnable);
    }
}
