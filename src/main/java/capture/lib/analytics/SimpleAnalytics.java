/*
 * Collects the app's analytics and sends it on. Tagged events are merged with global parameters
 * and passed to the tracker on a dedicated executor, and engagement events are counted into
 * distinct engaged days. At most one event context is open at a time. Object-store changes become
 * photo, file-upload and card events. Derived state yields a Runnable that applies the tracker id,
 * the enabled flag, user attributes, global parameters and backend properties. A running-time
 * aggregator records when the app ran, persists its state to app settings and uploads intervals
 * through its delegate.
 */
package capture.lib.analytics;

import capture.lib.LifecycleManager;
import capture.lib.json.JsonReaderFactory;
import capture.lib.json.JsonUtil;
import capture.lib.json.JsonWriterFactory;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.state.AccountState;
import capture.lib.state.AlbumsState;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.SyncState;
import capture.lib.state.TimeState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.SyncSelectors;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.util.MathUtil;
import capture.lib.util.MiscUtil;
import capture.lib.util.Pair;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.onboarding.LoginHelper;
import capture.lib.views.settings.DeviceFoldersBinder;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Fields such as analyticsId, currAnalyticsEnabled and currentUserAttributes are written inside
 * the Runnable from selectDerivedState. lastEngagementEvent is written inside executor tasks. Only
 * globalEventParams is guarded by a lock.
 */
public class SimpleAnalytics implements AnalyticsEvent, Analytics, LifecycleManager.Listener {
    private final StateStore stateStore;
    private final PlatformDelegate platformDelegate;
    private final AppSettingsService appSettingsService;
    private final AnalyticsTracker tracker;
    private final Executor analyticsExecutor;
    private final BackendAnalytics backendAnalytics;
    /**
     * Last analytics id handed to the tracker; it starts null, so the first non-null id from
     * settings is always pushed.
     */
    private String analyticsId;
    /**
     * Starts false, so a first derived state with analytics disabled sends nothing to the tracker,
     * while an enabled one sends true once.
     */
    private boolean currAnalyticsEnabled = false;
    private String filesDir;
    /**
     * Attributes last sent to the tracker; it is null until the first significant change, and that
     * null is what hasChangedSignificantlyFrom receives the first time.
     */
    private UserAttributeContainer currentUserAttributes;
    /**
     * Set by moveToState and reset to null by exitCurrentState.
     */
    private String currentState;
    private RunningStatsAggregator runningStatsAggregator;
    /**
     * Most recent engagement event since the last background transition; while non-null, moving to
     * background emits one "Engaged user" event and clears it.
     */
    private String lastEngagementEvent;
    /**
     * The single open context; beginContext replaces it after committing the previous one.
     */
    private AnalyticsEventContext activeContext;
    /**
     * Shared fallback returned by getContext when no matching context is open; the shown code
     * never commits it.
     */
    private AnalyticsEventContext dummyContext;

    private final Object globalEventParamsLock = new Object();
    /**
     * Always replaced as a whole immutable map under the lock, so a reader holds a consistent
     * snapshot; it starts empty until settings and device state are first applied.
     */
    private ImmutableMap globalEventParams = ImmutableMap.of();
    /**
     * Twenty-four hours converted to seconds by TimeUtil, used when app settings hold no override.
     */
    public static final double DEFAULT_DELAY_BEFORE_SENDING_LOST_UNLIMITED_STORAGE_EVENT =
            TimeUtil.timeInSeconds(24, TimeUnit.HOURS);

    /**
     * This delay is added to the lost-unlimited-storage time in selectDerivedState, so the event
     * waits at least this many seconds after that time.
     */
    private double getDelayBeforeSendingLostUnlimitedStorageEvent() {
        return appSettingsService.getDouble(
                "delayBeforeSendingLostUnlimitedStorageEvent",
                DEFAULT_DELAY_BEFORE_SENDING_LOST_UNLIMITED_STORAGE_EVENT);
    }

