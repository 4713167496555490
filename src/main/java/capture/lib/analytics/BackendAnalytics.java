/*
 * Records app events as EventObject rows in the object store and keeps a set of "prop_" device and
 * account properties that are logged only when their value changes. Every public event method
 * builds a parameter map and calls tag or aggregate. Both end in maybeStoreEventObject, which
 * checks the analytics setting and then, inside an object-store transaction, attaches the user,
 * folds into a pending aggregated event of the same name when one exists, and inserts the object.
 * Property values are saved in app settings under "bap:" keys, so unchanged values are skipped
 * across launches. A BackendAnalyticsState carries share-flow flags between calls, and plain tags
 * can also launch the in-app review prompt.
 */
package capture.lib.analytics;

import static capture.lib.analytics.AggregatePeriod.ONE_DAY;
import static capture.lib.analytics.AggregatePeriod.ONE_HOUR;
import static capture.lib.analytics.AggregatePeriod.TWELVE_HOURS;
import static capture.lib.analytics.AggregatePolicy.ALWAYS_AGGREGATE;
import static capture.lib.analytics.AggregatePolicy.SEND_FIRST_EVENT_THEN_AGGREGATE;
import static capture.lib.analytics.AggregateRule.FIRST;
import static capture.lib.analytics.AggregateRule.SUM;

import capture.lib.DialogDisplayer;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.EventObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.platform.AppSettings;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.redux.ValueRetainingSparseArraySelector;
import capture.lib.services.SettingsService;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.RemoteVariable;
import capture.lib.state.derived.SettingSelector;
import capture.lib.state.derived.SyncSelectors;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.util.Convert;
import capture.lib.util.MiscUtil;
import capture.lib.util.Pair;
import capture.lib.util.SparseArray;
import capture.lib.views.chromecast.DisconnectionType;
import capture.lib.views.onboarding.LoginHelper;
import capture.lib.views.settings.DeviceFoldersBinder;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * One instance holds the platform flags, the injected services and the share state. The recording
 * methods funnel into the private helpers near the end of the class, so changes to storage,
 * merging or user attachment belong there rather than in the individual event methods.
 */
public class BackendAnalytics {
    /**
     * Static and mutable, so setting it affects every instance. When true, maybeStoreEventObject
     * logs each event's name, period and parameters, and aggregateValues logs every merged value
     * with its rule.
     */
    public static boolean logBana = false;


    /**
     * A plain tag with no aggregation. Both values are primitives, so params always keeps both
     * keys.
     */
    public void addToAlbumDialogCreateAlbum(boolean shared, int selectionSize) {
        tag("add_to_album_dialog_create_album", params(
                "shared", shared,
                "selection_size", selectionSize));
    }



    /**
     * Launches are aggregated over twelve hours, and the reason is kept under the FIRST rule when
     * events merge. Under SEND_FIRST_EVENT_THEN_AGGREGATE, the first call whose name is not yet in
     * the saved "sentBackendEventsWithOddPolicy" set is stored as a plain event, and later
     * launches fold into one pending row. The pseudonymous fallback lets launches before login be
     * stored without a user id.
     */
    public void appLaunched(String reason) {
        aggregateWithPseudonymousFallback("app_launched", TWELVE_HOURS, aggregateParams(
                "reason", reason, FIRST), SEND_FIRST_EVENT_THEN_AGGREGATE);
    }

    public void assetScanFinish(boolean initial, boolean incremental, int discoveredCount,
                                int deletedCount, int totalCount, long timeSpentMillis) {
        // Incremental scans that neither discovered nor deleted anything return before any event
        // is built. Full and initial scans are always recorded, even with all counts at zero.
        if (incremental
                && discoveredCount == 0
                && deletedCount == 0) {
            return;
        }
        // The int cast keeps only the low 32 bits of the duration, so a time above
        // Integer.MAX_VALUE milliseconds (about 24.8 days) would wrap to a wrong value.
        tag("asset_scan_finish", params(
                "initial", initial,
                "incremental", incremental,
                "discovered_count", discoveredCount,
                "deleted_count", deletedCount,
                "total_count", totalCount,
                "time_spent_millis", (int) timeSpentMillis));
    }

    /**
     * Recorded on every foreground change. This method does no de-duplication, so repeated calls
     * with the same value each produce a row.
     */
    public void inForegroundChanged(boolean inForeground) {
        tag("in_foreground_changed", params(
                "in_foreground", inForeground));
    }

    public void hasAppBadgeChanged(boolean isShowing) {
        tag("has_app_badge_changed", params(
                "is_showing", isShowing));
    }

    /**
     * The counts are boxed as Integers and the background time as a Double, and params stores them
     * as they are. No rounding or unit change happens here, despite the "last_background_time" key
     * name.
     */
    public void backgroundRuntimeReport(
            int periodicSyncStartCount, int periodicSyncSuccessCount,
            int periodicSyncTimeoutCount, int periodicSyncFailCount,
            double lastBackgroundTimeMs) {
        tag("background_runtime_report", params(
                "periodic_sync_start_count", periodicSyncStartCount,
                "periodic_sync_success_count", periodicSyncSuccessCount,
                "periodic_sync_timeout_count", periodicSyncTimeoutCount,
                "periodic_sync_fail_count", periodicSyncFailCount,
                "last_background_time", lastBackgroundTimeMs));
    }

    public void inSync() {
        tag("in_sync");
    }

    public void tabMeOpen() {
        tag("tab_me_open");
    }

    public void tabAlbumsOpen() {
        tag("tab_albums_open");
    }

    public void tabPhotosOpen(boolean searchVisible, boolean searchFabVisible) {
        tag("tab_photos_open", params(
                "search_visible", searchVisible,
                "search_fab_visible", searchFabVisible));
    }

    public void tabUpdatesOpen() {
        tag("tab_updates_open");
    }

    public void tabWelcomeOpen() {
        tag("tab_welcome_open");
    }

    /**
     * This method is package-private, unlike the public event methods. The last engagement event
     * string is dropped from the map by params if it is null.
     */
    void engagedUser(String lastEngagementEvent) {
        tag("engaged_user", params("last_engagement_event", lastEngagementEvent));
    }

    /**
     * Uses ALWAYS_AGGREGATE over one hour, with SUM on both fields through accumulate, so
     * deletions fold into one pending row. Example: deleting 100 bytes and then 200 bytes gives a
     * first row with count=1 and byte_size=100. The second call reuses that row and hands the SUM
     * rule the pairs (1, 1) and (100, 200). Merging only finds rows still among SyncState's dirty
     * category-15 objects; after that, a new row starts.
     */
    public void photoDeletedLocally(int byteSize) {
        aggregate("photo_deleted_locally", ONE_HOUR, accumulate(
                "count", 1,
                "byte_size", byteSize));
    }

    public void deeplinkRequest(String destination) {
        tag("deeplink_request", params("destination", destination));
    }

    public void notificationShow(String type) {
        tag("notification_show", params("type", type));
    }

    public void backendNotificationTap(String pushType) {
        tag("backend_notification_tap", params("push_type", pushType));
    }

    public void notificationRemove(String type) {
        tag("notification_remove", params("type", type));
    }

    /**
     * Onboarding events go through the pseudonymous fallback because they can fire before the user
     * object has a remote id. Without the fallback, maybeStoreEventObject would return without
     * inserting anything.
     */
    public void onboardOpen(boolean telenorIdButton) {
        tagWithPseudonymousFallback("onboard_open", params("telenor_id_button ", telenorIdButton));
    }

    public void onboardSecretSettingsActivate() {
        tagWithPseudonymousFallback("onboard_secret_settings_activate");
    }

    public void onboardGetStartedTap() {
        tagWithPseudonymousFallback("onboard_get_started_tap");
    }

    /**
     * toString is called before tagging, so a null session id throws a NullPointerException in the
     * caller instead of being dropped like other null values.
     */
    public void onboardConnectLoadStart(UUID connectLogSessionId) {
        tagWithPseudonymousFallback("onboard_connect_load_start", params("connect_log_session_id", connectLogSessionId.toString()));
    }

    public void onboardConnectLoadFail(String errorMessage) {
        tagWithPseudonymousFallback("onboard_connect_load_fail", params("error_message", errorMessage));
    }

    public void onboardConnectLoadFinish() {
        tagWithPseudonymousFallback("onboard_connect_load_finish");
    }

    public void onboardConnectLoadRedirect() {
        tagWithPseudonymousFallback("onboard_connect_load_redirect");
    }

    /**
     * wasSso and wasAppAcquisition are boxed so that callers can pass null. params then leaves
     * those keys out of the map instead of storing a null value, while was_signup is always
     * present.
     */
    public void onboardLoginComplete(boolean wasSignup, Boolean wasSso, Boolean wasAppAcquisition) {
        tagWithPseudonymousFallback("onboard_login_complete", params(
                "was_signup", wasSignup, "was_sso", wasSso,
                "was_app_acquisition", wasAppAcquisition));
    }

