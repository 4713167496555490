/*
 * Binds a tabs view to the shared state store. Static selectors turn settings, device, account and
 * sync state into one display state, plus flags for extra permission prompts and a small
 * view-props bundle. The display state leads a user through the post-login steps (subscription,
 * photos access, facial grouping, notifications, network) before plain tabs. On each coordinator
 * pass, selectDerivedState reads those selectors and returns a no-op if nothing it watches has
 * changed; otherwise it returns a Runnable that pushes the result to the view and records progress
 * in settings. A tab or time requested through maybeShowTab or maybeShowTimeInTimeline is held
 * until the first ready state shows tab contents. Tab-open analytics and card marking run on 500
 * ms timers.
 */
package capture.lib.views.tabs;

import capture.lib.CaptureStrings;
import capture.lib.actions.SyncActions;
import capture.lib.analytics.Analytics;
import capture.lib.dataobject.FullScreenMessage;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.AppSettingsUtil;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector15;
import capture.lib.redux.MappingSelector5;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.DeviceService;
import capture.lib.services.InitService;
import capture.lib.services.SettingsService;
import capture.lib.state.AccountState;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.SyncState;
import capture.lib.state.TimeState;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.SettingSelector;
import capture.lib.state.derived.SyncSelectors;
import capture.lib.util.MiscUtil;
import capture.lib.util.TimeUtil;
import capture.lib.views.gamified.GamifiedOnboardingBinder;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with UpdateCoordinator as an Updater, so the coordinator calls selectDerivedState
 * with a context that gives both current and previous selector values.
 */
public class TabsBinder implements UpdateCoordinator.Updater {
    // display states
    private static final int ACCOUNT_AND_DEVICE_NOT_YET_READY = 0;
    /**
     * Display state codes returned by displayStateSelector. They are only compared for equality,
     * so their numeric order carries no priority; the priority lives in the selector's if-chain.
     */
    private static final int NO_PROFILE = 1;
    private static final int POSTLOGIN_TUTORIAL_OVERLAY_TO_SHOW = 4;
    private static final int JUST_TABS = 5;
    private static final int LOCATION_BASED_UPLOADING_INFO_OVERLAY_TO_SHOW = 6;
    private static final int PERMISSIONS_INFO_PAGE = 7;
    private static final int ASK_PHOTOS_ACCESS_PERMISSION = 8;
    private static final int ASK_PERMISSION_ABOUT_NETWORK_CONNECTION = 9;
    private static final int ASK_NOTIFICATIONS_PERMISSION = 10;
    private static final int REQUEST_PHOTOS_ACCESS_PERMISSION = 11;
    private static final int REQUEST_NOTIFICATIONS_PERMISSION = 12;
    private static final int ASK_FOR_FACIAL_GROUPING = 13;
    private static final int FACIAL_GROUPING_MIGRATION_CALLOUT_TO_SHOW = 14;
    private static final int USER_SUNSET_MESSAGE_TO_SHOW = 15;
    private static final int ASK_TO_SUBSCRIBE_TO_CAPTURE = 16;
    private static final int CHOOSE_SUBSCRIPTION = 17;
    private static final int GENERIC_FULL_SCREEN_MESSAGE_1_TO_SHOW = 18;

    // tabs
    private static final int INSTANTS_ME_TAB = 1;
    /**
     * Tab ids as stored in the "savedTab" app setting. currentTabSelector yields -1 when nothing
     * is saved, and maybeSendTabOpenedEvent ignores negative ids.
     */
    private static final int INSTANTS_ALBUMS_TAB = 2;
    private static final int INSTANTS_PHOTOS_TAB = 3;
    private static final int INSTANTS_UPDATES_TAB = 4;
    private static final int INSTANTS_WELCOME_TAB = 5;

    // settings
    private static final long HAS_DONE_POSTLOGIN_ONBOARDING = 1110L;
    /**
     * Numeric keys into the settings store. They are read through SettingSelector.setting with a
     * false default and written by settingsService.storeSetting, mostly as Boolean.toString
     * strings.
     */
    private static final long HAS_SEEN_ONBOARDING_OVERLAY_POSTLOGIN = 1113L;
    private static final long HAS_SEEN_LOCATION_INFO_PAGE = 1116L;
    private static final long HAS_ASKED_FOR_PHOTOS_ACCESS = 1140L;
    private static final long HAS_ASKED_ABOUT_NETWORK_CONNECTION = 1141L;
    private static final long HAS_ASKED_FOR_FACIAL_GROUPING = 1143L;
    private static final long HAS_ASKED_TO_SUBSCRIBE_TO_CAPTURE = 1145L;
    private static final long HAS_CHOSEN_SUBSCRIPTION = 1146L;
    private static final long DENIED_TO_SUBSCRIBE_DURING_POST_LOGIN = 1147L;
    private static final long SHOULD_TRIGGER_CARD_ON_RECEIVING_PHOTOS_PERMISSIONS = 1480L;
    private static final long HAS_ASKED_FOR_ACCESS_MEDIA_LOCATION = 1485L;

    // remote variables
    private static final long SEE_ALL_EXISTING_ALGORITHMS_ENABLED = 20200L;
    /**
     * Read as an int remote variable and handed to view.setTabsConstellation through
     * ViewProps.updateAB.
     */
    private static final long TABS_CONSTELLATION = 20280L;

    /**
     * True when either the post-login location conditions hold or all of the long-term usage
     * conditions hold; the selector is built in the static block.
     */
    private static final Selector canShowLocationInfoSelector;

    /**
     * Public so other code can share the same derived flag. It is true once the asked setting is
     * stored or once the photos read permission is fully granted.
     */
    public static final Selector hasAskedForPhotosAccessSelector;

    public static final Selector hasAskedForFacialGroupingSelector;

    public static final Selector hasAskedAboutNetworkConnectionSelector;

    public static final Selector hasAskedToSubscribeToCaptureSelector;

    public static final Selector hasChosenSubscriptionSelector;