    /**
     * The threadPoolExecutor is used only for interval uploads, and the JSON factories only to
     * persist and restore the aggregator state. The aggregator is built first and then filled from
     * any saved string.
     */
    public SimpleAnalytics(StateStore stateStore, PlatformDelegate platformDelegate,
                           LifecycleManager lifecycleManager,
                           AppSettingsService appSettingsService,
                           AnalyticsTracker tracker,
                           Executor analyticsExecutor,
                           Executor threadPoolExecutor,
                           ApiClientFactory apiClientFactory,
                           JsonWriterFactory jsonWriterFactory,
                           JsonReaderFactory jsonReaderFactory,
                           BackendAnalytics backendAnalytics) {
        this.stateStore = stateStore;
        this.platformDelegate = platformDelegate;
        lifecycleManager.addListener(this);
        this.appSettingsService = appSettingsService;
        this.tracker = tracker;
        this.analyticsExecutor = analyticsExecutor;
        this.backendAnalytics = backendAnalytics;
        this.filesDir = platformDelegate.getFilesDir().getAbsolutePath();

        // The aggregator calls back through this delegate to upload intervals and to save its own
        // state.
        RunningStatsAggregator.Delegate runningStatsDelegate = new RunningStatsAggregator.Delegate() {
            @Override
            public AsyncResult uploadIntervals(List intervals) {
                // The upload runs on the thread pool, not on the analytics executor, and resolves
                // to a boolean outcome.
                return AsyncResult.onExecutor(threadPoolExecutor, () -> {
                    State state = stateStore.getState();

                    // With the feature off this reports true without uploading, whereas the
                    // logged-out and offline branches report false.
                    if (!state.settings.featureFlags.hasFeature("run_time_statistics")) {
                        return true;
                    }

                    if (!state.settings.isLoggedIn()) {
                        return false;
                    }

                    if (!state.device.hasNetwork()) {
                        return false;
                    }

                    // Exceptions thrown here are not caught inside this lambda.
                    apiClientFactory.createAccountApiClient().uploadRunIntervals(
                            intervals, platformDelegate.getDeviceId());

                    return true;
                });
            }

            @Override
            public void persistState(RunningStatsAggregator aggregator) {
                // Every failure is caught and only logged, so a failed write leaves the previously
                // saved string in place.
                try {
                    State state = stateStore.getState();
                    // Nothing is saved while the feature flag is off, even when persistState(true)
                    // forces a save.
                    if (!state.settings.featureFlags.hasFeature("run_time_statistics")) {
                        return;
                    }
                    // The serialized bytes are decoded as UTF-8 and stored as a string; the
                    // constructor reverses this with getBytes in UTF-8 before parsing.
                    byte[] stateBytes = JsonUtil.withWriter(jsonWriterFactory, aggregator::serializeState);
                    String stateString = new String(stateBytes, StandardCharsets.UTF_8);
                    appSettingsService.edit().setString("runningTimeStatsAggregatorState", stateString).apply();
                } catch (Exception e) {
                    Logger.exception(e, "error persisting running time aggregator state");
                }
            }
        };

        runningStatsAggregator = new RunningStatsAggregator(3600, 3,
                runningStatsDelegate);

        try {
            // A missing key leaves the aggregator as freshly constructed; parse or load errors are
            // logged and construction continues.
            String persistedState = appSettingsService.getString("runningTimeStatsAggregatorState", null);
            if (persistedState != null) {
                byte[] persistedStateBytes = persistedState.getBytes(StandardCharsets.UTF_8);
                runningStatsAggregator.loadFromState(JsonUtil.parseObject(
                        jsonReaderFactory.createJsonReader(new ByteArrayInputStream(persistedStateBytes))));
            }
        } catch (Exception e) {
            Logger.exception(e, "error loading running time aggregator state");
        }
    }

    private ImmutableMap getGlobalEventParameters() {
        // The lock only guards reading the reference; the map itself is immutable, so callers can
        // use it after the lock is released.
        synchronized (globalEventParamsLock) {
            return globalEventParams;
        }
    }

    @Override
    public void tag(String eventName, ImmutableMap parameters) {
        doTrackEventAsync(eventName, parameters)
                .logException("Error tracking event " + eventName);
    }

