/*
 * Drives background synchronisation by routing each sync category (0–15) to a syncer object, then
 * scheduling, tracking and finishing batch operations through the shared state store. The syncer
 * table has 16 slots, and slots 8–12 hold the same instances as slots 3–7. initState loads
 * persisted sync records and settings into state, and startService initializes the syncers. After
 * that, each sync plan seen by selectDerivedState yields a runnable that cancels stale operations
 * and hands new batches to the thread pool. Syncers report progress and results back through the
 * Delegate callbacks, and batchOperationWasFinished applies each result inside an object-store
 * transaction. The fields minSyncGeneration, lastScheduleTime and lastFinishedOperationCount carry
 * state between plans and hold back repeated scheduling.
 */
package capture.lib.sync;

import capture.lib.AssetStore;
import capture.lib.LifecycleManager;
import capture.lib.actions.SyncActions;
import capture.lib.analytics.Analytics;
import capture.lib.communication.Message;
import capture.lib.communication.MessageResolver;
import capture.lib.communication.Messages;
import capture.lib.json.JsonReaderFactory;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.DeviceFolderObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.services.CardService;
import capture.lib.services.NotificationService;
import capture.lib.services.SettingsService;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.StateUtil;
import capture.lib.state.SyncState;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.SyncSelectors;
import capture.lib.util.FileCleaner;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.SynchronousExecutor;
import capture.lib.util.checksum.ChecksummerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Serves two roles: it is the Updater that turns each new sync plan into work, and it is the
 * AbstractSyncer.Delegate every syncer receives, through which syncers reach shared services,
 * register operations and report progress and results.
 */
public class SyncService implements UpdateCoordinator.Updater, AbstractSyncer.Delegate {

    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final Delegate delegate;
    private final AssetStore assetStore;
    private final ApiClientFactory apiClientFactory;
    private final Executor threadPoolExecutor;
    private final Analytics analytics;
    private final ChecksummerFactory checksummerFactory;
    private final AppSettingsService appSettingsService;
    private final PlatformDelegate platformDelegate;
    private final CardService cardService;
    private final JsonReaderFactory jsonReaderFactory;
    private final LifecycleManager lifecycleManager;
    private final Executor uiThreadExecutor;
    private final NotificationService notificationService;
    private final FileCleaner fileCleaner;
    private final SettingsService settingsService;
    /**
     * Indexed by category number; every loop and per-category array in this class assumes exactly
     * 16 entries, and indexes 8–12 alias the instances at 3–7.
     */
    private final AbstractSyncer[] syncers = new AbstractSyncer[16];
    /**
     * Holds the running success and failure tallies that are persisted under setting 1410 and
     * mirrored into the state store.
     */
    private DayStatsService dayStatsService;
    /**
     * Highest state generation known to have been scheduled from; actOnSyncPlan ignores plans
     * whose generation is lower, so a plan computed from state older than the latest
     * ScheduleOperation dispatch is not acted on.
     */
    private int minSyncGeneration;
    /**
     * Together with lastScheduleTime, this lets actOnSyncPlan skip a plan when no operation has
     * finished since the last scheduling pass and too little time has passed.
     */
    private int lastFinishedOperationCount;
    /**
     * Plan time in seconds of the last periodic day-stats refresh; it starts at 0, so the first
     * plan that reaches the runnable triggers a refresh.
     */
    private double lastDayStatsUpdate;
    /**
     * Seconds that must pass between scheduling passes when no operation has finished: 1 normally,
     * 0 under tests so tests are never held back by time.
     */
    private final double minInactiveSchedulingInterval;
    private double lastScheduleTime;
    /**
     * Pending timeline upload count from the previous maybeIssuePowerConnectionCard call, used to
     * keep the card triggered once the backlog has been seen.
     */
    private int lastTimelinePendingUploadCount;