    public static final Selector deniedToSubscribeDuringPostLoginSelector;

    /**
     * True if the stored done flag is set, or if photos access, facial grouping, notifications and
     * network connection have all been asked.
     */
    public static final Selector hasDonePostLoginOnboardingSelector;

    private static final Selector shouldAskForMediaLocationAccessSelector;

    private static final Selector shouldAskForPermanentPermissionSelector;

    private static final Selector shouldAskForFacialGroupingSelector;

    private static final Selector displayStateSelector;

    private static final Selector currentTabSelector;

    private static final Selector tryTriggerGamifiedOnboardingSelector;

    private static final Selector viewPropsSelector;

    /**
     * Carries the inputs that only affect view props. selectDerivedState compares instances by
     * reference against the previous selection, and the Runnable compares each field against
     * currViewProps, so the view is told only about the parts that changed.
     */
    private static class ViewProps {
        private final int updateAB;
        private final boolean tryTriggerGamifiedOnboarding;
        private final int gamifiedOnboardingStage;
        private final int gamifiedOnboardingProgress;

        ViewProps(int ab, boolean tryTriggerGamifiedOnboarding,int stage, int progress) {
            this.updateAB = ab;
            this.tryTriggerGamifiedOnboarding = tryTriggerGamifiedOnboarding;
            this.gamifiedOnboardingStage = stage;
            this.gamifiedOnboardingProgress = progress;
        }

    }