    @Override
    public void tagOncePerInstall(String eventName, ImmutableMap parameters) {
        // The name is stored in the set before tagging, so a second call with the same name
        // returns early even if the first tracking failed.
        Set<String> keysAppTracked = appSettingsService.getStringSet("brazeEventsTrackedOncePerInstall",
                new HashSet<String>());
        if (keysAppTracked.contains(eventName)) {
            return;
        }

        keysAppTracked.add(eventName);
        appSettingsService.edit().setStringSet("brazeEventsTrackedOncePerInstall", keysAppTracked).apply();
        tag(eventName, parameters);
    }

    @Override
    public void tagOncePerLogin(String eventName, ImmutableMap parameters) {
        // Same scheme as tagOncePerInstall but under a separate settings key, so a name can be
        // tagged once under each key.
        Set<String> keysAppTracked = appSettingsService.getStringSet("brazeEventsTrackedOncePerLogin",
                new HashSet<String>());
        if (keysAppTracked.contains(eventName)) {
            return;
        }

        keysAppTracked.add(eventName);
        appSettingsService.edit().setStringSet("brazeEventsTrackedOncePerLogin", keysAppTracked).apply();
        tag(eventName, parameters);
    }

    @Override
    public void tagNotificationReceived() {
        // Forces a running-stats record at the current time, using the device state as it stands
        // now.
        recordThatWeRanAtTime(TimeUtil.currentTimeSeconds(), true, stateStore.getState().device);
    }

    @Override
    public void persistState() {
        // Passes true so the aggregator is asked to save now.
        runningStatsAggregator.maybePersistState(true);
    }

    @Override
    public BackendAnalytics backend() {
        return backendAnalytics;
    }

    @Override
    public AsyncResult runAsync(Callable callable) {
        // Shares the executor used for event tracking.
        return AsyncResult.onExecutor(analyticsExecutor, callable);
    }

    /**
     * Resolves to null once the event has been handed to the tracker.
     */
    AsyncResult doTrackEventAsync(String eventName, ImmutableMap parameters) {
        return AsyncResult.onExecutor(analyticsExecutor, () -> {
            doTrackEvent(eventName, parameters);
            return null;
        });
    }

    private void doTrackEvent(String eventName, ImmutableMap parameters) {
        // Steps run in order: store the foreground time, handle engagement (which may track
        // "Engaged user" before this event), then merge parameters and track.
        if ("App moved to foreground".equals(eventName)) {
            appSettingsService.edit().setLong("lastForegroundTime", TimeUtil.currentTimeInSecondsAsLong()).apply();
        }

        keepOrTrackEngagementEvent(eventName);

        Map allParameters;
        // Call-site parameters override global keys of the same name; for example, a global
        // "Connection type" of WIFI is replaced by a caller's "Connection type". A null map passes
        // the global map through unchanged.
        if (parameters != null) {
            allParameters = new HashMap(getGlobalEventParameters());
            allParameters.putAll(parameters);
        } else {
            allParameters = getGlobalEventParameters();
        }

        tracker.trackAnalyticsEvent(eventName, allParameters);
    }

    private void keepOrTrackEngagementEvent(String eventName) {
        if (MiscUtil.anyOf(eventName, Analytics.ENGAGEMENT_EVENTS)) {
            lastEngagementEvent = eventName;
            // A seconds-based timestamp, stored below as lastEngagedTime; a missing
            // lastEngagedTime defaults to 0.
            long timeMillis = TimeUtil.currentTimeInSecondsAsLong();

            // Count a new distinct engaged day only while setting 1560 is off.
            if (!stateStore.getState().settings.getSettingAsBoolean(1560L, false)
                    && !TimeUtil.areTimestampsSameDay(appSettingsService.getLong("lastEngagedTime", 0), timeMillis)) {
                // Example: if the last engagement was yesterday and the count is 5, the first
                // engagement today stores 6; later engagements today leave it at 6.
                long distinctEngagedDays = appSettingsService.getLong("distinctEngagedDays", 0);
                appSettingsService.edit().setLong("distinctEngagedDays", distinctEngagedDays + 1).apply();
                Logger.info("Distinct engaged days: " + (distinctEngagedDays + 1));
            }

            // lastEngagedTime is updated on every engagement event, whatever that setting holds.
            appSettingsService.edit().setLong("lastEngagedTime", timeMillis).apply();
        } else if ("App moved to background".equals(eventName) && lastEngagementEvent != null) {
            // The "Engaged user" event is tracked, and the backend notified, before the background
            // event itself, through a nested doTrackEvent call.
            doTrackEvent("Engaged user", ImmutableMap.of("Last engagement event", lastEngagementEvent));
            backend().engagedUser(lastEngagementEvent);
            lastEngagementEvent = null;
        }
    }