    /**
     * Each flag becomes its own key. The ordering inside params is key, value, key, value, so the
     * argument list wraps mid-pair but still pairs correctly.
     */
    public void onboardPhotoPermissionResponse(boolean grant, boolean permaDenial, boolean knowsToLook, boolean isLimitedAccess) {
        tag("onboard_photo_permission_response", params(
                "granted", grant, "permanently_denied", permaDenial, "did_show_arrow",
                knowsToLook, "limited_access", isLimitedAccess
        ));
    }

    public void onboardPhotoPermissionRequested(boolean requestedImmediately) {
        tag("onboard_photo_permission_requested", params("requested_immediately", requestedImmediately));
    }

    public void onboardSettingsOpen() {
        tag("onboard_settings_open");
    }

    public void onboardSettingsUseMobileToggle(boolean useMobile) {
        tag("onboard_settings_use_mobile_toggle", params("use_mobile", useMobile));
    }

    public void onboardSettingsClose(boolean useMobile) {
        tag("onboard_settings_close", params("use_mobile", useMobile));
    }

    public void onboardPhotoPermissionInfoOpen() {
        tag("onboard_photo_permission_info_open");
    }

    public void onboardPhotoPermissionInfoGiveAccessTap() {
        tag("onboard_photo_permission_info_give_access_tap");
    }

    public void onboardNotificationsPermissionScreenOpen() {
        tag("onboard_notifications_permission_screen_open");
    }

    public void onboardFacialGroupingScreenOpen() {
        tag("onboard_facial_grouping_screen_open");
    }

    public void onboardNotificationsPermissionRequested() {
        tag("onboard_notifications_permission_requested");
    }

    public void onboardNotificationsPermissionGranted() {
        tag("onboard_notifications_permission_granted");
    }

    public void onboardNetworkConnectionScreenSeen() {
        tag("onboard_network_connection_screen_seen");
    }

    public void onboardNetworkConnectionUseMobile(boolean enabled) {
        tag("onboard_network_connection_use_mobile", params("enabled", enabled));
    }

    public void onboardTutorialOpen() {
        tag("onboard_tutorial_open");
    }

    public void onboardTutorialClose() {
        tag("onboard_tutorial_close");
    }

    public void onboardSeeSubscriptionsPressed() {
        tag("onboard_see_subscriptions_pressed");
    }

    public void onboardContinueWithoutSubscriptionPressed() {
        tag("onboard_continue_without_subscription_pressed");
    }

    public void onboardSubscriptionHelpOpen() {
        tag("onboard_subscription_help_open");
    }

    public void onboardChooseSubscriptionBackPressed() {
        tag("onboard_choose_subscription_back_pressed");
    }

    public void onboardChooseSubscriptionStartTrialPressed() {
        tag("onboard_choose_subscription_start_trial_pressed");
    }

    public void onboardChooseSubscriptionRetryPressed() {
        tag("onboard_choose_subscription_retry_pressed");
    }

    public void onboardHelpMeChooseOpen() {
        tag("onboard_help_me_choose_open");
    }

    public void onboardHelpMeChooseClose() {
        tag("onboard_help_me_choose_close");
    }

    public void onboardContinueNoSubscription() {
        tag("onboard_continue_no_subscription");
    }

    public void onboardReconsiderNoSubscription() {
        tag("onboard_reconsider_no_subscription");
    }

    public void postLoginStepCounterEnabled(int count) {
        tagWithPseudonymousFallback("post_login_step_counter_enabled", params("count", count));
    }

    public void postLoginStepCounterDisabled() {
        tagWithPseudonymousFallback("post_login_step_counter_disabled");
    }

    public void backendControlledFullscreenMessageOpen(String template) {
        tag("backend_controlled_fullscreen_message_open", params("template", template));
    }

    public void backendControlledFullscreenMessageClose(String template, String pseudonymousReason) {
        tag("backend_controlled_fullscreen_message_close", params(
                "template", template, "reason", pseudonymousReason));
    }

    public void albumsCreateNewStart() {
        tag("albums_create_new_start");
    }

    public void albumsCreateNewConfirm(boolean shared) {
        tag("albums_create_new_confirm", params("shared", shared));
    }

    /**
     * aggregateParams() with no arguments yields two empty maps. The first use ever is stored
     * plain, and later uses within an hour fold into one pending row. Because the seeded
     * parameters are empty, the merge branch is skipped and the empty map is simply replaced by
     * another empty map.
     */
    public void albumsNameFilterUsed() {
        aggregate("albums_name_filter_used", ONE_HOUR, aggregateParams(), SEND_FIRST_EVENT_THEN_AGGREGATE);
    }

    public void albumsFilteringOpened() {
        tag("albums_list_filtering_tapped");
    }

    public void albumsSortingOpened() {
        tag("albums_list_sorting_tapped");
    }

    public void albumsTrashOpened() {
        tag("albums_list_recently_deleted_albums_tapped");
    }

    /**
     * coming_from is read from the shared state at call time, so whoever opened the album must
     * have recorded the origin in BackendAnalyticsState first. If the origin is null, params omits
     * the key.
     */
    public void albumOpen(boolean shared, int participantCount, boolean isOwner) {
        tag("album_open",
                params("coming_from", state.albumOpenComingFrom(),
                        "shared", shared,
                        "participant_count", participantCount,
                        "is_owner", isOwner));
    }

    public void albumShareStart() {
        tag("album_share_start");
    }

    public void albumShareFinish() {
        tag("album_share_finish");
    }

    public void albumSelectionAddToAlbumStart(int count) {
        tag("album_selection_add_to_album_start", params("count", count));
    }

    public void albumSelectionAddToAlbumCancel(int count) {
        tag("album_selection_add_to_album_cancel", params("count", count));
    }

    public void albumSelectionAddToAlbumFinish(int count) {
        tag("album_selection_add_to_album_finish", params("count", count));
    }

    public void albumAddToAlbumFail() {
        tag("album_add_to_album_fail");
    }

    public void potmEnable() {
        tag("potm_enable");
    }

    public void potmSubscribe() {
        tag("potm_subscribe");
    }

    public void potmOpen() {
        tag("potm_open");
    }

    public void potmLeave() {
        tag("potm_leave");
    }

    public void potmUploadSuccess() {
        tag("potm_upload_success");
    }

    public void potmUploadFail() {
        tag("potm_upload_fail");
    }

    public void albumDragMultiSelectionStart() {
        tag("album_selection_drag_start");
    }

    public void albumDragMultiSelectionFinish() {
        tag("album_selection_drag_finish");
    }

    public void albumSelectionPreview() {
        tag("album_selection_preview");
    }

    public void albumLayoutZoomIn() {
        tag("album_layout_zoom_in");
    }

    public void albumLayoutZoomOut() {
        tag("album_layout_zoom_out");
    }

    public void albumLayoutChangeByMenuOption() {
        tag("album_layout_option_change");
    }

    public void albumLayoutChanged(int column) {
        tag("album_layout_change", params("column", column));
    }

    public void welcomeOpen(int progress) {
        tag("welcome_open", params("progress", progress));
    }

    public void welcomeHide(int progress) {
        tag("welcome_hide", params("progress", progress));
    }

    public void slideshowOpen(boolean isTimeline, String itemType, double itemCtime) {
        tag("slideshow_open", params(
                "is_timeline", isTimeline,
                "item_type", itemType,
                "item_ctime", itemCtime));
    }

    public void slideshowClose() {
        tag("slideshow_close");
    }

    public void slideshowSwipe(String itemType) {
        tag("slideshow_swipe", params("item_type", itemType));
    }

    public void slideshowOverflowTap() {
        tag("slideshow_overflow_tap");
    }

    public void slideshowInfoOpen() {
        tag("slideshow_info_open");
    }

    public void slideshowInfoOpenBySwipeUp() {
        tag("slideshow_info_swipe_up_open");
    }

    public void slideshowAddToAlbumStart() {
        tag("slideshow_add_to_album_start");
    }

    public void slideshowAddToAlbumFinish() {
        tag("slideshow_add_to_album_finish");
    }

    public void slideshowAddToAlbumCancel() {
        tag("slideshow_add_to_album_cancel");
    }

    public void slideshowAddToAlbumFail() {
        tag("slideshow_add_to_album_fail");
    }

    public void slideshowSaveToDeviceTap() {
        tag("slideshow_save_to_device_tap");
    }

    public void slideshowDeleteTap() {
        tag("slideshow_delete_tap");
    }

    public void slideshowDeleteStart(boolean alsoLocal) {
        tag("slideshow_delete_start", params("also_local", alsoLocal));
    }

    public void slideshowDeleteFinish() {
        tag("slideshow_delete_finish");
    }

    public void slideshowDeleteFail(String error) {
        tag("slideshow_delete_fail", params("error", error));
    }

    public void slideshowDeleteCancel() {
        tag("slideshow_delete_cancel");
    }