    static {
        // Post-login path: the onboarding overlay has not been seen, setting 1114 is false, and
        // setting 1117 is still zero.
        Selector postloginLocationSelector =
                BooleanSelectors.and(
                        SettingSelector.setting(HAS_SEEN_ONBOARDING_OVERLAY_POSTLOGIN,false),
                        SettingSelector.setting(1114L,false),
                        MappingSelector.map(SettingSelector.setting(1117L,0L),
                                firedCardTypesBitmask -> firedCardTypesBitmask == 0L)
                );

        Selector hasActiveUploadsSelector = SettingSelector.setting(1040L,false);

        // True when the current sync plan has any active or scheduled timeline uploads.
        Selector timelineEnoughUploadsSelector = MappingSelector.map(SyncSelectors.syncPlanSelector, syncPlan -> syncPlan.hasAnyActiveOrScheduledTimelineUploads());

        // A zero last-into-background time means none is recorded and yields false. Otherwise the
        // current value from TimeState.minuteSelector must exceed it by 1,209,600 (60*60*24*14).
        // For example, a recorded 1,000,000 gives true from 2,209,601 onward.
        Selector overTwoWeeksSince = MappingSelector.map(MappingSelector.map(SettingsState.selector, settingsState -> settingsState.getLastIntoBackgroundTime()), TimeState.minuteSelector, (lastIntoBackgroundTime, currentTime) -> {
            if(lastIntoBackgroundTime == 0L) return false;
            return currentTime > lastIntoBackgroundTime + 60*60*24*14;
        });

        // Same shape using setting 1117 with an offset of 604,800 (60*60*24*7). Zero yields false,
        // so this clause is always false whenever postloginLocationSelector's zero check holds.
        Selector overOneWeekSince = MappingSelector.map(SettingSelector.setting(1117L,0L), TimeState.minuteSelector, (firedCardTypesBitmask, currentTime) -> {
            if(firedCardTypesBitmask == 0L) return false;
            return currentTime > firedCardTypesBitmask + 60*60*24*7;
        });

        // OR of the post-login path and the AND of all five long-term checks: available space,
        // setting 1040, timeline uploads, the two-week check and the one-week check.
        canShowLocationInfoSelector =
                BooleanSelectors.or(postloginLocationSelector, BooleanSelectors.and(SettingsState.hasAvailableSpaceSelector,hasActiveUploadsSelector, timelineEnoughUploadsSelector,overTwoWeeksSince, overOneWeekSince)
                );

        Selector hasAskedPhotosSettingSelector = SettingSelector.setting(HAS_ASKED_FOR_PHOTOS_ACCESS, false);
        // 3 = photos access fully granted
        Selector hasPhotoPermissionSelector = MappingSelector.map(DeviceState.selector, deviceState -> deviceState.readPhotosPermission == 3);
        // Because of the OR, a user who already has full read permission counts as asked even if
        // HAS_ASKED_FOR_PHOTOS_ACCESS was never stored.
        hasAskedForPhotosAccessSelector = BooleanSelectors.or(hasAskedPhotosSettingSelector, hasPhotoPermissionSelector);

        // Each of these flags reads a single setting with a false default, so a setting that was
        // never stored counts as not asked, not chosen or not denied.
        hasAskedForFacialGroupingSelector = SettingSelector.setting(HAS_ASKED_FOR_FACIAL_GROUPING, false);

        hasAskedAboutNetworkConnectionSelector = SettingSelector.setting(HAS_ASKED_ABOUT_NETWORK_CONNECTION, false);

        hasAskedToSubscribeToCaptureSelector = SettingSelector.setting(HAS_ASKED_TO_SUBSCRIBE_TO_CAPTURE, false);

        hasChosenSubscriptionSelector = SettingSelector.setting(HAS_CHOSEN_SUBSCRIPTION, false);

        deniedToSubscribeDuringPostLoginSelector = SettingSelector.setting(DENIED_TO_SUBSCRIBE_DURING_POST_LOGIN, false);

        Selector hasDonePostLoginSettingSelector = SettingSelector.setting(HAS_DONE_POSTLOGIN_ONBOARDING, false);
        // The selector calls the Object-typed map, which casts its arguments by position and
        // forwards them to the typed overload. The five selectors must stay in the same order as
        // that overload's parameters.
        hasDonePostLoginOnboardingSelector = new MappingSelector5(hasDonePostLoginSettingSelector,hasAskedForPhotosAccessSelector, hasAskedForFacialGroupingSelector,
                hasAskedAboutNetworkConnectionSelector, DeviceState.selector) {
            @Override
            public Object map(Object s1, Object s2, Object s3, Object s4, Object s5) {
                return map((Boolean)s1, (Boolean)s2, (Boolean)s3, (Boolean)s4, (DeviceState) s5);
            }

            public Boolean map(Boolean hasDonePostLoginSetting, Boolean hasAskedForPhotosAccess, Boolean hasAskedForFacialGrouping,
                               Boolean hasAskedAboutNetworkConnection, DeviceState deviceState) {
                // A stored done flag wins over current permission state, so losing a permission
                // later does not make this selector false again.
                if(hasDonePostLoginSetting) return true;
                // Here the notifications check uses only the device state flag, whereas
                // displayStateSelector also accepts the two app settings.
                return hasAskedForPhotosAccess &&
                        hasAskedForFacialGrouping &&
                        deviceState.hasAskedForNotificationsPermission && hasAskedAboutNetworkConnection;
            }
        };

        // Becomes false once onAskedForAccessMediaLocation has stored
        // HAS_ASKED_FOR_ACCESS_MEDIA_LOCATION.
        Selector notAskedForMediaLocationSelector = BooleanSelectors.not(SettingSelector.setting(HAS_ASKED_FOR_ACCESS_MEDIA_LOCATION, false));

        // The media location prompt is offered only after post-login onboarding, only when device
        // state says the permission is required, and only until the asked flag is stored.
        shouldAskForMediaLocationAccessSelector = BooleanSelectors.and(
                hasDonePostLoginOnboardingSelector, DeviceState.requiresMediaLocationPermissionSelector, notAskedForMediaLocationSelector
        );

        Selector foregroundSelector = SettingsState.appSetting("lastForegroundTime", 0L);
        // Compares TimeUtil.currentTimeSeconds minus the stored lastForegroundTime (default 0)
        // against the threshold below. The clock is read inside the mapping rather than coming
        // from a selector input.
        Selector aLongTimeSince = MappingSelector.map(foregroundSelector, lastForegroundTime -> {
            double mSecondsSince = TimeUtil.currentTimeSeconds()- ((Long) lastForegroundTime);

            // 3600 * 24 * 30 = 30 days
            return mSecondsSince > 2592000;
        });

        // All five must hold: onboarding done, Android, the unused-app restriction flag, account
        // info retrieved, and more than 2,592,000 seconds since the last foreground.
        shouldAskForPermanentPermissionSelector = BooleanSelectors.and(
                hasDonePostLoginOnboardingSelector,
                DeviceState.isAndroidSelector,
                DeviceState.unusedAppRestrictionSelector,
                AccountState.hasRetrievedAccountInfoSelector,
                aLongTimeSince);

        // Applies only during onboarding: it is not yet done, facial grouping has not been asked,
        // setting 1130 is true, and the user is migrated to the new consent.
        shouldAskForFacialGroupingSelector = BooleanSelectors.and(
                BooleanSelectors.not(hasDonePostLoginOnboardingSelector),
                BooleanSelectors.not(SettingSelector.setting(HAS_ASKED_FOR_FACIAL_GROUPING, false)),
                SettingSelector.setting(1130L,false),
                SettingsState.isMigratedToNewConsentSelector
        );

        Selector isAccountInitializedSelector = MappingSelector.map(AccountState.selector, accountState -> accountState.isInitialized);
        Selector isDeviceInitializedSelector = MappingSelector.map(DeviceState.selector, deviceState -> deviceState.isInitialized);
        // Both account and device must report initialized; otherwise displayStateSelector returns
        // ACCOUNT_AND_DEVICE_NOT_YET_READY.
        Selector areAccountAndDeviceInitializedSelector =
                BooleanSelectors.and(
                        isAccountInitializedSelector,
                        isDeviceInitializedSelector
                );

        // True when setting 1111 is true and the saved tab equals INSTANTS_PHOTOS_TAB (3). This
        // drives POSTLOGIN_TUTORIAL_OVERLAY_TO_SHOW.
        Selector savedTabIsPhotosTabSelector =
                BooleanSelectors.and(
                        SettingSelector.setting(1111L, false),
                        MappingSelector.map(
                                SettingsState.appSetting( "savedTab", -1 ),
                                savedTab -> savedTab == INSTANTS_PHOTOS_TAB
                        )
                );

        Selector fullScreenMessageSelector = FullScreenMessage.selector;

        // Three sources are ORed: the device state flag, an app setting of the same name, and the
        // "running-ci-tests" app setting. Any one of them being true skips the notifications step.
        Selector hasAskedForNotificationsPermissionSelector = BooleanSelectors.or(
                MappingSelector.map(
                        DeviceState.selector,
                        deviceState -> deviceState.hasAskedForNotificationsPermission
                ),
                SettingsState.appSetting("hasAskedForNotificationsPermission", false),
                SettingsState.appSetting("running-ci-tests", false)
        );

        Selector isReadOnlySelector = SettingsState.isReadOnlyUserSelector;

        // Fifteen inputs, cast by position in the Object overload. Adding or moving a selector
        // must be mirrored in the argument list, the casts and the typed parameters.
        displayStateSelector =
                new MappingSelector15(
                        areAccountAndDeviceInitializedSelector,
                        hasAskedForPhotosAccessSelector,
                        hasAskedAboutNetworkConnectionSelector,
                        hasDonePostLoginOnboardingSelector,
                        savedTabIsPhotosTabSelector,
                        fullScreenMessageSelector,
                        canShowLocationInfoSelector,
                        hasAskedForNotificationsPermissionSelector,
                        shouldAskForFacialGroupingSelector,
                        DeviceState.selector,
                        isReadOnlySelector,
                        SettingsState.selector,
                        hasAskedToSubscribeToCaptureSelector,
                        hasChosenSubscriptionSelector,
                        deniedToSubscribeDuringPostLoginSelector
                ) {
                    @Override
                    public Object map(Object s1, Object s2, Object s3, Object s4, Object s5, Object s6, Object s7, Object s8, Object s9, Object s10, Object s11, Object s12, Object s13, Object s14, Object s15) {
                        return map((Boolean) s1, (Boolean) s2, (Boolean) s3, (Boolean) s4, (Boolean) s5, (Optional) s6, (Boolean) s7, (Boolean) s8, (Boolean) s9, (DeviceState) s10, (Boolean) s11, (SettingsState) s12, (Boolean) s13, (Boolean) s14, (Boolean) s15);
                    }

                    // Returns the first state whose condition holds, in this order: not ready, no
                    // profile, onboarding steps, photos-tab tutorial, full-screen message, iOS
                    // location info, permissions info page, then plain tabs.
                    public Integer map(Boolean areAccountAndDeviceInitialized,
                                      Boolean hasAskedForPhotosAccess,
                                      Boolean hasAskedForNetworkAccess,
                                      Boolean hasDonePostLoginOnboarding,
                                      Boolean savedTabIsPhotosTab,
                                      Optional<FullScreenMessage> fullScreenMessage,
                                      Boolean canShowLocationInfoPage,
                                      Boolean hasAskedForNotificationsPermission,
                                      Boolean shouldAskForFacialGroup,
                                      DeviceState deviceState,
                                      Boolean isReadOnly,
                                      SettingsState settingsState,
                                      Boolean hasAskedToSubscribeToCapture,
                                      Boolean hasChosenSubscription,
                                      Boolean hasDeniedToSubscribeDuringPostLogin) {

                        // this means that settingsService is still initializing.
                        if (!settingsState.isInitialized || !areAccountAndDeviceInitialized)
                            return ACCOUNT_AND_DEVICE_NOT_YET_READY;

                        // this means user has no profile yet
                        if (!settingsState.isLoggedIn())
                            return NO_PROFILE;

                        // A logged-in user without setting 1165 who has not finished onboarding is
                        // still routed to NO_PROFILE.
                        if (settingsState.getSetting(1165L, null) == null
                                && ! hasDonePostLoginOnboarding)
                            return NO_PROFILE;

                        // photos access is not fully granted and the user hasn't chosen to proceed without it
                        boolean shouldAskForPhotosAccess =
                              deviceState.readPhotosPermission != 3
                                && !settingsState.getAppSettingAsBoolean("proceedWithoutPhotosAccess", false);

                        // The onboarding steps run in a fixed order, and each returns as soon as
                        // its condition holds. For example, a read-only user who has neither
                        // denied nor been asked to subscribe gets ASK_TO_SUBSCRIBE_TO_CAPTURE
                        // before any permission step.
                        if (!hasDonePostLoginOnboarding) {
                            // For a read-only user who has not denied subscribing: first the ask,
                            // then the choice. Once both flags are true, control falls through to
                            // the permission steps.
                            if ((isReadOnly && !hasDeniedToSubscribeDuringPostLogin)) {
                                if (!hasAskedToSubscribeToCapture) {
                                    return ASK_TO_SUBSCRIBE_TO_CAPTURE;
                                } else if (!hasChosenSubscription) {
                                    return CHOOSE_SUBSCRIPTION;
                                }
                            }
                            // Because hasAskedForPhotosAccess includes the fully-granted case, a
                            // user who already has full access skips this step.
                            if (!hasAskedForPhotosAccess) {
                                return ASK_PHOTOS_ACCESS_PERMISSION;
                            }
                            if (shouldAskForFacialGroup) {
                                return ASK_FOR_FACIAL_GROUPING;
                            }
                            // Reached once the photos prompt was asked but access is still not
                            // full and the user has not chosen to proceed without it.
                            if (shouldAskForPhotosAccess) {
                                return PERMISSIONS_INFO_PAGE;
                            }
                            if (!hasAskedForNotificationsPermission) {
                                return ASK_NOTIFICATIONS_PERMISSION;
                            }
                            if (!hasAskedForNetworkAccess) {
                                return ASK_PERMISSION_ABOUT_NETWORK_CONNECTION;
                            }
                        }

                        // Reached after onboarding, or once every onboarding step is satisfied.
                        // Read-only users never get the tutorial overlay.
                        if (savedTabIsPhotosTab && !isReadOnly) {
                            return POSTLOGIN_TUTORIAL_OVERLAY_TO_SHOW;
                        }

                        // show the full screen message if there is one
                        if (fullScreenMessage.isPresent()) {
                            FullScreenMessage strategy =
                                    fullScreenMessage.get();
                            Logger.debug(
                                    "Fullscreen message to show: "+strategy.template.strval +
                                            " values: " +strategy.values);
                            // Unknown templates only log a warning and break out of the switch, so
                            // evaluation continues to the location and permission checks instead
                            // of returning.
                            switch (strategy.template) {
                                case USER_SUNSET:
                                    return USER_SUNSET_MESSAGE_TO_SHOW;
                                case FACIAL_GROUPING_MIGRATION:
                                    return FACIAL_GROUPING_MIGRATION_CALLOUT_TO_SHOW;
                                case GENERIC_MESSAGE_1:
                                    return GENERIC_FULL_SCREEN_MESSAGE_1_TO_SHOW;
                                default:
                                    Logger.warning(
                                            "Unknown full screen message type: "+fullScreenMessage);
                                    break;
                            }
                        }

                        // The location info overlay is limited to iOS below 26.1, non-tablet
                        // devices and non-read-only users, and only when
                        // canShowLocationInfoSelector is true. Within that, a location permission
                        // of 0 or 2 selects it.
                        if (deviceState.platform.equals("iOS")
                                && MiscUtil.isVersionBelow(deviceState.osVersion,
                                "26.1")
                                && !deviceState.deviceCategory.equals("Tablet")
                                && canShowLocationInfoPage
                                && !isReadOnly) {
                            if (deviceState.locationPermission == 0 ||
                                deviceState.locationPermission == 2) {
                                return LOCATION_BASED_UPLOADING_INFO_OVERLAY_TO_SHOW;
                            }
                        }

                        // Final fallback. Without full photos access and without the opt-out, the
                        // permissions info page shows even after onboarding; otherwise the state
                        // is JUST_TABS.
                        if (shouldAskForPhotosAccess) {
                            return PERMISSIONS_INFO_PAGE;
                        } else {
                            return JUST_TABS;
                        }

                    }
                };

        // Defaults to -1 when no tab has been saved.
        currentTabSelector = SettingsState.appSetting("savedTab", -1);

        Selector isExperimentalGroupSelector =
                ClientExperiment.GAMIFIED_ONBOARDING.isExperimentalGroupSelector;
        Selector gamifiedOnboardingNotDisabledSelector =
                BooleanSelectors.not(
                    SettingSelector.setting(
                            1232L, false));


        // True only when settings are initialized, the user is in the gamified onboarding
        // experiment group, and setting 1232 is not set.
        tryTriggerGamifiedOnboardingSelector =
                BooleanSelectors.and(
                        SettingsState.isInitializedSelector,
                        isExperimentalGroupSelector,
                        gamifiedOnboardingNotDisabledSelector);

        // Builds a ViewProps from the int remote variable, the trigger flag, the
        // "gamifiedOnboardingStage" app setting (default 0) and the overall progress from
        // GamifiedOnboardingBinder.
        viewPropsSelector = MappingSelector.map(RemoteVariableSelectors.intVariable(TABS_CONSTELLATION),
                tryTriggerGamifiedOnboardingSelector,
                SettingsState.appSetting("gamifiedOnboardingStage", 0),
                GamifiedOnboardingBinder.overallProgressSelector,
                (ab, tryTriggerGamifiedOnboarding, stage, progress) ->
                        new ViewProps(ab, (Boolean) tryTriggerGamifiedOnboarding, stage, progress));
    }


