/*
 * Drives the app's start-up, shutdown, logout and feature-flag reset for one ServiceProvider, and
 * reacts to lifecycle, visibility and app-settings events. startInit opens the object store and
 * builds the minimal state on the object store's executor while the calling thread waits for that
 * step. It then starts the services and reports completion to a Delegate on the UI executor. As an
 * updater it watches settings state to start the first downsync, asset listening and the release
 * of a queued deeplink, each once per instance. Logout and flag-driven resets swap in an inert
 * delegate and call shutdown, which closes the object store after the services have stopped, then
 * ask the saved delegate to reset the app.
 */
package capture.lib.services;

import capture.lib.DisplayableException;
import capture.lib.LifecycleManager;
import capture.lib.ServiceProvider;
import capture.lib.actions.SettingsActions;
import capture.lib.actions.SyncActions;
import capture.lib.communication.Message;
import capture.lib.communication.MessageContext;
import capture.lib.communication.MessageResolver;
import capture.lib.communication.Messages;
import capture.lib.deeplink.DeeplinkParser;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.Destination;
import capture.lib.json.JsonReaderFactory;
import capture.lib.json.JsonUtil;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.platform.AppSettings;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.TimeState;
import capture.lib.state.derived.SyncSelectors;
import capture.lib.util.ArrayUtil;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.LogoutPerformer;
import capture.lib.util.SafeTypeConverter;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.SynchronousExecutor;
import capture.lib.views.onboarding.LoginHelper;

import com.google.common.base.Objects;
import com.google.common.base.Stopwatch;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered with the update coordinator, the lifecycle manager and the app settings service
 * during start-up, and unregistered from each by shutdown; startInit and shutdown each reject a
 * second call on the same instance.
 */
