/*
 * Hosts the tabbed main screen: it builds the bottom navigation bar and tab content, routes launch
 * and new intents (login redirects, deeplinks, notification taps, share intents, programmatic tab
 * resumes) to the right tab, and implements TabsView so the TabsBinder can drive overlays,
 * permission prompts and tab bar state. The binder is created in onCreate and decides what should
 * be shown, while this activity performs the fragment transactions and view changes it asks for.
 * Results that arrive before the tabs have built their content are parked in the pending fields
 * and flushed from showTabContents. A static reference to the live instance makes duplicate
 * launches finish at once. Overlays all share container_overlay under fixed tags, so each ensure
 * method checks its tag first to avoid adding a second copy.
 */
package capture.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import capture.app.chromecast.ChromecastManager;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.onboarding.GenericFullscreenMessage1Fragment;
import capture.app.onboarding.LoginFragment;
import capture.app.onboarding.OnboardingFragment;
import capture.app.onboarding.PhotosPermissionsInfoFragment;
import capture.app.onboarding.PostLoginChooseSubscriptionFragment;
import capture.app.onboarding.PostLoginFacialGroupingFragment;
import capture.app.onboarding.PostLoginNetworkConnectionFragment;
import capture.app.onboarding.PostLoginNotificationsPermissionFragment;
import capture.app.onboarding.PostLoginPhotosAccessFragment;
import capture.app.onboarding.PostLoginSubscribeToCaptureFragment;
import capture.app.onboarding.PostLoginTutorialFragment;
import capture.app.onboarding.UserSunsetFullscreenMessageFragment;
import capture.app.permission.PermanentPermissionFragment;
import capture.app.service.ServiceMessageNotificationServiceImpl;
import capture.app.tabs.BottomNavigationBarView;
import capture.app.tabs.BottomNavigationButton;
import capture.app.util.DeleteMediaHelper;
import capture.app.util.PermissionUtil;
import capture.app.util.StrictModeUtils;
import capture.app.util.ViewUtil;
import capture.app.welcome.ProgressDrawable;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.services.CardService;
import capture.lib.state.SettingsState;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.onboarding.LoginHelper;
import capture.lib.views.onboarding.LoginView;
import capture.lib.views.onboarding.PostLoginNotificationsPermissionBinder;
import capture.lib.views.tabs.TabsBinder;
import capture.lib.views.tabs.TabsView;

/**
 * Only one instance is meant to stay alive: onCreate finishes duplicates and onResume finishes any
 * instance that is no longer the current one.
 */
public class TabsActivity extends OnBackPressedListenableActivity implements TabsView {

    public static final String EXTRA_IS_PROGRAMMATIC_LAUNCH = "isProgrammaticLaunch";
    /**
     * The mere presence of this extra marks a programmatic launch, both in onCreate and
     * onNewIntent; its int value is the tab index, read with a default of 1.
     */
    public static final String RESUMED_TAB = "resumedTab";
    /**
     * Passed along with the tab index to binder.maybeShowTab when the tab is shown after setup.
     */
    public static final String MODAL = "modal";
    /**
     * Read as a long; only strictly positive values are kept as a scroll target id, anything else
     * becomes null.
     */
    public static final String TAB_SCROLL_TARGET_ID = "capture.app.TAB_SCROLL_TARGET_ID";
    /**
     * Read as a double; -1 means no timeline target, which makes the setup callback use
     * maybeShowTab instead of maybeShowTimeInTimeline.
     */
    public static final String TAB_SCROLL_TARGET_TIMESTAMP = "capture.app.TAP_SCROLL_TARGET_TIMESTAMP";

    /**
     * Created in onCreate and set to null in onDestroy; every decision about what to show goes
     * through it.
     */
    private TabsBinder binder;

    /**
     * Returned by setupBottomNavigationAndContent; all tab switches and result forwarding go
     * through it, so it must exist before any of those calls.
     */
    private BottomNavigationBarFragment tabBarFragment;

