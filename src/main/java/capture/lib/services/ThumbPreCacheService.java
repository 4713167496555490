/*
 * Downloads small thumbnails ahead of need through the ImageFetcher, guarded by Wi-Fi, power,
 * free-space and cache item-count checks. As an UpdateCoordinator.Updater, selectDerivedState
 * watches settings, device, time and account state; when all its preconditions hold, it returns a
 * Runnable that refreshes the limits and starts fetchMissingSmallThumbs, a batched background run
 * whose outcome is written back as account actions and settings. As a ChangeSet listener,
 * objectStoreChanged fetches a thumbnail for each object that has just become cacheable.
 * prefetchIfPossible serves one-off requests under the network, power and space checks. All paths
 * share the token that stop() cancels and the limits stored by selectDerivedState's Runnable.
 */
package capture.lib.services;

import capture.lib.actions.AccountActions;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.services.cache.CacheService;
import capture.lib.state.AccountState;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.TimeState;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.SynchronousExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * pre-cache small thumbnails
 */
public class ThumbPreCacheService implements ChangeSet.ChangeListener, UpdateCoordinator.Updater {
    /**
     * Batch size for a full run: after this many fetches are queued, the run waits for all of them
     * and re-checks its preconditions before queuing more.
     */
    private static final int MAX_DISCRETE_THUMBS_TO_FETCH_AT_ONCE = 100;
    /**
     * A run whose counted failures exceed this share of all fetched keys ends without retry. For
     * example, 71 of 100 gives 0.71 and aborts, while exactly 70 of 100 is not greater and passes.
     */
    private static final float MAX_FAILURE_RATIO = 0.7f;

    /**
     * Shared by fetchMissingSmallThumbs and objectStoreChanged; once stop() cancels it,
     * selectDerivedState only returns noop and no new run or change-driven fetch starts.
     */
    private final CancellationToken ct = new CancellationToken();
    private final ImageFetcher imageFetcher;
    private final CacheService cacheService;
    private final SettingsService settingsService;
    private final StateStore stateStore;
    private final PlatformDelegate platformDelegate;
    private final Executor threadPoolExecutor;
    private final String cachePath;

    /**
     * Both limits stay at their default zero until the Runnable from selectDerivedState first runs
     * and copies the remote variables in.
     */
    private long minFreeBytes;
    private int itemLimit;
    /**
     * Set only by objectStoreChanged and never cleared in this class, so once either is true every
     * later change set is ignored.
     */
    private boolean freeSpaceLimitExceeded;
    private boolean itemCountLimitExceeded;
    private boolean settingsAreOK;

    /**
     * Remote variables read in selectDerivedState; the first is treated as megabytes and scaled to
     * minFreeBytes, the second is copied into itemLimit.
     */
    private static final Selector minFreeMBSelector = RemoteVariableSelectors.intVariable(20111L);
    private static final Selector itemLimitSelector = RemoteVariableSelectors.intVariable(20110L);

    public ThumbPreCacheService(ImageFetcher imageFetcher, CacheService cacheService,
                                SettingsService settingsService,
                                StateStore stateStore, PlatformDelegate platformDelegate, Executor threadPoolExecutor) {
        this.imageFetcher = imageFetcher;
        this.cacheService = cacheService;
        this.settingsService = settingsService;
        this.stateStore = stateStore;
        this.platformDelegate = platformDelegate;
        this.threadPoolExecutor = threadPoolExecutor;
        cachePath = platformDelegate.getCacheDir().getPath();
    }

    /**
     * Cancels the shared token. Fetches already started observe it through the token passed to
     * fetchThumbnail, and a running batch loop stops at its next throwIfCancellationRequested.
     */
    public void stop() {
        ct.cancel();
    }

    private boolean hasTooLittleFreeSpace() {
        long freeBytes = platformDelegate.getFreeSpace(cachePath);
        return freeBytes < minFreeBytes;
    }

    /**
     * Any failure while reading the count counts as the limit being reached. The count is compared
     * with >=, so with itemLimit 500 a cache holding 500 values already stops caching.
     */
    private boolean hasReachedItemLimit() {
        try {
            int itemCount = cacheService.getValueCount().getValue();
            return itemCount >= itemLimit;
        } catch (Exception x) {
            // any error should prevent more caching
            Logger.exception(x, "error checking cache value count");
            return true;
        }
    }

    private boolean isMissingWiFi() {
        return platformDelegate.getNetworkConnection() != NetworkConnectionType.WIFI;
    }

    private boolean isLowPower() {
        // power status 2 means low power
        return platformDelegate.getPowerStatus() == 2;
    }

