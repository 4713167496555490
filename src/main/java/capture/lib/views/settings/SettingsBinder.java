/*
 * Binds a settings screen to the app state and turns user taps into analytics events, service
 * calls and view navigation. On each state change, selectDerivedState reads two selectors. The
 * view selector's ViewProps come from settings, device permissions and the read-only flag, and a
 * returned runnable pushes only the changed fields to SettingsView. The BinderProps from
 * binderPropsSelector hold the two links that the tap handlers open. startListeningForUpdates must
 * run before the tap handlers, since it opens the analytics context that they write flags into.
 * Sign-out takes three calls in order: signOutWasPressed, then signOutWasAccepted, then doSignOut.
 */
package capture.lib.views.settings;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.AnalyticsEventContext;
import capture.lib.analytics.ContextEvent;
import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.json.JsonWriterFactory;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector11;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.FeatureFlags;
import capture.lib.services.CardService;
import capture.lib.services.SettingsService;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.LogoutPerformer;
import capture.lib.util.MiscUtil;
import capture.lib.util.UriHelper;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;

import java.util.Locale;

public class SettingsBinder extends BaseUpdatingViewBinder {

    private final SettingsView view;
    private final SettingsService settingsService;
    private final Analytics analytics;
    private final PlatformDelegate platformDelegate;
    private final StateStore stateStore;
    private final LogoutPerformer logoutPerformer;
    private final CardService cardService;
    private final AppSettingsService appSettingsService;
    private final DeeplinkResolver deeplinkResolver;
    private final JsonWriterFactory jsonWriterFactory;

    public SettingsBinder(SettingsView view, UpdateCoordinator updateCoordinator, SettingsService settingsService, Analytics analytics, PlatformDelegate platformDelegate, StateStore stateStore, LogoutPerformer logoutPerformer, CardService cardService, AppSettingsService appSettingsService, DeeplinkResolver deeplinkResolver, JsonWriterFactory jsonWriterFactory) {
        super(updateCoordinator);
        this.view = view;
        this.settingsService = settingsService;
        this.analytics = analytics;
        this.platformDelegate = platformDelegate;
        this.stateStore = stateStore;
        this.logoutPerformer = logoutPerformer;
        this.cardService = cardService;
        this.appSettingsService = appSettingsService;
        this.deeplinkResolver = deeplinkResolver;
        this.jsonWriterFactory = jsonWriterFactory;
    }

    /**
     * Analytics events and the SETTINGS_SUMMARY context come before super so that they are
     * recorded before any update. The synchronous update then fills the view at once rather than
     * waiting for the next state change.
     */
    @Override
    public void startListeningForUpdates() {
        analytics.settingsScreen();
        analytics.beginContext(ContextEvent.SETTINGS_SUMMARY);
        analytics.moveToState("Settings");
        analytics.backend().settingsOpen();
        super.startListeningForUpdates();
        updateCoordinator.updateSynchronously();
    }

    @Override
    public void stopListeningForUpdates() {
        // Listening stops first, and the close event is sent after that.
        super.stopListeningForUpdates();
        analytics.backend().settingsClose();
    }

    /**
     * Returns the context begun in startListeningForUpdates, where each tap handler records a true
     * flag for the item the user pressed.
     */
    private AnalyticsEventContext getAnalyticsContext() {
        return analytics.getContext(ContextEvent.SETTINGS_SUMMARY);
    }