    /**
     * These tags are how the ensure and remove methods find existing fragments with
     * findFragmentByTag; changing a value changes which fragment is detected as already shown.
     */
    public static final String FRAGMENT_TAG_TAB_BAR = "tabBarFragment";
    public static final String FRAGMENT_TAG_WELCOME = "welcomeFragment";
    public static final String FRAGMENT_TAG_ME = "meFragment";
    public static final String FRAGMENT_TAG_UPDATES = "updatesFragment";
    public static final String FRAGMENT_TAG_ALBUMS = "albumsFragment";
    public static final String FRAGMENT_TAG_PHOTOS = "photosFragment";
    public static final String FRAGMENT_TAG_COLLECTIONS = "collectionsFragment";
    public static final String FRAGMENT_TAG_ONBOARDING = "onboardingFragment";
    public static final String FRAGMENT_TAG_LOGIN = "loginFragment";
    public static final String FRAGMENT_TAG_POSTLOGIN_NETWORK_CONNECTION = "postloginNetworkConnection";
    public static final String FRAGMENT_TAG_POSTLOGIN_NOTIFICATIONS_PERMISSION = "postloginNotificationsPermission";
    public static final String FRAGMENT_TAG_POSTLOGIN_SUBSCRIBE_TO_CAPTURE = "postloginSubscribeToCapture";
    public static final String FRAGMENT_TAG_POSTLOGIN_CHOOSE_SUBSCRIPTION = "postloginChooseSubscription";
    public static final String FRAGMENT_TAG_POSTLOGIN_PHOTO_ACCESS = "postloginPhotoAccess";
    public static final String FRAGMENT_TAG_POSTLOGIN_FACIAL_GROUPING = "postloginFacialGrouping";
    public static final String FRAGMENT_TAG_GENERIC_FULLSCREEN_MESSAGE_1 = "genericFullscreenMessage1";
    public static final String FRAGMENT_TAG_PHOTOS_PERMISSION_INFO = "photosPermissionInfo";
    public static final String FRAGMENT_TAG_POSTLOGIN_TUTORIAL_OVERLAY = "postlogintutorialOverlay";
    public static final String FRAGMENT_TAG_USER_SUNSET_FULLSCREEN_MESSAGE = "userSunsetFullscreenMessage";
    public static final String FRAGMENT_TAG_PERMANENT_PERMISSION = "permanentPermission";
    public static final String FRAGMENT_TAG_FACIAL_GROUPING = "facialGrouping";

    /**
     * Holds the most recently created non-duplicate instance; the duplicate check also tests
     * isDestroyed, so a destroyed leftover does not block a new launch.
     */
    private static TabsActivity currentTabsActivity;
    private DeleteMediaHelper deleteMediaHelper;
    private ServiceProvider serviceProvider;

    /**
     * False until handleReceivedShareIntent runs; onResume uses it to look at the launch intent
     * exactly once, and it becomes true even when the intent was not a share.
     */
    private boolean isReceivedIntentHandled = false;
    /**
     * Flips to true on the first showTabContents call and never goes back; until then
     * onActivityResult parks results instead of forwarding them.
     */
    private boolean isShowTabContentsCalled = false;
    /**
     * At most one parked result exists; a newer one overwrites the older, and it is cleared only
     * when forwardResultToTab reports success.
     */
    private Intent pendingResult;
    private int pendingRequestCode;
    private int pendingResultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // prevent multiple instances unless the new one was started with a data URI
        if (currentTabsActivity != null && !currentTabsActivity.isDestroyed() && (intent == null || intent.getData() == null)) {
            // super.onCreate must still run before returning, because Android throws if an
            // activity's onCreate does not call through to it.
            super.onCreate(savedInstanceState);
            Logger.debug("TabsActivity onCreate (immediately finish)");
            finish();
            return;
        }
        // Becomes the live instance before anything else, so the identity check in onResume keeps
        // this one and finishes any older one.
        currentTabsActivity = this;

        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        setTheme(R.style.TabsTheme);

        Logger.debug("TabsActivity onCreate");

        serviceProvider = App.getServiceProvider(this);
        // The binder has to exist before the tab setup callback below and the lifecycle callbacks
        // that call into it.
        binder = serviceProvider.createTabsBinder(this);

        StrictModeUtils.ensureStrictModeEnabled();
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView further down, otherwise Android
        // throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // Check if this is a test launch with authToken
        String authToken = intent.getStringExtra("authToken");
        String testAuth = intent.getStringExtra("testAuth");
        boolean runningCiTests = intent.getBooleanExtra("running-ci-tests", false);
        // Credentials are stored only when the CI flag is set and at least one credential extra is
        // present, and they are written before maybeLoginForTests runs on the next statements.
        if (runningCiTests && (testAuth != null || authToken != null)) {
            serviceProvider.getAppSettingsService().edit()
                    .setString("testAuth", testAuth)
                    .setString("authToken", authToken)
                    .setBoolean("running-ci-tests", true)
                    .commit();
        }

        LoginHelper loginHelper = serviceProvider.createLoginHelper();
        // On a true result the stored test credentials are removed from the app settings; on an
        // error or a false result they stay stored.
        loginHelper.maybeLoginForTests().setCallback((result, error) -> {
            if (error != null) {
                Logger.exception(error, "error logging in for tests");
            } else if (result) {
                Logger.debug("Logged in for tests.");
                serviceProvider.getAppSettingsService().edit()
                        .remove("testAuth")
                        .remove("authToken")
                        .commit();
            } else {
                Logger.debug("NOT Logged in for tests.");
            }
        });

