package capture.lib.util;

import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Callback;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.SynchronousExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

/**
 * Looks up values while only keeping one lookup in-flight at a time for a particular key.
 * Requests for lookups can be given a priority, and having multiple requests for the same key will
 * keep the highest priority of the requests and push the entry as needed through the requests.
 * Lookups that fail with a retry-able error will be re-enqueued onto the queue.
 *
 * Requests for lookups can be canceled before the entry is enqueued.
 * Entries cannot be canceled unless all requests for that entry are canceled.
 * Values can be retrieved from the queue as often as needed by requesting the same ID as an
 * in-progress or in-wait request.
 *
 */
public abstract class ExpensiveValueLookupQueue<V, K> {
    /**
     * Called outside the lock; the token is cancelled once every request for the key is cancelled.
     */
    protected abstract AsyncResult<V> performLookup(K key, CancellationToken ct);
    protected abstract boolean isRetryableError(Throwable error);

    /**
     * One queue per priority, index 0 most important; entries are taken from the tail of each
     * list.
     */
    private final IntrusiveList[] queues;
    private final Object lock = new Object();
    /**
     * Holds one Entry per key, waiting or in progress, so duplicate requests share one lookup.
     */
    private final HashMap entries = new HashMap();
    private final IntrusiveList retryQueue = new IntrusiveList();
    private boolean queueStopped;
    private final int activeLimit;
    /**
     * Guarded by lock; incremented when an entry is started and decremented in Entry.invoke.
     */
    private int activeCount;

    /**
     * Creates the queue.
     * @param activeLimit The maximum number of lookups that are active at the same time.
     * @param priorityCount Lookups can be specified with different priorities. A lower index is more important.
     */
    public ExpensiveValueLookupQueue(int activeLimit, int priorityCount) {
        this.activeLimit = activeLimit;
        this.queues = new IntrusiveList[priorityCount];
        for (int i = 0; i < priorityCount; i++) {
            this.queues[i] = new IntrusiveList();
        }
    }

    /**
     * Cancels all requests and stops accepting lookups. This cannot be undone; later lookups
     * fail as cancelled.
     * @return A task that completes once the lookups that were already in progress have finished.
     */
    public AsyncResult cancelAllAndStopAcceptingLookups() {
        ArrayList allRequests = new ArrayList();
        ArrayList results = new ArrayList();
        synchronized (lock) {
            // A second call returns at once and does not wait for lookups still running.
            if (queueStopped) {
                // It's already requested or completed as cancelled.
                return AsyncResult.of(null);
            }
            queueStopped = true;
            for (Entry entry : (Collection<Entry>)entries.values()) {
                // cancel the individual requests immediately
                allRequests.addAll(entry.requests);
                // Entries not in a list are running or waiting in the retry queue; each gets a
                // result that invoke completes.
                if (!entry.isInList()) {
                    // only lookups that have already started are waited for, queued entries are not
                    results.add(entry.completionResult = new AsyncResult());
                }
            }
        }
        // cancel the lookups outside of the lock
        for (Request request : (ArrayList<Request>)allRequests) {
            // Stopped outside the lock because stop takes the lock itself and completes results.
            request.stop();
        }
        return AsyncResult.all(results);
    }

    /**
     * Retry any entries that failed with a retry-able error.
     */
    public void retryFailedLookups() {
        ArrayList entriesToStart;
        synchronized (lock) {
            if (queueStopped) {
                return;
            }
            // Retried entries move to the front of their best-priority list, behind any entry
            // already at the tail.
            while (retryQueue.size() > 0) {
                // move entries from the retry queue to their normal place
                Entry entry = (Entry)retryQueue.last();
                int priority = entry.getMinimumPriority();
                IntrusiveList queue = queues[priority];
                entry.unlink();
                queue.addFirst(entry);
            }
            entriesToStart = calcEntriesToStart();
        }
        doStartEntries(entriesToStart);
    }