    @Override
    public Runnable selectDerivedState(SelectorContext context) {

        // currBinderProps is stored on every call, outside the runnable, so the tap handlers see
        // the latest links even when no view update is produced.
        final ViewProps props = (ViewProps) context.select(viewPropsSelector);

        currBinderProps = (BinderProps) context.select(binderPropsSelector);

        // The runnable is produced on the first selection for this binder, or when the selected
        // ViewProps is a different object from the previous one (a reference comparison).
        // Otherwise the no-op keeps the view untouched.
        if (context.selectPrev(this) == null || props != context.selectPrev(viewPropsSelector)) {
            return () -> {
                // currProps is null until the first runnable finishes, so the first run calls
                // every setter. Later runs call a setter only when its field differs from the last
                // pushed ViewProps.
                boolean isInitialUpdate = currProps == null;

                if (isInitialUpdate || props.autoUploadChecked != currProps.autoUploadChecked) view.setAutoUploadChecked(props.autoUploadChecked);
                if (isInitialUpdate || props.autoUploadEnabled != currProps.autoUploadEnabled) view.setAutoUploadEnabled(props.autoUploadEnabled);

                if (isInitialUpdate || props.mobileDataChecked != currProps.mobileDataChecked) view.setMobileDataChecked(props.mobileDataChecked);
                if (isInitialUpdate || props.mobileDataEnabled != currProps.mobileDataEnabled) view.setMobileDataEnabled(props.mobileDataEnabled);

                if (isInitialUpdate || props.mobileDataForVideosChecked != currProps.mobileDataForVideosChecked) view.setMobileDataForVideoChecked(props.mobileDataForVideosChecked);
                if (isInitialUpdate || props.mobileDataForVideosEnabled != currProps.mobileDataForVideosEnabled) view.setMobileDataForVideoEnabled(props.mobileDataForVideosEnabled);

                if (isInitialUpdate || props.locationBasedUploadVisible != currProps.locationBasedUploadVisible) view.setLocationBasedUploadVisible(props.locationBasedUploadVisible);
                if (isInitialUpdate || props.locationBasedUploadChecked != currProps.locationBasedUploadChecked) view.setLocationBasedUploadChecked(props.locationBasedUploadChecked);
                if (isInitialUpdate || props.locationBasedUploadEnabled != currProps.locationBasedUploadEnabled) view.setLocationBasedUploadEnabled(props.locationBasedUploadEnabled);

                // Strings are compared with null-tolerant equality, not by reference.
                if (isInitialUpdate || !Objects.equal(props.quotaText, currProps.quotaText)) view.setQuota(props.quotaText);
                if (isInitialUpdate || !Objects.equal(props.betaDescription, currProps.betaDescription)) view.setBetaDescription(props.betaDescription);

                if (isInitialUpdate || props.betaVisible != currProps.betaVisible) view.setBetaVisible(props.betaVisible);
                if (isInitialUpdate || props.betaEnabled != currProps.betaEnabled) view.setBetaEnabled(props.betaEnabled);

                if (isInitialUpdate || props.freeUpSpaceEnabled != currProps.freeUpSpaceEnabled) view.setFreeUpSpaceEnabled(props.freeUpSpaceEnabled);

                if (isInitialUpdate || props.notificationsPermissionToggled != currProps.notificationsPermissionToggled) view.setNotificationsToggled(props.notificationsPermissionToggled);
                if (isInitialUpdate || props.notificationsPermissionEnabled != currProps.notificationsPermissionEnabled) view.setNotificationsEnabled(props.notificationsPermissionEnabled);

                if (isInitialUpdate || props.deviceFoldersEnabled != currProps.deviceFoldersEnabled) view.setDeviceFoldersEnabled(props.deviceFoldersEnabled);

                // currProps is recorded only after the view has received the values, so the next
                // diff is taken against what the view shows.
                currProps = props;
            };
        } else {
            return UpdateCoordinator.noop;
        }
    }

    /**
     * The platform string chooses the flag: exactly "iOS" checks "apple_iap", and any other value
     * checks "android_iap".
     */
    public boolean inAppPurchaseEnabled() {
        State state = stateStore.getState();
        FeatureFlags features = state.settings.featureFlags;
        if (platformDelegate.getPlatform().equals("iOS")) {
            return features.hasFeature("apple_iap");
        } else {
            return features.hasFeature("android_iap");
        }
    }