    public SyncService(Delegate delegate, ObjectStore objectStore, StateStore stateStore,
                       AssetStore assetStore, ApiClientFactory apiClientFactory,
                       Executor threadPoolExecutor, Analytics analytics,
                       ChecksummerFactory checksummerFactory, AppSettingsService appSettingsService,
                       PlatformDelegate platformDelegate, CardService cardService,
                       JsonReaderFactory jsonReaderFactory, LifecycleManager lifecycleManager,
                       Executor uiThreadExecutor, NotificationService notificationService,
                       FileCleaner fileCleaner, SettingsService settingsService,
                       UpdateCoordinator updateCoordinator) {
        this.delegate = delegate;
        this.objectStore = objectStore;
        this.stateStore = stateStore;
        this.assetStore = assetStore;
        this.apiClientFactory = apiClientFactory;
        this.threadPoolExecutor = threadPoolExecutor;
        this.analytics = analytics;
        this.checksummerFactory = checksummerFactory;
        this.appSettingsService = appSettingsService;
        this.platformDelegate = platformDelegate;
        this.cardService = cardService;
        this.jsonReaderFactory = jsonReaderFactory;
        this.lifecycleManager = lifecycleManager;
        this.uiThreadExecutor = uiThreadExecutor;
        this.notificationService = notificationService;
        this.fileCleaner = fileCleaner;
        this.settingsService = settingsService;
        this.dayStatsService = new DayStatsService();

        syncers[0] = new AccountOwnerNameUpsyncer(this);
        syncers[1] = new AlbumUpsyncer(this);
        syncers[2] = new CommentAndReactionUpsyncer(this);
        // categories 8-12 share the syncer of categories 3-7
        syncers[8] = syncers[3] = new FileChecksummer(this);
        syncers[9] =
                syncers[4] = new FileDeduper(this, updateCoordinator, appSettingsService);
        syncers[10] =
                syncers[5] = new FileDeleter(this);
        // The uploader comes from the delegate, and getFileUploader casts slot 6 to
        // BaseFileTransferer, so the delegate's uploader must be of that type.
        syncers[11] =
                syncers[6] = delegate.createFileUploader(this);
        syncers[12] =
                syncers[7] = delegate.createFileDownloader(this);
        syncers[13] = new FilePropertySetter(this);
        syncers[14] = new ServiceMessageUpsyncer(this);
        syncers[15] = new EventUpsyncer(this, appSettingsService);


        minInactiveSchedulingInterval = platformDelegate.isRunningTests() ? 0 : 1;
        lastTimelinePendingUploadCount = 0;
    }

    /**
     * Throws ClassCastException if the delegate's uploader is not a BaseFileTransferer.
     */
    public BaseFileTransferer getFileUploader() {
        return (BaseFileTransferer) syncers[6];
    }

    /**
     * Builds the initial sync state: every stored object of type 8 keyed by its parent id,
     * per-category concurrency and batch limits, the type-17 objects under parent 2, and setting
     * 1460 (default false). It then restores persisted day stats if setting 1410 exists.
     */
    public void initState(SparseArray[] objectsUpdatingAlbumRootRevisionByParentId) {
        long[] syncIds = objectStore.getDatabase().selectIdsForObjectsOfType(8);

        SparseArray.Builder<StoredObject> syncsByParentBuilder = SparseArray.builder();
        for (long id : syncIds) {
            SyncObject syncObject = (SyncObject) objectStore.getObject(id);
            // An id listed by the database that cannot be loaded is treated as corruption and
            // aborts initialisation instead of being skipped.
            if (syncObject == null)
                throw new ObjectNotFoundException(id);
            syncsByParentBuilder.put(syncObject.parent, syncObject);
        }

        int[] maximumConcurrencyByCategory = new int[16];
        int[] maximumBatchSizeByCategory = new int[16];
        // Concurrency comes from the delegate and batch size from the syncer itself, so aliased
        // slots such as 3 and 8 report the batch size of the same instance.
        for (int i = 0; i < syncers.length; ++i) {
            maximumConcurrencyByCategory[i] = delegate.getMaximumConcurrencyForCategory(i);
            maximumBatchSizeByCategory[i] = syncers[i].supportedBatchSize();
        }

        long[] accountFolderIds = objectStore.getDatabase().selectObjectsOfTypeUnderParent(17, 2L);
        SparseArray<StoredObject> accountFolders = StateUtil.loadObjectMap(objectStore, accountFolderIds, false);
        stateStore.dispatch(new SyncActions.Initialize(syncsByParentBuilder.build(),
                objectsUpdatingAlbumRootRevisionByParentId, maximumConcurrencyByCategory,
                maximumBatchSizeByCategory, accountFolders,
                SettingObject.getBoolean(objectStore, 1460L, false)));

        // persisted day stats
        SettingObject settingObject = (SettingObject) objectStore.getObject(1410L);
        // Without the persisted setting, the fresh DayStatsService keeps its initial state and no
        // update action is dispatched.
        if (settingObject != null) {
            dayStatsService.setDayStats(settingObject.value);
            stateStore.dispatch(dayStatsService.createUpdateAction());
        }
    }