    /**
     * Requests the value for a given key.
     *
     * If the key is not currently waiting/being-processed, it will be added to the waiting list 
     * with the given priority.
     * If the key is still waiting with a less important priority than this request, the 
     * priority will be increased.
     *
     * If the request is canceled, the result will be marked as canceled and any activity the
     * request has instituted will be canceled immediately: if other similar requests are still
     * waiting the lookup will not be canceled, but if this is the only request waiting the
     * lookup will be canceled.
     * @param key Key of the value to lookup.
     * @param priority Used to prioritize the lookup against other lookups, or to escalate the lookup to a higher priority.
     * @param ct A cancellation token that can be used to cancel the lookup request before it has finished.
     * @return Returns an async result that will hold the success or failure cases of the lookup, as well as handle cancellations.
     */
    public AsyncResult<V> lookupValue(K key, int priority, CancellationToken ct) {
        ArrayList startStates;
        Request request;
        AsyncResult result = new AsyncResult();
        synchronized (lock) {
            if (queueStopped) {
                // After the queue stops, every new lookup fails at once with
                // CancellationException.
                return AsyncResult.ofError(new CancellationException());
            }
            // Priority must be in range of priorityCount or this throws.
            IntrusiveList queue = queues[priority];
            Entry entry = (Entry)entries.get(key);
            if (entry == null || entry.requests.isEmpty()) {
                // make a fresh entry/lookup
                entry = new Entry(key);
                entries.put(key, entry);
                queue.addLast(entry);
            } else if (entry.isInList() && priority < entry.getMinimumPriority()) {
                // increase the priority (lower index is more important)
                entry.unlink();
                // Only a more important priority moves a waiting entry; running entries keep
                // running where they are.
                queue.addLast(entry);
            }
            // Add a request to the entry so we can cancel this request easily since it belongs to
            // just this set of callers. We return the result/task to await for the request.
            request = new Request(entry, priority, result, ct);
            entry.requests.add(request);
            startStates = calcEntriesToStart();
        }
        // Added after the lock is released; a token already cancelled may call stop right away,
        // which would take the lock.
        ct.addListener(request, SynchronousExecutor.instance);
        // Lookups start outside the lock because performLookup may complete and call back
        // synchronously.
        doStartEntries(startStates);
        return result;
    }

    // Should be enclosed with the lock 'synchronized' by the caller!
    // It allocates the ArrayList for start entries only if it finds entries to start.
    private ArrayList calcEntriesToStart() {
        if (queueStopped) {
            return null;
        }
        ArrayList entriesToStart = null;
        int activeIndex = 1;
        IntrusiveList activeQueue = queues[0];
        // Fills free slots from queue 0 downward, so a lower-priority entry starts only when all
        // more important queues are empty.
        while (activeCount < activeLimit) {
            // Select the next entry to schedule by climbing up the finite set of priority queues.
            Entry entry = (Entry)activeQueue.last();
            while (entry == null && activeIndex < queues.length) {
                activeQueue = queues[activeIndex++];
                entry = (Entry)activeQueue.last();
            }
            if (entry == null) {
                break;
            }
            // Start it and recalc how many to start if more were freed up.
            entry.unlink();
            activeCount++;
            if (entriesToStart == null) {
                entriesToStart = new ArrayList();
            }
            entriesToStart.add(entry);
        }
        return entriesToStart;
    }

    private void doStartEntries(ArrayList entries) {
        // Start lookups that pop up as not running yet. We don't hold the lock here.
        if (entries != null) {
            // The ArrayList will only be non-null if it holds any entries.
            for (Entry startEntry : (ArrayList<Entry>)entries) {
                startEntry.startLookup();
            }
        }
    }

    // Leaf entries for non-duplicate handlers.
    private class Request implements CancellationToken.Listener {
        final Entry entry;
        final int priority;
        final AsyncResult result;
        final CancellationToken ct;

        Request(Entry entry, int priority, AsyncResult result, CancellationToken ct) {
            this.entry = entry;
            this.priority = priority;
            this.result = result;
            this.ct = ct;
        }

        public void onCancelled(CancellationToken cancellationToken) {
            stop();
        }