    public void slideshowDeleteLocalStart() {
        tag("slideshow_delete_local_start");
    }

    public void slideshowDeleteLocalFinish() {
        tag("slideshow_delete_local_finish");
    }

    public void slideshowDeleteLocalCancel() {
        tag("slideshow_delete_local_cancel");
    }

    public void slideshowDeleteLocalFail() {
        tag("slideshow_delete_local_fail");
    }

    /**
     * Sets the slideshow flag after tagging. The share dialog methods below report this flag as
     * their "slideshow" parameter until slideshowShareFail or timelineSelectionShareStart clears
     * it.
     */
    public void slideshowShareStart(boolean isHeic) {
        tag("slideshow_share_start", params("as_heic", isHeic));
        state.setSlideshowShareActive(true);
    }

    /**
     * Clearing the flag makes later share dialog events report slideshow=false until
     * slideshowShareStart runs again.
     */
    public void slideshowShareFail() {
        tag("slideshow_share_fail");
        state.setSlideshowShareActive(false);
    }

    public void slideshowEditEnabled() {
        tag("slideshow_edit_enabled");
    }

    public void slideshowEditPhotoButtonSeen() {
        tag("slideshow_edit_photo_button_seen");
    }

    public void slideshowEditVideoButtonSeen() {
        tag("slideshow_edit_video_button_seen");
    }

    public void slideshowEditPhotoStart() {
        tag("slideshow_edit_photo_start");
    }

    public void slideshowEditVideoStart() {
        tag("slideshow_edit_video_start");
    }

    public void slideshowEditPhotoFinish() {
        tag("slideshow_edit_photo_finish");
    }

    public void slideshowEditVideoFinish() {
        tag("slideshow_edit_video_finish");
    }

    public void slideshowEditPhotoCancel(boolean duringLoading, String error) {
        tag("slideshow_edit_photo_cancel", params("during_loading", duringLoading, "error", error));
    }

    public void slideshowEditVideoCancel(boolean duringLoading, String error) {
        tag("slideshow_edit_video_cancel", params("during_loading", duringLoading, "error", error));
    }

    public void slideshowFavoriteTap(boolean madeFavorite) {
        tag("slideshow_favorite_tap", params("made_favorite", madeFavorite));
    }

    public void slideshowLoveTap(boolean madeLove) {
        tag("slideshow_love_tap", params("made_love", madeLove));
    }

    public void slideshowCommentTap() {
        tag("slideshow_comment_tap");
    }

    public void slideshowSetAsCoverPhotoTap() {
        tag("slideshow_set_as_cover_photo_tap");
    }

    /**
     * The event name depends on the share context held in state. A context outside the four cases
     * throws a RuntimeException, so a context must be set before any share outcome is reported.
     * The instants and collection branches also clear their active flags, while the timeline and
     * slideshow branches change no flag. The timeline and slideshow finish names appear in
     * IN_APP_REVIEW_TRIGGER_EVENTS, so these outcomes can launch the review prompt.
     */
    public void shareFinish(int shareCount) {
        switch (state.getShareContext()) {
            case TIMELINE:
                tag("timeline_selection_share_finish", params("count", shareCount));
                return;
            case SLIDESHOW:
                tag("slideshow_share_finish");
                return;
            case INSTANTS:
                tag("instants_share_selection_finish", params("count", shareCount));
                state.setInstantsShareActive(false);
                return;
            case COLLECTION:
                tag("collection_share_selection_finish", params("count", shareCount));
                state.setCollectionShareActive(false);
                return;
            default:
                throw new RuntimeException("Trying to get group type for unknown share context ");
        }
    }

    /**
     * Follows shareFinish with cancel event names and the same exception for an unknown context.
     * Instants and collection flags are cleared here as well, so a cancel also closes those flows.
     */
    public void shareCancel(int shareCount) {
        switch (state.getShareContext()) {
            case TIMELINE:
                tag("timeline_selection_share_cancel", params("count", shareCount));
                return;
            case SLIDESHOW:
                tag("slideshow_share_cancel");
                return;
            case INSTANTS:
                tag("instants_share_selection_cancel", params("count", shareCount));
                state.setInstantsShareActive(false);
                return;
            case COLLECTION:
                tag("collection_share_selection_cancel", params("count", shareCount));
                state.setCollectionShareActive(false);
                return;
            default:
                throw new RuntimeException("Trying to get group type for unknown share context ");
        }
    }

    /**
     * Follows shareFinish with fail event names. Its SLIDESHOW branch records the same name as
     * slideshowShareFail, but unlike that method it leaves the slideshow flag as it was.
     */
    public void shareFail(int shareCount) {
        switch (state.getShareContext()) {
            case TIMELINE:
                tag("timeline_selection_share_fail", params("count", shareCount));
                return;
            case SLIDESHOW:
                tag("slideshow_share_fail");
                return;
            case INSTANTS:
                tag("instants_share_selection_share_fail", params("count", shareCount));
                state.setInstantsShareActive(false);
                return;
            case COLLECTION:
                tag("collection_share_selection_share_fail", params("count", shareCount));
                state.setCollectionShareActive(false);
                return;
            default:
                throw new RuntimeException("Trying to get group type for unknown share context ");
        }
    }

    public void shareDialogSeen() {
        tag("share_dialog_seen");
    }

    public void shareDialogCloseClicked() {
        // Every share dialog event reads the slideshow flag when it is called. The value reflects
        // the most recent of slideshowShareStart, slideshowShareFail and
        // timelineSelectionShareStart.
        tag("share_dialog_close_tap", params("slideshow", state.isSlideshowShareActive()));
    }

    public void shareDialogShareLink(int selectionSize) {
        tag("share_dialog_share_link_tap", params("slideshow", state.isSlideshowShareActive(),
                "selection_size", selectionSize));
    }

    public void shareDialogShareAttachment(int selectionSize) {
        tag("share_dialog_share_attachment_tap", params("slideshow", state.isSlideshowShareActive(),
                "selection_size", selectionSize));
    }

    public void shareDialogCreateSharedAlbum(int selectionSize) {
        tag("share_dialog_create_shared_album_tap", params("slideshow", state.isSlideshowShareActive(),
                "selection_size", selectionSize));
    }

    public void shareDialogAddToAlbum(int selectionSize, int alreadyInAlbum) {
        tag("share_dialog_add_to_album_tap", params("slideshow", state.isSlideshowShareActive(),
                "selection_size", selectionSize, "already_in_album", alreadyInAlbum));
    }

    public void shareDialogLearnMoreTapped() {
        tag("share_dialog_learn_more_tap", params("slideshow", state.isSlideshowShareActive()));
    }

    public void shareDialogLearnMoreCloseTapped() {
        tag("share_dialog_learn_more_close_tap", params("slideshow", state.isSlideshowShareActive()));
    }

    public void timelineSelectionStart(String by) {
        tag("timeline_selection_start", params("by", by));
    }

    public void timelineSelectionCancel() {
        tag("timeline_selection_cancel");
    }

    public void timelineSelectionSelectAll(int count) {
        tag("timeline_selection_select_all", params("count", count));
    }

    /**
     * Clearing the slideshow flag here means that dialog events after a timeline selection report
     * slideshow=false, even if an earlier slideshow share left the flag set.
     */
    public void timelineSelectionShareStart(int count) {
        tag("timeline_selection_share_start", params("count", count));
        state.setSlideshowShareActive(false);
    }

    public void timelineSelectionAddToAlbumStart(int count) {
        tag("timeline_selection_add_to_album_start", params("count", count));
    }

    public void timelineSelectionAddToAlbumFinish(int count) {
        tag("timeline_selection_add_to_album_finish", params("count", count));
    }

    public void timelineSelectionAddToAlbumCancel(int count) {
        tag("timeline_selection_add_to_album_cancel", params("count", count));
    }

    public void timelineSelectionDeleteFromToolbar() {
        tag("timeline_selection_delete_from_toolbar");
    }

    public void timelineSelectionDeleteStart(int count, boolean alsoLocal) {
        tag("timeline_selection_delete_start", params("count", count, "also_local", alsoLocal));
    }

    public void timelineSelectionDeleteFinish(int count) {
        tag("timeline_selection_delete_finish", params("count", count));
    }

    public void timelineSelectionDeleteFail(int count) {
        tag("timeline_selection_delete_fail", params("count", count));
    }

    public void timelineSelectionDeleteLocalStart(int count) {
        tag("timeline_selection_delete_local_start", params("count", count));
    }

    public void timelineSelectionDeleteLocalFinish(int count) {
        tag("timeline_selection_delete_local_finish", params("count", count));
    }

    public void timelineSelectionDeleteLocalCancel(int count) {
        tag("timeline_selection_delete_local_cancel", params("count", count));
    }

    public void timelineSelectionDeleteLocalFail(int count) {
        tag("timeline_selection_delete_local_fail", params("count", count));
    }

    public void timelineSelectionPreview() {
        tag("timeline_selection_preview");
    }

