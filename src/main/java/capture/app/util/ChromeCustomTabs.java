/*
 * Opens URLs in a Custom Tab and picks which installed browser shows them, with an optional
 * pre-warmed service connection. warmupChrome binds to the Chrome service; once it connects, it
 * warms the browser, creates a session that carries the shared callback and hints a prefetch URL.
 * loadChrome reuses that session when it exists and installs a navigation callback first, so
 * events from the tab reach login analytics only for login launches. getPreferredBrowser keeps
 * only http VIEW handlers whose package also exposes a Custom Tabs service, then ranks them by a
 * fixed preference. maybeUnbindCustomTabsServiceConnected drops the connection, so the next
 * warmupChrome builds a new one.
 */
package capture.app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import capture.app.App;
import capture.app.R;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;

import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class ChromeCustomTabs {
    /**
     * These package names feed the fixed ranking in getPreferredBrowser; CHROME_PACKAGE is also
     * the only package warmupChrome and loadChrome bind to.
     */
    private final static String CHROME_PACKAGE = "com.android.chrome";
    private final static String CHROME_BETA = "com.android.chrome.beta";
    private final static String CHROME_DEV = "com.android.chrome.dev";
    private final static String CHROME_GOOGLE = "com.google.android.apps.chrome";
    private final static String HUAWEI_BROWSER = "com.huawei.browser";

    /**
     * After a session is created, this URL is passed to mayLaunchUrl as a hint for the browser to
     * fetch ahead.
     */
    private static final Uri CONNECT_PRE_FETCH_URL = Uri.parse("https://id-service.example/id/android-sdk-prefetch-static-resources");

    private final Analytics analytics;
    /**
     * One instance serves every session; loadChrome swaps its inner navigation callback, so events
     * go to whichever launch set it last.
     */
    private final ChromeCustomTabsCallback callback;

    /**
     * Set only when the service connects; while null, loadChrome launches without a session, so
     * this class's callback receives no navigation events for that tab.
     */
    private @Nullable CustomTabsSession customTabsSession;
    /**
     * Non-null means a bind was attempted and not yet undone; it stays set even when binding
     * fails.
     */
    private @Nullable CustomTabsServiceConnection connection;

    public ChromeCustomTabs(Analytics analytics) {
        this.analytics = analytics;
        this.callback = new ChromeCustomTabsCallback();
    }

    /**
     * True when at least one browser handles http VIEW intents and also exposes the Custom Tabs
     * service.
     */
    public static boolean isChromeCustomTabsSupported(Context context) {
        ArrayList<ResolveInfo> customTabsPackages = getCustomTabsPackages(context);
        return !customTabsPackages.isEmpty();
    }

    public void warmupChrome(Context context) {
        // An existing connection object is reused, so repeated warmups bind the same instance.
        if (connection == null) {
            connection = new CustomTabsServiceConnection() {

                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    client.warmup(0);
                    // newSession may return null; then no prefetch hint is sent and loadChrome
                    // goes on without a session.
                    customTabsSession = client.newSession(callback);
                    if (customTabsSession != null) {
                        customTabsSession.mayLaunchUrl(CONNECT_PRE_FETCH_URL, null, null);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                }
            };
        }
        // Binding always targets the stable Chrome package, whichever browser loadChrome later
        // picks; a failure is only logged.
        boolean bound = CustomTabsClient.bindCustomTabsService(context, CHROME_PACKAGE, connection);
        if (!bound) {
            Logger.error("could not bind to CustomTabsService");
        }
    }

    /**
     * The connection is cleared so a second call does nothing, but customTabsSession is kept, so
     * loadChrome may still attach the earlier session.
     */
    public void maybeUnbindCustomTabsServiceConnected(Context context) {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }

    public void loadChrome(Context context, Uri url, boolean isLogin) {
        // Save reference to callback instance
        NavigationCallback navCallback = null;
        // For non-login launches navCallback stays null, which clears any earlier login callback
        // so its analytics stop firing.
        if (isLogin) {
            navCallback = new LoginNavigationCallback(analytics);
        }
        this.callback.setNavigationCallback(navCallback);

        // Rebind to the custom tabs service if a connection already exists
        if (connection != null) {
            // Rebinding happens only after warmupChrome has run and no unbind has cleared the
            // connection.
            boolean bound = CustomTabsClient.bindCustomTabsService(context, CHROME_PACKAGE, connection);
            if (!bound) {
                Logger.error("could not bind to CustomTabsService");
            }
        }

        // Null when no browser supports Custom Tabs; the package is then left unset and the system
        // picks the handler for the URL.
        String customTabsPackageName = getPreferredBrowser(context);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        if (customTabsSession != null) {
            builder.setSession(customTabsSession);
        }

        builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
            .setToolbarColor(ContextCompat.getColor(context, R.color.CaptureBlue500))
            .setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.CaptureBlue500))
        .build());
        // The close button shows a left arrow instead of the default close icon.
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.material_arrow_left));
        CustomTabsIntent customTabsIntent = builder.build();

        Intent intent = customTabsIntent.intent;
        if (customTabsPackageName != null) {
            intent.setPackage(customTabsPackageName);
        }
        intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));

        customTabsIntent.launchUrl(context, url);
    }

    /**
     * Find custom tabs supporting browser.
     * @return The package name of the preferred browser supporting Custom Tabs, or null if there is none
     */
    private @Nullable String getPreferredBrowser(Context context) {
        ArrayList<ResolveInfo> customTabsPackages = getCustomTabsPackages(context);

        // If no package can be resolved the url can't be opened without a browser so stop.
        if (customTabsPackages.isEmpty()) return null;
        // May be null when nothing resolves; contains then matches nothing and the ranking falls
        // through to the Chrome checks.
        String defaultPackageName = getDefaultCustomTabsPackageName(context); // Package name of the default browser
        // Collections2.transform returns a lazy view, so each contains call below maps the
        // ResolveInfo list again.
        Collection<String> packageNames = Collections2.transform(customTabsPackages,
                (resolveInfo) -> resolveInfo.activityInfo.packageName);

        // Order of preference of browsers:
        // Huawei browser on Huawei devices
        // Default browser if it supports Custom Tabs
        // Chrome or one of its developer versions
        // Any other browser supporting Custom Tabs, by preferred order

        if (packageNames.contains(HUAWEI_BROWSER) &&
                App.getServiceProvider(context).getPlatformDelegate().getManufacturer().equals("HUAWEI")) {
            return HUAWEI_BROWSER;
        } else if (packageNames.contains(defaultPackageName)) {
            // Example: with Chrome and a user-set default browser X both supporting Custom Tabs on
            // a non-Huawei device, X is returned ahead of Chrome.
            return defaultPackageName;
        } else if (packageNames.contains(CHROME_PACKAGE)) {
            return CHROME_PACKAGE;
        } else if (packageNames.contains(CHROME_GOOGLE)) {
            return CHROME_GOOGLE;
        } else if(packageNames.contains(CHROME_BETA)) {
            return CHROME_BETA;
        } else if(packageNames.contains(CHROME_DEV)) {
            return CHROME_DEV;
        }

        // Reached only when none of the named packages is present; the list is non-empty here
        // because of the early return, and it is sorted ascending by preferredOrder.
        customTabsPackages.sort(Comparator.comparingInt(resolveInfo -> resolveInfo.preferredOrder));
        return customTabsPackages.get(0).activityInfo.packageName;
    }

    /**
     * Resolves a plain http VIEW intent with MATCH_DEFAULT_ONLY; when several browsers match and
     * none is the default, the system chooser may resolve, and its package matches no Custom Tabs
     * browser.
     */
    private static @Nullable String getDefaultCustomTabsPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        //Get default browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultResolveInfo = pm.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (defaultResolveInfo == null) {
            return null;
        }
        return defaultResolveInfo.activityInfo.packageName;
    }

    /**
     * MATCH_ALL also lists non-default handlers; each one is kept only if its package resolves a
     * service for the Custom Tabs connection action, and results stay in query order.
     */
    private static ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL);
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();

        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, PackageManager.MATCH_ALL) != null) {
                // Every supporting activity is added, so a package with two matching activities
                // appears twice.
                packagesSupportingCustomTabs.add(info);
            }
        }

        return packagesSupportingCustomTabs;
    }

    /**
     * Only the finished and failed events are forwarded; all other navigation events, and every
     * event while no navigation callback is set, are dropped.
     */
    private static class ChromeCustomTabsCallback extends CustomTabsCallback {

        private NavigationCallback navigationCallback;

        void setNavigationCallback(NavigationCallback navigationCallback) {
            this.navigationCallback = navigationCallback;
        }

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED) {
                if (navigationCallback != null) {
                    navigationCallback.onNavigationFinished();
                }
            } else if (navigationEvent == CustomTabsCallback.NAVIGATION_FAILED) {
                if (navigationCallback != null) {
                    navigationCallback.onNavigationFailed();
                }
            }
        }
    }

    interface NavigationCallback {
        void onNavigationFinished();

        void onNavigationFailed();
    }

    /**
     * loadChrome creates a new instance for each login launch, so the once-only flag resets per
     * launch.
     */
    private static class LoginNavigationCallback implements NavigationCallback {

        private final Analytics analytics;

        /**
         * Finished events may arrive for every page load in the tab, but the load-finished
         * analytics are sent once per instance.
         */
        private boolean hasSentLoadFinished;

        LoginNavigationCallback(Analytics analytics) {
            hasSentLoadFinished = false;
            this.analytics = analytics;
        }

        @Override
        public void onNavigationFinished() {
            if (!hasSentLoadFinished) {
                analytics.connectLoadFinished();
                analytics.backend().onboardConnectLoadFinish();
                hasSentLoadFinished = true;
            }
        }

        @Override
        public void onNavigationFailed() {
            analytics.connectLoadFailed();
            analytics.backend().onboardConnectLoadFail("Unknown");
            Logger.exception(new Exception("CustomTabsCallback onNavigationEvent NAVIGATION_FAILED"), "error while loading login in Chrome Custom tab");
        }
    }

}