        /**
         * Safe to call twice; only the first removal from requests completes the result.
         */
        void stop() {
            ct.removeListener(this);
            boolean cancelled = false;
            boolean cancelEntry = false;
            synchronized (lock) {
                if (entry.requests.remove(this)) {
                    cancelled = true;
                    if (entry.requests.isEmpty()) {
                        // we are the last of the requests for this ID
                        // take it out of the queue if it is still waiting there
                        if (!entry.unlink()) {
                            // in-progress lookups should be cancelled too
                            cancelEntry = true;
                        } else {
                            // entries that were not in-progress can be cancelled right away
                            entries.remove(entry.key);
                        }
                    }
                }
            }
            if (cancelled) {
                // cancel your own request properly
                result.setError(new CancellationException());
                if (cancelEntry) {
                    // cancel the lookup for the duplicate-set (any duplicates should be completing as cancelled themselves)
                    entry.ct.cancel();
                }
            }
        }

        boolean isCancelled() {
            // True if this caller cancelled or the whole entry's lookup was cancelled.
            return ct.isCancellationRequested() || entry.ct.isCancellationRequested();
        }
    }

    // Entries for duplicate requests:
    // Lives inside the queue for processing.
    // Result(s) are pushed to all of its requests.
    private class Entry extends IntrusiveList.Link implements Callback {
        final Object key;
        final ArrayList requests = new ArrayList();
        final CancellationToken ct = new CancellationToken();
        AsyncResult completionResult; // ready when this lookup entry is stopped as part of the system as a whole.

        Entry(Object key) {
            this.key = key;
        }

        /**
         * With no requests this returns Integer.MAX_VALUE, which is outside the queues array.
         */
        int getMinimumPriority() {
            int priority = Integer.MAX_VALUE;
            for (Request request : (ArrayList<Request>)requests) {
                if (request.priority < priority) {
                    priority = request.priority;
                }
            }
            return priority;
        }

        private void startLookup() {
            AsyncResult lookup = performLookup((K) key, ct);
            lookup.setCallback(this, SynchronousExecutor.instance);
        }

        /**
         * Runs on the lookup's completing thread via SynchronousExecutor and must balance the
         * activeCount increment from calcEntriesToStart.
         */
        public void invoke(Object result, Throwable exception) {
            // Called from the lookup that is being performed (duplicates aren't signaled because of their propagation above).
            ArrayList startStates;
            ArrayList requestedResults = null;
            AsyncResult finishStoppingSystem = null;
            boolean stopping;
            synchronized (lock) {
                activeCount--;
                stopping = queueStopped;
                // Every requester cancelled, so the result is dropped.
                if (requests.isEmpty()) {
                    // The lookup was canceled.
                    if (entries.get(key) == this) {
                        entries.remove(key);
                    }
                } else if (stopping || exception == null || !isRetryableError(exception)) {
                    // The lookup succeeded or is not retryable.
                    entries.remove(key);
                    // The requests are copied so their results are completed outside the lock.
                    requestedResults = new ArrayList(requests);
                    requests.clear();
                } else {
                    // Re-queue it into the retry queue since this can be retried.
                    retryQueue.addLast(this);
                }
                // Non-null only when a stop began while this lookup was running.
                finishStoppingSystem = completionResult;
                startStates = calcEntriesToStart();
            }
            // Complete each request task with the result/exception so they can chain.
            if (requestedResults != null) {
                for (Request request : (ArrayList<Request>)requestedResults) {
                    request.ct.removeListener(request);
                    // Even a successful result is reported as cancelled once stopping has started.
                    if (stopping || request.isCancelled()) {
                        // mark as cancelled
                        request.result.setError(new CancellationException());
                    } else {
                        // complete with the result
                        if (exception != null) {
                            request.result.setError(exception);
                        } else {
                            request.result.setValue(result);
                        }
                    }
                }
            }
            if (finishStoppingSystem != null) {
                // the system is stopping and was waiting for this lookup to finish
                finishStoppingSystem.setValue(null);
            }
            doStartEntries(startStates);
        }
    }
}