    public void timelineAddStart() {
        tag("timeline_add_start");
    }

    public void timelineAddFinish(int count, String source) {
        tag("timeline_add_finish", params("count", count, "source", source));
    }

    public void timelineAddCancel() {
        tag("timeline_add_cancel");
    }

    public void timelineAddFail() {
        tag("timeline_add_fail");
    }

    public void timelineSearchBackButtonTapped() {
        tag("timeline_search_back_button_tapped");
    }

    public void timelineSearchFabTap(int faces, int locations, boolean selectMode) {
        tag("timeline_search_fab_tap", params("face_count", faces, "location_count", locations, "select_mode", selectMode));
    }

    public void timelineSearchFabXTap() {
        tag("timeline_search_fab_x_tap");
    }

    public void timelineSearchFilterTap(boolean favorites, int recents, boolean type, int faces, boolean locations) {
        tag("timeline_search_filter_tap", params("favorite", favorites, "recent", recents, "content_type", type, "faces", faces, "location", locations));
    }

    public void timelineSearchLipDrag() {
        tag("timeline_search_lip_drag");
    }

    public void timelineSearchLipClose() {
        tag("timeline_search_lip_close");
    }

    public void timelineSearchLipClearTap() {
        tag("timeline_search_lip_clear_tap");
    }

    public void timelineSearchLipPeopleSeeAllTap() {
        tag("timeline_search_lip_people_see_all_tap");
    }

    public void timelineSearchLipPlacesSeeAllTap() {
        tag("timeline_search_lip_places_see_all_tap");
    }

    public void timelineSearchLipGridScroll() {
        tag("timeline_search_lip_grid_scroll");
    }

    public void timelineSearchLipGridBack() {
        tag("timeline_search_lip_grid_back");
    }

    public void timelineSearchRecentFilterTap(int filter) {
        tag("timeline_search_recents_filter", params("filter_type", filter));
    }

    public void timelineViewCreatedAlbum() {
        tag("timeline_snackbar_created_album_view_tap");
    }

    public void timelineFastscrollerOpen(boolean auto) {
        tag("timeline_fastscroller_open", params("auto", auto));
    }

    public void timelineFastscrollerClose(boolean auto) {
        tag("timeline_fastscroller_close", params("auto", auto));
    }

    public void timelineFastscrollerJump(boolean location, int monthAge) {
        tag("timeline_fastscroller_jump", params("location", location, "month_age", monthAge));
    }

    public void searchUpliftTooltipOpen(String fabEmphasis, String closeHintEnabled) {
        tag("search_uplift_tooltip_open", params("fab_emphasis", fabEmphasis, "close_hint", closeHintEnabled));
    }

    public void searchUpliftTooltipClose(boolean tappedFabX, String fabEmphasis, String closeHintEnabled) {
        tag("search_uplift_tooltip_close", params("did_try", tappedFabX, "fab_emphasis", fabEmphasis, "close_hint", closeHintEnabled));
    }

    public void searchUpliftPopupOpen() {
        tag("search_uplift_popup_open");
    }

    public void searchUpliftPopupClose(boolean tappedFabX) {
        tag("search_uplift_popup_close", params("did_try", tappedFabX));
    }

    public void tapHideFastscroller() {
        tag("hide_fastscroller_fab_tapped");
    }

    public void timelineDragMultiSelectionStart() {
        tag("timeline_selection_drag_start");
    }

    public void timelineDragMultiSelectionFinish() {
        tag("timeline_selection_drag_finish");
    }

    public void tapSeeSubscriptions() {
        tag("see_subscriptions_of_a_read_only_user");
    }

    public void meCardCreate(String cardType) {
        tag("me_card_create", params("card_type", cardType));
    }

    /**
     * Card types beginning with "upload_status" are recorded under the timeline upload status
     * event name and still carry the full card type. Every other type goes to me_card_tap. A null
     * cardType throws on startsWith.
     */
    public void meCardTap(String cardType) {
        if (cardType.startsWith("upload_status")) {
            tag("timeline_upload_status_tap", params("card_type", cardType));
        } else {
            tag("me_card_tap", params("card_type", cardType));
        }
    }

    /**
     * This overload skips the "upload_status" check and always records me_card_tap. The backend
     * details are omitted by params when null.
     */
    public void meCardTap(String cardType, String detailsFromBackend) {
        tag("me_card_tap", params("card_type", cardType,
                "details_from_backend", detailsFromBackend));
    }

    public void meCardDismiss(String cardType) {
        tag("me_card_dismiss", params("card_type", cardType));
    }

    public void meCardDimissUndo(String cardType) {
        tag("me_card_dismiss_undo", params("card_type", cardType));
    }

    public void meCardSeen(String cardType, String detailsFromBackend) {
        tag("me_card_seen", params("card_type", cardType,
                "details_from_backend", detailsFromBackend));
    }

    public void meUpdatesTap() {
        tag("me_updates_tap");
    }

    public void meSettingsTap() {
        tag("me_settings_tap");
    }

    public void meUnseenMemoryCardsBadgeSeen() {
        tag("me_memory_card_badge_seen");
    }

    public void meUnseenMemoryCardsAnimationSeen() {
        tag("me_memory_card_animation_seen");
    }

    public void settingsOpen() {
        tag("settings_open");
    }

    public void settingsClose() {
        tag("settings_close");
    }

    public void settingsBackupSettingToggle(boolean enabled) {
        tag("settings_backup_setting_toggle", params("enabled", enabled));
    }

    public void settingsCellularSettingToggle(boolean enabled) {
        tag("settings_cellular_setting_toggle", params("enabled", enabled));
    }

    public void settingsCellularVideoSettingToggle(boolean enabled) {
        tag("settings_cellular_video_setting_toggle", params("enabled", enabled));
    }

    public void settingsFreeUpSpaceTap() {
        tag("settings_free_up_space_tap");
    }

    public void settingsManageStorageTap() {
        tag("settings_manage_storage_tap");
    }

    public void settingsRecentlyDeletedOpened() { tag("settings_recently_deleted_tap"); }

    public void settingsDeviceFoldersTap() {
        tag("settings_device_folders_tap");
    }

    public void settingsBetaProgramTap() {
        tag("settings_beta_program_tap");
    }

    public void settingsTelenorIdTap() {
        tag("settings_telenor_id_tap");
    }

    public void settingsPrivacyTap() {
        tag("settings_privacy_tap");
    }

    public void settingsAboutTap() {
        tag("settings_about_tap");
    }

    public void settingsLogoutTap() {
        tag("settings_logout_tap");
    }

    public void settingsHelpTap() {
        tag("settings_help_tap");
    }

    public void buyMoreStorageChooseSubscriptionStartPressed() {
        tag("buy_more_storage_choose_subscription_start_pressed");
    }

    public void buyMoreStorageChooseSubscriptionRetryPressed() {
        tag("buy_more_storage_choose_subscription_retry_pressed");
    }

    public void buyMoreStorageChooseSubscriptionHelpMeChooseOpen() {
        tag("buy_more_storage_choose_subscription_help_me_choose_open");
    }

    public void deviceFoldersOpen() {
        tag("device_folders_open");
    }

    public void deviceFoldersToggle(boolean on, String folderName, String deleted) {
        tag("device_folders_toggle", params("on", on, "folder_name", folderName, "did_delete", deleted));
    }

    public void freeUpSpaceOpen() {
        tag("free_up_space_open");
    }

    public void photosOverflowFreeUpSpaceOpen() {
        tag("overflow_free_up_space_open");
    }

    public void freeUpSpaceSuccessOpen(int freedMb) {
        tag("free_up_space_success_open", params("freed_megabytes", freedMb));
    }

    public void freeUpSpaceFilesToDelete(int count) {
        tag("free_up_space_review_finish", params("count", count));
    }

    public void freeUpSpaceFilesFailedToDelete(int failCount) {
        tag("free_up_space_failure_open", params("fail_count", failCount));
    }

    public void helpFeedbackTap() {
        tag("help_feedback_tap");
    }

    public void helpFaqTap() {
        tag("help_faq_tap");
    }

    public void helpContactSupportTap() {
        tag("help_contact_support_tap");
    }

    public void importFavoritePhotos(int photoCount) {
        tag("import_favorites_success", params("photo_count", photoCount));
    }

    /**
     * Warnings within one day fold into a single pending row, and the message is merged under the
     * FIRST rule. A null message drops both the value and its rule, leaving an empty map. The
     * first warning ever is stored plain because of SEND_FIRST_EVENT_THEN_AGGREGATE.
     */
    public void warningUpsyncAlbum(String message) {
        aggregate("warning_upsync_album", ONE_DAY, aggregateParams(
                "message", message, FIRST), SEND_FIRST_EVENT_THEN_AGGREGATE
        );
    }

    public void warningUpsyncAlbumWaitingCoverFileToUpload() {
        aggregate("warning_upsync_album_waiting_for_cover_file_to_upload", ONE_DAY,
                aggregateParams(), SEND_FIRST_EVENT_THEN_AGGREGATE
        );
    }