        // A launch counts as programmatic by the RESUMED_TAB extra alone;
        // EXTRA_IS_PROGRAMMATIC_LAUNCH is not read here.
        boolean isProgrammaticLaunch = intent.hasExtra(RESUMED_TAB);
        // A value of -1 means no tab is resumed, which makes the setup callback do nothing.
        int resumedTab = -1;
        double pendingScrollTargetTimestamp = -1;
        Long pendingScrollTargetPromoId = null;
        String pendingModalString = null;
        if (isProgrammaticLaunch) {
            resumedTab = intent.getIntExtra(RESUMED_TAB, 1);
            long promoIdLong = intent.getLongExtra(TAB_SCROLL_TARGET_ID, -1);
            pendingScrollTargetTimestamp = intent.getDoubleExtra(TAB_SCROLL_TARGET_TIMESTAMP, -1);
            // Example: an id extra of 42 becomes 42L; a missing extra reads as -1 and becomes
            // null, as does 0.
            pendingScrollTargetPromoId = promoIdLong > 0 ? promoIdLong : null;
            pendingModalString = intent.getStringExtra(MODAL);

            // The launch intent itself is parked as a pending result with request code -1, to be
            // forwarded by showTabContents once the tab content exists.
            this.pendingResult = intent;
            pendingRequestCode = -1;
        } else {
            // this is to handle url in the initial intent (i.e. app not already running)
            if (intent.getData() != null) {
                String uriStr = intent.getData().toString();
                if (LoginHelper.isLoginRedirect(uriStr)) {
                    finishLogin(uriStr);
                }
            }
            // Runs whether or not the URI was a login redirect, so push feedback and deeplinks
            // carried by the same intent are still registered.
            registerPossibleDeeplink(intent);
        }

        setContentView(R.layout.activity_tabs);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        SettingsState settings = serviceProvider.getStateStore().getState().settings;

        // The start tab comes from a settings variable looked up by its numeric id.
        int initialTab = settings.getVariableAsInt(20280L);

        // The setup lambda can only capture effectively final locals, hence these copies.
        final int resumedTabFinal = resumedTab;
        final double pendingScrollTargetTimestampFinal = pendingScrollTargetTimestamp;
        final Long pendingScrollTargetPromoIdFinal = pendingScrollTargetPromoId;
        final String pendingModalStringFinal = pendingModalString;

        // The callback only acts when a tab was resumed. Example: tab 3 with a timestamp moves the
        // timeline to that time; tab 3 without one, or any other tab, goes to maybeShowTab with
        // the id and modal. It returns null because its callback type expects a return value.
        tabBarFragment = BottomNavigationBarFragment.setupBottomNavigationAndContent(initialTab, fm, transaction, fragment -> {
            if (resumedTabFinal >= 0) {
                if (resumedTabFinal == 3 && pendingScrollTargetTimestampFinal != -1) {
                    binder.maybeShowTimeInTimeline(pendingScrollTargetTimestampFinal);
                } else {
                    binder.maybeShowTab(resumedTabFinal, pendingScrollTargetPromoIdFinal, pendingModalStringFinal);
                }
            }
            return null;
        });
        // The transaction is committed asynchronously, so the tab fragments attach after this
        // method continues.
        transaction.commit();

        // Reset so the first onResume passes the launch intent to handleReceivedShareIntent.
        isReceivedIntentHandled = false;

        // Cast support is set up when either of two settings flags is on.
        if (settings.getVariableAsBoolean(20261L) || settings.getVariableAsBoolean(20260L)) {
            ChromecastManager.getSharedInstance().setupChromecast(this);

            SharedPreferences prefs = getSharedPreferences("chromecast", Context.MODE_PRIVATE);
            // castEnabled is reported only once: the enable flag in the private preferences is
            // saved right after, so later launches skip it. apply writes in the background.
            if (ChromecastManager.isGooglePlayServiceAvailable(this) && !prefs.getBoolean("enable", false)) {
                serviceProvider.getAnalytics().castEnabled();

                // Save cast status
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("enable", true);
                editor.apply();
            }
        }

        // The cast assumes App hands out a ServiceProviderImpl; any other implementation would
        // throw ClassCastException here.
        deleteMediaHelper = ((ServiceProviderImpl) serviceProvider).getDeleteMediaHelper();
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        deleteMediaHelper.registerFragment(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.debug("TabsActivity onDestroy");

        // The null check covers duplicates that finished early in onCreate and never assigned the
        // helper.
        if (deleteMediaHelper!= null) {
            deleteMediaHelper.unregisterFragment(this);
            deleteMediaHelper = null;
        }

        binder = null;

        tabBarFragment = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        App app = App.getApp(this);

        // The App is updated with this instance before any of the intent is handled.
        app.updateTabsActivity(this);

        // Service message notifications are handled on their own, apart from the URI routing
        // below.
        if (ServiceMessageNotificationServiceImpl.shouldHandle(intent)) {
            App.getServiceProvider(this).getServiceMessageNotificationService().onOpened(intent);
        }

        // Taps on card notifications are finished through the notification service together with
        // the card service.
        if (intent.getBooleanExtra("capture.app.service.EXTRA_NOTIFICATION_OPENED", false)) {
            ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
            CardService cardService = serviceProvider.getCardService();
            serviceProvider.getNotificationService().finishNotification(cardService, intent);
        }

        Uri uri = intent.getData();
        Logger.debug("TabsActivity onNewIntent URI: " + uri);
        // A missing URI gives null, which is still passed to isLoginRedirect.
        String uriStr = uri != null ? uri.toString() : null;
        // Priority is fixed: a login redirect first, then a deeplink (whose check also sends push
        // feedback), then a resumed tab, and a share intent last.
        if (LoginHelper.isLoginRedirect(uriStr)) {
            this.finishLogin(uriStr);
        } else if (!registerPossibleDeeplink(intent)) {
            if (intent.hasExtra(RESUMED_TAB)) {
                int tabIndex = intent.getIntExtra(RESUMED_TAB, 1);
                // The tabs already exist here, so the switch happens at once; the intent is only
                // parked below and is forwarded when showTabContents next runs.
                tabBarFragment.showTab(tabIndex, null, null);

                this.pendingResult = intent;
                // Tab 2 gets request code 20; for any other tab pendingRequestCode keeps whatever
                // value it held before.
                if (tabIndex == 2) {
                    this.pendingRequestCode = 20;
                }

                // Marked as RESULT_OK so the receiving tab takes it as a successful result.
                pendingResultCode = Activity.RESULT_OK;
            } else {
                handleReceivedShareIntent(intent);
            }
        }
    }