    private final TabsView view;
    private final UpdateCoordinator updateCoordinator;
    private final DeviceService deviceService;
    private final InitService initService;

    private final StateStore stateStore;
    private final SettingsService settingsService;

    private final AppSettingsService appSettingsService;
    private final Analytics analytics;

    /**
     * The ViewProps applied by the last executed Runnable. While it is null, every view-prop
     * setter fires once.
     */
    private ViewProps currViewProps;

    /**
     * Tab to open when contents first show. It starts from the saved tab (photos if none is
     * saved), and maybeShowTab or maybeShowTimeInTimeline can overwrite it until that moment.
     */
    private int initialTab;

    /**
     * Pending scroll target for the initial tab, consumed and reset to null when the tab is shown.
     */
    private Long scrollTargetId;
    /**
     * A pending timeline time; -1 or any non-positive value means there is none.
     */
    private double scrollTargetTimestamp;
    private String modal;

    /**
     * Set once tab contents are shown. After that, maybeShowTab and maybeShowTimeInTimeline act on
     * the view directly instead of storing the request.
     */
    private boolean hasShownInitialTab;
    /**
     * Set when JUST_TABS is first applied and never cleared. From then on the done flag is written
     * on every executed Runnable, and the mobile-network popup is allowed.
     */
    private boolean hasShownJustTabs;