    public void updateProperties() {
        // All six inputs are selected from the same active selector context and passed to
        // doUpdateProperties. That method takes plain values, so it can be driven without a
        // selector context.
        SelectorContext selectorContext = updateCoordinator.createActiveSelectorContext();
        doUpdateProperties(selectorContext.select(DeviceState.selector),
                selectorContext.select(SettingsState.selector),
                selectorContext.select(SyncState.selector),
                selectorContext.select(AlbumListSelectors.nonDeletedAlbumsCountSelector),
                selectorContext.select(SyncSelectors.waitingForQuotaSelector),
                selectorContext.select(DeviceFoldersBinder.deviceFoldersUncheckedCountSelector));
    }

    /**
     * Emits property events in two tiers. Nothing is recorded until device and settings state are
     * initialized. Platform properties then go out with ALLOW_PSEUDONYMOUS, so they can be stored
     * before login. Only once the user is logged in and sync state is initialized are the
     * account-bound properties recorded with LOGGED_IN_ONLY. Each prop call compares with the last
     * saved value, so repeated calls emit events only for properties that changed.
     */
    void doUpdateProperties(
            DeviceState deviceState,
            SettingsState settingsState,
            SyncState syncState,
            Integer nonDeletedAlbumsCount,
            boolean hasTimelineUploadsWaiting,
            int deviceFoldersUncheckedCount) {
        if (!deviceState.isInitialized) return;
        if (!settingsState.isInitialized) return;

        // The codename is a constant. After its first save it always matches the stored value, so
        // it is logged again only if the "bap:" entry is removed.
        prop("prop_client_codename", "nebula", Policy.ALLOW_PSEUDONYMOUS);
        prop("prop_client_version", deviceState.clientVersion, Policy.ALLOW_PSEUDONYMOUS);
        // isIos and isAndroid come from exact platform-name matches in the constructor. Any
        // platform other than "iOS" takes the else branch and reports "android".
        if (isIos) {
            prop("prop_device_platform", "ios", Policy.ALLOW_PSEUDONYMOUS);
        } else {
            prop("prop_device_platform", "android", Policy.ALLOW_PSEUDONYMOUS);
        }
        prop("prop_device_os_version", deviceState.osVersion, Policy.ALLOW_PSEUDONYMOUS);
        prop("prop_device_manufacturer", deviceState.manufacturer, Policy.ALLOW_PSEUDONYMOUS);
        // The login locale is taken from LoginHelper through the platform delegate. It goes to the
        // String overload, whose saved default for comparison is the empty string.
        prop("prop_login_language", LoginHelper.getLoginLocale(platformDelegate), Policy.ALLOW_PSEUDONYMOUS);
        // Adds one property per enum constant, named from the lowercased constant name; a constant
        // FOO_BAR becomes "prop_ce_foo_bar". The static type of getClientExperimentGroup's result
        // decides which prop overload runs.
        for (ClientExperiment clientExperiment : ClientExperiment.values()) {
            prop("prop_ce_" + clientExperiment.name().toLowerCase(),
                    settingsState.getClientExperimentGroup(clientExperiment), Policy.ALLOW_PSEUDONYMOUS);
        }
        // Dark mode is recorded only on Android. On other platforms no "bap:" key is ever written
        // for it.
        if (isAndroid) {
            prop("prop_display_mode_is_dark", platformDelegate.isDeviceInDarkMode(), Policy.ALLOW_PSEUDONYMOUS);
        }
        // The font size level is recorded on every platform, with its type decided by the getter's
        // return type.
        prop("prop_font_size_increase", platformDelegate.getFontSizeIncreaseLevel(), Policy.ALLOW_PSEUDONYMOUS);

        // These returns end the method after the pseudonymous tier. The logged-in tier below reads
        // syncState's dirty objects at its end, which is why sync state must be initialized.
        if (!settingsState.isLoggedIn()) return;
        if (!syncState.isInitialized) return;

        // readPhotosPermission: 3 means full access, 2 limited access
        prop("prop_permission_photos", deviceState.readPhotosPermission == 3, Policy.LOGGED_IN_ONLY);
        // On Android the unused-app restriction is reported. Every other platform, iOS included,
        // reports whether photo access is limited instead.
        if (isAndroid) {
            prop("prop_unused_app_restriction", deviceState.unusedAppRestriction, Policy.LOGGED_IN_ONLY);
        } else {
            prop("prop_limited_permission_photos", deviceState.readPhotosPermission == 2, Policy.LOGGED_IN_ONLY);
        }
        // The notification permission is skipped until its value has been initialized, so an
        // unknown state is never saved as false.
        if (deviceState.areNotificationsEnabledInitialized) {
            prop("prop_permission_notifications", deviceState.areNotificationsEnabled, Policy.LOGGED_IN_ONLY);
        }

        // Settings read with getSettingAsBoolean default to false when absent. That default is
        // saved and logged as a real value the first time it is seen, just like a set value.
        prop("prop_enabled_auto_upload", settingsState.getSettingAsBoolean(1040L, false), Policy.LOGGED_IN_ONLY);
        prop("prop_enabled_cellular_upload", settingsState.getSettingAsBoolean(1050L, false), Policy.LOGGED_IN_ONLY);
        prop("prop_enabled_cellular_video_upload", settingsState.getSettingAsBoolean(1052L, false), Policy.LOGGED_IN_ONLY);
        if (isIos) {
            prop("prop_ios_enabled_background_upload", deviceState.locationPermission, Policy.LOGGED_IN_ONLY);
        } else {
            prop("prop_android_background_whitelisted", deviceState.doesIgnoreBatteryOptimizations, Policy.LOGGED_IN_ONLY);
            prop("prop_android_device_folders_unchecked_count", deviceFoldersUncheckedCount, Policy.LOGGED_IN_ONLY);
        }
        prop("prop_device_model", deviceModel, Policy.LOGGED_IN_ONLY);
        // Math.round of bytes divided by 2^30 gives whole gibibytes as a long, which selects the
        // long prop overload. Example: 5368709120 bytes gives 5, and 1610612736 bytes (1.5 GiB)
        // rounds half up to 2.
        prop("prop_device_quota_gigabytes", Math.round(settingsState.getSettingAsLong(1080L, 0) / 1073741824.d), Policy.LOGGED_IN_ONLY);
        prop("prop_device_used_quota_gigabytes", Math.round(settingsState.getSettingAsLong(1090L, 0) / 1073741824.d), Policy.LOGGED_IN_ONLY);
        // A boolean from the waitingForQuota selector, passed in by updateProperties, so only a
        // change in it produces a new event.
        prop("prop_has_timeline_uploads_waiting_for_quota", hasTimelineUploadsWaiting, Policy.LOGGED_IN_ONLY);

        // Remote variable types: 1 string, 2 boolean, 3 long, 4 double
        for (SparseArray.Entry<RemoteVariable> entry : RemoteVariable.getBrazeVariableDefinitions()) {
            // Dots become underscores and the result is lowercased; a variable named
            // "Feature.Flag" becomes "prop_braze_feature_flag". A type outside 1 to 4 matches no
            // case and records nothing for that variable.
            String propName = "prop_braze_" + entry.value.name.replace('.', '_').toLowerCase();
            switch (entry.value.type) {
                case 1:  prop(propName, settingsState.getSetting(entry.key, ""), Policy.LOGGED_IN_ONLY); break;
                case 2:  prop(propName, settingsState.getSettingAsBoolean(entry.key, false), Policy.LOGGED_IN_ONLY); break;
                case 3:  prop(propName, settingsState.getSettingAsLong(entry.key, 0L), Policy.LOGGED_IN_ONLY); break;
                case 4:  prop(propName, settingsState.getSettingAsDouble(entry.key, 0), Policy.LOGGED_IN_ONLY); break;
            }
        }
        // Uses the same naming and type dispatch as the loop above, with the "prop_backend_"
        // prefix and the backend variable definitions.
        for (SparseArray.Entry<RemoteVariable> entry : RemoteVariable.getBackendVariableDefinitions()) {
            String propName = "prop_backend_" + entry.value.name.replace('.', '_').toLowerCase();
            switch (entry.value.type) {
                case 1:  prop(propName, settingsState.getSetting(entry.key, ""), Policy.LOGGED_IN_ONLY); break;
                case 2:  prop(propName, settingsState.getSettingAsBoolean(entry.key, false), Policy.LOGGED_IN_ONLY); break;
                case 3:  prop(propName, settingsState.getSettingAsLong(entry.key, 0L), Policy.LOGGED_IN_ONLY); break;
                case 4:  prop(propName, settingsState.getSettingAsDouble(entry.key, 0), Policy.LOGGED_IN_ONLY); break;
            }
        }
        // Reports the size of SyncState's dirty-object map at index 1 at the moment of the call,
        // through the int overload.
        prop("prop_dirty_album_count", syncState.dirtyObjectsByIdByCategory[1].size(), Policy.LOGGED_IN_ONLY);
        // A null count is reported as 0. The conditional unboxes to int, so the int overload runs
        // either way.
        prop("prop_album_count", nonDeletedAlbumsCount == null ? 0 : nonDeletedAlbumsCount, Policy.LOGGED_IN_ONLY);
    }