    /**
     * When a LoginFragment is attached under its tag it finishes the login itself; otherwise a
     * standalone login binder gets a minimal LoginView where going back opens onboarding, URL
     * loads do nothing, and alerts and dialogs go to the DialogDisplayer. From onCreate this runs
     * before the fragments for the launch are added.
     */
    public void finishLogin(String redirectedUrl) {
        FragmentManager fm = getSupportFragmentManager();
        LoginFragment loginFragment = (LoginFragment) fm.findFragmentByTag(FRAGMENT_TAG_LOGIN);
        if (loginFragment != null) {
            loginFragment.doFinishLogin(redirectedUrl);
        } else {
            App.getServiceProvider(this).createLoginBinder(new LoginView() {
                @Override
                public void navigateBack() {
                    OnboardingFragment.navigateTo(fm);
                }

                @Override
                public void loadUrl(String url) {
                }

                @Override
                public void loadLoginUrl(String url) {
                }

                @Override
                public void showAlert(DialogDisplayer dialogDisplayer, long id, String message, Runnable callback) {
                    dialogDisplayer.showErrorDialog(id, message, callback);
                }

                @Override
                public void showDialog(DialogDisplayer dialogDisplayer, String id, String message, Runnable callback) {
                    dialogDisplayer.showDialog(id, message, DialogDisplayer.Button.Ok, CaptureStrings.getString("Generic_Ok"), null, callback);
                }
            }).doFinishLogin(redirectedUrl);
        }
    }