    @Override
    public AnalyticsEventContext beginContext(ContextEvent event) {
        if (activeContextIsOfType(event)) {
            return activeContext;
        }

        // Commit the previous context before starting a new one.
        commitActiveContext(event.name);

        activeContext = new AnalyticsEventContext(event);

        return activeContext;
    }

    /**
     * The EXIT value is filled in only when none was set, so an exit recorded earlier is kept. The
     * context is committed back through this object.
     */
    public void commitActiveContext(String currentState) {
        if (activeContext != null) {
            if (activeContext.stringValue(ContextEvent.Summary.EXIT) == null) {
                activeContext.set(ContextEvent.Summary.EXIT, currentState);
            }
            activeContext.commit(this);
        }
    }

    @Override
    public void moveToState(String state) {
        if (state == currentState) {
            return;
        }
        currentState = state;
    }

    @Override
    public void exitCurrentState() {
        currentState = null;
    }

    @Override
    public AnalyticsEventContext getContext(ContextEvent event) {
        if (activeContextIsOfType(event)) {
            return activeContext;
        }

        return getDummyContext();
    }

    private boolean activeContextIsOfType(ContextEvent event) {
        // Both beginContext and getContext pass through here, so both reject a null event.
        if (event == null) {
            throw new IllegalArgumentException("not a valid event context name");
        }

        return activeContext != null && activeContext.isOfType(event);
    }

    private AnalyticsEventContext getDummyContext() {
        if (dummyContext == null) {
            // Created once with a null event and reused for every later miss.
            dummyContext = new AnalyticsEventContext(null);
        }
        return dummyContext;
    }

    private boolean isDeleteLocal(ChangeSet.Change change) {
        // Both sides are cast to FileObject. The result is true when the file had an asset id
        // before and has none after while still present.
        FileObject photoBefore = (FileObject) change.before;
        FileObject photoAfter = (FileObject) change.after;
        return photoBefore.assetId != null && photoAfter.assetId == null;
    }

    private boolean isFileUploadComplete(ChangeSet.Change change) {
        // True only when the file had no remote id before, its dedup was done, and it has a remote
        // id after; a null before gives false.
        FileObject beforePhoto = (FileObject) change.before;

        if (beforePhoto == null) {
            return false;
        }

        if ((!beforePhoto.hasRemoteId()) && beforePhoto.isDedupDone()) {
            return change.after.hasRemoteId();
        }

        return false;
    }