    /**
     * Calls initialize() on every slot, so each aliased instance (slots 3–7 and 8–12) receives it
     * twice. ServiceWasStarted is dispatched in the continuation of the combined result, after all
     * of these tasks complete.
     */
    public AsyncResult startService() {
        List<AsyncResult<Void>> tasks = new ArrayList<>();
        for (AbstractSyncer syncer : syncers) {
            tasks.add(syncer.initialize());
        }
        return AsyncResult.all(tasks).then(o -> {
            stateStore.dispatch(new SyncActions.ServiceWasStarted());
            return null;
        });
    }

    /**
     * Runs in a fixed order. First it dispatches StopSyncPermanently on the UI executor. Then,
     * directly on the completing thread, it cancels every scheduled operation's token and shuts
     * down every syncer slot. Finally, on the thread pool, it blocks for up to 5 seconds waiting
     * for the scheduled counts to drain.
     */
    public AsyncResult stopService() {
        return AsyncResult.onExecutorAsync(uiThreadExecutor, () -> {
            stateStore.dispatch(new SyncActions.StopSyncPermanently());
            return AsyncResult.of(null);
        }).thenAsync(o -> {
            SyncState syncState = stateStore.getState().sync;
            for (SyncState.ScheduledOpEntry scheduledOp : syncState.scheduledOperationsById.values()) {
                scheduledOp.ct.cancel();
            }
            List<AsyncResult<Void>> tasks = new ArrayList<>();
            for (AbstractSyncer syncer : syncers) {
                tasks.add(syncer.shutdown());
            }
            return AsyncResult.all(tasks);
        }, SynchronousExecutor.instance).then(o -> {
            // This wait blocks by polling with sleeps, which is why it is placed on the thread
            // pool rather than the UI executor.
            waitUntilAllDone(5);
            return null;
        }, threadPoolExecutor);
    }

    /**
     * Blocks the caller until category 1 (the slot filled by AlbumUpsyncer) has no scheduled
     * operations, or until the timeout.
     */
    public void waitUntilAlbumsDone(double timeoutSeconds) {
        waitUntilFalse(timeoutSeconds, () -> stateStore.getState().sync.scheduledOperationCountsByCategory[1] > 0);
    }

    /**
     * Blocks until all 16 categories report zero scheduled operations or the timeout passes;
     * either way it returns normally.
     */
    public void waitUntilAllDone(double timeoutSeconds) {
        waitUntilFalse(timeoutSeconds, () -> {
            SyncState sync = stateStore.getState().sync;
            for (int i = 0; i < 16; ++i) {
                if (sync.scheduledOperationCountsByCategory[i] > 0)
                    return true;
            }
            return false;
        });
    }

    /**
     * Polls every 100 ms and returns once the check is false for enough consecutive polls; any
     * true result resets the streak. Outside tests, 20 polls are needed, so even an already idle
     * check takes about 1.9 s (20 polls, 19 sleeps). On timeout it returns silently, giving the
     * caller no indication.
     */
    private void waitUntilFalse(double timeoutSeconds, BoolFunc check) {
        try {
            long timeLimit = System.currentTimeMillis() + (long) (timeoutSeconds * 1000);
            // the check has to be false for several consecutive polls before we consider it done
            int iterationsToDeclareDone = platformDelegate.isRunningTests() ? 2 : 20;
            int iterationsTillDone = 0;
            while (System.currentTimeMillis() < timeLimit) {
                if (check.call()) {
                    iterationsTillDone = 0;
                } else {
                    ++iterationsTillDone;
                }
                if (iterationsTillDone == iterationsToDeclareDone)
                    break;
                Thread.sleep(100);
            }
        } catch (Throwable e) {
            // rethrow lets the checked InterruptedException from Thread.sleep propagate unchanged
            // without declaring it.
            throw rethrow(e);
        }
    }