    /**
     * can this object have a pre-cached thumbnail
     */
    private boolean shouldCacheThumb(StoredObject obj) {
        // A null object is not cacheable, so a change with no before object counts as a newly
        // cacheable object in objectStoreChanged.
        if (obj == null) return false;
        final int objectType = obj.getObjectType();
        if (objectType == 7) return true;
        // Type 4 objects are cast to FileObject and qualify only when they have a remote id and no
        // local asset.
        if (objectType != 4) return false;
        FileObject fo = (FileObject) obj;
        return fo.hasRemoteId() && !fo.hasLocalAsset();
    }

    /**
     * Public one-off prefetch that uses the caller's token rather than the service's. It checks
     * Wi-Fi, power and free space, but not the item limit or the settings. When skipped it returns
     * an already completed result.
     */
    public AsyncResult<Void> prefetchIfPossible(final List<ImageFetcher.ImageKey> imageKeys, final CancellationToken ct) {
        if (hasReasonToNotPrefetch(ct)) {
            Logger.debug("Prefetch of " + imageKeys.size() + " images skipped because of reasons.");
            return AsyncResult.of(null);
        } else {
            // Unlike a full run, all keys are queued at once with no batching and no failure-ratio
            // abort, and the returned result completes only after every fetch has finished.
            return AsyncResult.onExecutor(threadPoolExecutor, () -> {
                final ArrayList<AsyncResult<?>> results = new ArrayList<>();
                for (ImageFetcher.ImageKey imageKey : imageKeys) {
                    results.add(imageFetcher.fetchThumbnail(imageKey, 2, ct));
                }
                AsyncResult.waitFor(results).getValue();
                final int count = results.size();
                // countErrors leaves out 404 and 415 responses, but the loop below still logs
                // every error, including those.
                final int failureCount = countErrors(results);
                for (AsyncResult<?> result : results) {
                    Throwable e = result.getError();
                    if (e != null) {
                        Logger.exception(e, "Error pre-fetching");
                    }
                }
                Logger.debug("Finished pre-fetching " + count + " images with " + failureCount + " failures.");
                return null;
            });
        }
    }

    /**
     * Checks are ordered from the cancellation flag to the free-space query, and the || stops at
     * the first that holds.
     */
    private boolean hasReasonToNotPrefetch(final CancellationToken ct) {
        return ct.isCancellationRequested() || isMissingWiFi() || isLowPower() || hasTooLittleFreeSpace();
    }