    @Override
    public void objectStoreChanged(ChangeSet changes) {
        // Changes are scanned on the caller's thread, and the collected events are tracked later
        // on the analytics executor.
        ArrayList<Pair<String, Long>> eventsToLog = new ArrayList<Pair<String, Long>>();
        int nDeleted = 0;

        for (ChangeSet.Change change : changes) {
            switch (change.getObjectType()) {
                case 4:
                    // Only changes present before whose after object is non-null with parent 2
                    // count. Within them, deletion, local deletion and upload completion are
                    // tested in that order, and only the first match is recorded.
                    if (change.isPresentBefore() &&
                            change.after != null &&
                            change.after.parent == 2L) {
                        FileObject fileBefore = (FileObject) change.before;

                        // An after object can be non-null yet not present, and that case counts as
                        // a deletion.
                        if (!change.isPresentAfter()) {
                            nDeleted++;
                            eventsToLog.add(new Pair<String, Long>("Photo deleted", Long.valueOf(fileBefore.getSizeEstimate())));
                        } else if (isDeleteLocal(change)) {
                            eventsToLog.add(new Pair<String, Long>("Photo deleted locally", Long.valueOf(fileBefore.getSizeEstimate())));
                        } else if (isFileUploadComplete(change)) {
                            FileObject afterPhoto = (FileObject) change.after;
                            String eventName = afterPhoto.isManualUpload() ? "File uploaded manually" : "File uploaded automatically";
                            // Upload events carry the file's size, whereas deletion events carry
                            // its size estimate.
                            eventsToLog.add(new Pair<String, Long>(eventName, Long.valueOf(afterPhoto.getSize())));
                        }
                    }
                    break;
                case 10:
                    // Only newly created cards, absent before and present after, are reported.
                    if (change.isPresentBefore() || !change.isPresentAfter()) {
                        break;
                    }

                    CardObject card = (CardObject) change.after;
                    String name = CardTypeNames.getAnalyticsCardTypeName(card.cardType);
                    if (name != null) {
                        // Called directly on the caller's thread, unlike the file events.
                        backendAnalytics.meCardCreate(name);
                    }
                    break;
            }
        }

        // Example: three local deletions produce three backend calls with their sizes but one
        // "Photo deleted locally" tracker event. Other events are tracked one by one without
        // parameters, and the deletion count is added to an open photos-summary context.
        if (eventsToLog.size() > 0 || nDeleted > 0) {
            // Copied into an effectively final local so the lambda can capture it.
            int finalNDeleted = nDeleted;
            analyticsExecutor.execute(() -> {
                boolean deletedLocal = false;
                for (Pair<String, Long> event : eventsToLog) {
                    if (event.first.equals("Photo deleted locally")) {
                        backend().photoDeletedLocally(event.second.intValue());
                        deletedLocal = true;
                    } else {
                        doTrackEvent(event.first, null);
                    }
                }
                if (deletedLocal) {
                    doTrackEvent("Photo deleted locally", null);
                }
                if (activeContextIsOfType(ContextEvent.PHOTOS_SUMMARY)) {
                    activeContext.increment(ContextEvent.PhotosSummary.N_DELETED, finalNDeleted);
                }
            });
        }
    }

    /**
     * Maps the timeline file grouping to its size, so the timeline count can be compared with its
     * previous value.
     */
    private final Selector<Integer> timelineCountSelector = MappingSelector.map(
            TimelineState.allTimelineFilesSelector,
            (grouping) -> grouping.size());

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        SettingsState settings = context.select(SettingsState.selector);
        DeviceState device = context.select(DeviceState.selector);
        SyncState syncState = context.select(SyncState.selector);

        if (!settings.isInitialized || !device.isInitialized || !syncState.isInitialized) {
            return UpdateCoordinator.noop;
        }

        String analyticsId = settings.getSetting(1161L, null);
        boolean analyticsEnabled = settings.getSettingAsBoolean(1330L);

        // Holds the current value of hasRetrievedAccountInfoSelector, which later gates the
        // backend property update.
        boolean accountDataChanged = context.select(AccountState.hasRetrievedAccountInfoSelector);
        Boolean waitingForQuotaValue = context.select(SyncSelectors.waitingForQuotaSelector);
        boolean waitingForQuota = waitingForQuotaValue;
        boolean waitingForQuotaChanged = waitingForQuotaValue != context.selectPrev(SyncSelectors.waitingForQuotaSelector);
        // The settings and device state objects, and later the album count pair, are compared with
        // their previous values by reference.
        boolean settingsChanged = settings != context.selectPrev(SettingsState.selector);
        boolean deviceChanged = device != context.selectPrev(DeviceState.selector);
        boolean dirtyChanged = !context.select(SyncState.dirtyAlbumCountSelector).equals(context.selectPrev(SyncState.dirtyAlbumCountSelector));
        Integer nonDeletedAlbumsCount = context.select(AlbumListSelectors.nonDeletedAlbumsCountSelector);
        boolean nonDeletedAlbumsCountChanged = !nonDeletedAlbumsCount.equals(context.selectPrev(AlbumListSelectors.nonDeletedAlbumsCountSelector));
        Integer deviceFoldersEnabledCount = context.select(DeviceFoldersBinder.deviceFoldersUncheckedCountSelector);
        boolean deviceFoldersEnabledCountChanged = !deviceFoldersEnabledCount.equals(context.selectPrev(DeviceFoldersBinder.deviceFoldersUncheckedCountSelector));

