package capture.app;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.work.Configuration;

import capture.app.deeplink.AndroidNavigator;
import capture.app.libimpl.LoggerDelegateImpl;
import capture.app.libimpl.PowerStatusReceiver;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.selectmedia.SelectContentActivity;
import capture.app.service.AssetDetectorWorker;
import capture.app.service.CaptureContentObserver;
import capture.app.service.NotificationChannels;
import capture.app.service.Workers;
import capture.lib.CaptureStrings;
import capture.lib.LifecycleManager;
import capture.lib.ServiceProvider;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ChangeSet;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.InitService;
import capture.lib.state.DeviceState;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CurrentExecutorSettingThreadFactory;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeoutException;

/**
 * The Application: builds the service provider and starts its init, acting as the init's
 * platform delegate; feeds the foreground (an activity started) and visible (an activity resumed)
 * state to the provider's LifecycleManager, and keeps track of the current activity.
 */
public class App extends Application implements InitService.Delegate, Application.ActivityLifecycleCallbacks,
        Configuration.Provider {
    /**
     * Kept in getFilesDir() and given to the logger delegate at start.
     */
    private static final String LOG_FILE_NAME = "CaptureApp.log";
    /** app setting holding the version code of the last start, to spot an install or upgrade */
    private static final String LAST_STARTED_VERSION_CODE = "lastStartedVersionCode";
    /**
     * In milliseconds; see mainHandler.
     */
    private static final long LEAVE_DELAY_MILLIS = 700;

    /**
     * Guards the wait and notify in waitForServiceProvider. The field is volatile, so
     * getServiceProvider reads it without the lock and sees null until onCreate sets it.
     */
    private final Object serviceProviderLock = new Object();
    private volatile ServiceProviderImpl serviceProvider;

    /**
     * Weak references keep finished activities from being held by the app.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private WeakReference<TabsActivity> tabsActivity = new WeakReference<>(null);
    /**
     * Only the first activity created in this process reports the launch.
     */
    private boolean hasNotifiedLaunch;

    /**
     * The app is in the foreground while an activity is started and visible while one is resumed.
     * Going out is reported after LEAVE_DELAY_MILLIS, so that passing from one activity to the
     * next, or a configuration change, is not reported as leaving and coming back.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int startedCount;
    private int resumedCount;
    private volatile boolean isInForeground;
    private volatile boolean isVisible;
    /**
     * The counts are checked again when this runs, so an activity that started or resumed during
     * the delay keeps the state. It runs on the main looper like the lifecycle callbacks, so the
     * counts need no lock, and it calls the current provider, which after a reset is the new one.
     */
    private final Runnable dispatchLeaving = () -> {
        if (resumedCount == 0 && isVisible) {
            isVisible = false;
            serviceProvider.getLifecycleManager().setAppVisible(false);
        }
        if (startedCount == 0 && isInForeground) {
            isInForeground = false;
            serviceProvider.getLifecycleManager().setAppInForeground(false);
        }
    };

    private PowerStatusReceiver powerStatusReceiver;
    private CaptureContentObserver contentObserver;

    public static App getApp(Context context) {
        return (App) context.getApplicationContext();
    }

    public static ServiceProviderImpl getServiceProvider(Context context) {
        // Null until onCreate has set the first provider. After a reset, this is the new one.
        return getApp(context).serviceProvider;
    }

    public static ServiceProviderImpl getServiceProvider(Fragment fragment) {
        return getServiceProvider(fragment.requireContext());
    }

    public static ServiceProviderImpl getServiceProvider(View view) {
        return getServiceProvider(view.getContext());
    }

    public static boolean areGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ServiceProvider.setDebugBuild(BuildConfig.DEBUG);
        Logger.setDelegate(new LoggerDelegateImpl(getCaptureAppLogFile()));
        Logger.info("App starting, version " + BuildConfig.VERSION_NAME);

        // Registered before any activity can be created, so the counts start from zero.
        registerActivityLifecycleCallbacks(this);

        ServiceProviderImpl sp = new ServiceProviderImpl(this);
        CaptureStrings.delegate = sp.getPlatformDelegate();
        setServiceProvider(sp);
        // Steps and callbacks added on the main thread without an executor run on the main thread.
        CurrentExecutorSettingThreadFactory.setCurrentExecutor(sp.getUiThreadExecutor());

        NotificationChannels.maybeDefineNotificationChannels(this);

        // Blocks until the state the first screen needs is loaded; the rest of the init goes on
        // in the background.
        startInit(sp);

        // The default of 0 makes a first install count as an upgrade.
        int lastVersionCode = sp.getAppSettingsService().getInt(LAST_STARTED_VERSION_CODE, 0);
        if (lastVersionCode != BuildConfig.VERSION_CODE) {
            Workers.scheduleForUpgrade(this);
            // Stored only after the upgrade work is scheduled.
            sp.getAppSettingsService().edit().setInt(LAST_STARTED_VERSION_CODE, BuildConfig.VERSION_CODE).apply();
        } else {
            Workers.scheduleForStartup(this);
        }
        FileCleanerService.scheduleFileCleanup(this);
    }

    private void setServiceProvider(ServiceProviderImpl sp) {
        synchronized (serviceProviderLock) {
            serviceProvider = sp;
            // Wakes every thread waiting in waitForServiceProvider.
            serviceProviderLock.notifyAll();
        }
    }

    private AsyncResult startInit(ServiceProviderImpl sp) {
        AsyncResult init = sp.getInitService().startInit(this);
        // A provider made after start-up learns the current state once its init has started, as
        // the first one does from the activity callbacks after onCreate.
        sp.getLifecycleManager().setAppInForeground(isInForeground);
        sp.getLifecycleManager().setAppVisible(isVisible);
        return init;
    }

    /**
     * Blocks until the service provider has been built (a content provider may be asked before
     * onCreate has run).
     */
    public ServiceProviderImpl waitForServiceProvider() throws InterruptedException {
        synchronized (serviceProviderLock) {
            // Loops against spurious wakeups. Returns as soon as a provider is set, even while its
            // init is still running.
            while (serviceProvider == null) {
                serviceProviderLock.wait();
            }
            return serviceProvider;
        }
    }

    /**
     * Blocks until the service provider has finished its init, for at most timeoutMillis.
     */
    public ServiceProviderImpl waitForInitializedServiceProvider(int timeoutMillis) throws InterruptedException, TimeoutException {
        ServiceProviderImpl sp = waitForServiceProvider();
        // The timeout covers the init only, not the wait for the provider.
        sp.getInitService().waitUntilInited(timeoutMillis);
        return sp;
    }

    /**
     * WorkManager starts on first use with this configuration (the manifest names no initializer
     * for it).
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public File getCaptureAppLogFile() {
        return new File(getFilesDir(), LOG_FILE_NAME);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean isApplicationInForeground() {
        return isInForeground;
    }

    public void updateTabsActivity(TabsActivity activity) {
        // Also set in onActivityCreated for any TabsActivity.
        tabsActivity = new WeakReference<>(activity);
    }

    /**
     * After a logout or reset, replaces what is on screen by a new tabs view on the new service
     * provider. Does nothing while no activity is shown.
     */
    public void maybeGoToFreshTabsView() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof TabsActivity) {
            // a new TabsActivity would finish itself while this one lives
            activity.recreate();
            return;
        }
        Intent intent = new Intent(this, TabsActivity.class);
        // Started from the application context, so NEW_TASK is needed. CLEAR_TASK finishes the
        // activities on screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // InitService.Delegate

    @Override
    public ChangeSet.ChangeListener[] getChangeListeners() {
        // The app adds no change listeners or updaters of its own.
        return new ChangeSet.ChangeListener[0];
    }

    @Override
    public UpdateCoordinator.Updater[] getUpdaters() {
        return new UpdateCoordinator.Updater[0];
    }

    @Override
    public void onInitComplete() {
        Logger.info("App init complete");
    }

    /**
     * Builds a new service provider (the old one has been shut down) and starts its init; the
     * result is set once the state the screens need is loaded. The screens are replaced by a
     * fresh tabs view when the rest of the init is done. The result does not wait for that, as the
     * init finishes on the main thread, where a caller may be waiting for this result.
     */
    @Override
    public AsyncResult resetApp() {
        Logger.info("Resetting app");
        ServiceProviderImpl sp = new ServiceProviderImpl(this);
        CaptureStrings.delegate = sp.getPlatformDelegate();
        setServiceProvider(sp);
        // Runs on the UI thread once the init ends, whether it succeeded or failed.
        startInit(sp).setCallback((v, e) -> maybeGoToFreshTabsView(), sp.getUiThreadExecutor());
        return AsyncResult.of(null);
    }

    @Override
    public void startServices() {
        powerStatusReceiver = new PowerStatusReceiver();
        // The battery state is sticky: the receiver gets the current state at once, then changes.
        registerReceiver(powerStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void stopServices() {
        // The fields are cleared, so a second stop does nothing and a later start registers again.
        if (powerStatusReceiver != null) {
            unregisterReceiver(powerStatusReceiver);
            powerStatusReceiver = null;
        }
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    @Override
    public void onUpdate(boolean isUserLoggedIn) {
        // the screens follow the state store themselves; nothing app-wide depends on the login
    }

    @Override
    public void startListeningForAssetChanges() {
        // Only the first call after a start or a stop takes the observer and schedules the
        // detector.
        if (contentObserver != null) {
            return;
        }
        contentObserver = serviceProvider.getContentObserver();
        AssetDetectorWorker.delayedRun(this);
    }

    @Override
    public boolean isInForeground() {
        return isApplicationInForeground();
    }

    @Override
    public void goToFreshLogoutView() {
        Intent intent = new Intent(this, LogoutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The logged-out user's notifications go.
     */
    @Override
    public void onBeforeLogout() {
        NotificationManagerCompat.from(this).cancelAll();
    }

    @Override
    public void showNotification(String title, String message, String tag) {
        Intent intent = new Intent(this, TabsActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent. FLAG_IMMUTABLE is required from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "capture.account")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        try {
            // Id 0 with the tag: a notification with the same tag replaces the earlier one, and
            // different tags stand side by side.
            NotificationManagerCompat.from(this).notify(tag, 0, builder.build());
        } catch (SecurityException e) {
            Logger.warning("Notification not shown, permission missing");
        }
    }

    /**
     * Resolves the link on the tabs view; with none open, the tabs view is started with it.
     */
    @Override
    public void handleDeeplink(DeeplinkRequest deeplink) {
        TabsActivity activity = tabsActivity.get();
        // A finishing or destroyed activity cannot take the navigation, so a new one is started
        // with the link in its intent.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Intent intent = AndroidNavigator.intentFrom(this, deeplink);
            // Started from the application context, so NEW_TASK is needed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        serviceProvider.getDeeplinkResolver().resolve(deeplink, new AndroidNavigator(activity));
    }

    // Application.ActivityLifecycleCallbacks

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
        if (activity instanceof TabsActivity) {
            tabsActivity = new WeakReference<>((TabsActivity) activity);
        }
        if (!hasNotifiedLaunch) {
            hasNotifiedLaunch = true;
            // A first activity of these two classes reports OTHER_APP; any other reports DIRECT.
            boolean fromOtherApp = activity instanceof IntentForwardingActivity || activity instanceof SelectContentActivity;
            AppLaunchedHelper.notifyAppLaunched(serviceProvider,
                    fromOtherApp ? DeviceState.AppLaunchedReason.OTHER_APP : DeviceState.AppLaunchedReason.DIRECT);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
        startedCount++;
        // Entering is reported at once; only leaving is delayed.
        if (!isInForeground) {
            isInForeground = true;
            serviceProvider.getLifecycleManager().setAppInForeground(true);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
        resumedCount++;
        if (!isVisible) {
            isVisible = true;
            serviceProvider.getLifecycleManager().setAppVisible(true);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        resumedCount--;
        if (resumedCount == 0) {
            // Removing any pending dispatch first leaves exactly one, which runs
            // LEAVE_DELAY_MILLIS after the last pause or stop.
            mainHandler.removeCallbacks(dispatchLeaving);
            mainHandler.postDelayed(dispatchLeaving, LEAVE_DELAY_MILLIS);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            mainHandler.removeCallbacks(dispatchLeaving);
            mainHandler.postDelayed(dispatchLeaving, LEAVE_DELAY_MILLIS);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // A newer activity may already be current, so a reference is cleared only when it still
        // points to the destroyed one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
        if (tabsActivity.get() == activity) {
            tabsActivity = new WeakReference<>(null);
        }
    }
}