    public void instantsOpened() {
        tag("instants_opened");
    }

    public void instantsFinishedPlayback() {
        tag("instants_finished_playback");
    }

    public void instantsShareTap() { tag("instants_share_tap"); }

    public void instantsCloseTap() { tag("instants_close_tap"); }

    public void instantsCloseSwipe() { tag("instants_close_swipe"); }

    public void instantsPlayTap() { tag("instants_play_tap"); }

    public void instantsPauseTap() { tag("instants_pause_tap"); }

    public void instantsNextTap() { tag("instants_next_tap"); }

    public void instantsPrevTap() { tag("instants_prev_tap"); }

    public void instantsSwipeNext() { tag("instants_swipe_next"); }

    public void instantsSwipePrev() { tag("instants_swipe_prev"); }

    public void instantsIdxTap(int idx) {
        tag("instants_idx_tap", params("idx", idx));
    }

    public void instantsFavoriteTap(boolean favorited) {
        tag("instants_favorite_tap", params("favorited", favorited));
    }

    public void instantsBackTap() { tag("instants_back_tap"); }

    public void instantsSeenTutorial() {
        tag("instants_seen_tutorial");
    }

    public void instantsOverflowTimelineTap() { tag("instants_overflow_timeline_tap"); }

    public void instantsShowInTimelineIconTap() { tag("instants_icon_timeline_tap"); }

    public void instantsShareSelectionToggle(int count) {
        tag("instants_share_selection_toggle", params("count", count));
    }

    public void instantsAddToAlbumError(String message) {
        tag("instants_add_to_album_error", params("message", message));
    }

    public void instantsSelectionAddToAlbumCancel(int count) {
        tag("instants_selection_add_to_album_cancel", params("count", count));
    }

    public void instantsSelectionAddToAlbumFinish(int count) {
        tag("instants_selection_add_to_album_finish", params("count", count));
    }

    /**
     * Records no event and only sets the flag. A later share outcome with the INSTANTS context
     * clears it again.
     */
    public void instantsShareStart() {
        state.setInstantsShareActive(true);
    }

    public void collectionOpened() {
        tag("collection_opened");
    }

    public void collectionHighlightFinishedPlayback() {
        tag("collection_highlight_finished");
    }

    public void collectionShareTap() { tag("collection_share_tap"); }

    public void collectionCloseTap() { tag("collection_close_tap"); }

    public void collectionCloseSwipe() { tag("collection_close_swipe"); }

    public void collectionPlayTap() { tag("collection_play_tap"); }

    public void collectionPauseTap() { tag("collection_pause_tap"); }

    public void collectionNextTap() { tag("collection_next_tap"); }

    public void collectionPrevTap() { tag("collection_prev_tap"); }

    public void collectionIdxTap(int idx) {
        tag("collection_idx_tap", params("idx", idx));
    }

    public void collectionFavoriteTap(boolean favorited) {
        tag("collection_favorite_tap", params("favorited", favorited));
    }

    public void collectionBackTap() { tag("collection_back_tap"); }

    public void collectionSeenTutorial() {
        tag("collection_seen_tutorial");
    }

    public void collectionShowInTimelineIconTap() { tag("collection_icon_timeline_tap"); }

    public void collectionIconGridViewTap() { tag("collection_icon_gridview_tap"); }

    public void collectionSelectionAddToAlbumFinish(int count) {
        tag("collection_selection_add_to_album_finish", params("count", count));
    }

    /**
     * Records no event and only sets the flag. A later share outcome with the COLLECTION context
     * clears it again.
     */
    public void collectionShareStart() {
        state.setCollectionShareActive(true);
    }

    public void collectionSelectionAddToAlbumCancel(int count) {
        tag("collection_selection_add_to_album_cancel", params("count", count));
    }

    public void collectionGridDragMultiSelectionStart() {
        tag("collection_selection_drag_start");
    }

    public void collectionGridDragMultiSelectionFinish() {
        tag("collection_selection_drag_finish");
    }

    public void collectionSelectionPreview() {
        tag("collection_selection_preview");
    }

    public void chromecastIconSeen() {
        tag("chromecast_seen");
    }

    public void chromecastTooltipSeen() {
        tag("chromecast_tooltip_seen");
    }

    public void chromecastIconTap(boolean connected) {
        // true is recorded as "connect" and false as "disconnect", so the parameter is always
        // present.
        tag("chromecast_tap", params("connection", connected ? "connect" : "disconnect"));
    }

    public void chromecastConnectedToTV(boolean isAlbum) {
        tag("chromecast_connect_to_tv", params("is_album", isAlbum));
    }

    public void chromecastSwipeNext(boolean isAlbum) {
        tag("chromecast_swipe_next", params("is_auto", isAlbum));
    }

    public void chromecastSelectPhotoToCast(boolean isAuto, boolean isAlbum) {
        tag("chromecast_select_photo_to_cast", params("is_auto", isAuto, "is_album", isAlbum));
    }

    public void chromecastEnableAutoplay() {
        tag("chromecast_enable_autoplay");
    }

    public void chromecastDisableAutoplay() {
        tag("chromecast_disable_autoplay");
    }

    /**
     * type.toString() runs before tagging, so a null type throws a NullPointerException.
     */
    public void chromecastDisconnectToTV(DisconnectionType type) {
        tag("chromecast_disconnect", params("type", type.toString()));
    }

    public void askPermanentPermissionShown() { tag("permanent_permission_shown"); }

    public void askPermanentPermissionLearnMoreTap() { tag("permanent_permission_learn_more_tap"); }

    public void askPermanentPermissionGoToSettingsTap() { tag("permanent_permission_goto_settings_tap"); }

    public void askPermanentPermissionNotNowTap() { tag("permanent_permission_not_now_tap"); }

    /**
     * Maps a property name to its app-settings key; "prop_album_count" becomes
     * "bap:prop_album_count". Only debug builds check the prefix, so release builds store any
     * name.
     */
    private String getPropAppSettingsKey(String propEventName) {
        if (ServiceProvider.isDebugBuild()
                && !propEventName.startsWith("prop_")) {
            throw new IllegalArgumentException("Property event name doesn't start with prop_:" + propEventName);
        }
        return "bap:" + propEventName;
    }

    /**
     * Each typed overload boxes its primitive and supplies a reader with that type's default and a
     * writer that casts back. The cast must match the boxed type; the long overload passes a Long,
     * so its (Long) cast succeeds. The default in each getter is used only when the key already
     * exists.
     */
    private void prop(String propEventName, boolean value, Policy policy) {
        prop(propEventName, value, key -> appSettingsService.getBoolean(key, false),
                (editor, key, v) -> editor.setBoolean(key, (Boolean) v), policy);
    }

    private void prop(String propEventName, String value, Policy policy) {
        prop(propEventName, value, key -> appSettingsService.getString(key, ""),
                (editor, key, v) -> editor.setString(key, (String) v), policy);
    }

    private void prop(String propEventName, int value, Policy policy) {
        prop(propEventName, value, key -> appSettingsService.getInt(key, 0),
                (editor, key, v) -> editor.setInt(key, (Integer) v), policy);
    }

    private void prop(String propEventName, long value, Policy policy) {
        prop(propEventName, value, key -> appSettingsService.getLong(key, 0L),
                (editor, key, v) -> editor.setLong(key, (Long) v), policy);
    }

    private void prop(String propEventName, double value, Policy policy) {
        prop(propEventName, value, key -> appSettingsService.getDouble(key, 0.d),
                (editor, key, v) -> editor.setDouble(key, (Double) v), policy);
    }

    /**
     * Records a property only on change. If the key is absent, the value is always saved and
     * logged. If it is present, Objects.equal compares the boxed values. Example: with 4 saved, a
     * call with 4 returns early, and a call with 5 saves 5 and tags value=5. The value is saved
     * before tagging, and tag may still drop the event (analytics turned off by setting 1460, or
     * LOGGED_IN_ONLY without a user); the saved value then suppresses the same value later.
     */
    private void prop(String propEventName, Object newValue, Getter getter, Mutator mutator, Policy policy) {
        String appSettingsKey = getPropAppSettingsKey(propEventName);
        if (appSettingsService.containsKey(appSettingsKey)) {
            Object previousValue = getter.get(appSettingsKey);
            // Not logging if value is unchanged.
            if (Objects.equal(newValue, previousValue)) return;
        }
        // The mutator returns the editor, so apply() is chained on the same editor it wrote to.
        AppSettings.Editor editor = appSettingsService.edit();
        mutator.mutate(editor, appSettingsKey, newValue).apply();

        // LOGGED_IN_ONLY uses tag and is dropped without a user remote id. ALLOW_PSEUDONYMOUS uses
        // the fallback and is stored without one.
        switch (policy) {
            case LOGGED_IN_ONLY:
                tag(propEventName, params("value", newValue));
                break;
            case ALLOW_PSEUDONYMOUS:
                tagWithPseudonymousFallback(propEventName, params("value", newValue));
                break;
        }
    }