    /**
     * Acts as a one-shot trigger. A stored value of 1 returns true and rewrites the value to 2, so
     * the next call returns false. A value of 0 (the default when unset) or 2 returns false and
     * leaves the store unchanged.
     */
    public boolean shouldHighlightBeta() {
        boolean alert = appSettingsService.getInt("highlightBetaWhenShowingSettings", 0) == 1;
        if (alert) {
            appSettingsService.edit().setInt("highlightBetaWhenShowingSettings", 2).apply();
        }
        return alert;
    }

    /**
     * Records analytics before calling the service. The service result has logException attached
     * with a message, and the method returns without waiting for it.
     */
    public void autoUploadWasPressed(boolean newValue) {
        if (newValue) {
            analytics.toggleAutoOn();
        } else {
            analytics.toggleAutoOff();
        }
        analytics.backend().settingsBackupSettingToggle(newValue);
        getAnalyticsContext().set(ContextEvent.SettingsSummary.DID_CHANGE_AUTO_UPLOAD, true);

        settingsService.setAutoUploadEnabled(newValue).logException("unable to toggle auto upload");
    }

    public void mobileDataPhotosWasPressed(boolean newValue) {
        if (newValue) {
            analytics.toggleMobileOn();
        } else {
            analytics.toggleMobileOff();
        }
        analytics.backend().settingsCellularSettingToggle(newValue);
        getAnalyticsContext().set(ContextEvent.SettingsSummary.DID_CHANGE_USE_MOBILE_DATA_FOR_PHOTOS, true);
        settingsService.setMobileDataForPhotosEnabled(newValue).logException("unable to toggle mobile data for photos");
    }

    public void mobileDataVideosWasPressed(boolean newValue) {
        if (newValue) {
            analytics.toggleMobileVideosOn();
        } else {
            analytics.toggleMobileVideosOff();
        }
        analytics.backend().settingsCellularVideoSettingToggle(newValue);
        getAnalyticsContext().set(ContextEvent.SettingsSummary.DID_CHANGE_USE_MOBILE_DATA_FOR_VIDEOS, true);
        settingsService.setMobileDataForVideosEnabled(newValue).logException("unable to toggle mobile data for videos");
    }