    // used to prevent setting a timer to mark instants
    // unseen cards as viewed for each time the tab is opened
    private boolean hasScheduledMarkInstantsUnseenCardsAsViewed;

    /**
     * Reads the saved tab right away so that an early maybeShowTab can replace it;
     * scrollTargetTimestamp starts at -1, meaning no pending timeline target.
     */
    public TabsBinder(
            TabsView view,
            UpdateCoordinator updateCoordinator,
            DeviceService deviceService,
            InitService initService,
            AppSettingsService appSettingsService,
            StateStore stateStore,
            SettingsService settingsService,
            Analytics analytics) {
        this.view = view;
        this.updateCoordinator = updateCoordinator;
        this.deviceService = deviceService;
        this.initService = initService;
        this.stateStore = stateStore;
        this.settingsService = settingsService;
        this.appSettingsService = appSettingsService;
        this.analytics = analytics;

        this.initialTab = appSettingsService.getInt("savedTab", INSTANTS_PHOTOS_TAB);
        this.scrollTargetTimestamp = -1;
    }

    /**
     * Initializes device state first, then registers this binder and forces a synchronous pass, so
     * the view gets a display state immediately instead of waiting for the next state change.
     */
    public void startListeningForUpdates() {
        deviceService.initState();

        updateCoordinator.addUpdater(this);
        updateCoordinator.updateSynchronously();
    }

    /**
     * After removal, no further Runnables are produced. Timers that were already scheduled still
     * fire.
     */
    public void stopListeningForUpdates() {
        updateCoordinator.removeUpdater(this);
    }

    /**
     * Everything is selected in this pass. The returned Runnable captures those values and, when
     * run, applies them to the view and updates settings.
     */
    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        Integer displayState = (Integer) context.select(displayStateSelector);
        Boolean showMobileNetworkPopup = (Boolean) context.select(SyncState.displayMobileNetworkUploadingInfoPopupSelector);
        int currentTab = (Integer) context.select(currentTabSelector);
        // The previous values are null on the first pass, and Objects.equal below treats null
        // against a value as a change.
        Integer prevTab = (Integer) context.selectPrev(currentTabSelector);
        Integer prevDisplayState = (Integer) context.selectPrev(displayStateSelector);
        ViewProps viewProps = (ViewProps) context.select(viewPropsSelector);

        Boolean shouldAskForMediaLocationAccess = (Boolean) context.select(shouldAskForMediaLocationAccessSelector);
        Boolean shouldAskForPermanentPermission = (Boolean) context.select(shouldAskForPermanentPermissionSelector);
        Boolean shouldAskForFacialGrouping = (Boolean) context.select(shouldAskForFacialGroupingSelector);
        boolean hasDonePostLoginOnboarding = (Boolean) context.select(hasDonePostLoginOnboardingSelector);
        SettingsState settingsState = context.select(SettingsState.selector);
        boolean hasSetDonePostLoginOnboarding = settingsState.getSettingAsBoolean(HAS_DONE_POSTLOGIN_ONBOARDING, false);
        boolean hasSeenAllInstantCards = settingsState.getAppSettingAsBoolean("instantsUnseenCardsViewed", false);