        Pair<Integer, Integer> albumCount = context.select(AlbumsState.albumCountSelector);

        Integer timelineCount = context.select(timelineCountSelector);

        Integer syncedTimelineCount = context.select(TimelineState.syncedTimelineFilesCountSelector);

        // Attributes are rebuilt when settings, device or album counts change, or when the
        // timeline count changes by value; the synced count alone does not trigger a rebuild.
        boolean doUpdateUserAttributes = settingsChanged || deviceChanged ||
                albumCount != context.selectPrev(AlbumsState.albumCountSelector) ||
                !timelineCount.equals(context.selectPrev(timelineCountSelector));

        UserAttributeContainer newAttributes = null;
        if (doUpdateUserAttributes) {
            newAttributes = new UserAttributeContainer(settings, device, albumCount, timelineCount, syncedTimelineCount, platformDelegate.getDeviceCategory(), deviceFoldersEnabledCount);
        }

        // Global parameters depend only on settings and device state.
        boolean doUpdateGlobalEventParameters = settingsChanged || deviceChanged;
        ImmutableMap newGlobalEventParameters = null;
        if (doUpdateGlobalEventParameters) {
            // Falls back to the production login server when the setting is absent.
            String loginServer = settings.getSetting(1100L, LoginHelper.getProductionLoginServer(platformDelegate));
            newGlobalEventParameters = ImmutableMap.of(
                    "Connection type", device.networkConnectionType.toString(),
                    "App Language", device.locale.getDisplayLanguage(),
                    "Environment", loginServer);
        }

        double time = context.select(TimeState.timeSelector);
        // The previous time defaults to 0.0, so the first run counts as changed whenever time is
        // non-zero.
        boolean timeChanged = time != context.selectPrev(TimeState.timeSelector, 0.0d);

        final double timeOfLostUnlimitedStorage = settings.getSettingAsDouble(1470L, 0);
        // Example: with a lost time of 1000, nothing handled yet and the default delay, this fires
        // once time passes 1000 plus the delay. Storing 1000 as handled then stops it repeating
        // until the setting changes.
        boolean handleLostUnlimitedStorage =
                timeOfLostUnlimitedStorage > 0 &&
                        !MathUtil.equals(timeOfLostUnlimitedStorage, settings.getAppSettingAsDouble("timeOfLostUnlimitedStorageHandled", 0)) &&
                        (time > (timeOfLostUnlimitedStorage + this.getDelayBeforeSendingLostUnlimitedStorageEvent()));