    // Dirty event objects (category 15) that are being aggregated, by id
    private static final Selector aggregateEvents = ValueRetainingSparseArraySelector.retainValues(
            MappingSelector.map(SyncState.selector, syncState -> {
                // Only events with aggregatePeriod above zero are kept. Plain events, and the
                // first send under SEND_FIRST_EVENT_THEN_AGGREGATE (stored with period 0), never
                // become merge targets.
                SparseArray<EventObject> eventsById = new SparseArray<>();
                for (StoredObject object : syncState.dirtyObjectsByIdByCategory[15].values()) {
                    // The cast assumes every dirty object in category 15 is an EventObject; any
                    // other type would throw a ClassCastException here.
                    EventObject event = (EventObject) object;
                    if (event.aggregatePeriod > 0) {
                        eventsById.put(event.id, (EventObject) object);
                    }
                }
                return eventsById;
            }));

    /**
     * Chooses how prop reports a changed value: without a fallback, which needs a user remote id,
     * or with the pseudonymous fallback.
     */
    private enum Policy {
        LOGGED_IN_ONLY,
        ALLOW_PSEUDONYMOUS,
    }

    /**
     * Reads the previously saved value for comparison. prop calls it only after containsKey has
     * confirmed that the key exists.
     */
    private interface Getter {
        Object get(String appSettingsKey);
    }

    /**
     * Writes the new value into the editor and returns that editor, so prop can call apply() on
     * the result.
     */
    private interface Mutator {
        AppSettings.Editor mutate(AppSettings.Editor editor, String appSettingsKey, Object newValue);
    }


    /**
     * True when the timeline has no unsynced files, which keeps the review prompt away while
     * uploads are pending.
     */
    private static final Selector noUnsyncedTimelineUploads = BooleanSelectors.not(TimelineState.anyUnsyncedTimelineFilesSelector);
    // Setting 1560 records that the in-app rating has been launched
    private static final Selector notRatedInApp = BooleanSelectors.not(SettingSelector.setting(1560L, false));
    /**
     * All three conditions must hold: engagement on five distinct days, no unsynced timeline
     * files, and no earlier rating launch.
     */
    private static final Selector launchInAppRatingSelector = BooleanSelectors.and(
            SettingsState.isEngagedOnFiveDistinctDaysSelector,
            noUnsyncedTimelineUploads,
            notRatedInApp);

    /**
     * Only tag calls this, so aggregated events never trigger the prompt. It does not read setting
     * 1460, so the prompt can still launch when backend analytics are switched off. Once the
     * callback stores setting 1560 as "true", notRatedInApp becomes false and later triggers do
     * nothing.
     */
    private void maybeTriggerInAppReview(String eventName) {
        // Matches the exact event name passed to tag, not the method name, against the trigger
        // list.
        if (MiscUtil.anyOf(eventName, IN_APP_REVIEW_TRIGGER_EVENTS)) {
            // The selector result is cast to Boolean and unboxed, so the condition depends on
            // launchInAppRatingSelector yielding a non-null Boolean.
            if ((Boolean) updateCoordinator.createNewestSelectorContext().select(launchInAppRatingSelector)) {
                // The setting is stored only from the callback passed here; the second argument is
                // null.
                dialogDisplayer.launchInAppReview(() -> {
                    settingsService.storeSetting(1560L, Boolean.toString(true))
                            .logException("Error storing LAUNCHED_IN_APP_RATING to true!");
                }, null);
            }
        }
    }


    /**
     * Set once in the constructor from exact platform names. Both are false for any other platform
     * string.
     */
    private final boolean isAndroid, isIos;
    /**
     * Both are read once from the platform delegate when the object is built.
     */
    private final String deviceModel, filesDir;

    private final UpdateCoordinator updateCoordinator;
    private final ObjectStore objectStore;
    private final PlatformDelegate platformDelegate;
    private final AppSettingsService appSettingsService;
    private final DialogDisplayer dialogDisplayer;
    private final SettingsService settingsService;
    /**
     * Event names checked in maybeTriggerInAppReview. An entry has an effect only when it is
     * spelled exactly like a name passed to tag.
     */
    private final String[] IN_APP_REVIEW_TRIGGER_EVENTS = {
            "slideshow_favorite_tap",
            "slideshow_love_tap",
            "album_share_finish",
            "slideshow_edit_photo_finish",
            "slideshow_edit_video_finish",
            "slideshow_share_finish",
            "timeline_selection_share_finish",
            "timeline_selection_delete_local_finish",
            "timeline_selection_delete_from_toolbar",
            "timeline_selection_share_finish",
            "free_up_space_success_open",
            "instants_finished_playback",
            "instants_selection_add_to_album_finish",
            "collection_highlight_finished_playback",
            "collection_slideshow_add_to_album_finish",
            "collection_selection_add_to_album_finish",
    };

    /**
     * Stores the services and reads the platform, device model and files directory once. equals is
     * called on getPlatform()'s result, so a null platform would throw here.
     */
    public BackendAnalytics(UpdateCoordinator updateCoordinator,
                            ObjectStore objectStore,
                            PlatformDelegate platformDelegate,
                            AppSettingsService appSettingsService,
                            DialogDisplayer dialogDisplayer,
                            SettingsService settingsService) {
        this.updateCoordinator = updateCoordinator;
        this.objectStore = objectStore;
        this.platformDelegate = platformDelegate;
        this.appSettingsService = appSettingsService;
        this.dialogDisplayer = dialogDisplayer;
        this.settingsService = settingsService;

        isAndroid = platformDelegate.getPlatform().equals("Android");
        isIos = platformDelegate.getPlatform().equals("iOS");
        deviceModel = platformDelegate.getDeviceModel();
        filesDir = platformDelegate.getFilesDir().getAbsolutePath();
    }

    /**
     * One state per instance, exposed by state() so that callers can set the share context and
     * album origin before calling the share and album methods.
     */
    private final BackendAnalyticsState state = new BackendAnalyticsState();


    /**
     * Returns the same instance every time, so changes made through it are seen by this object's
     * event methods.
     */
    public BackendAnalyticsState state() {
        return state;
    }


    /**
     * Parameterless events pass null as the parameter map, and maybeStoreEventObject stores that
     * null as the event's parameters.
     */
    private void tag(String eventName) {
        tag(eventName, null, false);
    }

    private void tag(String eventName, ImmutableMap< String, Object> params) {
        tag(eventName, params, false);
    }

    private void tagWithPseudonymousFallback(String eventName) {
        tag(eventName, null, true);
    }

    private void tagWithPseudonymousFallback(String eventName, ImmutableMap< String, Object> params) {
        tag(eventName, params, true);
    }

    /**
     * Every plain event passes through here: first the store attempt, then the review check. The
     * review check runs whether or not the event was actually stored.
     */
    private void tag(String eventName, ImmutableMap< String, Object> param, boolean pseudonymousFallback) {
        maybeStoreEventObject(eventName, param, pseudonymousFallback, null, null, null);
        maybeTriggerInAppReview(eventName);
    }

    /**
     * Defaults to ALWAYS_AGGREGATE without the pseudonymous fallback. pair.first holds the rules
     * and pair.second holds the values.
     */
    private void aggregate(String eventName, AggregatePeriod aggregatePeriod, Pair< ImmutableMap< String, AggregateRule>, ImmutableMap< String, Object>> pair) {
        aggregate(eventName, aggregatePeriod, pair, ALWAYS_AGGREGATE, false);
    }

    private void aggregate(String eventName, AggregatePeriod aggregatePeriod, Pair< ImmutableMap< String, AggregateRule>, ImmutableMap< String, Object>> pair, AggregatePolicy aggregatePolicy) {
        aggregate(eventName, aggregatePeriod, pair, aggregatePolicy, false);
    }

    /**
     * Same as aggregate, except that the event is still stored when no user remote id exists.
     */
    private void aggregateWithPseudonymousFallback(String eventName, AggregatePeriod aggregatePeriod, Pair< ImmutableMap< String, AggregateRule>, ImmutableMap< String, Object>> pair, AggregatePolicy aggregatePolicy) {
        aggregate(eventName, aggregatePeriod, pair, aggregatePolicy, true);
    }

    /**
     * Unpacks the pair so that the values go in as params and the rules travel alongside them for
     * merging.
     */
    private void aggregate(String eventName, AggregatePeriod aggregatePeriod, Pair< ImmutableMap< String, AggregateRule>, ImmutableMap< String, Object>> pair, AggregatePolicy aggregatePolicy, boolean pseudonymousFallback) {
        maybeStoreEventObject(eventName, pair.second, pseudonymousFallback, aggregatePeriod, pair.first, aggregatePolicy);
    }