        // report when "see all" becomes enabled
        boolean seeAllEnabled = context.select(RemoteVariableSelectors.booleanVariable(
                SEE_ALL_EXISTING_ALGORITHMS_ENABLED));
        // A null previous value on the first pass counts as a transition to enabled. This
        // analytics call runs during selection, not inside the Runnable, so it fires even when the
        // pass returns a no-op.
        Boolean prevSeeAllEnabled = context.selectPrev(RemoteVariableSelectors.booleanVariable(
                SEE_ALL_EXISTING_ALGORITHMS_ENABLED));
        if (seeAllEnabled && (prevSeeAllEnabled == null || !prevSeeAllEnabled))
            analytics.searchLipSeeAllEnabled();


        // nothing changed
        if (context.selectPrev(this) != null
                && Objects.equal(prevDisplayState,displayState)
                && context.selectPrev(SyncState.displayMobileNetworkUploadingInfoPopupSelector) == showMobileNetworkPopup
                && Objects.equal(prevTab,currentTab)
                && viewProps == context.selectPrev(viewPropsSelector)
                && shouldAskForMediaLocationAccess == context.selectPrev(shouldAskForMediaLocationAccessSelector)
                && shouldAskForPermanentPermission == context.selectPrev(shouldAskForPermanentPermissionSelector)
                && shouldAskForFacialGrouping == context.selectPrev(shouldAskForFacialGroupingSelector)
                && hasDonePostLoginOnboarding == hasSetDonePostLoginOnboarding) {
            // A no-op requires a previous selection for this updater, every watched value
            // unchanged, and the stored done flag already matching the derived one. That last
            // clause keeps Runnables coming until HAS_DONE_POSTLOGIN_ONBOARDING has been written.
            return UpdateCoordinator.noop;
        }