    /**
     * Deletes every persisted type-8 object in one transaction; the state store is not touched
     * here.
     */
    public AsyncResult reset() {
        return objectStore.runTransactionOnExecutor(() -> {
            for (long syncId : objectStore.getDatabase().selectIdsForObjectsOfType(8)) {
                objectStore.deleteObject(syncId);
            }
            return null;
        }, "Resetting SyncService");
    }

    @Override
    public void updateOperationProgress(long objectId, double progress) {
        stateStore.dispatch(new SyncActions.UpdateOperationProgress(objectId, progress));
        // Every progress report may also trigger the one-time mobile-upload notice.
        maybeDisplayMobileNetworkUploadingInfoPopup(objectId);
    }

    /**
     * Acts only on a mobile connection, only while setting 1430 is still true, and only for
     * objects dirty in category 6 or 11 (the uploader slots). It writes 1430 as false so the
     * notice is shown once, and the write's result is ignored.
     */
    private void maybeDisplayMobileNetworkUploadingInfoPopup(long objectId) {
        if (platformDelegate.getNetworkConnection() != NetworkConnectionType.MOBILE)
            return;
        if (!stateStore.getState().settings.getSettingAsBoolean(1430L, false))
            return;
        if (stateStore.getState().sync.dirtyObjectsByIdByCategory[11].containsKey(objectId)
                || stateStore.getState().sync.dirtyObjectsByIdByCategory[6].containsKey(objectId)) {
            settingsService.storeSetting(1430L, Boolean.toString(false)).ignore();
            stateStore.dispatch(new SyncActions.DisplayMobileNetworkUploadingInfoPopup());
        }
    }


    @Override
    public void batchOperationWasFinished(int category, long[] objectIds, int errorCode, AbstractSyncer.TransactionRunnable transactionRunnable) {
        objectStore.runTransactionOnExecutor(() -> {
            // A mutable copy is needed because the captured parameter cannot be reassigned inside
            // the lambda.
            int resultCode = errorCode;
            try {
                handleResult(category, objectIds, resultCode);
            } catch (Exception e) {
                Logger.exception(e, "error handling operation result");
            }
            try {
                transactionRunnable.run();
            } catch (Exception e) {
                Logger.exception(e, "error applying effect of sync operation");
                // A reported success is turned into error 1 when its effect could not be applied,
                // so the object is not recorded as synced.
                if (resultCode == 0) {
                    resultCode = 1;
                }
            } finally {
                if (category != 7 && category != 12)
                    stateStore.dispatch(new SyncActions.ClearOperationProgress(objectIds));
                stateStore.dispatch(new SyncActions.OperationFinished(objectIds, resultCode));
                for (long objectId : objectIds) {
                    SyncObject.operationFinished(category, objectStore, objectId, resultCode);
                }
            }
            return null;
        }, "Trying to call runnable applying effect of sync operation").logException("error running transaction applying effect of sync operation");
    }

    /**
     * Called from handleResult inside the finishing transaction, so the persisted setting 1410 is
     * written as part of that transaction before the state update is dispatched.
     */
    private void updateDayStats(int errorCode) {
        dayStatsService.addResult(errorCode);
        SettingObject.updateSetting(objectStore, 1410L, dayStatsService.serializeDayStats());
        stateStore.dispatch(dayStatsService.createUpdateAction());
    }

    /**
     * Day stats cover only categories 8, 9 and 11. A failure is counted when the first object has
     * no sync record or its lastFinishTime is before the start of today, so an object already
     * finished earlier today is not counted again. Successes count only for category 11. Logging,
     * analytics and notifications then run later on the thread pool, outside the transaction.
     */
    private void handleResult(int category, long[] objectIds, int errorCode) {
        if (category == 11 ||
                category == 9 ||
                category == 8) {
            if (errorCode != 0) {
                SyncObject sync = stateStore.getState().sync.syncsByParent.get(objectIds[0]);
                if (sync == null || sync.lastFinishTime < dayStatsService.calcSecondsSinceEpochForToday()) {
                    updateDayStats(errorCode);
                }
            } else if (category == 11) {
                updateDayStats(0);
            }
        }

        threadPoolExecutor.execute(() -> {
            try {
                if (errorCode != 0) {
                    // Error code 11 is still handled below but is not logged as an error.
                    if (errorCode != 11) {
                        Logger.error("Operation was finished with error code " + errorCode);
                    }
                    try {
                        maybeRegisterBatteryOptimizationModeLimitation(errorCode);
                        // Upload-failure analytics use categories 3, 4 and 6 only; failures in
                        // their aliases 8, 9 and 11 are not reported here.
                        if (category == 6 || category == 4 || category == 3) {
                            analytics.fileUploadFailed(errorCode);
                        }
                    } catch (Exception ex) {
                        Logger.exception(ex, "error handling operation error");
                    }
                }
                // This runs for categories 9 and 11 whether or not the operation failed.
                if (category == 11 || category == 9)
                    try {
                        maybeIssueBackgroundUploadingNotification();
                    } catch (Exception ex) {
                        Logger.exception(ex, "Failed to attempt to issue a background upload notification!");
                    }
            } catch (Exception e) {
                Logger.exception(e, "error handling operation result");
            }
        });
    }

