/*
 * Sends a batch of stored events to the server and reports the outcome back to the delegate. The
 * batch is filtered against the two name lists read from the app settings, and the events left
 * over are posted in one request. Deleting the batch locally is not done here. It is packed into a
 * runnable that the delegate runs once the batch is finished, and that runnable covers every
 * object in the batch, including the filtered ones.
 */
package capture.lib.sync;

import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.EventObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Posts stored backend analytics events (object type 18) to the server in batches and removes
 * them locally once the server has taken them. Events on the backend's blacklist, or missing from
 * its whitelist when that is not empty, are removed without being sent; InitService stores both
 * lists in the app settings.
 */
class EventUpsyncer implements AbstractSyncer {
    private final Delegate delegate;
    private final AppSettingsService appSettingsService;

    EventUpsyncer(Delegate delegate, AppSettingsService appSettingsService) {
        this.delegate = delegate;
        this.appSettingsService = appSettingsService;
    }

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
        return 100;
    }

    @Override
    public void startBatchOperation(int batchId, List<StoredObject> objects, CancellationToken cancellationToken) {
        // The ids are collected before the try, so every outcome, including failures, can report
        // the same ids to the delegate.
        long[] objectIds = new long[objects.size()];
        for (int i = 0; i < objectIds.length; ++i) {
            objectIds[i] = objects.get(i).id;
        }
        int error;
        // The default is a no-op, so after any exception nothing is deleted and the events stay
        // stored.
        TransactionRunnable transactionRunnable = () -> {};
        try {
            // If cancellation was requested, this throws before any settings are read or any
            // request is made, and a catch below turns the exception into the error code.
            cancellationToken.throwIfCancellationRequested();
            Set<String> whitelist = appSettingsService.getStringSet("backendAnalyticsWhitelist", ImmutableSet.of());
            Set<String> blacklist = appSettingsService.getStringSet("backendAnalyticsBlacklist", ImmutableSet.of());
            List<EventObject> events = new ArrayList<>();
            for (StoredObject object : objects) {
                EventObject event = (EventObject) object;
                // A name passes only if it is on the whitelist (or the whitelist is empty) and is
                // not on the blacklist. For example, with whitelist {a} and blacklist {b}, "a" is
                // sent and "b" and "c" are dropped.
                if ((whitelist.isEmpty() || whitelist.contains(event.name)) && !blacklist.contains(event.name)) {
                    events.add(event);
                }
            }
            // When every event is filtered out, no request is made, but the batch is still deleted
            // below.
            if (!events.isEmpty()) {
                delegate.getApiClientFactory().createAccountApiClient().postEvents(events);
                Logger.debug("events posted OK: " + events.size());
            }
            ObjectStore objectStore = delegate.getObjectStore();
            // This runnable is only built after the post has returned without throwing. It deletes
            // the filtered-out ids as well as the sent ones.
            transactionRunnable = () -> {
                for (long objectId : objectIds) {
                    // An event may have been removed meanwhile, e.g. by a reset.
                    try {
                        objectStore.deleteObject(objectId);
                    } catch (ObjectNotFoundException ex) {
                        Logger.debug("event already deleted: " + objectId);
                    }
                }
            };
            // Zero marks success.
            error = 0;
        } catch (IgnorableSyncException e) {
            e.maybeLog();
            error = OperationError.errorFromThrowable(e);
        } catch (Throwable e) {
            // Intermittent network failures get a short error line, not a full exception report.
            if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                Logger.error("network error posting events: " + e.getMessage());
            } else {
                Logger.exception(e, "error posting events");
            }
            error = OperationError.errorFromThrowable(e);
        }
        // This is reached exactly once per batch, whatever the outcome.
        delegate.batchOperationWasFinished(batchId, objectIds, error, transactionRunnable);
    }
}