    /**
     * pre-cache small thumbs in batches, stopping when a precondition no longer holds
     */
    private void fetchMissingSmallThumbs() {
        // Re-checks what selectDerivedState already saw, because the Runnable may run later, and
        // also applies the item limit, which that method does not check.
        if (hasReasonToNotPrefetch(ct)) return;
        if (hasReachedItemLimit()) return;

        final State state = stateStore.getState();
        // These account flags keep runs from overlapping and stop any run once a full run has
        // ended without retry.
        if (state.account.isRunningThumbPreCache) return;
        if (state.account.hasFinishedThumbPreCache) return;

        // Marked as running before the async work starts, so a second call sees the flag and
        // returns. failed or succeeded later clears or replaces it.
        stateStore.dispatch(new AccountActions.SetIsRunningThumbPreCache(true));
        // Object id stored by succeeded at the end of the last full run, or 0 if none has been
        // stored. It is passed on so the cache service can choose which keys are still missing.
        final long lastFullRunObjectId = state.settings.getSettingAsLong(1381L, 0);
        cacheService.getMissingImageKeysForPreCache(lastFullRunObjectId, ct)
                .then(imageKeys -> {
                    try {
                        final ArrayList<AsyncResult<?>> results = new ArrayList<>();
                        // Highest object id among the keys queued. It stays 0 when no keys are
                        // returned, and succeeded then stores 0.
                        long lastObjectId = 0;
                        int totalCount = 0;
                        int totalFailureCount = 0;

                        for (ImageFetcher.ImageKey imageKey : imageKeys) {
                            // Lets stop() end the loop between fetches; the resulting
                            // CancellationException reaches the callback, which allows a retry.
                            ct.throwIfCancellationRequested();

                            results.add(imageFetcher.fetchThumbnail(imageKey, 2, ct));

                            if (imageKey.objectId > lastObjectId) {
                                lastObjectId = imageKey.objectId;
                            }

                            // Example: with 250 keys, waits and checks after the 100th and 200th,
                            // and the last 50 are waited for after the loop.
                            if (results.size() >= MAX_DISCRETE_THUMBS_TO_FETCH_AT_ONCE) {
                                AsyncResult.waitFor(results).getValue();
                                totalCount += results.size();
                                totalFailureCount += countErrors(results);
                                results.clear();
                                // Losing Wi-Fi or entering low power is temporary, so those aborts
                                // allow a retry. After the reassignment below, free-space and
                                // item-limit aborts mark the run finished.
                                boolean allowRetry = true;

                                if (isMissingWiFi()) {
                                    Logger.debug("Small thumb pre-caching cancelled because Wi-Fi was lost. " + totalCount + " small thumbs pre-cached this run.");
                                    throw new ThumbPreCacheAbortException(allowRetry, "missing wifi");
                                }

                                if (isLowPower()) {
                                    Logger.debug("Small thumb pre-caching cancelled because device is low on power. " + totalCount + " small thumbs pre-cached this run.");
                                    throw new ThumbPreCacheAbortException(allowRetry, "device has low power");
                                }

                                allowRetry = false;

                                if (hasTooLittleFreeSpace()) {
                                    Logger.debug("Small thumb pre-caching cancelled because of small amount of free space. " + totalCount + " small thumbs pre-cached this run.");
                                    throw new ThumbPreCacheAbortException(allowRetry, "free space requirement failed");
                                }

                                if (hasReachedItemLimit()) {
                                    Logger.debug("Small thumb pre-caching cancelled because we have reached the item limit. " + totalCount + " small thumbs pre-cached this run.");
                                    throw new ThumbPreCacheAbortException(allowRetry, "item limit exceeded");
                                }

                                Logger.debug(totalCount + " small thumbs pre-cached.");
                            }
                        }

                        // Covers the batch left over when the key count is not a multiple of the
                        // batch size, or the only batch when there are fewer than 100 keys.
                        if (results.size() > 0) {
                            // wait for last batch to complete
                            AsyncResult.waitFor(results).getValue();
                            totalCount += results.size();
                            totalFailureCount += countErrors(results);
                        }

                        // With no keys, 0 / 0f is NaN, and NaN > 0.7 is false, so an empty run
                        // counts as a success.
                        if (totalFailureCount / (float) totalCount > MAX_FAILURE_RATIO) {
                            throw new ThumbPreCacheAbortException(
                                    false,
                                    "too many thumb fetches failed: " + totalFailureCount + "/" + totalCount
                            );
                        }

                        // The returned lastObjectId becomes the callback's value and is passed to
                        // succeeded.
                        Logger.debug(totalCount + " small thumbs pre-cached. Now finished.");

                        // fully done
                        return lastObjectId;
                    } catch (InterruptedException e) {
                        // InterruptedException is passed on as it is. Any other exception,
                        // including checked ones such as ThumbPreCacheAbortException, goes through
                        // rethrow so the callback receives it unchanged.
                        throw e;
                    } catch (Exception e) {
                        throw rethrow(e);
                    }

                }, threadPoolExecutor)
                .setCallback((lastObjectId, e) -> {
                    // Maps the outcome onto state. Cancellation and retryable aborts clear the
                    // running flag. Other aborts and unexpected errors mark the run finished.
                    // Success stores progress first.
                    if (e != null) {
                        if (e instanceof CancellationException) {
                            Logger.info("thumb pre-caching cancelled");
                            failed(true);
                        } else if (e instanceof ThumbPreCacheAbortException) {
                            Logger.info("thumb pre-caching not successful: " + e.getMessage());
                            failed(((ThumbPreCacheAbortException) e).allowRetry);
                        } else {
                            Logger.exception(e, "error pre-caching small thumbs");
                            failed(false);
                        }
                    } else {
                        succeeded(lastObjectId);
                    }
                }, SynchronousExecutor.instance);
    }

    /**
     * Retry clears only the running flag, so selectDerivedState can start a new run once its
     * inputs change and the preconditions hold. Otherwise the finished flag blocks any further
     * run.
     */
    private void failed(boolean allowRetry) {
        if (allowRetry) {
            stateStore.dispatch(new AccountActions.SetIsRunningThumbPreCache(false));
        } else {
            stateStore.dispatch(new AccountActions.HasFinishedThumbPreCache());
        }
    }

    /**
     * Stores the completion time in seconds under setting 1380, which selectDerivedState compares
     * against its 11-hour gap, and the last object id under 1381, which the next run passes to the
     * cache service.
     */
    private void succeeded(long lastObjectId) {
        settingsService.storeSettings(
                1380L, Double.toString(TimeUtil.currentTimeSeconds()),
                1381L, Long.toString(lastObjectId)
        ).setCallback((__, e) -> {
            if (e != null) Logger.exception(e, "error storing completion of thumb downsync");
            // Dispatched even when storing fails, so the run is still marked finished.
            stateStore.dispatch(new AccountActions.HasFinishedThumbPreCache());
        });
    }