    /**
     * Notifies only while the app is in the background and a background start time has been
     * recorded (0 means none). The delay in hours comes from variable 20100; for example, with 3
     * hours and a background time of T, the notice fires on the first result after T + 10800 s.
     * Resetting the time to 0 afterwards limits it to one notice per background period.
     */
    private void maybeIssueBackgroundUploadingNotification() {
        if (lifecycleManager.isAppCurrentlyInForeground()) return;

        long lastTimeInSeconds = appSettingsService.getLong("lastWentToBackgroundTime", 0);
        if (lastTimeInSeconds == 0) return;

        long hours = stateStore.getState().settings.getVariableAsInt(20100L);
        long timeToNotify = lastTimeInSeconds + TimeUnit.HOURS.toSeconds(hours);
        long currentTimeInSeconds = TimeUtil.currentTimeInSecondsAsLong();
        if (currentTimeInSeconds > timeToNotify) {
            Message message = MessageResolver.of(Messages.BACKGROUND_BACKUP);
            NotificationService.NotificationProps notificationProps = new NotificationService.NotificationProps(
                    message.getFromContext("channel").toString(),
                    message.getFromContext("identifier").toString(),
                    message.title,
                    message.body,
                    null,
                    null,
                    0L,
                    TimeUtil.currentTimeInSecondsAsLong());
            notificationService.sendNotification(notificationProps);
            resetLastWentToBackgroundTime();
        }
    }

    /**
     * Controls card 5017 (trigger id 119). It dismisses the card right away when setting 1130 is
     * off, power status is 0 and the TUTORIAL_LATER group is at most 1; that early return leaves
     * lastTimelinePendingUploadCount unchanged. With more than 50 pending timeline uploads, the
     * card is triggered if 1130 is on and timeline uploads are active, or if the previous count
     * was above 0. For example, 60 then 80 pending with 1130 off: the second call triggers because
     * the stored 60 is above 0.
     */
    private void maybeIssuePowerConnectionCard(SyncSelectors.SyncPlan syncPlan) {
        SettingsState settingsState = stateStore.getState().settings;
        boolean optimizeUploadSpeedCardState = settingsState.getSettingAsBoolean(1130L);
        boolean tutorialLaterVisuals = settingsState.getClientExperimentGroup(ClientExperiment.TUTORIAL_LATER) > 1;
        if (!optimizeUploadSpeedCardState && platformDelegate.getPowerStatus() == 0 && !tutorialLaterVisuals) {
            cardService.dismissCardObject(5017L);
            return;
        }

        int timelinePendingUploadCount = syncPlan.calcTimelinePendingUploadCount();
        if (timelinePendingUploadCount > 50) {
            if ((optimizeUploadSpeedCardState && syncPlan.hasAnyActiveTimelineUploads())
                    || lastTimelinePendingUploadCount > 0) {
                // Checking isTriggered first avoids triggering the card again; the check is
                // asynchronous and a failure is only logged.
                cardService.isTriggered(119)
                        .then(isTriggered -> {
                            if (!isTriggered)
                                cardService.trigger(119);
                            return null;
                        })
                        .logException("Failed to check whether Optimize upload speed card is on!");
            } else {
                cardService.dismissCardObject(5017L);
            }
        } else if (!tutorialLaterVisuals) {
            cardService.dismissCardObject(5017L);
        }
        lastTimelinePendingUploadCount = timelinePendingUploadCount;
    }