    /**
     * Sets the context flag, sends the two analytics events, then asks the view to navigate. The
     * other navigation handlers below follow the same order.
     */
    public void freeUpSpaceWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_FREE_UP_SPACE, true);
        analytics.pressFreeUpSpace();
        analytics.backend().settingsFreeUpSpaceTap();
        view.openFreeUpSpaceMenu();
    }

    public void manageStorageWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_BUY_MORE_STORAGE, true);
        analytics.pressBuyMoreSpace();
        analytics.backend().settingsManageStorageTap();
        view.openManageStorageMenu();
    }

    public void recentlyDeletedWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_RECENTLY_DELETED, true);
        analytics.recentlyDeletedOpened();
        analytics.backend().settingsRecentlyDeletedOpened();
        // The trash URL from the deeplink resolver is opened as given.
        view.openInWebView(deeplinkResolver.getTrashUrl());
    }

    public void deviceFoldersWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_DEVICE_FOLDERS, true);
        analytics.deviceFoldersOpened();
        analytics.backend().settingsDeviceFoldersTap();
        view.openDeviceFoldersMenu();
    }

    /**
     * Only the backend event is sent here; no context flag is set for the beta item.
     */
    public void betaWasPressed() {
        analytics.backend().settingsBetaProgramTap();
        view.openBetaMenu();
    }

    public void helpAndSupportWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_HELP_AND_SUPPORT, true);
        analytics.pressHelpAndSupport();
        analytics.backend().settingsHelpTap();
        view.openHelpAndSupportMenu();
    }

    public void telenorIdWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_TELENOR_ID, true);
        analytics.backend().settingsTelenorIdTap();
        // Nothing opens until the first view update has set currProps, or while the stored link is
        // null.
        if (currProps != null && currBinderProps.telenorIdLink != null) {
            view.openInWebView(currBinderProps.telenorIdLink);
        }
    }

    public void privacySettingsWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_PRIVACY_SETTINGS, true);
        analytics.backend().settingsPrivacyTap();
        // privacySettingsLink is null when setting 1304 is blank, so the tap then does nothing
        // except record analytics.
        if (currProps != null && currBinderProps.privacySettingsLink != null) {
            // Auth parameters built from the current settings state and the locale language tag
            // are appended to the stored link at tap time, not when BinderProps is built.
            String privacySettingsLink = currBinderProps.privacySettingsLink + UriHelper.getAuthParameters(jsonWriterFactory,
                    stateStore.getState().settings, platformDelegate.getLocaleLanguageTag());
            view.openInWebView(privacySettingsLink);
        }
    }

    public void aboutWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_ABOUT, true);
        analytics.backend().settingsAboutTap();
        view.openAboutMenu();
    }

    /**
     * Only shows the prompt. signOutWasAccepted then asks the view to initiate sign-out, and the
     * view is expected to call doSignOut, which performs the logout.
     */
    public void signOutWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_LOG_OUT, true);
        analytics.backend().settingsLogoutTap();
        view.showSignOutPrompt();
    }

    public void signOutWasAccepted() {
        analytics.logOutComplete();
        view.initiateSignOut();
    }

    public void doSignOut() {
        // A failed logout is passed to logException with the message "Logout failed".
        logoutPerformer.doLogout().logException("Logout failed");
    }

    /**
     * Reads setting 1304 straight from the store, the same setting binderPropsSelector trims into
     * privacySettingsLink. A null or whitespace-only value returns false, matching the case where
     * the privacy tap does nothing.
     */
    public boolean privacySettingsEnabled() {
        String privacySettingsLink = stateStore.getState().settings.getSetting(1304L, null);
        return privacySettingsLink != null && !privacySettingsLink.trim().isEmpty();
    }

    /**
     * Combines three settings with defaults false, 0 and 1. When unlimited is true, only the used
     * size is formatted, with 0 as its second argument. Otherwise the used size and the limit are
     * formatted with 1, plus a percentage of use over limit.
     */
    private static final Selector quotaTextSelector = MappingSelector.map(
            SettingSelector.setting(1200L, false),
            SettingSelector.setting(1090L, 0L),
            SettingSelector.setting(1080L, 1L),
            (quotaIsUnlimited, quotaUse, quotaLimit) -> {
                if (quotaIsUnlimited)
                    return CaptureStrings.formatString("Settings_ManageStorageUsedUnlimited",
                            MiscUtil.createSizeStringFromBytes(quotaUse, 0));
                else
                    return CaptureStrings.formatString("Settings_ManageStorageUsed",
                            MiscUtil.createSizeStringFromBytes(quotaUse, 1),
                            MiscUtil.createSizeStringFromBytes(quotaLimit, 1),
                            MiscUtil.createPercentageStringOf(quotaUse, quotaLimit));
            });

    /**
     * Maps setting 1370 (default false) to one of two localized descriptions.
     */
    private static final Selector betaDescriptionSelector = MappingSelector.map(
            SettingSelector.setting(1370L, false),
            isActivated -> {
                if (isActivated) {
                    return CaptureStrings.getString("Settings_BetaDescriptionActivated");
                } else {
                    return CaptureStrings.getString("Settings_BetaDescriptionDeactivated");
                }
            });

    /**
     * Derives beta visibility from the whole SettingsState through isBetaVisible.
     */
    private static final Selector betaVisibleSelector = MappingSelector.map(
            SettingsState.selector,
            state -> state.isBetaVisible());

    /**
     * Immutable snapshot of everything the view shows. Every "Enabled" value is derived in the
     * constructor from the raw inputs, which keeps the toggle dependencies in one place.
     */
    private static class ViewProps {

        final boolean autoUploadChecked;
        final boolean autoUploadEnabled;

        final boolean mobileDataChecked;
        final boolean mobileDataEnabled;

        final boolean mobileDataForVideosChecked;
        final boolean mobileDataForVideosEnabled;

        final boolean locationBasedUploadVisible;
        final boolean locationBasedUploadChecked;
        final boolean locationBasedUploadEnabled;

        final String quotaText;
        final String betaDescription;

        final boolean betaVisible;
        final boolean betaEnabled;

        final boolean freeUpSpaceEnabled;

        final boolean notificationsPermissionToggled;
        final boolean notificationsPermissionEnabled;

        final boolean deviceFoldersEnabled;

        final boolean isReadOnlyUser;

        /**
         * Worked example: autoUploadChecked true, mobileDataChecked false, not read-only and
         * library authorized. That gives autoUploadEnabled true, mobileDataEnabled true,
         * mobileDataForVideosEnabled false and deviceFoldersEnabled true. Any read-only user gets
         * every Enabled value false.
         */
        private ViewProps(boolean autoUploadChecked, boolean mobileDataChecked, boolean mobileDataForVideosChecked, int locationPermissionState, String quotaText, String betaDescription, boolean betaVisible, boolean notificationsPermissionToggled, boolean isReadOnlyUser, boolean isPhotoLibraryAuthorized, boolean isLocationBasedUploadVisible) {
            this.autoUploadChecked = autoUploadChecked;
            this.autoUploadEnabled = !isReadOnlyUser && isPhotoLibraryAuthorized;

            this.mobileDataChecked = mobileDataChecked;
            this.mobileDataEnabled = autoUploadChecked && !isReadOnlyUser;

            // For read-only users the videos toggle is also shown unchecked, whatever the stored
            // setting is.
            this.mobileDataForVideosChecked = mobileDataForVideosChecked && !isReadOnlyUser;
            this.mobileDataForVideosEnabled = autoUploadChecked && mobileDataChecked && !isReadOnlyUser;

            this.locationBasedUploadVisible = isLocationBasedUploadVisible;
            // Permission state 1 shows the toggle checked and disabled. Any other state leaves it
            // unchecked and enabled only when auto upload is on and the user is not read-only.
            this.locationBasedUploadChecked = (locationPermissionState == 1);
            this.locationBasedUploadEnabled = autoUploadChecked && (locationPermissionState != 1) && !isReadOnlyUser;

            this.quotaText = quotaText;
            this.betaDescription = betaDescription;

            this.betaVisible = betaVisible;
            this.betaEnabled = !isReadOnlyUser;

            this.freeUpSpaceEnabled = !isReadOnlyUser;

            this.notificationsPermissionToggled = notificationsPermissionToggled;
            // The notifications toggle stays enabled only while it is off. Once toggled on, it is
            // disabled.
            this.notificationsPermissionEnabled = !notificationsPermissionToggled && !isReadOnlyUser;

            this.deviceFoldersEnabled = autoUploadChecked && !isReadOnlyUser;

            this.isReadOnlyUser = isReadOnlyUser;
        }
    }

    /**
     * The eleven input selectors map by position onto the map parameters: settings 1040, 1050 and
     * 1052 feed the three checked values, and the last four feed the notifications, read-only,
     * library and visibility values in that order.
     */
    private static final Selector viewPropsSelector = new MappingSelector11(
            SettingSelector.setting(1040L, false),
            SettingSelector.setting(1050L, false),
            SettingSelector.setting(1052L, false),
            DeviceState.locationPermissionSelector,
            quotaTextSelector,
            betaDescriptionSelector,
            betaVisibleSelector,
            DeviceState.areNotificationsEnabledSelector,
            SettingsState.isReadOnlyUserSelector,
            DeviceState.hasFullReadPermissionSelector,
            DeviceState.isiOSBelow26_1Selector) {
        @Override
        public Object map(Object autoUploadChecked, Object mobileDataChecked, Object mobileDataForVideosChecked, Object locationPermissionState, Object quotaText, Object betaDescription, Object betaVisible, Object notificationsPermissionToggled, Object isReadOnlyUser, Object isPhotoLibraryAuthorized, Object isLocationBasedUploadVisible) {
            // Casts the untyped inputs to their boxed types. The ViewProps constructor takes
            // primitives, so a null Boolean or Integer input would throw NullPointerException on
            // unboxing.
            return map((Boolean) autoUploadChecked, (Boolean) mobileDataChecked, (Boolean) mobileDataForVideosChecked, (Integer) locationPermissionState, (String) quotaText, (String) betaDescription, (Boolean) betaVisible, (Boolean) notificationsPermissionToggled, (Boolean) isReadOnlyUser, (Boolean) isPhotoLibraryAuthorized, (Boolean) isLocationBasedUploadVisible);
        }

        public ViewProps map(Boolean autoUploadChecked, Boolean mobileDataChecked, Boolean mobileDataForVideosChecked, Integer locationPermissionState, String quotaText, String betaDescription, Boolean betaVisible, Boolean notificationsPermissionToggled, Boolean isReadOnlyUser, Boolean isPhotoLibraryAuthorized, Boolean isLocationBasedUploadVisible) {
            return new ViewProps(autoUploadChecked, mobileDataChecked, mobileDataForVideosChecked, locationPermissionState, quotaText, betaDescription, betaVisible, notificationsPermissionToggled, isReadOnlyUser, isPhotoLibraryAuthorized, isLocationBasedUploadVisible);
        }
    };

    /**
     * Holds the two web links used by the tap handlers; it is not pushed to the view.
     */
    private static class BinderProps {

        final String telenorIdLink;
        final String privacySettingsLink;

        private BinderProps(String telenorIdLink, String privacySettingsLink) {
            this.telenorIdLink = telenorIdLink;
            this.privacySettingsLink = privacySettingsLink;
        }
    }

    private static final Selector binderPropsSelector = new MappingSelector3(
            DeviceState.localeSelector,
            SettingSelector.setting(1291L, "https://manage.account-portal.example/"),
            SettingSelector.setting(1304L, "")
    ) {
        @Override
        public Object map(Object locale, Object telenorIdLink, Object privacySettingsLink) {
            return map((Locale) locale, (String) telenorIdLink, (String) privacySettingsLink);
        }

        public BinderProps map(Locale locale, String telenorIdLink, String privacySettingsLink) {
            // A blank or whitespace-only setting falls back to the same default URL that the
            // setting selector uses.
            telenorIdLink = telenorIdLink.trim();
            if (telenorIdLink.isEmpty()) {
                telenorIdLink = "https://manage.account-portal.example/";
            }
            // The language is appended only when "locale" is absent anywhere in the link. With
            // locale "en", for example, ".../" becomes ".../?locale=en". It is appended as a query
            // parameter, after "?" or "&" as the link requires.
            if (!telenorIdLink.contains("locale")) {
                telenorIdLink += (telenorIdLink.contains("?") ? "&" : "?") + "locale=" + locale.getLanguage();
            }

            privacySettingsLink = privacySettingsLink.trim();
            // A blank link becomes null, which turns the privacy tap into a no-op.
            if (privacySettingsLink.isEmpty()) {
                privacySettingsLink = null;
            }

            return new BinderProps(telenorIdLink, privacySettingsLink);
        }
    };

    /**
     * Replaced on every selectDerivedState call.
     */
    private BinderProps currBinderProps;
    /**
     * Last ViewProps pushed to the view, or null before the first update runs.
     */
    private ViewProps currProps;

}