        return () -> {

            // The constellation is pushed on the first run and whenever the remote int changes.
            if (currViewProps == null || !Objects.equal(viewProps.updateAB, currViewProps.updateAB)) {
                view.setTabsConstellation(viewProps.updateAB);
            }
            // start the gamified onboarding when it is triggered and hasn't started yet
            if (viewProps.tryTriggerGamifiedOnboarding &&
                    viewProps.gamifiedOnboardingStage == 0) {
                // Moves the stage from 0 to 1 in app settings. The new stage returns through
                // viewPropsSelector on a later pass, where the stage comparison below enables the
                // view.
                appSettingsService.edit().setInt("gamifiedOnboardingStage", 1).apply();
            }
            // The view is enabled only while the stage is exactly 1; any other stage disables it.
            if (currViewProps == null || !Objects.equal(viewProps.gamifiedOnboardingStage, currViewProps.gamifiedOnboardingStage)) {
                view.setGamifiedOnboardingEnabled(viewProps.gamifiedOnboardingStage == 1);
            }

            if (currViewProps == null || !Objects.equal(viewProps.gamifiedOnboardingProgress, currViewProps.gamifiedOnboardingProgress)) {
                view.setGamifiedOnboardingProgressPercentage(viewProps.gamifiedOnboardingProgress);
            }

            // The first ready state shows tab contents exactly once and then consumes the pending
            // target. A positive timestamp takes precedence over the stored tab, target id and
            // modal.
            if (displayState != ACCOUNT_AND_DEVICE_NOT_YET_READY && !hasShownInitialTab) {
                hasShownInitialTab = true;
                view.showTabContents();
                if (scrollTargetTimestamp > 0) {
                    view.showTimeInTimeline(scrollTargetTimestamp);
                    scrollTargetTimestamp = -1;
                } else {
                    view.showTab(initialTab, scrollTargetId, modal);
                    scrollTargetId = null;
                }
            }

            // update view states related to processing account / device state
            if (displayState == ACCOUNT_AND_DEVICE_NOT_YET_READY ||
                    displayState == NO_PROFILE ||
                    displayState == ASK_PERMISSION_ABOUT_NETWORK_CONNECTION ||
                    displayState == ASK_PHOTOS_ACCESS_PERMISSION ||
                    displayState == ASK_NOTIFICATIONS_PERMISSION ||
                    displayState == ASK_FOR_FACIAL_GROUPING ||
                    displayState == ASK_TO_SUBSCRIBE_TO_CAPTURE ||
                    displayState == CHOOSE_SUBSCRIPTION) {
                // Sub views are hidden for the blocking states: not ready, no profile and each
                // onboarding step. They are shown for every other state.
                view.hideSubViews(true);
            } else {
                view.hideSubViews(false);
            }

            // Each display state maps to one view call. ACCOUNT_AND_DEVICE_NOT_YET_READY instead
            // makes sure no post-login overlays are shown.
            if (displayState != ACCOUNT_AND_DEVICE_NOT_YET_READY) {
                if (displayState == POSTLOGIN_TUTORIAL_OVERLAY_TO_SHOW) {
                    view.ensurePostloginTutorialOverlayShown();
                } else if (displayState == JUST_TABS) {
                    view.ensurePostloginOverlaysNotShownAndInitialViewShown();

                    hasShownJustTabs = true;
                    // Marks the onboarding overlay as seen each time JUST_TABS is applied;
                    // postloginLocationSelector reads this flag.
                    settingsService.storeSetting(HAS_SEEN_ONBOARDING_OVERLAY_POSTLOGIN, Boolean.toString(true));
                } else if (displayState == USER_SUNSET_MESSAGE_TO_SHOW) {
                    view.ensureUserSunsetFullscreenMessageShown();
                } else if (displayState == ASK_PHOTOS_ACCESS_PERMISSION) {
                    view.ensurePostloginPhotosAccessShown();

                } else if (displayState == ASK_FOR_FACIAL_GROUPING) {
                    view.ensurePostloginFacialGroupingShown();

                } else if (displayState == FACIAL_GROUPING_MIGRATION_CALLOUT_TO_SHOW) {
                    // The migration callout reuses the view's facial grouping prompt.
                    view.askForFacialGrouping();

                } else if (displayState == ASK_NOTIFICATIONS_PERMISSION) {
                    view.ensurePostloginNotificationsPermissionShown();

                } else if (displayState == ASK_PERMISSION_ABOUT_NETWORK_CONNECTION) {
                    view.ensurePostloginNetworkConnectionShown();

                } else if (displayState == GENERIC_FULL_SCREEN_MESSAGE_1_TO_SHOW) {
                    view.ensureGenericFullscreenMessage1Shown();

                } else if (displayState == REQUEST_NOTIFICATIONS_PERMISSION) {
                    view.requestNotificationsPermission();

                } else if (displayState == REQUEST_PHOTOS_ACCESS_PERMISSION) {
                    view.requestPhotosAccessPermission();
                } else if (displayState == NO_PROFILE) {
                    view.ensureOnboardingOverlayShown();

                    // Resets the seen flag to false, so postloginLocationSelector treats the
                    // overlay as not yet seen.
                    settingsService.storeSetting(HAS_SEEN_ONBOARDING_OVERLAY_POSTLOGIN, Boolean.toString(false));
                } else if (displayState == LOCATION_BASED_UPLOADING_INFO_OVERLAY_TO_SHOW) {
                    view.ensureLocationBasedUploadingInfoShown();

                    settingsService.storeSetting(HAS_SEEN_LOCATION_INFO_PAGE, Boolean.toString(true))
                            .logException("Error storing HAS_SEEN_LOCATION_INFO_PAGE true");
                } else if (displayState == PERMISSIONS_INFO_PAGE) {
                    view.ensurePhotosPermissionsInfoShown();

                    // The card-trigger flag is stored only when the done flag is already stored,
                    // so the permissions page shown during onboarding does not set it.
                    if (hasSetDonePostLoginOnboarding) {
                        settingsService.storeSetting(SHOULD_TRIGGER_CARD_ON_RECEIVING_PHOTOS_PERMISSIONS,
                                Boolean.toString(true))
                                .logException("Error storing SHOULD_TRIGGER_CARD_ON_RECEIVING_PHOTOS_PERMISSIONS true");
                    }
                }else if (displayState == ASK_TO_SUBSCRIBE_TO_CAPTURE) {
                    view.ensurePostloginSubscribeToCaptureShown();
                } else if (displayState == CHOOSE_SUBSCRIPTION) {
                    view.ensurePostloginChooseSubscriptionShown();
                }
            } else {
                view.ensurePostloginOverlaysNotShown();
            }

            if (
                    !hasSeenAllInstantCards
                            && !this.hasScheduledMarkInstantsUnseenCardsAsViewed
                            && displayState == JUST_TABS
                            && currentTab == INSTANTS_ME_TAB) {

                // Guarded by the in-flight flag so that Runnables running within the 500 ms delay
                // do not schedule more timers; it runs only for the me tab in JUST_TABS until the
                // app setting records that all cards were seen.
                this.markInstantsUnseenCardsAsViewed();
            }

            // With precedence made explicit, this is (not stored AND derived done) OR
            // hasShownJustTabs. It stores the done flag once onboarding completes, and again on
            // every run after JUST_TABS has appeared.
            if (!hasSetDonePostLoginOnboarding && hasDonePostLoginOnboarding || hasShownJustTabs) {
                settingsService.storeSetting(HAS_DONE_POSTLOGIN_ONBOARDING, Boolean.toString(true))
                        .logException("Error storing HAS_DONE_POSTLOGIN_ONBOARDING to true!");
            }

            // The popup is shown only after JUST_TABS has appeared. The action is dispatched to
            // the store before the view call, and the texts come from the CaptureStrings keys.
            if (showMobileNetworkPopup && hasShownJustTabs) {
                this.stateStore.dispatch(new SyncActions.DontDisplayMobileNetworkUploadingInfoPopup());
                this.view.displayMobileNetworkUploadingInfoPopup(CaptureStrings.getString("Generic_MobileDataSyncInfo"), CaptureStrings.getString("Generic_GotIt"));
            }

            // Sends a tab-open event only in JUST_TABS, when the tab changed or the state just
            // became JUST_TABS. For example, moving from PERMISSIONS_INFO_PAGE to JUST_TABS on tab
            // 3 sends a photos-tab event.
            if (displayState == JUST_TABS && (!Objects.equal(prevTab, currentTab) || !Objects.equal(displayState, prevDisplayState))){
                maybeSendTabOpenedEvent(currentTab);
            }

            // Both prompts are requested on every executed Runnable while their selectors are
            // true, not only when the value changes.
            if (shouldAskForMediaLocationAccess) {
                view.askForAccessMediaLocationPermission();
            }

            if (shouldAskForPermanentPermission) {
                view.askForPermanentPermission();
            }

            // Saved last, so each comparison above sees the props from the previous run.
            this.currViewProps = viewProps;
        };
    }



    /**
     * Sets the guard before scheduling. Each call creates its own Timer, whose task runs on that
     * timer's thread after 500 ms, writes "instantsUnseenCardsViewed" and then clears the guard.
     */
    private void markInstantsUnseenCardsAsViewed() {
        hasScheduledMarkInstantsUnseenCardsAsViewed = true;
        Timer timer = new Timer("Mark Instants Unseen Cards as Viewed");
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                appSettingsService.edit().setBoolean("instantsUnseenCardsViewed", true).apply();
                hasScheduledMarkInstantsUnseenCardsAsViewed = false;
            }
        }, 500);
    }

    /**
     * Stores the asked flag as a boolean. This makes shouldAskForMediaLocationAccessSelector false
     * on a later pass, which stops the prompt.
     */
    public void onAskedForAccessMediaLocation() {
        settingsService.storeSetting(HAS_ASKED_FOR_ACCESS_MEDIA_LOCATION, true)
                .logException("Can't set HAS_ASKED_FOR_ACCESS_MEDIA_LOCATION");
    }

    /**
     * Forwards to InitService and returns its result unchanged.
     */
    public boolean registerPossibleDeeplink(String baseURL) {
        return initService.registerPossibleDeeplink(baseURL);
    }

    /**
     * Before contents are shown, each call overwrites the pending tab, target and modal, so the
     * last request wins. A pending timeline timestamp is not cleared and still takes precedence
     * when contents show.
     */
    public void maybeShowTab(int tab, Long targetId, String modal) {
        // if we've already shown a tab, we can show a new one immediately
        // otherwise, remember it until the initial tab is shown
        if (hasShownInitialTab) {
            view.showTab(tab, targetId, modal);
        } else {
            initialTab = tab;
            scrollTargetId = targetId;
            this.modal = modal;
        }
    }

    /**
     * Before contents are shown, it forces the photos tab and clears any pending modal; the
     * timestamp is then consumed by the first ready Runnable.
     */
    public void maybeShowTimeInTimeline(double timestamp) {
        // if we've already shown a tab, we can show a new one immediately
        if (hasShownInitialTab) {
            view.showTimeInTimeline(timestamp);
        } else {
            initialTab = INSTANTS_PHOTOS_TAB;
            scrollTargetTimestamp = timestamp;
            modal = null;
        }
    }

    /**
     * Negative tab ids, such as the -1 default, are ignored. After 500 ms on a timer thread, the
     * newest tab and display state are selected again, and events are sent only if the user is
     * still on the same tab in JUST_TABS; quickly skipped tabs therefore send nothing.
     */
    private void maybeSendTabOpenedEvent(int currTab) {
        if (currTab < 0) {
            return;
        }

        Timer t = new Timer("Maybe send tab opened event");
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // Selects against the newest state rather than the context of the pass that
                // scheduled this task.
                SelectorContext context =
                        updateCoordinator.createNewestSelectorContext();
                int currentTabNewest = (Integer) context.select(currentTabSelector);
                int displayStateNewest = (Integer) context.select(displayStateSelector);

                boolean seeAllAlgosEnabled = context.select(
                        RemoteVariableSelectors.booleanVariable(
                                SEE_ALL_EXISTING_ALGORITHMS_ENABLED));

                // ensure tab still matches after the delay
                if (currentTabNewest == currTab && displayStateNewest == JUST_TABS) {
                    // Each known tab sends its analytics. The me, albums and photos tabs also add
                    // their completion name to the "gamifiedOnboardingCompletions" set; any other
                    // id does nothing.
                    switch (currTab) {
                        case INSTANTS_UPDATES_TAB:
                            analytics.backend().tabUpdatesOpen();
                            return;

                        case INSTANTS_WELCOME_TAB:
                            analytics.backend().tabWelcomeOpen();
                            return;

                        case INSTANTS_ME_TAB:
                            analytics.meTabOpened();
                            analytics.backend().tabMeOpen();
                            AppSettingsUtil.addToSet(
                                    appSettingsService,
                                    "gamifiedOnboardingCompletions",
                                    GamifiedOnboardingBinder.Completion.TAB_ME.name());
                            return;

                        case INSTANTS_ALBUMS_TAB:
                            analytics.albumsTabOpened();
                            analytics.backend().tabAlbumsOpen();
                            AppSettingsUtil.addToSet(
                                    appSettingsService,
                                    "gamifiedOnboardingCompletions",
                                    GamifiedOnboardingBinder.Completion.TAB_ALBUMS.name());
                            // Sets "potmDidSee" only when "potmDidEnable" is set and the user has
                            // not seen it yet.
                            if (appSettingsService.getBoolean("potmDidEnable", false) &&
                                    !appSettingsService.getBoolean("potmDidSee", false)) {
                                appSettingsService
                                        .edit().setBoolean("potmDidSee", true).apply();
                            }
                            return;

                        case INSTANTS_PHOTOS_TAB:
                            analytics.photosTabOpened();
                            // The same see-all flag is passed for both arguments.
                            analytics.backend().tabPhotosOpen(
                                    seeAllAlgosEnabled, seeAllAlgosEnabled);
                            AppSettingsUtil.addToSet(
                                    appSettingsService,
                                    "gamifiedOnboardingCompletions",
                                    GamifiedOnboardingBinder.Completion.TAB_PHOTOS.name());
                            return;

                        default:
                            return;
                    }
                }
            }
        }, 500);
    }

    /**
     * Reports the response, maps it to a read permission level for device state, updates the write
     * permission if asked to, and always stores the asked flag, so hasAskedForPhotosAccessSelector
     * becomes true whatever the answer. For example, granted with limited gives 2, which leaves
     * shouldAskForPhotosAccess true, so PERMISSIONS_INFO_PAGE can follow.
     */
    public void onPhotosPermissionGranted(boolean granted, boolean permanentlyDenied, boolean updateWritePermission, boolean limited) {
        analytics.backend().onboardPhotoPermissionResponse(granted, permanentlyDenied, false, limited);
        // 3 = fully granted, 2 = limited access, 0 = not granted
        int readPermission = granted ? (limited ? 2 : 3) : 0;
        deviceService.onReadPermissionChanged(readPermission);

        // The write permission follows the granted flag only when the caller asks for it;
        // otherwise it is left as it was.
        if (updateWritePermission) {
            deviceService.onWritePermissionChanged(granted);
        }

        settingsService.storeSetting(HAS_ASKED_FOR_PHOTOS_ACCESS, Boolean.toString(true)).logException("failed to store setting HAS_ASKED_FOR_PHOTOS_ACCESS");
    }
}