    private void resetLastWentToBackgroundTime() {
        appSettingsService.edit()
                .setLong("lastWentToBackgroundTime", 0)
                .commit();
    }

    @Override
    public void registerScheduledOperation(long objectId, int category, CancellationToken ct) {
        stateStore.dispatch(new SyncActions.ScheduleOperation(category, new long[]{objectId}, ct));
    }

    @Override
    public CancellationToken getCancellationTokenForObject(long objectId) {
        SyncState.ScheduledOpEntry entry = stateStore.getState().sync.scheduledOperationsById.get(objectId);
        if (entry != null)
            return entry.ct;
        else
            return CancellationToken.none;
    }

    @Override
    public boolean allowMobileUpload(FileObject f) {
        if (f.isManualUpload()) {
            return true;
        }
        SettingsState settings = stateStore.getState().settings;
        if (f.isMissingGroupItem()) {
            return settings.getSettingAsBoolean(1053L);
        } else {
            boolean mobileTransfersAllowed = settings.getSettingAsBoolean(1050L);
            if (!mobileTransfersAllowed) {
                return false;
            } else {
                if (f.isVideo()) {
                    if (f.getGroupType() == 2) {
                        return true;
                    } else {
                        return settings.getSettingAsBoolean(1052L);
                    }
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * These accessors give each syncer the services this class was built with.
     */
    @Override
    public ObjectStore getObjectStore() {
        return objectStore;
    }

    @Override
    public StateStore getStateStore() {
        return stateStore;
    }

    @Override
    public AssetStore getAssetStore() {
        return assetStore;
    }

    @Override
    public ApiClientFactory getApiClientFactory() {
        return apiClientFactory;
    }

    @Override
    public Executor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    @Override
    public ChecksummerFactory getChecksummerFactory() {
        return checksummerFactory;
    }

    @Override
    public PlatformDelegate getPlatformDelegate() {
        return platformDelegate;
    }

    @Override
    public CardService getCardService() {
        return cardService;
    }

    @Override
    public AppSettingsService getAppSettingsService() {
        return appSettingsService;
    }

    @Override
    public LifecycleManager getLifecycleManager() {
        return lifecycleManager;
    }

    @Override
    public FileCleaner getFileCleaner() {
        return fileCleaner;
    }

    @Override
    public Analytics getAnalytics() {
        return analytics;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        SyncSelectors.SyncPlan syncPlan = context.select(SyncSelectors.syncPlanSelector);
        SyncSelectors.SyncPlan prevSyncPlan = context.selectPrev(SyncSelectors.syncPlanSelector);

        if (context.selectPrev(this) != null && prevSyncPlan == syncPlan) {
            return UpdateCoordinator.noop;
        }

        if (prevSyncPlan != null) {
            if (syncPlan.syncConditions.isAboveTimelineChecksumInhibitionLimit && !prevSyncPlan.syncConditions.isAboveTimelineChecksumInhibitionLimit) {
                Logger.debug("Checksumming inhibited because enough timeline files are pending upload or dedup");
            }
            if (syncPlan.syncConditions.isAboveAlbumChecksumInhibitionLimit && !prevSyncPlan.syncConditions.isAboveAlbumChecksumInhibitionLimit) {
                Logger.debug("Checksumming inhibited because enough album files are pending upload or dedup");
            }
        }

        return () -> {
            try {
                actOnSyncPlan(syncPlan);
            } catch (Exception e) {
                Logger.exception(e, "error acting on sync plan");
            }

            try {
                // periodically update day stats
                double currentTime = syncPlan.timeInSeconds;
                // Refreshes at most once per 300 s of plan time, and only when this runnable runs.
                if (currentTime - lastDayStatsUpdate > 300) {
                    lastDayStatsUpdate = currentTime;
                    dayStatsService.updateDays();
                    stateStore.dispatch(dayStatsService.createUpdateAction());
                }
            } catch (Exception e) {
                Logger.exception(e, "error updating day stats");
            }
        };
    }

    /**
     * Applies its guards in order: nothing to do, stale generation, throttle, permanent stop. The
     * throttle skips a plan when the finished count is unchanged and plan time is below
     * lastScheduleTime + interval; for example, with the last pass at 100.0 and an interval of 1,
     * time 100.5 is skipped and 101.0 proceeds. Any early return also skips the card logic and
     * bookkeeping at the end.
     */
    private void actOnSyncPlan(SyncSelectors.SyncPlan syncPlan) {
        if (!syncPlan.hasAnythingToDo)
            return;

        SyncState syncState = syncPlan.syncState;
        int generation = syncState.generation;
        if (generation < minSyncGeneration) {
            Logger.info("actOnSyncPlan: generation(" + generation + ") < minSyncGeneration(" + minSyncGeneration + ")");
            return;
        }
        int finishedOpCount = syncState.finishedOperationCount;
        double thisTimeInSeconds = syncPlan.timeInSeconds;
        if (finishedOpCount == lastFinishedOperationCount &&
                thisTimeInSeconds < lastScheduleTime + minInactiveSchedulingInterval) {
            Logger.info("actOnSyncPlan: finishedOperationCount:" + finishedOpCount + ", timeInSeconds:" + thisTimeInSeconds + ", lastScheduleTime:" + lastScheduleTime + ", minInactiveSchedulingInterval:" + minInactiveSchedulingInterval);
            return;
        }
        // This reads the live state rather than the plan's snapshot, so a stop dispatched after
        // the plan was computed still prevents scheduling.
        if (stateStore.getState().sync.isPermanentlyStopped) {
            Logger.info("actOnSyncPlan: permanently stopped");
            return;
        }

        // Cancellation happens before new batches are scheduled.
        for (SyncState.ScheduledOpEntry scheduledOp : syncPlan.operationsToCancel) {
            scheduledOp.ct.cancel();
        }

        if (syncPlan.hasOperationsToStart) {
            // Batches are scheduled category by category in ascending order. An exception from
            // scheduleBatch leaves this loop and skips the remaining batches and the bookkeeping
            // below.
            for (int category = 0; category < 16; category++) {
                List<List<StoredObject>> batchesToStart = syncPlan.batchesToStartByCategory[category];
                for (List<StoredObject> batch : batchesToStart) {
                    int size = batch.size();
                    Logger.info("actOnSyncPlan: scheduling batch for category " + category + " with " + size + " objects");
                    scheduleBatch(category, batch, syncPlan);
                }
            }
            // Diagnostic logging when no timeline upload (category 11) batch started. It reports
            // non-zero object counts per status and flags statuses 2–9 as in dedup; spamProtected
            // logging is keyed by the given array.
            if (syncPlan.batchesToStartByCategory[11].isEmpty()) {
                int[] counts = syncPlan.objectCountsByCategoryByStatus[11];
                boolean inDedup = false;
                List<String> messages = new ArrayList<>();
                for (int status = 0; status < 16; status++) {
                    int count = counts[status];
                    if (count > 0) {
                        messages.add("actOnSyncPlan: timeline file upload object count for status " + status + ": " + count);
                        if (status >= 2 && status < 10)
                            inDedup = true;
                    }
                }
                if (messages.isEmpty()) {
                    Logger.spamProtected(new Object[]{"actOnSyncPlan: no timeline status"}, "actOnSyncPlan: no timeline file upload object counts to report");
                } else {
                    Logger.spamProtected(new Object[]{"actOnSyncPlan timelineFileUploadStatus", inDedup}, messages.toArray(new String[]{}));
                }
            }
        }

        // Raising the floor to the plan's own generation keeps an older plan from being acted on
        // later; scheduleBatch may already have raised it further.
        int minGeneration = syncPlan.syncState.generation;
        if (minGeneration > minSyncGeneration)
            minSyncGeneration = minGeneration;

        maybeIssuePowerConnectionCard(syncPlan);
        // Recorded only after a pass that got past every guard, and the throttle compares against
        // these values.
        lastScheduleTime = syncPlan.timeInSeconds;
        lastFinishedOperationCount = syncPlan.syncState.finishedOperationCount;
    }

    /**
     * Rejects batches larger than the category syncer's supported size by throwing. If any object
     * is not ready to schedule, an event (type 18) quietly drops the whole batch with nothing
     * dispatched, and any other type throws. Otherwise it registers the batch with a new token and
     * starts it on the thread pool.
     */
    private void scheduleBatch(int category, List<StoredObject> objects, SyncSelectors.SyncPlan syncPlan) {
        int batchSize = objects.size();
        if (batchSize > syncers[category].supportedBatchSize()) {
            throw new RuntimeException("max supported batch size exceeded: " + batchSize);
        }

        long[] objectIds = new long[batchSize];
        for (int i = 0; i < batchSize; ++i) {
            StoredObject object = objects.get(i);
            if (syncPlan.calculator.getSchedulingStatus(object) != 0)
                if (object.getObjectType() == 18)
                    return;
                else
                    throw new RuntimeException("only expecting event objects to be scheduled when not ready");
            objectIds[i] = object.id;
        }
        CancellationToken ct = new CancellationToken();
        // dispatch returns the new state; taking its generation as the floor means plans derived
        // from state before this registration are ignored.
        int generation = stateStore.dispatch(new SyncActions.ScheduleOperation(category, objectIds, ct)).sync.generation;
        if (generation > minSyncGeneration)
            minSyncGeneration = generation;

        // The category is passed through because one aliased syncer instance serves two
        // categories.
        threadPoolExecutor.execute(() -> runBatchOperation(category, objects, ct));
    }

    /**
     * Exceptions while starting are only logged; nothing here reports the batch as finished.
     */
    private void runBatchOperation(int category, List<StoredObject> objects, CancellationToken ct) {
        try {
            syncers[category].startBatchOperation(category, objects, ct);
        } catch (Exception e) {
            Logger.exception(e, "error starting sync operation");
        }
    }

    /**
     * Only records the event in state; any resulting work comes from the next sync plan.
     */
    public void pushMessageReceived() {
        stateStore.dispatch(new SyncActions.PushMessageReceived());
    }

    /**
     * Stores the current time once: only for an intermittent network error while in
     * battery-optimization mode, and only if no time is stored yet (0 means none).
     */
    private void maybeRegisterBatteryOptimizationModeLimitation(int errorCode) {
        if (isIntermittentNetworkError(errorCode) && platformDelegate.isAppInBatteryOptimizationMode() && !isLastBatteryOptimizationModeLimitationTimeRegistered()) {
            appSettingsService.edit()
                    .setLong("lastBatteryOptimizationModeLimitationTime", TimeUtil.currentTimeInSecondsAsLong())
                    .commit();
        }
    }

    /**
     * Error code 2 counts as intermittent only while the app is in the background; in the
     * foreground it is logged and treated as not intermittent.
     */
    private boolean isIntermittentNetworkError(int errorCode) {
        if (errorCode == 2) {
            if (!lifecycleManager.isAppCurrentlyInForeground()) {
                Logger.info("Capture is in intermittent network error in background!");
                return true;
            } else {
                Logger.info("Capture is in intermittent network error in foreground!");
            }
        }
        return false;
    }

    private boolean isLastBatteryOptimizationModeLimitationTimeRegistered() {
        long lastBatteryOptimizationModeLimitationTime = appSettingsService.getLong("lastBatteryOptimizationModeLimitationTime", 0);
        Logger.info("Last registered battery optimization mode limitation time: " + lastBatteryOptimizationModeLimitationTime);
        return lastBatteryOptimizationModeLimitationTime != 0;
    }

    public AsyncResult setDeviceFolderShouldBeSynced(long objectId, boolean shouldBeSynced) {
        return objectStore.runTransactionOnExecutor(() -> {
            objectStore.modifyObject(objectId, object ->
                    DeviceFolderObject.setShouldBeSynced(objectStore, (DeviceFolderObject) object, shouldBeSynced));
            return null;
        }, "Setting device folder should be synced");
    }

    /**
     * The unchecked cast to a type parameter lets a checked exception be thrown without being
     * declared. The RuntimeException return type only lets callers write "throw rethrow(e)"; the
     * method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Condition polled by waitUntilFalse; true means still busy.
     */
    interface BoolFunc {
        public boolean call();
    }

    /**
     * Supplied by the platform. It sets the concurrency limit per category and builds the uploader
     * (slots 6 and 11) and the downloader (slots 7 and 12).
     */
    public interface Delegate {
        int getMaximumConcurrencyForCategory(int category);

        AbstractSyncer createFileUploader(AbstractSyncer.Delegate serviceDelegate);

        AbstractSyncer createFileDownloader(AbstractSyncer.Delegate delegate);
    }
}