        // These locals fix the values the Runnable captures.
        boolean updateUserAttributesImmutable = doUpdateUserAttributes;
        UserAttributeContainer newAttributesImmutable = newAttributes;
        boolean updateGlobalEventParametersImmutable = doUpdateGlobalEventParameters;
        ImmutableMap newGlobalEventParametersImmutable = newGlobalEventParameters;
        boolean updateRunningStatsImmutable = timeChanged;
        boolean updatePropertiesImmutable = accountDataChanged;
        boolean deviceChangedImmutable = deviceChanged;
        boolean dirtyChangedImmutable = dirtyChanged;
        boolean nonDeletedAlbumsCountChangedFinal = nonDeletedAlbumsCountChanged;
        boolean deviceFoldersEnabledCountChangedFinal = deviceFoldersEnabledCountChanged;
        boolean waitingForQuotaChangedImmutable = waitingForQuotaChanged;
        boolean settingsChangedImmutable = settingsChanged;
        boolean waitingForQuotaImmutable = waitingForQuota;
        Integer nonDeletedAlbumsCountImmutable = nonDeletedAlbumsCount;
        Integer deviceFoldersEnabledCountFinal = deviceFoldersEnabledCount;
        // Tracker calls for the id, the enabled flag and the attributes go through the executor.
        // lostUnlimitedStorage, maybeTrackCachedEventsAndInfo and doUpdateProperties run on
        // whatever thread runs this Runnable.
        return () -> {
            // Objects.equal handles nulls, so a change between null and an id is detected in both
            // directions.
            if (!Objects.equal(this.analyticsId, analyticsId)) {
                this.analyticsId = analyticsId;
                analyticsExecutor.execute(() -> {
                    tracker.setAnalyticsId(analyticsId);
                });
            }
            if (currAnalyticsEnabled != analyticsEnabled) {
                currAnalyticsEnabled = analyticsEnabled;
                analyticsExecutor.execute(() -> {
                    tracker.setAnalyticsEnabled(analyticsEnabled);
                });
            }

            if (handleLostUnlimitedStorage) {
                this.lostUnlimitedStorage();
                // Marked as handled only after the event call, so this time is not acted on again.
                appSettingsService.edit().setDouble("timeOfLostUnlimitedStorageHandled", timeOfLostUnlimitedStorage).apply();
            }

            // Runs on every pass, even when nothing else changed.
            tracker.maybeTrackCachedEventsAndInfo();

            // The flag guarantees newAttributes is non-null here. currentUserAttributes moves only
            // on a significant change, so small drifts are measured against the last attributes
            // sent.
            if (updateUserAttributesImmutable && newAttributesImmutable.hasChangedSignificantlyFrom(currentUserAttributes)) {
                currentUserAttributes = newAttributesImmutable;
                analyticsExecutor.execute(() -> {
                    tracker.setAnalyticsUserAttributes(newAttributesImmutable.asMap());
                });
            }

            // equals compares map contents, so an identical rebuilt map leaves the current
            // reference in place.
            if (updateGlobalEventParametersImmutable && !newGlobalEventParametersImmutable.equals(globalEventParams)) {
                synchronized (globalEventParamsLock) {
                    globalEventParams = newGlobalEventParametersImmutable;
                }
            }

            if (updateRunningStatsImmutable) {
                // Not forced, unlike the record made when a notification arrives.
                recordThatWeRanAtTime(time, false, device);
            }

            // The backend is updated only once account info has been retrieved and at least one of
            // the six change flags is set.
            if (updatePropertiesImmutable &&
                    (deviceChangedImmutable || settingsChangedImmutable ||
                     waitingForQuotaChangedImmutable ||
                     dirtyChangedImmutable ||
                     nonDeletedAlbumsCountChangedFinal ||
                     deviceFoldersEnabledCountChangedFinal)) {
                backendAnalytics.doUpdateProperties(device, settings, syncState,
                        nonDeletedAlbumsCountImmutable, waitingForQuotaImmutable, deviceFoldersEnabledCountFinal);
            }
        };
    }

    private void recordThatWeRanAtTime(double timeSec, boolean forced, DeviceState device) {
        // The last flag depends on the platform: when the platform string is "iOS" it is
        // locationPermission == 1, otherwise doesIgnoreBatteryOptimizations.
        runningStatsAggregator.recordThatWeRanAtTime(
                timeSec,
                device.powerLevel,
                device.isAppInForeground,
                device.powerStatus == 0,
                device.networkConnectionType == NetworkConnectionType.WIFI,
                "iOS".equals(device.platform)
                        ? device.locationPermission == 1
                        : device.doesIgnoreBatteryOptimizations,
                forced);
    }

    @Override
    public void appInForegroundChanged(boolean inForeground) {
        // Going to background commits the open context with "App to background" as its exit before
        // appToBackground runs; going to foreground does no context work.
        if (inForeground) {
            appToForeground();
        } else {
            commitActiveContext("App to background");
            appToBackground();
        }
    }

    @Override
    public void appVisibleChanged(boolean isVisible) {
        // Do nothing.
    }

    @Override
    public void objectStoreWillChange(ChangeSet changeSet) {
        // Do nothing.
    }
}