public class InitService implements UpdateCoordinator.Updater, LogoutPerformer, LifecycleManager.Listener,
        AppSettingsService.ChangeListener {
    private final ServiceProvider serviceProvider;
    /**
     * Set by startInit; logout and flag resets replace it with a DoNothingDelegate before tearing
     * down and keep the old one in a local for the rest of that sequence, so late callbacks
     * through this field reach nothing.
     */
    private Delegate delegate;

    /**
     * Each of these three flags is flipped by a compareAndSet in selectDerivedState, so the asset
     * scan, the first downsync and the release of queued deeplinks happen at most once, however
     * many state updates follow.
     */
    private final AtomicBoolean hasStartedAssetListen = new AtomicBoolean(false);
    private final AtomicBoolean hasStartedInitialDownsync = new AtomicBoolean(false);
    private final AtomicBoolean isReadyForPendingDeeplink = new AtomicBoolean(false);
    /**
     * Holds only the latest request from registerPossibleDeeplink; a newer link replaces one not
     * yet handled, and maybeHandlePendingDeeplink clears it before handing it on.
     */
    private DeeplinkRequest pendingDeeplinkRequest;
    /**
     * Monitor for isInitComplete: the completion callback of startInit sets the flag and calls
     * notifyAll while holding it, and waitUntilInited waits on it.
     */
    private final Object initWaitLock = new Object();
    /**
     * Null until startTimer runs after the cheap init phase, for example when shutdown comes
     * before init got that far, which is why shutdown checks it before cancelling.
     */
    private Timer timer;
    private final AtomicBoolean isShutDown = new AtomicBoolean(false);
    /**
     * Set true when init finishes, whether it succeeded or failed, so waiters are released in both
     * cases.
     */
    private boolean isInitComplete;


    public InitService(final ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
        // Runs at construction, before startInit, using the stored lastActiveTime in seconds.
        maybeRemoveLastBatteryOptimizationModeLimitationTime();
    }


    /**
     * Blocks for up to timeout milliseconds until the final callback of startInit has run; a zero
     * or negative timeout throws at once unless init is already complete. The loop re-checks the
     * flag after each wake and waits only for the time left, so with a timeout of 5000 a wake
     * after 2000 ms waits 3000 more.
     */
    public void waitUntilInited(long timeout) throws InterruptedException, TimeoutException {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeout;
        synchronized (initWaitLock) {
            while (!isInitComplete) {
                long time = System.currentTimeMillis();
                // Stops once endTime is reached: wait(0) would block with no limit.
                if (time >= endTime) {
                    throw new TimeoutException("Timed out waiting for init");
                }
                initWaitLock.wait(endTime - time);
            }
        }
    }


    /**
     * The first call wins the compareAndSet and later calls get an already-failed result. The
     * teardown runs asynchronously: timer, own listeners, asset loader, lifecycle listener and
     * thumbnail pre-cache first, then the service stops in parallel; the returned result completes
     * when the object store has been closed after all of them.
     */
    public AsyncResult<Void> shutdown(final Delegate delegate) {
        if (!isShutDown.compareAndSet(false, true)) {
            return AsyncResult.ofError(new RuntimeException("shutdown called twice"));
        }
        return AsyncResult.wrapAsync(() -> {
            // Copied into a local so the null check and the cancel act on the same timer.
            final Timer timer = this.timer;
            if (timer != null) {
                timer.cancel();
            }

            stopListeners();

            serviceProvider.getAssetLoader().shutdown();

            serviceProvider.getLifecycleManager().removeListener(this);

            // Thumbnail pre-cache and persistent notifications are handled only outside light
            // mode, matching the checks in getChangeListeners and getUpdaters.
            if (!ServiceProvider.isLightMode()) {
                serviceProvider.getThumbPreCacheService().stop();
            }

            final List<AsyncResult<Void>> shutdownResults = new ArrayList<>();

            // The delegate's own services are stopped on the UI executor, alongside the other
            // stopService calls rather than before them.
            shutdownResults.add(AsyncResult.onExecutor(serviceProvider.getUiThreadExecutor(), () -> {
                delegate.stopServices();
                return null;
            }));
            shutdownResults.add(serviceProvider.getSyncService().stopService());
            shutdownResults.add(serviceProvider.getBackendChangeDownloader().stopService());
            shutdownResults.add(serviceProvider.getImageFetcher().stopService());
            shutdownResults.add(serviceProvider.getDeletedAssetCleanerService().stopService());
            shutdownResults.add(serviceProvider.getCacheService().stopService());

            if (!ServiceProvider.isLightMode()) {
                shutdownResults.add(serviceProvider.getPersistentNotificationService().stopService());
            }

            shutdownResults.add(serviceProvider.getBrazeService().stopService());

            //noinspection unchecked
            AsyncResult[] results = new AsyncResult[shutdownResults.size()];
            // AsyncResult.all takes an array, so the list is copied into one sized to fit.
            shutdownResults.toArray(results);
            // the object store is closed only after every service has stopped
            return AsyncResult.<Void>all(results).thenAsync(v -> serviceProvider.getObjectStore().close(), SynchronousExecutor.instance);
        });
    }


    /**
     * Throws if the delegate is null or if init was already started. The calling thread blocks
     * until the object store is initialized, the launch count is bumped and the cheap state is
     * built, then refreshes all views synchronously, so the UI can render before the expensive
     * state loads. The returned result covers the rest of start-up and ends with onInitComplete on
     * the UI executor.
     */
    public AsyncResult startInit(final Delegate delegate) {
        if (delegate == null) {
            throw new NullPointerException("init delegate was null");
        }
        if (this.delegate != null) {
            throw new RuntimeException("startInit called more than once");
        }
        this.delegate = delegate;

        // Started first so it runs alongside object store initialization; its result is awaited
        // only in the final AsyncResult.all.
        AsyncResult cacheServiceDone = serviceProvider.getCacheService().startService();

        // objectstore must be initialized before the delegate is asked for changelisteners or updaters
        AsyncResult<Void> cheapInitDoneResult = new AsyncResult<>();
        // Everything in this block runs on the object store's executor, in order.
        // cheapInitDoneResult is settled after the cheap steps so the waiting caller can continue
        // while expensive state and listener registration go on here. A failure in the cheap steps
        // is both passed to the waiter and rethrown, so cheapInitResult fails as well.
        AsyncResult<Void> cheapInitResult = AsyncResult.onExecutor(serviceProvider.getObjectStore().getExecutor(), () -> {
            try {
                serviceProvider.getObjectStore().initialize();
                bumpLaunchCount();
                initCheapState();
            } catch (Exception ex) {
                cheapInitDoneResult.setError(ex);
                throw ex;
            }
            cheapInitDoneResult.setValue(null);
            // Runs only after the cheap steps succeeded; a failure from here on fails
            // cheapInitResult, but the waiting caller has already been released.
            initExpensiveState();
            startListeners();
            return null;
        });

        // do the min needed to display UI.
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            // Blocks the calling thread until the cheap steps finish; if getValue throws, the
            // exception is caught below and only logged, and cheapInitResult carries the failure
            // on to the completion callback.
            cheapInitDoneResult.getValue();
            long time1 = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            // needed to refresh all views
            serviceProvider.getUpdateCoordinator().updateSynchronously();
            long time2 = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            serviceProvider.getAnalyticsTracker().enableAnalyticsIfItWasEnabledBeforeShutdown();
            long time3 = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            serviceProvider.getLifecycleManager().addListener(this);
            long time4 = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            // elapsed in SECONDS truncates, so the breakdown is logged only from two full seconds
            // on; 1900 ms gives 1 and logs nothing.
            if (stopwatch.elapsed(TimeUnit.SECONDS) > 1) {
                Logger.warning("cheap init took longer than expected: " + stopwatch);
                Logger.warning("cheapInitDoneResult took " + time1 + " ms");
                Logger.warning("updateSynchronously took " + (time2 - time1) + " ms");
                Logger.warning("enableAnalyticsIfItWasEnabledBeforeShutdown took " + (time3 - time2) + " ms");
                Logger.warning("LifecycleManager.addListener took " + (time4 - time3) + " ms");
            }
        } catch (Exception ex) {
            Logger.exception(ex, "cheap state init error");
        }

        // Runs on the thread pool after the object store block has finished; the services below
        // start together, and AsyncResult.all gathers them along with the cache service started at
        // the top.
        return cheapInitResult.thenAsync(x -> {
            startTimer();
            serviceProvider.getDeletedAssetCleanerService().startService();

            // The GC result is not among the gathered results; its failure is only logged.
            serviceProvider.getCacheService().maybeGarbageCollect().logException("error running cache GC");

            List<AsyncResult<Void>> startResults = new ArrayList<>();
            // allowReset is true here, so flags fetched during start-up can trigger a reset,
            // though never when no flags were stored before.
            startResults.add(fetchFeatureFlags(true, false));
            startResults.add(AsyncResult.onExecutor(serviceProvider.getUiThreadExecutor(), () -> {
                this.delegate.startServices();
                return null;
            }));
            startResults.add(serviceProvider.getSyncService().startService());
            startResults.add(cacheServiceDone);
            startResults.add(AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
                serviceProvider.getCrashlyticsUpdater().init();
                return null;
            }));
            return AsyncResult.all(startResults.toArray(new AsyncResult[0]));
        }, serviceProvider.getThreadPoolExecutor())
            .snoop((v, e) -> {
                    synchronized (initWaitLock) {
                        isInitComplete = true;
                        initWaitLock.notifyAll();
                    }
                    if (e != null) {
                        Logger.exception(e, "Error initializing app");
                        serviceProvider.createDialogDisplayer().showErrorDialog(1000, new DisplayableException("Error initializing app", e), null);
                    }
                    this.delegate.onInitComplete();
            }, serviceProvider.getUiThreadExecutor());
    }

    /**
     * Reads the count stored under setting 1400L, adds one and writes it back in one transaction;
     * a missing setting counts as 0, so the first launch stores 1. A non-numeric stored value
     * makes parseInt throw, which fails the cheap init, and the finally block still ends the
     * transaction.
     */
    private void bumpLaunchCount() {
        final ObjectStore objectStore = serviceProvider.getObjectStore();
        objectStore.beginTransaction();
        try {
            final SettingObject existingLaunchCount = (SettingObject) objectStore.getObject(1400L);
            final int existingCount = existingLaunchCount != null ? Integer.parseInt(existingLaunchCount.value) : 0;
            final int newCount = existingCount + 1;

            Logger.info("Launch count: " + newCount);
            SettingObject.updateSetting(objectStore, 1400L, Integer.toString(newCount));

            objectStore.setTransactionSuccessful();
        } finally {
            objectStore.endTransaction();
        }
    }

    /**
     * Minimal state for the first render: device, settings built from the app settings, account
     * and the current time; the value returned by getSessionId is not used.
     */
    private void initCheapState() {
        serviceProvider.getDeviceService().initState();
        serviceProvider.getPlatformDelegate().getSessionId();
        serviceProvider.getSettingsService().initState(serviceProvider.getAppSettingsService().getSettings());
        serviceProvider.getAccountService().initState();
        dispatchSetCurrentTime();
    }

    /**
     * Heavier loading that runs after the caller has been released; the backend analytics config
     * and settings validation run asynchronously and only log failures. The dirty objects returned
     * while loading the account files are handed to the sync service after the timeline is
     * initialized.
     */
    private void initExpensiveState() {
        serviceProvider.getRemoteVariablesService().initialize();
        updateBackendAnalyticsConfigAsync().logException("Error updating backend analytics config");
        serviceProvider.getSettingsService().validateSettings().logException("Error while validating settings");
        if (!ServiceProvider.isLightMode()) {
            serviceProvider.getCardService().initState();
            serviceProvider.getRemoteCardService().initState();
        }
        serviceProvider.getFreeUpSpaceService().initState();
        serviceProvider.getAlbumsService().initState();
        final SparseArray[] dirtyInfo = serviceProvider.getObjectStore().loadAccountFilesAndReturnAllDirtyObjects();

        serviceProvider.getTimelineService().initState();
        serviceProvider.getSyncService().initState(dirtyInfo);

        // Posted to the thread pool, so the advertising id fetch does not run on the object store
        // executor.
        serviceProvider.getThreadPoolExecutor().execute(() -> serviceProvider.getPlatformDelegate().fetchAdvertisingId());
    }

    /**
     * Built-in listeners first, then the delegate's; stopListeners rebuilds the same list to
     * remove them.
     */
    private ChangeSet.ChangeListener[] getChangeListeners() {
        final List<ChangeSet.ChangeListener> listeners = new ArrayList<>();
        listeners.add(serviceProvider.getImageFetcher());
        listeners.add(serviceProvider.getAlbumsService());
        listeners.add(serviceProvider.getAnalytics());
        listeners.add(serviceProvider.getCardService());
        if (!ServiceProvider.isLightMode()) {
            listeners.add(serviceProvider.getThumbPreCacheService());
        }

        //noinspection unchecked
        final ChangeSet.ChangeListener[] changeListeners = new ChangeSet.ChangeListener[listeners.size()];
        listeners.toArray(changeListeners);

        return ArrayUtil.concat(changeListeners, delegate.getChangeListeners());
    }

    /**
     * This class comes first, then the services; the card, notification, pre-cache, experiment and
     * photo-of-the-month updaters are added only outside light mode, and the delegate's updaters
     * last.
     */
    private UpdateCoordinator.Updater[] getUpdaters() {
        final List<UpdateCoordinator.Updater> updaters = new ArrayList<>();
        updaters.add(this);
        updaters.add(serviceProvider.getImageFetcher());
        updaters.add(serviceProvider.getSyncService());
        updaters.add(serviceProvider.getAnalytics());
        updaters.add(serviceProvider.getCrashlyticsUpdater());
        updaters.add(serviceProvider.getServiceMessageNotificationService());
        updaters.add(serviceProvider.getRemoteVariablesService());
        updaters.add(serviceProvider.getDeviceService());
        if (!ServiceProvider.isLightMode()) {
            updaters.add(serviceProvider.getCardService().syncStatusUpdater);
            updaters.add(serviceProvider.getCardService().cardTriggerUpdater);
            updaters.add(serviceProvider.getCardNotificationUpdater());
            updaters.add(serviceProvider.getPersistentNotificationService());
            updaters.add(serviceProvider.getThumbPreCacheService());
            updaters.add(serviceProvider.getServiceStatusDialogUpdater());
            updaters.add(serviceProvider.getNotificationAnalyticsHelper());
            updaters.add(serviceProvider.getBackendCardsUpdater());
            updaters.add(serviceProvider.getClientExperimentUpdater());
            updaters.add(PotmHelper.makePhotoOfTheMonthEnabler(serviceProvider));
        }

        //noinspection unchecked
        final UpdateCoordinator.Updater[] updaterArray = new UpdateCoordinator.Updater[updaters.size()];
        updaters.toArray(updaterArray);

        return ArrayUtil.concat(updaterArray, delegate.getUpdaters());
    }

    /**
     * Must mirror stopListeners: every listener, updater and subscription added here needs its
     * counterpart removed there.
     */
    private void startListeners() {
        serviceProvider.getAppSettingsService().addChangeListener(this);
        serviceProvider.getObjectStore().addChangeListeners(getChangeListeners());
        serviceProvider.getUpdateCoordinator().addUpdaters(getUpdaters());
        serviceProvider.getRemoteVariablesService().startListeningForVariables();
    }

    private void stopListeners() {
        serviceProvider.getAppSettingsService().removeChangeListener(this);
        serviceProvider.getObjectStore().removeChangeListeners(getChangeListeners());
        serviceProvider.getUpdateCoordinator().removeUpdaters(getUpdaters());
        serviceProvider.getRemoteVariablesService().stopListeningForVariables();
    }

    /**
     * Skips all work when this updater already has a previous result and the settings state is the
     * same object as before, compared by reference. Otherwise, once settings are initialized, it
     * stores the login server if it is missing, and may start the first downsync, start asset
     * scanning and listening, and release a queued deeplink, the last three at most once each. The
     * returned runnable passes the login status to the delegate.
     */
    @Override
    public Runnable selectDerivedState(final SelectorContext selectorContext) {
        final SettingsState settingsState = selectorContext.select(SettingsState.selector);
        final SettingsState prevSettingsState = selectorContext.selectPrev(SettingsState.selector);
        if (selectorContext.selectPrev(this) != null && prevSettingsState == settingsState) {
            return UpdateCoordinator.noop;
        }

        if (!settingsState.isInitialized) {
            return UpdateCoordinator.noop;
        }

        // Fills setting 1100L with the production login server when the user is logged in but none
        // is stored; fetchFeatureFlags reads the same setting when the state has no appHost.
        if (settingsState.isLoggedIn() && settingsState.getSetting(1100L, null) == null) {
            final String serverName = LoginHelper.getProductionLoginServer(serviceProvider.getPlatformDelegate());
            serviceProvider.getSettingsService().storeSetting(1100L, serverName)
                    .logException("Storing login server failed");
        }


        final boolean isUserLoggedIn = settingsState.isLoggedIn();
        // The && short-circuits, so the compareAndSet runs and claims the one-time start only when
        // the user is logged in; a logged-out update leaves the flag free for later.
        final boolean shouldStartDownsync = isUserLoggedIn && hasStartedInitialDownsync.compareAndSet(false, true);
        // Asset listening also needs setting 1110L and either full read permission or a test run;
        // once all of these hold, the flag flips and this instance never starts listening again.
        final boolean shouldStartAssetListen = settingsState.isLoggedIn()
                && settingsState.getSettingAsBoolean(1110L)
                && (selectorContext.select(DeviceState.hasFullReadPermissionSelector) || serviceProvider.getPlatformDelegate().isRunningTests())
                && hasStartedAssetListen.compareAndSet(false, true);
        // Deeplinks registered before setting 1113L is on stay queued; once this flips,
        // registerPossibleDeeplink handles new ones at once.
        final boolean shouldHandlePendingDeeplink = settingsState.isLoggedIn() && settingsState.getSettingAsBoolean(1113L)
                && isReadyForPendingDeeplink.compareAndSet(false, true);

        if (shouldStartDownsync) {
            serviceProvider.getThreadPoolExecutor().execute(() -> {
                Logger.info("Starting initial downsync");
                // Client stats are reported when the downsync ends, whether or not it failed.
                serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(true, 0)
                        .setCallback((response, ex) -> {
                            serviceProvider.createClientStatsReporter().reportStats();
                            if (ex != null) {
                                Logger.exception(ex, "Starting initial downsync from SyncService failed");
                            }
                        });
            });
        }

        if (shouldStartAssetListen) {
            // A foreground app uses scan type 2, a background one 1; the same value is logged
            // below.
            final int scanType = selectorContext.select(DeviceState.isAppInForegroundSelector) ? 2 : 1;

            serviceProvider
                    .getAssetLoader()
                    .loadAssets(scanType, new CancellationToken())
                    .logException("Asset load failed");

            // Asset loading starts right away, while change listening is started through the
            // delegate on the UI executor, and its errors are only logged.
            serviceProvider.getUiThreadExecutor().execute(() -> {
                try {
                    Logger.info("Starting asset detection, scanType=" + scanType);
                    delegate.startListeningForAssetChanges();
                } catch (Exception ex) {
                    Logger.exception(ex, "error starting asset detection");
                }
            });
        }

        if (shouldHandlePendingDeeplink) {
            serviceProvider.getUiThreadExecutor().execute(() -> {
                try {
                    Logger.info("Ready to handle deeplink");
                    maybeHandlePendingDeeplink();
                } catch (Exception ex) {
                    Logger.exception(ex, "error handling pending deeplink");
                }
            });
        }

        // The delegate field is read when the runnable runs, not when it is built, so after a
        // logout swap the update goes to the inert delegate.
        return () -> delegate.onUpdate(isUserLoggedIn);
    }


    /**
     * Each stage waits for the one before it. On the thread pool it clears the app settings but
     * keeps the listed values. On the UI executor it asks the saved delegate to prepare for logout
     * and show the logout view. Then it shuts down, calls the logout API, resets the app on the UI
     * executor, and shows a notification if the app is in the background. The live delegate is
     * swapped before any of this, so updates during teardown have no effect.
     */
    @Override
    public AsyncResult doLogout() {
        Logger.info("Logging out");

        serviceProvider.getAnalytics().loggingOut();

        // Created at the start, before settings are cleared and services stop, and used for the
        // logout call near the end.
        final ApiClient apiClient = serviceProvider.createAccountApiClient();
        final Executor backgroundExecutor = serviceProvider.getThreadPoolExecutor();
        final Executor uiThreadExecutor = serviceProvider.getUiThreadExecutor();

        final AppSettingsService unlinkedSettings = serviceProvider.getAppSettingsService().unlinkFromUnderlyingSettings();
        final Delegate savedDelegate = delegate;
        delegate = new DoNothingDelegate();
        return AsyncResult.onExecutor(backgroundExecutor, () -> {
            // These values are read before editor.clear and written back after it, so they survive
            // logout; a loginSerial of 4 is stored as 5, and a new random analyticsSessionId is
            // written.
            final int loginSerial = unlinkedSettings.getInt("loginSerial", 0);
            final boolean importFavoritePhotos = unlinkedSettings.getBoolean("userEnableImportFavoritePhoto", false);
            final String firebaseToken = unlinkedSettings.getString("firebaseToken", null);
            final Set<String> brazeEventsTracked = unlinkedSettings.getStringSet("brazeEventsTrackedOncePerInstall", new HashSet<>());
            final boolean autoUploadDefaultSetting = unlinkedSettings.getBoolean("autoUploadDefaultSetting", true);
            final boolean secretSettingsHasBeenOpen = unlinkedSettings.getBoolean("secretSettingsHasBeenOpen", false);
            // make sure we don't clear those settings
            final AppSettings.Editor editor = unlinkedSettings.edit();
            editor.clear();

            editor.setBoolean("userEnableImportFavoritePhoto", importFavoritePhotos);
            editor.setInt("loginSerial", loginSerial + 1);
            editor.setString("analyticsSessionId", UUID.randomUUID().toString());
            // The firebase token is written back only if one was stored; the other kept values
            // fall back to the defaults used when reading them.
            if (firebaseToken != null) {
                editor.setString("firebaseToken", firebaseToken);
            }
            editor.setStringSet("brazeEventsTrackedOncePerInstall", brazeEventsTracked);
            editor.setBoolean("autoUploadDefaultSetting", autoUploadDefaultSetting);
            editor.setBoolean("secretSettingsHasBeenOpen", secretSettingsHasBeenOpen);
            editor.commit();
            serviceProvider.getBrazeService().onLogout();
            unlinkedSettings.unlinkFromUnderlyingSettings();
            return null;
        })
        .then(unlinkedSettingsApplied -> {
            // Each delegate call is wrapped on its own, so an error in onBeforeLogout still lets
            // the logout view and the rest of the chain run.
            try {
                savedDelegate.onBeforeLogout();
            } catch (Exception ex) {
                Logger.exception(ex, "error in onBeforeLogout");
            }

            try {
                savedDelegate.goToFreshLogoutView();
            } catch (Exception ex) {
                Logger.exception(ex, "error showing logout view");
            }
            return null;
        }, uiThreadExecutor)
        .thenAsync(x -> shutdown(savedDelegate), backgroundExecutor)
        // The goal is to proceed in the logout/reset process if at all possible, despite the shutdown returning an error,
        // so we use "except" instead of "then".
        .except(x -> {
            if (x != null) {
                Logger.exception(x, "error shutting down before logout");
            }
            return null;
        }, SynchronousExecutor.instance)
        .then(x -> {
            try {
                // An intermittent network failure is logged at error level without the exception,
                // other failures with it; either way the chain goes on to the reset.
                apiClient.logout();
            } catch (Exception e) {
                if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                    Logger.error("Network error running logout API call");
                } else {
                    Logger.exception(e, "error running logout API call");
                }
            }
            return null;
        }, backgroundExecutor)
        .thenAsync(x -> savedDelegate.resetApp(), uiThreadExecutor)
        .then(resetApp -> {
            try {
                // The logout notification is shown only when the delegate reports the app is not
                // in the foreground.
                if (!savedDelegate.isInForeground()) {
                    final Message message = MessageResolver.of(Messages.LOGGED_OUT);
                    savedDelegate.showNotification(message.title, message.body, NotificationIdentifier.LOGOUT.identifier);
                }
            } catch (Exception ex) {
                Logger.exception(ex, "error going to tabs or showing logout notification");
            }
            return null;
        }, uiThreadExecutor);
    }


    /**
     * Checks on the thread pool whether the current auth is still valid; a valid session resolves
     * to null with nothing changed, otherwise the full doLogout chain runs and its result is
     * returned.
     */
    public AsyncResult maybeLogout() {
        final ApiClient apiClient = serviceProvider.createAccountApiClient();
        return AsyncResult.onExecutorAsync(serviceProvider.getThreadPoolExecutor(), () -> {
            if (apiClient.verifyAuth()) {
                return AsyncResult.<Void>of(null);
            } else {
                return doLogout();
            }
        });
    }

    /**
     * Removes the stored battery-optimization limitation time once more than 48 hours have passed
     * since lastActiveTime, comparing seconds; with lastActiveTime 1000 the key is removed once
     * now passes 1000 + 172800 = 173800. A missing lastActiveTime reads as 0, so the key is
     * removed.
     */
    private void maybeRemoveLastBatteryOptimizationModeLimitationTime() {
        final AppSettingsService appSettingsService = serviceProvider.getAppSettingsService();
        final long lastActiveTimeInSeconds = appSettingsService.getLong("lastActiveTime", 0);
        final long fortyEightHoursInSeconds = TimeUnit.HOURS.toSeconds(48);
        if (lastActiveTimeInSeconds + fortyEightHoursInSeconds < TimeUtil.currentTimeInSecondsAsLong()) {
            Logger.info("Removing LAST_BATTERY_OPTIMIZATION_MODE_LIMITATION_TIME key");
            appSettingsService
                    .edit()
                    .remove("lastBatteryOptimizationModeLimitationTime")
                    .commit();
        }
    }

    /**
     * Returns false when no flags were stored before. Otherwise each new flag with a positive
     * force_reset is checked, and the answer is true if the old flags lack it or its version
     * differs. For example, old a at version 1 and new a at version 2 with force_reset 1 gives
     * true; new a at version 1 with force_reset 1 gives false; force_reset 0 never counts. Any
     * parse or cast error, including a missing flags map that the loop reads, is logged and
     * counted as true.
     */
    public static boolean needsForceReset(final JsonReaderFactory jsonReaderFactory, final String oldFlagsJson, final String newFlagsJson) {
        if (oldFlagsJson == null) {
            return false;
        }

        try {
            final Map<String, Object> oldJson = JsonUtil.readJsonObject(jsonReaderFactory, oldFlagsJson);
            final Map<String, Object> oldFlags = (Map<String, Object>) oldJson.get("flags");
            final Map<String, Object> newJson = JsonUtil.readJsonObject(jsonReaderFactory, newFlagsJson);
            final Map<String, Object> newFlags = (Map<String, Object>) newJson.get("flags");

            for (final Map.Entry<String, Object> newFlagRaw : newFlags.entrySet()) {
                final Map<String, Object> newFlag = (Map<String, Object>) newFlagRaw.getValue();
                final int forceReset = SafeTypeConverter.toInt(newFlag.get("force_reset"), 0);
                if (forceReset > 0) {
                    final Map<String, Object> oldFlag = (Map<String, Object>) oldFlags.get(newFlagRaw.getKey());
                    // Guava's Objects.equal is null-safe, so a version missing on both sides
                    // counts as equal.
                    if (oldFlag == null || !Objects.equal(newFlag.get("version"), oldFlag.get("version"))) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception ex) {
            Logger.exception(ex, "error checking if feature flags needsForceReset");
            return true;
        }
    }


    /**
     * Fetches the flags on the thread pool and returns a result that completes when handling is
     * done. A failed fetch, or unchanged flags with no fake-change marker, ends with null and
     * changes nothing. Otherwise the new JSON is stored, and if a reset is due the app is shut
     * down and the delegate is asked to reset; the first flags ever stored never cause a reset.
     */
    public AsyncResult fetchFeatureFlags(final boolean allowReset, final boolean forceChangeFlag) {
        return AsyncResult.onExecutorAsync(serviceProvider.getThreadPoolExecutor(), () -> {
            final ApiClient apiClient = serviceProvider.createAccountApiClient();

            final SettingsState oldState = serviceProvider.getStateStore().getState().settings;
            final String oldFlagsJson = oldState.getSetting(1120L, null);
            // Server choice: the appHost from service info if present, else setting 1100L, else
            // the production login server.
            final String loginServer = oldState.serviceInfo.appHost != null
                    ? oldState.serviceInfo.appHost
                    : oldState.getSetting(1100L, LoginHelper.getProductionLoginServer(serviceProvider.getPlatformDelegate()));

            // The fake-change marker is cleared right after it is read, before the fetch, so it
            // counts for this call only, even if the fetch below fails.
            final boolean fakeFeatureFlagsNeedChange = oldState.getAppSettingAsBoolean("fakeFeatureFlagsChanged", false);
            if (fakeFeatureFlagsNeedChange) {
                serviceProvider.getAppSettingsService().edit().setBoolean("fakeFeatureFlagsChanged", false).apply();
            }

            final String newFlagsJson;
            try {
                newFlagsJson = apiClient.getFeatureFlagsJson(loginServer);
            } catch (Exception ex) {
                Logger.warning("Unable to fetch feature flag json: " + ex.getMessage());
                return AsyncResult.of(null);
            }

            try {
                serviceProvider.getPlatformDelegate().setCrashlyticsCustomString("feature_flags", newFlagsJson);
            } catch (Exception ex) {
                Logger.exception(ex, "Error storing feature flags as analytics property");
            }

            final boolean flagsChanged = !Objects.equal(oldFlagsJson, newFlagsJson);
            if (!fakeFeatureFlagsNeedChange && !flagsChanged) {
                return AsyncResult.of(null);
            }

            final boolean isAndroid = "Android".equals(serviceProvider.getPlatformDelegate().getPlatform());
            // && binds tighter than ||, so needsForceReset runs only when the flags changed and
            // none of the earlier terms holds; on a platform reporting "Android" forceReset is
            // always true. On another platform, changed flags where no flag has force_reset give
            // false.
            final boolean forceReset = fakeFeatureFlagsNeedChange || forceChangeFlag || isAndroid || flagsChanged && needsForceReset(serviceProvider, oldFlagsJson, newFlagsJson);

            try {
                serviceProvider.getSettingsService().setFeatureFlagsJson(newFlagsJson).getValue();
                // hasPendingFeatureFlagChanges is set only when flags that existed before changed
                // without a forced reset; maybeResetAppBecauseOfPendingFeatureFlagChanges reads it
                // on a later foreground.
                if (!forceReset && oldFlagsJson != null) {
                    serviceProvider
                            .getAppSettingsService()
                            .edit()
                            .setBoolean("hasPendingFeatureFlagChanges", true)
                            .apply();
                }
            } catch (Exception ex) {
                Logger.exception(ex, "error while storing feature flags");
            }

            // A reset needs all three: the caller allows it, flags were stored before, and
            // forceReset holds; appInForegroundChanged passes allowReset false, so its fetches
            // never reset from here.
            if (allowReset && oldFlagsJson != null && forceReset) {
                Logger.info("Feature flags have changed; resetting app: " + newFlagsJson);

                // clear out the delegate to prevent listeners from receiving notices through
                // "this" while we're trying to stop everything from the shutdown action
                final Delegate savedDelegate = delegate;
                final ServiceProvider savedServiceProvider = serviceProvider;

                delegate = new DoNothingDelegate();

                try {
                    // Blocks this pool thread until shutdown finishes; a failure is logged and the
                    // reset still goes ahead.
                    shutdown(savedDelegate).getValue();
                } catch (Exception ex) {
                    Logger.exception(ex, "error shutting down before feature flag triggered reset");
                }

                // The locals taken before the swap make sure the reset runs on the original
                // delegate rather than the inert one.
                return AsyncResult.onExecutorAsync(savedServiceProvider.getUiThreadExecutor(), savedDelegate::resetApp);
            } else if (oldFlagsJson == null) {
                Logger.info("Got initial feature flags; not resetting to avoid glitchy UI");
            } else if (!forceReset) {
                Logger.info("Feature flags have changed; not resetting app because no changes required force_reset");
            }

            return AsyncResult.of(null);
        });
    }


    /**
     * Runs updateBackendAnalyticsConfig on the thread pool; its callers only log failures.
     */
    public AsyncResult updateBackendAnalyticsConfigAsync() {
        return AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), this::updateBackendAnalyticsConfig);
    }

    /**
     * SneakyThrows lets the checked exceptions rethrown below escape and fail the async result
     * without being declared. A 404 is treated as a missing config and stored as false. An
     * intermittent network failure is logged and stores nothing. Any other error is rethrown. The
     * object store transaction is awaited with getValue before the app settings lists are written.
     */
    @SneakyThrows
    private Void updateBackendAnalyticsConfig() throws HttpStatusException {
        Logger.debug("Updating backend analytics config");
        final ApiClient apiClient = serviceProvider.createAccountApiClient();
        ApiClient.AnalyticsConfig analyticsConfig;
        try {
            analyticsConfig = apiClient.getShouldSendUserStatisticsEvents();
        } catch (HttpStatusException ex) {
            if (ex.statusCode == 404) {
                // If the API doesn't exist, we can assume the analytics config is false.
                analyticsConfig = null;
            } else {
                // Any other API error should be propagated to the caller.
                throw ex;
            }
        } catch (Exception ex) {
            if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
                Logger.error("Network error when updating backend analytics config: " + ex.getMessage());
                return null;
            } else {
                throw ex;
            }
        }

        // Even store null as false
        final ObjectStore objectStore = serviceProvider.getObjectStore();
        final StateStore stateStore = serviceProvider.getStateStore();
        // analyticsConfig is reassigned in the catch, so a final copy is needed for the lambda.
        final ApiClient.AnalyticsConfig config = analyticsConfig;
        objectStore.runTransactionOnExecutor(() -> {
            boolean backendAnalyticsEnabled = (config != null) && config.shouldSendUserStatisticsEvents;
            final SettingObject existingBackendAnalyticsEnabled = (SettingObject) objectStore.getObject(1460L);
            Logger.debug("Storing analytics config: BACKEND_ANALYTICS_ENABLED with value " + backendAnalyticsEnabled);
            // Writes setting 1460L only when it is missing or its stored boolean differs, but
            // dispatches the value to the state store every time; a stored "true" followed by a
            // 404 response writes "false".
            if (existingBackendAnalyticsEnabled == null) {
                SettingObject.updateSetting(objectStore, 1460L, null, String.valueOf(backendAnalyticsEnabled));
            } else if (SettingObject.getBoolean(existingBackendAnalyticsEnabled, false) != backendAnalyticsEnabled) {
                SettingObject.updateSetting(objectStore, 1460L, existingBackendAnalyticsEnabled, String.valueOf(backendAnalyticsEnabled));
            }
            stateStore.dispatch(new SyncActions.SetEventUpsyncEnabled(backendAnalyticsEnabled));
            return null;
        }, "storing analytics config").getValue();

        // A 404 leaves the stored whitelist and blacklist untouched; only a received config
        // replaces them.
        if (analyticsConfig != null) {
            serviceProvider.getAppSettingsService().edit()
                    .setStringSet("backendAnalyticsWhitelist", analyticsConfig.whitelist)
                    .setStringSet("backendAnalyticsBlacklist", analyticsConfig.blacklist)
                    .apply();
        }
        return null;
    }


    /**
     * Dispatches the current time every 1000 ms at a fixed rate, starting at once, on the Timer's
     * own thread until shutdown cancels it.
     */
    private void startTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                dispatchSetCurrentTime();
            }
        }, 0, 1000);
    }

    /**
     * Also called once from initCheapState, so state has a time before the timer starts.
     */
    private void dispatchSetCurrentTime() {
        final StateStore stateStore = serviceProvider.getStateStore();
        stateStore.dispatch(new TimeState.Actions.SetCurrentTime(TimeUtil.currentTimeSeconds()));
    }

    /**
     * Returns false for an invalid link and leaves any queued one in place. A valid link replaces
     * any queued one and is handled at once if deeplinks are already allowed, otherwise it waits
     * for selectDerivedState; true means accepted, not handled.
     */
    public boolean registerPossibleDeeplink(final String url) {
        final DeeplinkRequest deeplinkRequest = DeeplinkParser.parse(url);
        if (deeplinkRequest.isInvalid()) {
            Logger.debug("Invalid deeplink");
            return false;
        }
        if (deeplinkRequest.analyticsEvent != null) {
            // Only this analytics event name is tracked; others are just logged.
            if ("Spotlight album result clicked".equals(deeplinkRequest.analyticsEvent)) {
                serviceProvider.getAnalytics().spotlightAlbumResultClicked();
            }
            Logger.debug("Registering deeplink. AnalyticsEvent: " + deeplinkRequest.analyticsEvent);
        } else {
            Logger.debug("Registering deeplink");
        }
        pendingDeeplinkRequest = deeplinkRequest;
        maybeHandlePendingDeeplink();
        return true;
    }

    /**
     * Hands the queued link to the delegate only after selectDerivedState has allowed deeplinks;
     * it runs on the caller's thread from registerPossibleDeeplink, or on the UI executor from
     * selectDerivedState.
     */
    private void maybeHandlePendingDeeplink() {
        if (!isReadyForPendingDeeplink.get()) {
            Logger.debug("Not ready to handle deeplink");
            return;
        }

        final DeeplinkRequest localPendingDeeplinkRequest = pendingDeeplinkRequest;

        if (localPendingDeeplinkRequest == null) {
            Logger.debug("No pending deeplink");
            return;
        }

        // Cleared before handing on, so each request reaches the delegate at most once, even if
        // handling throws.
        pendingDeeplinkRequest = null;

        if (localPendingDeeplinkRequest.isInvalid()) {
            Logger.debug("Pending deeplink is invalid");
            return;
        }

        Logger.debug("Handling deeplink");
        delegate.handleDeeplink(localPendingDeeplinkRequest);
    }


    /**
     * On foreground it refreshes device state, clears notifications outside light mode and updates
     * remote variables; on background it persists analytics state. On Android, coming to the
     * foreground also applies any pending flag reset and then fetches flags with allowReset false,
     * so this fetch never resets directly.
     */
    @Override
    public void appInForegroundChanged(final boolean isInForeground) {
        if (isInForeground) {
            serviceProvider.getDeviceService().initState();
            if (!ServiceProvider.isLightMode()) {
                serviceProvider.getNotificationService().clearNotifications(serviceProvider.getCardService());
            }
            serviceProvider.getRemoteVariablesService().updateRemoteVariables().logException("failed to update remote variables");
        } else {
            serviceProvider.getAnalytics().persistState();
        }

        if (isInForeground && serviceProvider.getPlatformDelegate().getPlatform().equals("Android")) {
            maybeResetAppBecauseOfPendingFeatureFlagChanges();
            fetchFeatureFlags(false, false).logException("failed to fetch feature flags");
        }


    }

    /**
     * Does nothing unless hasPendingFeatureFlagChanges is set. Otherwise it swaps in the inert
     * delegate, shuts down, then asks the saved delegate to reset, and failures of either step are
     * only logged.
     */
    public void maybeResetAppBecauseOfPendingFeatureFlagChanges() {
        if (!serviceProvider.getAppSettingsService().getBoolean("hasPendingFeatureFlagChanges", false)) {
            return;
        }

        // clear out the delegate to prevent listeners from receiving notices through
        // "this" while we're trying to stop everything from the shutdown action
        final Delegate savedDelegate = delegate;

        delegate = new DoNothingDelegate();

        Logger.info("Shutting down the previous service provider");

        shutdown(savedDelegate)
        .then(x -> {
            Logger.info("resetting app because there are pending feature flag changes");
            // getValue waits for the reset, so its failure reaches the callback below.
            return savedDelegate.resetApp().getValue();
        })
        .setCallback((x, ex) -> {
            if (ex != null) {
                Logger.exception(ex, "error running app reset because of pending feature flag changes");
            }
        });
    }

    /**
     * After shutdown it only sends the delegate to the logout view and returns, skipping the
     * device and analytics calls at the end. When visible and logged in, it refreshes location
     * settings, analytics config, timeline and stories, and service messages once remote cards are
     * initialized. When visible and logged out, it checks service status. When hidden, it records
     * the background time and may post a pending-uploads notification.
     */
    @Override
    public void appVisibleChanged(final boolean isVisible) {
        if (isVisible) {
            if (isShutDown.get()) {
                delegate.goToFreshLogoutView();
                return;
            }

            // Reads the lastWentToBackgroundTime written below the last time the app was hidden.
            maybeResetProceedWithLimitedPhotosAccess();
            updateBackendAnalyticsProps();
            maybeReportBackgroundRuntime();
            final State state = serviceProvider.getStateStore().getState();
            if (state.settings.isLoggedIn()) {
                serviceProvider.getDeviceService().ensureLocationSectionIsVisibleInAppSettings();
                final BackendChangeDownloader backendChangeDownloader = serviceProvider.getBackendChangeDownloader();
                updateBackendAnalyticsConfigAsync().logException("Failed to update analytics config after app became visible");
                backendChangeDownloader.updateTimelineAndStoriesAsync(false, 2)
                        .logException("Failed to update timeline and stories after app became visible!");
                if (state.remoteCard.isInitialized) {
                    backendChangeDownloader.updateServiceMessagesAsync()
                            .logException("Failed to update service messages after app became visible!");
                }
            } else {
                serviceProvider.getAccountService().checkServiceStatus();
            }
        } else {
            final State state = serviceProvider.getStateStore().getState();

            // We track the first time the user has closed the app after going to the tabs screen
            if (!state.settings.getSettingAsBoolean(1114L, false) &&
                    state.settings.getSettingAsBoolean(1113L, false)) {
                // Stored once: after setting 1114L is true, the condition fails on later hides.
                serviceProvider.getSettingsService()
                        .storeSetting(1114L, true)
                        .logException("Error storing HAS_CLOSED_APP_AFTER_SHOWING_JUST_TABS true");
            }

            // Both keys get the current time in seconds; lastWentToBackgroundTime feeds
            // maybeResetProceedWithLimitedPhotosAccess and lastIntoBackgroundTime feeds
            // maybeReportBackgroundRuntime.
            serviceProvider.getAppSettingsService().edit().setLong("lastWentToBackgroundTime", TimeUtil.currentTimeInSecondsAsLong()).commit();
            serviceProvider.getAppSettingsService().edit().setLong("lastIntoBackgroundTime", TimeUtil.currentTimeInSecondsAsLong()).commit();

            maybePostRemainingUploadNotification(state);
        }
        // Runs for both visible and hidden, but not after the early return for a shut-down
        // instance.
        serviceProvider.getDeviceService().onAppInForegroundChanged(isVisible);
        serviceProvider.getAnalytics().backend().inForegroundChanged(isVisible);
    }

    /**
     * Posts a notification only when the upload communication app setting is on, variable 20265L
     * equals 2, no uploads wait for quota, and at least one upload is pending or preparing. For
     * example, mode on, variable 2 and 3 pending uploads with no quota wait give a notification
     * built with uploadCount 3 that links to the photos destination. The sync plan comes from a
     * fresh active selector context, not from the passed-in state.
     */
    private void maybePostRemainingUploadNotification(final State state) {

        final boolean uploadCommunicationEnabled = state.settings.getAppSettingAsBoolean("uploadCommunicationModeOn", false);
        final int commTypeVariable = state.settings.getVariableAsInt(20265L);

        if (uploadCommunicationEnabled && commTypeVariable == 2) {
            final SelectorContext selectorContext = serviceProvider.getUpdateCoordinator().createActiveSelectorContext();
            final SyncSelectors.SyncPlan syncPlan = selectorContext.select(SyncSelectors.syncPlanSelector);

            // Don't notify users with full quota
            if (syncPlan.hasAnyTimelineUploadsWaitingForQuota()) {
                Logger.debug("NewUserComm: Notification not posted because account is full");
                return;
            }

            final int uploadCount = syncPlan.calcMasterTimelinePendingOrPreparingUploadCount();
            if (uploadCount == 0) {
                Logger.debug("NewUserComm: Notification not posted because there are no pending uploads");
                return;
            }
            // Double-brace initialization: an anonymous MessageContext subclass whose initializer
            // puts the count.
            final Message message = MessageResolver.of(Messages.REMAINING_UPLOADS_NOTIFICATION, new MessageContext() {{
                    put("uploadCount", uploadCount);
                }});
            final DeeplinkRequest request = DeeplinkRequest.of(Destination.PHOTOS);

            // The notification id is read from the resolved message's context under "identifier".
            NotificationService.NotificationProps notificationProps = new NotificationService.NotificationProps(
                    message.getFromContext("identifier").toString(),
                    message.title,
                    message.body,
                    request.getUri()
            );
            Logger.debug("NewUserComm: Notification posted: " + message.body);
            serviceProvider.getNotificationService().sendNotification(notificationProps);
        } else if (commTypeVariable != 2) {
            Logger.debug("NewUserComm: Notification not posted because communication type isn't set to 2");
        } else {
            Logger.debug("NewUserComm: Notification not posted because communication mode is off");
        }
    }


    /**
     * Each app settings change enters the state store as a SetAppSettings action.
     */
    @Override
    public void appSettingsChanged(final AppSettings appSettings) {
        serviceProvider.getStateStore().dispatch(new SettingsActions.SetAppSettings(appSettings));
    }


    /**
     * Clears proceedWithoutPhotosAccess when more than 60 seconds have passed since the app last
     * went to the background; hidden at 1000 and visible at 1070 gives 70 and clears it, visible
     * at 1030 keeps it. With no stored time the default 0 makes the gap large, so it is cleared.
     */
    private void maybeResetProceedWithLimitedPhotosAccess() {
        final AppSettingsService appSettingsService = serviceProvider.getAppSettingsService();
        final double timeDifference = TimeUtil.currentTimeInSecondsAsLong() - appSettingsService.getDouble("lastWentToBackgroundTime", 0);
        if (timeDifference > 60) {
            appSettingsService.edit().setBoolean("proceedWithoutPhotosAccess", false).apply();
        }
    }


    private void updateBackendAnalyticsProps() {
        serviceProvider.getBackendAnalytics().updateProperties();
    }


    /**
     * Reports the background sync counters only if at least one start was recorded, then removes
     * the four counters so the next report counts from zero; the background time key is kept.
     */
    private void maybeReportBackgroundRuntime() {
        final AppSettingsService appSettingsService = serviceProvider.getAppSettingsService();

        int backgroundSyncStartCount = appSettingsService.getInt("backgroundSyncStartCount", 0);
        if (backgroundSyncStartCount == 0) {
            return;
        }

        int backgroundSyncSuccessCount = appSettingsService.getInt("backgroundSyncSuccessCount", 0);
        int backgroundSyncTimeoutCount = appSettingsService.getInt("backgroundSyncTimeoutCount", 0);
        int backgroundSyncFailCount = appSettingsService.getInt("backgroundSyncFailCount", 0);
        double lastWentToBackgroundTime = appSettingsService.getLong("lastIntoBackgroundTime", 0);

        serviceProvider.getBackendAnalytics().backgroundRuntimeReport(backgroundSyncStartCount, backgroundSyncSuccessCount, backgroundSyncTimeoutCount, backgroundSyncFailCount, lastWentToBackgroundTime);

        appSettingsService.edit()
                .remove("backgroundSyncStartCount")
                .remove("backgroundSyncSuccessCount")
                .remove("backgroundSyncTimeoutCount")
                .remove("backgroundSyncFailCount")
                .apply();
    }

    /**
     * Its methods do nothing, return empty arrays or false, and resetApp resolves to null at once;
     * it is installed during logout and resets so calls through the delegate field during teardown
     * have no effect.
     */
    private static class DoNothingDelegate implements Delegate {
        @Override
        public ChangeSet.ChangeListener[] getChangeListeners() {
            return new ChangeSet.ChangeListener[0];
        }

        @Override
        public UpdateCoordinator.Updater[] getUpdaters() {
            return new UpdateCoordinator.Updater[0];
        }

        @Override
        public void onInitComplete() {}

        @Override
        public AsyncResult resetApp() {
            return AsyncResult.of(null);
        }

        @Override
        public void stopServices() {}

        @Override
        public void onUpdate(boolean isUserLoggedIn) {}

        @Override
        public void startListeningForAssetChanges() {}

        @Override
        public boolean isInForeground() {
            return false;
        }

        @Override
        public void goToFreshLogoutView() {}

        @Override
        public void onBeforeLogout() {}

        @Override
        public void startServices() {}

        @Override
        public void showNotification(String title, String message, String tag) {}

        @Override
        public void handleDeeplink(DeeplinkRequest deeplinkRequest) {}
    }

    /**
     * Host callbacks: listener and updater arrays appended after the built-in ones, service start
     * and stop run on the UI executor, the init-complete signal, app reset, logout view and
     * notifications, asset listening and deeplink handling.
     */
    public interface Delegate {
        ChangeSet.ChangeListener[] getChangeListeners();
        UpdateCoordinator.Updater[] getUpdaters();
        void onInitComplete();
        AsyncResult resetApp();
        void stopServices();
        void onUpdate(boolean isUserLoggedIn);
        void startListeningForAssetChanges();
        boolean isInForeground();
        void goToFreshLogoutView();
        void onBeforeLogout();
        void startServices();
        void showNotification(final String title, final String message, final String tag);
        void handleDeeplink(final DeeplinkRequest deeplink);
    }
}
