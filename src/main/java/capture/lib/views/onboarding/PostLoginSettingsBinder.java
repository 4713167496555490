/*
 * Runs the post-login settings step behind PostLoginSettingsView. It fetches the user's consents,
 * picks one to show and tracks the mobile-data and consent toggles. On continue it sends the
 * consent answer and approves the terms version in the background, then requests storage
 * permission. Once permission is granted it waits for the consent update and stores
 * onboarding-done and related settings; on denial it lets the view show the denial or open app
 * settings. Settings changes arrive through selectDerivedState and can start the consent fetch
 * again, and display waits for viewReady, which startListeningForUpdates sets.
 */
package capture.lib.views.onboarding;

import capture.lib.LifecycleManager;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.services.DeviceService;
import capture.lib.services.SettingsService;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.j2objc.annotations.ObjectiveCName;
import com.google.j2objc.annotations.Weak;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public class PostLoginSettingsBinder extends BaseUpdatingViewBinder implements LifecycleManager.Listener {
    /**
     * 204 and 304 pick the preferred consent by id and expression id; the remaining ids key
     * settings read from and written to SettingsService.
     */
    private static final long CAPTURE_DATA_COLLECTION_ID = 204L;
    private static final long CAPTURE_DATA_COLLECTION_EXPRESSION = 304L;
    private static final long SETTING_NOT_ANSWERED_CONSENTS = 1292L;
    private static final long SETTING_TOS_TOAPPROVE_VERSION = 1293L;
    private static final long SETTING_HAS_DONE_POSTLOGIN_ONBOARDING = 1110L;
    private static final long CAPTURE_ANDROID_DISPLAY_MOBILE_NETWORK_UPLOADING_INFO_POPUP = 1430L;
    private static final long CAPTURE_ANDROID_USE_MOBILE_ONBOARDING_TOGGLE = 1050L;
    private static final String FLAG_USER_CONSENTS = "user_consents";

    @Weak private final PostLoginSettingsView view;
    private final Analytics analytics;
    private final SettingsService settingsService;
    private final DeviceService deviceService;
    private final LifecycleManager lifecycleManager;
    private final StateStore stateStore;
    private final ApiClientFactory apiClientFactory;
    private final Executor threadPoolExecutor;
    private final Executor uiThreadExecutor;
    private final AppSettingsService appSettingsService;

    private boolean useMobile;
    private boolean consentValue;
    private boolean useMobileChanged;
    private boolean viewReady;
    /**
     * isPerformingToggleUpdate is true only while the runnable from selectDerivedState sets the
     * mobile toggle, so that change is not written back to SettingsService.
     */
    private boolean isPerformingToggleUpdate;
    /**
     * consentUpdatedResult is created on continue and awaited in onPermissionGranted, which
     * therefore expects onContinueClicked to have run first.
     */
    private AsyncResult<Void> consentUpdatedResult;
    private boolean permissionsPermanentlyDenied;
    private ApiClient.Consent consent;
    /**
     * consentCount is the size of the last fetched list; a value of 1 lets a successful update
     * mark consents as answered.
     */
    private int consentCount;
    /**
     * tosToApproveVersion comes from settings on each state update. Null means no value is stored,
     * and an empty string means nothing is left to approve.
     */
    private String tosToApproveVersion;
    private boolean consentFetched;

    public PostLoginSettingsBinder(PostLoginSettingsView view, UpdateCoordinator<State> coordinator,
            Analytics analytics, SettingsService settingsService, DeviceService deviceService,
            LifecycleManager lifecycleManager, StateStore stateStore,
            ApiClientFactory apiClientFactory, Executor threadPoolExecutor,
            Executor uiThreadExecutor, AppSettingsService appSettingsService) {
        super(coordinator);
        this.view = view;
        this.analytics = analytics;
        this.settingsService = settingsService;
        this.deviceService = deviceService;
        this.lifecycleManager = lifecycleManager;
        this.stateStore = stateStore;
        this.apiClientFactory = apiClientFactory;
        this.threadPoolExecutor = threadPoolExecutor;
        this.uiThreadExecutor = uiThreadExecutor;
        this.appSettingsService = appSettingsService;

        // The constructor checks the feature flag itself; selectDerivedState may start further
        // fetches when settings change.
        if (areConsentsEnabled()) {
            boolean forceAll = appSettingsService.getBoolean("forceAllConsentPrompts", false);
            threadPoolExecutor.execute(() -> lookForNewConsents(forceAll));
        }
    }

    private void lookForNewConsents(boolean forceAll) {
        ArrayList<ApiClient.Consent> consents = apiClientFactory.createAccountApiClient().getConsents(
                forceAll);
        // Results are applied on the UI executor, the same thread where the toggles and the
        // continue handler read the consent fields.
        uiThreadExecutor.execute(() -> {
            consentCount = consents.size();
            for (ApiClient.Consent consent : consents) {
                if (consent.id == CAPTURE_DATA_COLLECTION_ID
                        && consent.expressionId == CAPTURE_DATA_COLLECTION_EXPRESSION) {
                    this.consent = consent;
                    break;
                }
            }

            // If the preferred consent is absent, the first one returned is used. With an empty
            // list, consent keeps its earlier value (null on the first fetch) and the toggle stays
            // hidden.
            if (this.consent == null && consentCount > 0) {
                this.consent = consents.get(0);
            }

            consentFetched = true;
            maybeUpdateConsent();
        });
    }

    private void maybeUpdateConsent() {
        if (!viewReady) {
            return;
        }

        // Until the fetch finishes, the consent toggle stays hidden; lookForNewConsents calls back
        // here when it does.
        if (!consentFetched) {
            view.setConsentToggleVisible(false);
            return;
        }

        if (consent == null) {
            view.setConsentToggleVisible(false);
        } else {
            view.setConsentToggleVisible(true);
            view.setConsentHeaderLabel(consent.header);
            view.setConsentDescriptionLabel(consent.description);
            // The toggle's listener does not fire for a programmatic set, so the value is seeded here.
            consentValue = consent.agreed;
            view.setConsentToggleChecked(consent.agreed);
        }
    }

    public void onMobileDataToggleChanged(boolean value) {
        // A change applied by selectDerivedState is not saved again or counted as a user change,
        // but useMobile still tracks the shown value.
        if (!isPerformingToggleUpdate) {
            settingsService.setMobileDataEnabled(value).logException("could not toggle mobile data enabled");
            useMobileChanged = true;
        }
        useMobile = value;

        analytics.backend().onboardSettingsUseMobileToggle(useMobile);
    }

    public void onContinueClicked() {
        // After a permanent denial, the relabelled button opens system settings instead of
        // repeating the flow.
        if (permissionsPermanentlyDenied) {
            view.openAppSettings();
            return;
        }
        analytics.logInSettingsViewed(useMobileChanged, useMobile);
        analytics.backend().onboardSettingsClose(useMobile);

        // With no consent, an already-complete result is used, so the callback in
        // onPermissionGranted still runs. An update failure is rethrown so that the callback sees
        // an error.
        consentUpdatedResult = consent == null ? AsyncResult.of(null) : AsyncResult.onExecutor(
                threadPoolExecutor, () -> {
                    try {
                        apiClientFactory.createAccountApiClient()
                                .updateConsent(consent, consentValue);
                    } catch (IOException | HttpStatusException e) {
                        Logger.exception(e, "Error updating consent: " + consent);
                        throw new RuntimeException(e);
                    }
                    return null;
                });

        // A null version is first fetched from the server, and a stored non-empty value is
        // approved as is. An empty value skips the task, and approving stores an empty value so
        // that a later continue also skips it.
        if (tosToApproveVersion == null || !tosToApproveVersion.equals("")) {
            AsyncResult.onExecutor(threadPoolExecutor, () -> {
                ApiClient client = apiClientFactory.createAccountApiClient();
                String tosVersion = tosToApproveVersion == null ? client.getTosVersion()
                        : tosToApproveVersion;
                if (!tosVersion.equals("")) {
                    client.approveTos(tosVersion);
                    settingsService.storeSetting(SETTING_TOS_TOAPPROVE_VERSION, "").getValue();
                }
                return null;
            }).logException("failed to update tos Version");
        }

        // The returned flag is only logged; the actual outcome arrives later through
        // onPermissionGranted.
        boolean requestedPermissionsImmediately = view.requestPermissions();
        analytics.backend().onboardPhotoPermissionRequested(requestedPermissionsImmediately);
    }

    @ObjectiveCName("onPermissionGranted:permanentlyDenied:didShowArrow:")
    public void onPermissionGranted(boolean isGranted, boolean permanentlyDenied, boolean didShowArrow) {
        analytics.backend().onboardPhotoPermissionResponse(isGranted, permanentlyDenied, didShowArrow, false);
        deviceService.onWritePermissionChanged(isGranted);
        // A permanent denial is kept only when permission was not granted, and it switches
        // onContinueClicked and appVisibleChanged to the settings path.
        permissionsPermanentlyDenied = permanentlyDenied && !isGranted;

        if (isGranted) {
            consentUpdatedResult.setCallback((result, error) -> {
                if (error != null) {
                    Logger.exception(error, consent != null ? "Failed to update consent \""
                            + consent.header + "\"" : "Tried to update null consent");
                } else if (consentCount == 1) {
                    settingsService.storeSetting(SETTING_NOT_ANSWERED_CONSENTS,
                            Boolean.toString(false)).logException(
                                    "failed to store setting NOT_ANSWERED_CONSENTS");
                }

                settingsService.storeSetting(SETTING_HAS_DONE_POSTLOGIN_ONBOARDING,
                        Boolean.toString(true)).logException("failed to store setting HAS_DONE_POSTLOGIN_ONBOARDING");

                settingsService.storeSetting(CAPTURE_ANDROID_DISPLAY_MOBILE_NETWORK_UPLOADING_INFO_POPUP,
                        Boolean.toString(useMobile)).logException(
                        "failed to store setting DISPLAY_MOBILE_NETWORK_UPLOADING_INFO_POPUP");
            });
        } else {
            // canTryAgain is the inverse of permanentlyDenied: a temporary denial keeps the normal
            // button, and a permanent one relabels it for settings.
            view.showFilePermissionsDenied(!permanentlyDenied);
        }
    }

    @Override
    public void startListeningForUpdates() {
        analytics.logInSettingsScreen();
        analytics.moveToState("Onboarding post login");
        analytics.backend().onboardSettingsOpen();

        // viewReady is set only after the synchronous update. maybeUpdateConsent then shows any
        // consent that was fetched while the view was paused.
        super.startListeningForUpdates();

        updateCoordinator.updateSynchronously();
        viewReady = true;
        maybeUpdateConsent();
    }

    @Override
    public void stopListeningForUpdates() {
        // Clearing viewReady first keeps maybeUpdateConsent from touching the view while paused; a
        // fetch that finishes meanwhile is shown on the next resume.
        viewReady = false;

        super.stopListeningForUpdates();
        analytics.moveToState("Me-tab");
    }

    public void startLifecycleListener() {
        lifecycleManager.addListener(this);
    }

    public void stopLifecycleListener() {
        lifecycleManager.removeListener(this);
    }

    @Override
    public void appInForegroundChanged(boolean isOnForeground) {
    }

    @Override
    public void appVisibleChanged(boolean isVisible) {
        // While permission is permanently denied, it is requested again each time the app becomes
        // visible, such as after returning from openAppSettings.
        if (permissionsPermanentlyDenied && isVisible) {
            view.requestPermissions();
        }
    }

    public boolean areConsentsEnabled() {
        return stateStore.getState().settings.featureFlags.hasFeature(FLAG_USER_CONSENTS);
    }

    public void onConsentToggleChanged(boolean value) {
        consentValue = value;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        // A null result from selectPrev marks the first call, when there is no previous
        // SettingsState to compare against.
        boolean firstCall = context.selectPrev(this) == null;
        SettingsState lastSettings, nextSettings = context.select(SettingsState.selector);
        nextSettings.getSettingAsBoolean(1190L, false);
        boolean nextUseMobileToggle = nextSettings.getSettingAsBoolean(
                CAPTURE_ANDROID_USE_MOBILE_ONBOARDING_TOGGLE, false);
        boolean nextConsentsNotAnswered = nextSettings.getSettingAsBoolean(
                SETTING_NOT_ANSWERED_CONSENTS, false);
        boolean nextHasConsentsFeature = nextSettings.featureFlags.hasFeature(
                FLAG_USER_CONSENTS);
        tosToApproveVersion = nextSettings.getSetting(SETTING_TOS_TOAPPROVE_VERSION, null);

        if (firstCall) {
            lastSettings = null;
        } else {
            lastSettings = context.selectPrev(SettingsState.selector);
            lastSettings.getSettingAsBoolean(1190L, false);
        }

        boolean lastUseMobileToggle = !firstCall && lastSettings.getSettingAsBoolean(
                CAPTURE_ANDROID_USE_MOBILE_ONBOARDING_TOGGLE, false);
        boolean lastConsentsNotAnswered = !firstCall && lastSettings.getSettingAsBoolean(
                SETTING_NOT_ANSWERED_CONSENTS, false);
        boolean lastHasConsentsFeature = !firstCall && lastSettings.featureFlags.hasFeature(
                FLAG_USER_CONSENTS);

        // This is reference equality: an unchanged SettingsState instance means there is nothing
        // to do. On the first call lastSettings is null, so this check never returns early there.
        if (lastSettings == nextSettings) {
            // Nothing changed
            return UpdateCoordinator.noop;
        }

        if (nextHasConsentsFeature) {
            boolean forceAll = appSettingsService.getBoolean("forceAllConsentPrompts", false);
            // If not-answered goes from false to true with the feature on throughout, a fetch
            // starts; staying true with the feature unchanged starts none. forceAll triggers a
            // fetch only when the feature was previously off, or on the first call.
            boolean checkForConsents = (nextConsentsNotAnswered && (!lastHasConsentsFeature
                    || !lastConsentsNotAnswered)) || (forceAll && !lastHasConsentsFeature);
            if (checkForConsents) {
                threadPoolExecutor.execute(() -> lookForNewConsents(forceAll));
            }
        }

        // The runnable sets the mobile toggle on the first call and whenever the stored value
        // changes, for example from false to true; otherwise no UI work is returned.
        if (lastSettings == null || lastUseMobileToggle != nextUseMobileToggle) {
            return () -> {
                // Block updates caused by toggling "use mobile data"
                isPerformingToggleUpdate = true;
                view.setUseMobileDataToggle(nextUseMobileToggle);
                isPerformingToggleUpdate = false;
            };
        }
        return UpdateCoordinator.noop;
    }
}