    /**
     * Only SEND or SEND_MULTIPLE intents that carry both an action and a MIME type are treated as
     * shares: tab 3 is shown and the intent is forwarded with request code 1 and RESULT_OK. Any
     * other intent is just marked as handled.
     */
    private void handleReceivedShareIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null && intent.getType() != null) {
            if (action.equals(Intent.ACTION_SEND) || action.equals((Intent.ACTION_SEND_MULTIPLE))) {
                tabBarFragment.showTab(3, null, null);
                tabBarFragment.forwardResultToTab(1, Activity.RESULT_OK, intent);
            }
        }
        isReceivedIntentHandled = true;
    }

    @Override
    protected void handleActivityBackPressed() {
        // Back at activity level finishes the activity rather than going back through tabs.
        finish();
    }

    @Override
    protected void onResume() {
        StrictModeUtils.ensureStrictModeEnabled();
        super.onResume();
        // A stale instance, replaced as current by a newer one, finishes itself here after the
        // required super.onResume.
        if (currentTabsActivity != this) {
            finish();
            return;
        }

        // Paired with stopListeningForUpdates in onPause, so the binder only gets updates while
        // the activity is in the foreground.
        binder.startListeningForUpdates();

        // handle a share intent that was not handled yet
        if (!isReceivedIntentHandled) {
            // getIntent still returns the launch intent, because onNewIntent does not replace it.
            handleReceivedShareIntent(getIntent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are dropped entirely: no tab switch and nothing parked.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // make sure correct tab is selected
        switch(requestCode){
            case RequestCode.ALBUM:
                tabBarFragment.showTab(2, null, null);
                break;
            case RequestCode.ME:
            case RequestCode.SETTINGS:
                tabBarFragment.showTab(1, null, null);
                break;
            case RequestCode.PHOTOS:
                tabBarFragment.showTab(3, null, null);
                break;
        }

        if (!isShowTabContentsCalled) {
            // tab has not built its content yet, store this intent and wait for showTabContents to be called
            pendingRequestCode = requestCode;
            pendingResultCode = resultCode;
            pendingResult = data;
        } else {
            tabBarFragment.forwardResultToTab(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true only when the binder accepts the link. Push feedback is sent for any non-null
     * intent before the URI is checked, and when there is no data URI the deeplink string in the
     * extras is used, so a notification tap can act as a deeplink.
     */
    private boolean registerPossibleDeeplink(Intent intent) {
        if (intent == null) {
            return false;
        }

        maybeSendPushFeedback(intent);

        Uri uri = intent.getData();
        if (uri == null) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return false;
            }
            String deeplink = extras.getString("NotificationService.Deeplink", null);
            if (deeplink == null) {
                return false;
            }
            uri = Uri.parse(deeplink);
        }

        return binder.registerPossibleDeeplink(uri.toString());
    }

    private void maybeSendPushFeedback(Intent intent) {
        // The analytics tap is recorded on the calling thread, while the feedback request runs on
        // the thread pool and its failures are only logged.
        if (intent.hasExtra("push_type")) {
            String arg = intent.getStringExtra("push_type");
            serviceProvider.getBackendAnalytics().backendNotificationTap(arg);
            AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
                serviceProvider.createAccountApiClient().trySendPushNotificationFeedback(arg);
                return null;
            }).logException("Error sending push feedback");
        }
    }

    /**
     * Tab contents are shown, now pending result intents (if any) are forwarded.
     */
    @Override
    public void showTabContents() {
        isShowTabContentsCalled = true;
        // Nothing is forwarded when no result is parked. A result the tab does not accept stays
        // parked and is tried again on the next call.
        if (pendingResult != null && tabBarFragment.forwardResultToTab(pendingRequestCode, pendingResultCode, pendingResult)) {
            pendingResult = null;
        }
    }

    /**
     * Called by the binder; it switches tabs directly, with no further checks.
     */
    @Override
    public void showTab(int tab, Long tabScrollTargetId, String modal) {
        tabBarFragment.showTab(tab, tabScrollTargetId, modal);
    }

    @Override
    public void showTimeInTimeline(double time) {
        tabBarFragment.showTimeInTimeline(time);
    }

    @Override
    public void ensureOnboardingOverlayShown() {
        FragmentManager fm = getSupportFragmentManager();
        // Skipped when onboarding or login is already attached, so an open login screen is not
        // replaced by onboarding.
        if (fm.findFragmentByTag(FRAGMENT_TAG_ONBOARDING) == null && fm.findFragmentByTag(FRAGMENT_TAG_LOGIN) == null) {
            Logger.debug("Showing onboarding");
            OnboardingFragment.navigateTo(fm);
        }
    }

    /**
     * Goes through the binder, which decides whether to show the tab; the second argument is
     * passed on unchanged, and onCreate passes the scroll target id in that place.
     */
    public void maybeShowTab(int tabIndex, Long timelineEntryTimestamp, String modal) {
        binder.maybeShowTab(tabIndex, timelineEntryTimestamp, modal);
    }

    public void maybeShowTimeInTimeline(double timestamp) {
        binder.maybeShowTimeInTimeline(timestamp);
    }

    @Override
    public void ensurePostloginSubscribeToCaptureShown() {
        FragmentManager fm = getSupportFragmentManager();

        // The instanceof check also returns false for null, so the overlay is added when the tag
        // is missing. replace removes whatever fragment is in container_overlay, so showing this
        // one removes any other overlay there.
        if (!(fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_SUBSCRIBE_TO_CAPTURE) instanceof PostLoginSubscribeToCaptureFragment)) {
            Logger.debug("Showing postlogin subscribe to Capture request");
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            PostLoginSubscribeToCaptureFragment f = new PostLoginSubscribeToCaptureFragment();
            ft.replace(R.id.container_overlay, f, FRAGMENT_TAG_POSTLOGIN_SUBSCRIBE_TO_CAPTURE);
            ft.commit();
        }
    }

    @Override
    public void ensurePostloginChooseSubscriptionShown() {
        FragmentManager fm = getSupportFragmentManager();

        // Same pattern: added only when not already attached, replacing any other overlay in the
        // shared container.
        if (!(fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_CHOOSE_SUBSCRIPTION) instanceof PostLoginChooseSubscriptionFragment)) {
            Logger.debug("Showing postlogin choose a subscription request");
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            PostLoginChooseSubscriptionFragment f = new PostLoginChooseSubscriptionFragment();
            ft.replace(R.id.container_overlay, f, FRAGMENT_TAG_POSTLOGIN_CHOOSE_SUBSCRIPTION);
            ft.commit();
        }
    }

    @Override
    public void ensurePostloginPhotosAccessShown() {
        FragmentManager fm = getSupportFragmentManager();

        // Same pattern, with a fade in and out, and no back stack entry.
        if (!(fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_PHOTO_ACCESS) instanceof PostLoginPhotosAccessFragment)) {
            Logger.debug("Showing postlogin photos access request");
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            PostLoginPhotosAccessFragment f = new PostLoginPhotosAccessFragment();
            ft.replace(R.id.container_overlay, f, FRAGMENT_TAG_POSTLOGIN_PHOTO_ACCESS);
            ft.commit();
        }
    }

    @Override
    public void ensurePostloginFacialGroupingShown() {
        FragmentManager fm = getSupportFragmentManager();

        // Uses the same fragment class as askForFacialGrouping but its own tag and isPostlogin set
        // to true, so each check ignores the other's copy.
        if (!(fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_FACIAL_GROUPING) instanceof PostLoginFacialGroupingFragment)) {
            Logger.debug("Showing postlogin facial grouping request");
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            Fragment f = new PostLoginFacialGroupingFragment();
            Bundle args = new Bundle();
            args.putBoolean(PostLoginFacialGroupingFragment.isPostlogin, true);
            f.setArguments(args);
            ft.replace(R.id.container_overlay, f, FRAGMENT_TAG_POSTLOGIN_FACIAL_GROUPING);
            ft.commit();
        }
    }

    @Override
    public void ensureGenericFullscreenMessage1Shown() {
        FragmentManager fm = getSupportFragmentManager();

        // Same pattern: the generic message is added only when not already attached, and it
        // replaces any other overlay in the shared container.
        if (!(fm.findFragmentByTag(FRAGMENT_TAG_GENERIC_FULLSCREEN_MESSAGE_1) instanceof GenericFullscreenMessage1Fragment)) {
            Logger.debug("Showing generic fullscreen message 1");
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            Fragment f = new GenericFullscreenMessage1Fragment();
            ft.replace(R.id.container_overlay, f, FRAGMENT_TAG_GENERIC_FULLSCREEN_MESSAGE_1);
            ft.commit();
        }
    }

    @Override
    public void ensurePostloginNetworkConnectionShown() {
        FragmentManager fm = getSupportFragmentManager();

        // Same pattern as the other post-login overlays.
        if (!(fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_NETWORK_CONNECTION) instanceof PostLoginNetworkConnectionFragment)) {
            Logger.debug("Showing postlogin network connection choice");
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            PostLoginNetworkConnectionFragment f = new PostLoginNetworkConnectionFragment();
            ft.replace(R.id.container_overlay, f, FRAGMENT_TAG_POSTLOGIN_NETWORK_CONNECTION);
            ft.commit();
        }
    }

    @Override
    public void ensurePostloginNotificationsPermissionShown() {
        FragmentManager fm = getSupportFragmentManager();

        // Same pattern; the permission itself is requested separately through
        // requestNotificationsPermission.
        if (!(fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_NOTIFICATIONS_PERMISSION) instanceof PostLoginNotificationsPermissionFragment)) {
            Logger.debug("Showing postlogin notification choice");
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            PostLoginNotificationsPermissionFragment f = new PostLoginNotificationsPermissionFragment();
            ft.replace(R.id.container_overlay, f, FRAGMENT_TAG_POSTLOGIN_NOTIFICATIONS_PERMISSION);
            ft.commit();
        }
    }

    @Override
    public void ensurePostloginTutorialOverlayShown() {
        FragmentManager fm = getSupportFragmentManager();

        // Same pattern; the tutorial is added only when not already attached.
        if (!(fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_TUTORIAL_OVERLAY) instanceof PostLoginTutorialFragment)) {
            Logger.debug("Showing postlogin tutorial");
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            PostLoginTutorialFragment f = new PostLoginTutorialFragment();
            ft.replace(R.id.container_overlay, f, FRAGMENT_TAG_POSTLOGIN_TUTORIAL_OVERLAY);
            ft.commit();
        }
    }

    @Override
    public void ensurePostloginOverlaysNotShown() {
        FragmentManager fm = getSupportFragmentManager();

        // Ten tags are looked up; the generic message, user sunset, permanent permission and
        // non-post-login facial grouping overlays are not among them and stay attached.
        Fragment loginFragment = fm.findFragmentByTag(FRAGMENT_TAG_LOGIN);
        Fragment onboardingFragment = fm.findFragmentByTag(FRAGMENT_TAG_ONBOARDING);
        Fragment subscribeToCaptureFragment = fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_SUBSCRIBE_TO_CAPTURE);
        Fragment chooseSubscriptionFragment = fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_CHOOSE_SUBSCRIPTION);
        Fragment postloginPhotoAccess = fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_PHOTO_ACCESS);
        Fragment postloginFacialGrouping = fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_FACIAL_GROUPING);
        Fragment postloginNetworkConnection = fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_NETWORK_CONNECTION);
        Fragment postloginNotificationsPermission = fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_NOTIFICATIONS_PERMISSION);
        Fragment postloginTutorial = fm.findFragmentByTag(FRAGMENT_TAG_POSTLOGIN_TUTORIAL_OVERLAY);
        Fragment photosPermissionInfoFragment = fm.findFragmentByTag(FRAGMENT_TAG_PHOTOS_PERMISSION_INFO);

        // Returning early avoids committing an empty transaction when no overlay is attached.
        if (loginFragment == null &&
                onboardingFragment == null &&
                subscribeToCaptureFragment == null &&
                chooseSubscriptionFragment == null &&
                postloginPhotoAccess == null &&
                postloginFacialGrouping == null &&
                postloginNetworkConnection == null &&
                postloginNotificationsPermission == null &&
                postloginTutorial == null &&
                photosPermissionInfoFragment == null) {
            return;
        }

        Logger.debug("Hiding overlays");
        // All attached overlays are removed in one transaction, so they fade out together.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

        if (loginFragment != null) {
            transaction.remove(loginFragment);
        }
        if (onboardingFragment != null) {
            transaction.remove(onboardingFragment);
        }
        if (subscribeToCaptureFragment != null) {
            transaction.remove(subscribeToCaptureFragment);
        }
        if (chooseSubscriptionFragment != null) {
            transaction.remove(chooseSubscriptionFragment);
        }
        if (postloginPhotoAccess != null) {
            transaction.remove(postloginPhotoAccess);
        }
        if (postloginFacialGrouping != null) {
            transaction.remove(postloginFacialGrouping);
        }
        if (postloginNetworkConnection != null) {
            transaction.remove(postloginNetworkConnection);
        }
        if (postloginNotificationsPermission != null) {
            transaction.remove(postloginNotificationsPermission);
        }
        if (postloginTutorial != null) {
            transaction.remove(postloginTutorial);
        }
        if (photosPermissionInfoFragment != null) {
            transaction.remove(photosPermissionInfoFragment);
        }
        transaction.commit();
    }

    @Override
    public void ensurePostloginOverlaysNotShownAndInitialViewShown() {
        // Only removes the overlays; no separate step for the initial view happens here.
        ensurePostloginOverlaysNotShown();
    }

    @Override
    public void displayMobileNetworkUploadingInfoPopup(String message, String buttonText) {
        DialogDisplayer dialogDisplayer = serviceProvider.createDialogDisplayer();
        // Shows a single Ok button labeled with the given text, with no callback on dismissal.
        dialogDisplayer.showDialog("", message, DialogDisplayer.Button.Ok, buttonText, null, null);
    }

    @Override
    public void ensurePhotosPermissionsInfoShown() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();

        if (!(supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_PHOTOS_PERMISSION_INFO) instanceof PhotosPermissionsInfoFragment)) {
            Logger.debug("Showing photos permission info");
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            Fragment photosPermissionInfoFragment = new PhotosPermissionsInfoFragment();
            fragmentTransaction.replace(R.id.container_overlay, photosPermissionInfoFragment, FRAGMENT_TAG_PHOTOS_PERMISSION_INFO);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void ensureLocationBasedUploadingInfoShown() {
    }

    @Override
    public void askForAccessMediaLocationPermission() {
        // ACCESS_MEDIA_LOCATION only exists from API 29 (Q); on older versions nothing is
        // requested and the binder is not notified.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Skips the request while the activity is finishing; it is only logged as an error.
            if (isFinishing()) {
                Logger.error("Activity is finishing, won't request permissions");
                return;
            }
            requestPermissions(getString(R.string.Permission_AccessMediaLocation_Header), getString(R.string.Permission_AccessMediaLocation_Description), new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION})
                    .setCallback((permissionResult, e) -> {
                // The binder is notified after any answer, granted or denied; only an error skips
                // it.
                if (e != null) {
                    Logger.error("Failed to get ACCESS_MEDIA_LOCATION permission: " + e.getMessage());
                    return;
                }
                binder.onAskedForAccessMediaLocation();
            });
        }
    }

    @Override
    public void askForPermanentPermission() {
        FragmentManager fm = getSupportFragmentManager();

        // The device variant defaults to Others. A manufacturer matching the first name gets its
        // own variant; one matching the second name gets a variant picked by SDK level. Example:
        // API 30 gives the first of those, API 33 the second (the S check overrides the Q one),
        // and below API 29 it stays Others.
        if (!(fm.findFragmentByTag(FRAGMENT_TAG_PERMANENT_PERMISSION) instanceof PermanentPermissionFragment)) {
            Logger.debug("Showing ask permanent permission fragment");
            FragmentTransaction ft = fm.beginTransaction();

            PermanentPermissionFragment.Device device = PermanentPermissionFragment.Device.Others;
            String manufacturer = android.os.Build.MANUFACTURER;

            if(manufacturer.toLowerCase().contains("samsung")) {
                device = PermanentPermissionFragment.Device.Samsung;
            }else if (manufacturer.toLowerCase().contains("sony")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    device = PermanentPermissionFragment.Device.SonyAndroid12;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    device = PermanentPermissionFragment.Device.SonyAndroid13;
                }
            }

            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            // Unlike the other overlays this one goes on the back stack, so back removes it.
            ft.addToBackStack(null);

            ft.replace(R.id.container_overlay, PermanentPermissionFragment.newInstance(device), FRAGMENT_TAG_PERMANENT_PERMISSION);
            ft.commit();
        }

        // Reported on every call, even when the fragment was already showing and nothing new was
        // added.
        serviceProvider.getBackendAnalytics().askPermanentPermissionShown();
    }

    /**
     * Same pattern as the other overlays: the message is added only when its tag is not attached
     * yet.
     */
    @Override
    public void ensureUserSunsetFullscreenMessageShown() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();

        if (!(supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_USER_SUNSET_FULLSCREEN_MESSAGE) instanceof UserSunsetFullscreenMessageFragment)) {
            Logger.debug("Showing backend provided fullscreen message");
            FragmentTransaction t = supportFragmentManager.beginTransaction();
            t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            UserSunsetFullscreenMessageFragment f = new UserSunsetFullscreenMessageFragment();
            t.replace(R.id.container_overlay, f, FRAGMENT_TAG_USER_SUNSET_FULLSCREEN_MESSAGE);
            t.commit();
        }
    }

    /**
     * Moves the Welcome, Me and Albums tabs to the first three positions of the bottom navigation bar.
     */
    private void reorderTabs() {
        BottomNavigationButton btnWelcome = (BottomNavigationButton)tabBarFragment.bottomBar.findViewById(R.id.tab_welcome);
        BottomNavigationButton btnFaces = (BottomNavigationButton)tabBarFragment.bottomBar.findViewById(R.id.tab_me);
        BottomNavigationButton btnAlbums = (BottomNavigationButton)tabBarFragment.bottomBar.findViewById(R.id.tab_albums);
        // The parent is taken from the me button, which assumes all three buttons share the same
        // bar.
        BottomNavigationBarView bar = (BottomNavigationBarView)btnFaces.getParent();

        // The buttons are removed first so the indexed addView calls below can insert them again;
        // adding them at 0, 1 and 2 in that order keeps them in this sequence at the front.
        bar.removeView(btnWelcome);
        bar.removeView(btnFaces);
        bar.removeView(btnAlbums);

        bar.addView(btnWelcome, 0);
        bar.addView(btnFaces, 1);
        bar.addView(btnAlbums, 2);
    }

    @Override
    public void setTabsConstellation(int constellation) {
        // Nothing changes when the updates button is missing from the bar.
        BottomNavigationButton btnUpdates = (BottomNavigationButton)tabBarFragment.bottomBar.findViewById(R.id.tab_updates);
        if (btnUpdates != null) {
            // Example: constellation 1 shows the updates button; 0 hides it and reorders the tabs;
            // 2 hides it but keeps the current order.
            btnUpdates.setVisibility(constellation == 1 ? View.VISIBLE : View.GONE);

            if (constellation < 1) {
                reorderTabs();
            }
        }
    }

    @Override
    public void setGamifiedOnboardingEnabled(boolean isEnabled) {
        BottomNavigationButton btnWelcome = (BottomNavigationButton)tabBarFragment.bottomBar.findViewById(R.id.tab_welcome);
        if (btnWelcome != null) {
            int visibility = isEnabled ? View.VISIBLE : View.GONE;
            // Acts only on a real change, so repeated calls with the same value do not move the
            // user to another tab.
            if (btnWelcome.getVisibility() != visibility) {
                btnWelcome.setVisibility(visibility);

                // If the current tab is 5 it switches to tab 1; this happens both when the button
                // is shown and when it is hidden.
                if (tabBarFragment.getCurrentTab() == 5) {
                    tabBarFragment.showTab(1, null, null);
                }
            }
        }
    }

    @Override
    public void setGamifiedOnboardingProgressPercentage(int percentage) {
        BottomNavigationButton btnWelcome = (BottomNavigationButton)tabBarFragment.bottomBar.findViewById(R.id.tab_welcome);
        if (btnWelcome != null) {
            // Both icons are built from the same percentage; only the first is created with the
            // extra true argument.
            btnWelcome.setIcon(new ProgressDrawable(this, percentage, true), new ProgressDrawable(this, percentage));
        }
    }

    @Override
    public void hideSubViews(boolean hide) {
        View whiteScreen = findViewById(R.id.white_cover);
        // The white cover is shown when hide is true and hidden when it is false.
        ViewUtil.setVisible(whiteScreen, hide);
    }

    @Override
    public void askForFacialGrouping() {
        FragmentManager fm = getSupportFragmentManager();

        // Uses a tag of its own and isPostlogin set to false, so it is tracked apart from the
        // post-login facial grouping overlay.
        if (!(fm.findFragmentByTag(TabsActivity.FRAGMENT_TAG_FACIAL_GROUPING) instanceof PostLoginFacialGroupingFragment)) {
            Logger.debug("Showing facial grouping request");
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            Fragment f = new PostLoginFacialGroupingFragment();
            Bundle args = new Bundle();
            args.putBoolean(PostLoginFacialGroupingFragment.isPostlogin, false);
            f.setArguments(args);
            ft.replace(R.id.container_overlay, f, TabsActivity.FRAGMENT_TAG_FACIAL_GROUPING);
            ft.commit();
        }
    }

    @Override
    public void requestPhotosAccessPermission() {
        boolean isAndroidQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        PermissionUtil.requestPhotosAccessPermission(this, (permissionResult, e) -> {
            // The third argument is true only below API 29 (Q), and the fourth is always false;
            // the error argument of the callback is ignored.
            binder.onPhotosPermissionGranted(permissionResult.isPermissionGranted(), permissionResult.isPermissionPermanentlyDenied(), !isAndroidQOrLater, false);
        });
    }

    @Override
    public void requestNotificationsPermission() {
        // The request is handed off with the needed services; no result comes back to this
        // activity or the binder here.
        PostLoginNotificationsPermissionBinder.requestNotificationsPermission(serviceProvider.getPlatformDelegate(), serviceProvider.getAppSettingsService(), serviceProvider.getSettingsService(), serviceProvider.getAnalytics(), serviceProvider.getThreadPoolExecutor());
    }
}