    /**
     * A non-null aggregatePeriod marks an aggregated event, and rules and aggregatePolicy matter
     * only in that case. For plain tags, all three arguments are null.
     */
    private void maybeStoreEventObject(String eventName, ImmutableMap< String, Object> params, boolean pseudonymousFallback,
                                       AggregatePeriod aggregatePeriod, ImmutableMap< String, AggregateRule> rules,
                                       AggregatePolicy aggregatePolicy) {
        // Logging happens before the setting check, so events that are dropped later are still
        // printed when logBana is on.
        if (logBana) {
            Logger.debug("bana tag " + eventName + " period=" + aggregatePeriod + " params: " + (params == null ? "null" : Joiner.on(",").join(Convert.map(params.entrySet(), p -> p.getKey() + "=" + p.getValue()))));
        }
        // The analytics switch is read from the active context on the calling thread, before any
        // work is queued.
        SelectorContext ctx = updateCoordinator.createActiveSelectorContext();

        // Setting 1460 switches backend analytics on (default) or off
        if (!ctx.select(SettingSelector.setting(1460L, true))) return;

        // The session id is taken now, so the event keeps the session of the call even if the
        // transaction runs later.
        String sessionId = platformDelegate.getSessionId();

        // The transaction runs on the object store's executor and always returns null.
        // logException with this message is attached to its result.
        objectStore.runTransactionOnExecutor(() -> {
            // Object 3 is the logged-in user
            UserObject user = (UserObject) objectStore.getObject(3L);
            EventObject.Builder builder = new EventObject.Builder();

            // True for plain tags and ALWAYS_AGGREGATE. Under SEND_FIRST_EVENT_THEN_AGGREGATE it
            // is false exactly when the name is not yet in the saved set, which means the first
            // call for that name.
            boolean firstTime = !(aggregatePeriod != null &&
                    aggregatePolicy == AggregatePolicy.SEND_FIRST_EVENT_THEN_AGGREGATE &&
                    appSettingsService.getStringSet("sentBackendEventsWithOddPolicy", ImmutableSet.of()).contains(eventName) == false);

            // Aggregated events look for the first pending aggregated event with the same name.
            // reset seeds the builder from it, so its id and parameters are checked below and its
            // parameters are merged with the new ones.
            if (firstTime && aggregatePeriod != null) {
                // Selected from the newest context, so an aggregated event inserted by an earlier
                // call can be found and reused.
                SparseArray<EventObject> previousEventsById = (SparseArray<EventObject>) updateCoordinator.createNewestSelectorContext().select(aggregateEvents);
                for (EventObject previousEvent : previousEventsById.values()) {
                    if (previousEvent.name.equals(eventName)) {
                        builder.reset(previousEvent);
                        break;
                    }
                }
            } else if (aggregatePeriod != null && aggregatePolicy == AggregatePolicy.SEND_FIRST_EVENT_THEN_AGGREGATE) {
                // This branch runs only when firstTime is false. The saved set is copied into a
                // new HashSet, the name is added and the whole set is written back, so the next
                // call for this name takes the merge path.
                HashSet<String> sentBackendEventsWithOddPolicy = new HashSet<>(appSettingsService.getStringSet("sentBackendEventsWithOddPolicy", ImmutableSet.of()));
                sentBackendEventsWithOddPolicy.add(eventName);
                appSettingsService.edit().setStringSet("sentBackendEventsWithOddPolicy",
                        sentBackendEventsWithOddPolicy).apply();
            }

            // The user object must have a remote id for the user and device ids to be set.
            // Otherwise pseudonymous events continue with neither id.
            if (user != null && user.getRemoteId() != null) {
                builder.setUserId(user.getRemoteId());
                builder.deviceId = platformDelegate.getDeviceId();
            } else if (!pseudonymousFallback) {
                // Without a user remote id and without the fallback, nothing is inserted.
                return null;
            }

            // A fresh id is allocated only when no pending event seeded the builder with a
            // positive one.
            if (builder.id < 1L) {
                builder.id = objectStore.allocateObjectId();
            }

            // This overwrites any session copied by reset, so a merged row carries the latest
            // call's session.
            builder.sessionId = sessionId;
            // Parent and owner are set to object 3, the same object read above as the user.
            builder.parent = 3L;
            builder.owner = 3L;
            builder.name = eventName;
            // Merging happens only when aggregating and the seeded parameters are non-empty.
            // Otherwise the new map, or null for a parameterless tag, replaces whatever reset
            // copied.
            if (aggregatePeriod != null && builder.parameters != null && builder.parameters.size() > 0) {
                builder.parameters = aggregateValues(builder.parameters, params, rules);
            } else {
                builder.parameters = params;
            }
            // 0 marks a plain row, which covers both non-aggregated events and the first send. Any
            // other value is the period in seconds, which is what lets the aggregateEvents
            // selector pick the row up for later merges.
            builder.aggregatePeriod = (aggregatePeriod == null || !firstTime) ? 0 : aggregatePeriod.seconds;

            Logger.debug("Inserting backend analytics event: " + eventName);
            // A reused id means the same id is inserted again with the merged parameters.
            objectStore.insertObject(new EventObject(builder));
            return null;
        }, "inserting event object").logException("error inserting event object");
    }

    /**
     * Reads alternating key/value pairs and drops pairs whose value is null. Example: ("a", 1,
     * "b", null) gives {a=1}.
     */
    private ImmutableMap< String, Object> params(Object... keyValues) {
        Map< String, Object> map = new HashMap<>();
        // Stopping at length - 1 ignores a trailing key that has no value. Keys must be Strings,
        // or the cast throws.
        for (int i = 0; i < keyValues.length - 1; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            // Skipping nulls lets callers pass optional boxed values, and it keeps
            // ImmutableMap.copyOf from rejecting a null value.
            if (value == null) continue;
            map.put(key, value);
        }
        // With duplicate keys, the HashMap keeps the last value before the copy.
        return ImmutableMap.copyOf(map);
    }

    /**
     * Turns pairs into triples with the SUM rule. Example: ("count", 1, "byte_size", 4096) becomes
     * ("count", 1, SUM, "byte_size", 4096, SUM).
     */
    private Pair< ImmutableMap< String, AggregateRule>, ImmutableMap< String, Object>> accumulate(Object... keyValues) {
        // The array is sized at 1.5 times the input. For an odd length of 5 this gives 7, and the
        // last slot stays null; aggregateParams's loop bound skips it.
        Object[] newKeyValues = new Object[keyValues.length * 3 / 2];
        for (int i = 0; i < keyValues.length / 2; i++) {
            newKeyValues[3 * i] = keyValues[2 * i];
            newKeyValues[3 * i + 1] = keyValues[2 * i + 1];
            newKeyValues[3 * i + 2] = SUM;
        }
        return aggregateParams(newKeyValues);
    }

    /**
     * Reads key/value/rule triples into two maps. Example: ("reason", "cold", FIRST) gives rules
     * {reason=FIRST} and values {reason="cold"}.
     */
    private Pair< ImmutableMap< String, AggregateRule>, ImmutableMap< String, Object>> aggregateParams(Object... keyValueAggregates) {
        Map< String, Object> map = new HashMap<>();
        Map< String, AggregateRule> rules = new HashMap<>();
        // The bound length - 2 ignores an incomplete trailing triple. With no arguments the loop
        // does not run, and both maps stay empty.
        for (int i = 0; i < keyValueAggregates.length - 2; i += 3) {
            String key = (String) keyValueAggregates[i];
            Object value = keyValueAggregates[i + 1];
            if (value == null) continue;
            AggregateRule aggregate = (AggregateRule) keyValueAggregates[i + 2];
            map.put(key, value);
            rules.put(key, aggregate);
        }
        // The pair is ordered rules first, values second, which is the order aggregate reads as
        // pair.first and pair.second.
        return new Pair(ImmutableMap.copyOf(rules), ImmutableMap.copyOf(map));
    }


    /**
     * params1 holds the stored values and params2 the new ones. Only keys of the stored map are
     * kept, so a key that first appears in a later call is dropped.
     */
    private static Map< String, Object> aggregateValues(Map< String, Object> params1, Map< String, Object> params2, Map rules) {
        Map< String, Object> ret = new HashMap<>();

        for (String key : params1.keySet()) {
            AggregateRule aggregateRule = (AggregateRule) rules.get(key);
            // Every stored key needs a rule in the map; otherwise aggregateRule is null and the
            // call throws. The rule receives null as its second value when the new call omitted
            // that key.
            ret.put(key, aggregateRule.aggregate(params1.get(key), params2.get(key)));
            if (logBana) {
                Logger.debug("Aggregating bana event value " + key + " rule: " + aggregateRule.name() + " (" + params1.get(key) + ", " + params2.get(key) + ") -> " + ret.get(key));
            }
        }

        return ret;
    }

}