    /**
     * Counts failed results, leaving out HTTP 404 and 415. For example, 100 results with three
     * 404s and two other errors give 2.
     */
    private static int countErrors(ArrayList<AsyncResult<?>> results) throws InterruptedException {
        int failureCount = 0;
        for (AsyncResult<?> result : results) {
            Throwable error = result.getError();
            if (error == null) continue;
            if (error instanceof HttpStatusException) {
                int statusCode = ((HttpStatusException) error).statusCode;
                if (statusCode == 404 || statusCode == 415) {
                    // ignore missing or unsupported images
                    continue;
                }
            }
            failureCount++;
        }
        return failureCount;
    }

    @Override
    public void objectStoreWillChange(ChangeSet changes) {
        // not implemented
    }

    /**
     * pre-cache small thumbs of objects that have newly become cacheable
     */
    @Override
    public void objectStoreChanged(ChangeSet changes) {
        // Either flag, once set, stops all further change-driven fetching without rechecking.
        if (freeSpaceLimitExceeded || itemCountLimitExceeded) return;

        boolean //
                didValidateConnection = false,     // whether `isMissingWiFi()` has been called yet
                didValidateLowPower = false,       // whether `isLowPower()` has been called yet
                didValidateSetting = false,        // whether the settings have been checked yet
                didValidateFreeSpace = false,      // whether `hasTooLittleFreeSpace()` has been called yet
                didValidateReachedItemLimit = false// whether `hasReachedItemLimit()` has been called yet
                ;

        // Checks run lazily: each guard is evaluated at most once per change set, and only after
        // the first qualifying object. Any failing check returns and skips the whole remaining
        // set.
        for (ChangeSet.Change change : changes) {
            if (ct.isCancellationRequested()) return;
            StoredObject after = change.after;
            if (!shouldCacheThumb(after)) continue;
            StoredObject before = change.before;
            // Only transitions count: the object must be cacheable now and must not have been
            // before.
            if (shouldCacheThumb(before)) continue;

            // start testing the checks once we find an object we're interested in.
            // If we don't find any items to prefetch for (which is common)
            // we won't call these methods unnecessarily

            // don't cache thumb if we don't have Wi-Fi
            if (!didValidateConnection) if (isMissingWiFi()) return;
            didValidateConnection = true;

            // don't cache thumb if the device is in low-power mode
            if (!didValidateLowPower) if (isLowPower()) return;
            didValidateLowPower = true;

            // don't cache thumb if things aren't set up awesome
            if (!didValidateSetting) {
                SettingsState settings = stateStore.getState().settings;
                if (!settings.isLoggedIn()) return;
                if (!settings.getSettingAsBoolean(1181L, false)) return;
                if (!settings.getSettingAsBoolean(1280L, false)) return;
                if (!settings.getSettingAsBoolean(1281L, false)) return;
                // Settings are checked with the same three flags selectDerivedState uses, plus
                // login.
                settingsAreOK = true;
            }
            didValidateSetting = true;

            // don't cache thumb if we have insufficient free space
            if (!didValidateFreeSpace) {
                if (hasTooLittleFreeSpace()) {
                    // Unlike the Wi-Fi, power and settings checks, a free-space or item-limit
                    // failure is remembered in a field, so later change sets return at the top.
                    freeSpaceLimitExceeded = true;
                    return;
                }
            }
            didValidateFreeSpace = true;

            // don't cache thumb if we're over the item count limit
            if (!didValidateReachedItemLimit) {
                if (hasReachedItemLimit()) {
                    itemCountLimitExceeded = true;
                    return;
                }
            }
            didValidateReachedItemLimit = true;

            // object can have a cacheable thumbnail that is not yet cached
            final ImageFetcher.ImageKey imageKey = new ImageFetcher.ImageKey(1, 1, change.getObjectId());
            // Each qualifying object is fetched independently; a failure is only logged and does
            // not stop the loop.
            imageFetcher.fetchThumbnail(imageKey, 2, ct)
                    .logException("error pre-caching small thumb");
        }
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selector) {
        // After stop(), the coordinator gets noop, so no limits are updated and no run starts.
        if (ct.isCancellationRequested()) return UpdateCoordinator.noop;

        boolean canStartCacheRun = false;

        // consume variables
        final Integer minFreeMB = (Integer) selector.select(minFreeMBSelector);
        final Integer itemLimit = (Integer) selector.select(itemLimitSelector);

        // are preconditions met? if so, we'll begin prefetching
        SettingsState settings = selector.select(SettingsState.selector);
        final SettingsState prevSettings = selector.selectPrev(SettingsState.selector);
        boolean isEnabled = settings.getSettingAsBoolean(1181L, false);
        boolean isWifiDownloadAllowed = settings.getSettingAsBoolean(1280L, false);
        boolean isWifiPhotosyncAllowed = settings.getSettingAsBoolean(1281L, false);
        final double lastTimeRunThumbDownsyncable_secs = settings.getSettingAsDouble(1380L, 0);
        double time_secs = selector.select(TimeState.minuteSelector);
        boolean isWifiConnected = selector.select(DeviceState.hasWiFiConnectionSelector);
        boolean isLowPower = selector.select(DeviceState.lowPowerSelector);
        boolean isRunningThumbPreCache = selector.select(AccountState.selector).isRunningThumbPreCache;
        boolean hasFinishedThumbPreCache = selector.select(AccountState.selector).hasFinishedThumbPreCache;

        // Preconditions are evaluated only on the first call, when selectPrev(this) is null, or
        // when some input differs from its previous value. Because the minute selector changes
        // each minute, the 11-hour gap is re-tested regularly.
        if (selector.selectPrev(this) == null ||
                settings.isLoggedIn() != prevSettings.isLoggedIn() ||
                isEnabled != prevSettings.getSettingAsBoolean(1181L, false) ||
                isWifiDownloadAllowed != prevSettings.getSettingAsBoolean(1280L, false) ||
                isWifiPhotosyncAllowed != prevSettings.getSettingAsBoolean(1281L, false) ||
                lastTimeRunThumbDownsyncable_secs != prevSettings.getSettingAsDouble(1380L, 0d) ||
                time_secs != selector.selectPrev(TimeState.minuteSelector) ||
                isWifiConnected != selector.selectPrev(DeviceState.hasWiFiConnectionSelector) ||
                isLowPower != selector.selectPrev(DeviceState.lowPowerSelector) ||
                isRunningThumbPreCache != selector.selectPrev(AccountState.selector).isRunningThumbPreCache ||
                hasFinishedThumbPreCache != selector.selectPrev(AccountState.selector).hasFinishedThumbPreCache ||
                !minFreeMB.equals(selector.selectPrev(minFreeMBSelector)) ||
                !itemLimit.equals(selector.selectPrev(itemLimitSelector))) {
            // Each empty branch is a failed precondition that leaves canStartCacheRun false. The
            // gap check is in seconds: a last run at 1000 and a time of 30000 differ by 29000,
            // which is under 39600, so no run starts.
            if (!settings.isLoggedIn()) {
            } else if (!isEnabled) {
            } else if (!isWifiDownloadAllowed) {
            } else if (!isWifiPhotosyncAllowed) {
            } else if (time_secs - lastTimeRunThumbDownsyncable_secs < 39600.0) {
                // don't allow running more than once every 11 hours
            } else if (!isWifiConnected) {
            } else if (isLowPower) {
            } else if (isRunningThumbPreCache) {
            } else if (hasFinishedThumbPreCache) {
            } else {
                canStartCacheRun = true;
            }
        }

        final boolean startRun = canStartCacheRun;
        // Returns noop only when no run should start and both limits match the stored ones. For
        // example, minFreeMB 50 becomes 52,428,800 bytes, so an unchanged 50 keeps noop.
        if (!startRun && itemLimit == this.itemLimit && (long) minFreeMB * 1024 * 1024 == this.minFreeBytes) return UpdateCoordinator.noop;
        else return () -> {
            // Limits are updated before the run starts, so fetchMissingSmallThumbs checks against
            // the new values.
            this.minFreeBytes = (long) minFreeMB * 1024 * 1024;
            this.itemLimit = itemLimit;
            if (startRun) fetchMissingSmallThumbs();
        };
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass through
        // without being declared. The return type lets callers write throw rethrow(e) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * Checked exception used to end a run early; its message is logged by the callback.
     */
    private static class ThumbPreCacheAbortException extends Exception {

        /**
         * True when the failed callback should clear the running flag instead of marking
         * pre-caching as finished.
         */
        public final boolean allowRetry;

        public ThumbPreCacheAbortException(boolean allowRetry, String message) {
            super(message);
            this.allowRetry = allowRetry;
        }

    }

}
