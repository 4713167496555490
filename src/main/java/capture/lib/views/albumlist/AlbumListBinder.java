/*
 * Binds the album list screen to app state and turns user actions on it into service calls,
 * dialogs and analytics events. Static selectors derive an immutable ViewProps snapshot from the
 * displayed entries, non-deleted albums, settings, locale, filter, sorting and tooltip conditions.
 * selectDerivedState compares each new snapshot with the last applied one (currProps) and pushes
 * only the changed parts to AlbumListView, then retries any pending scroll. Actions such as
 * create, filter, sort, trash, name search and leave or delete go to AlbumsService,
 * DialogDisplayer or navigation, and their effects come back as new props through the update
 * coordinator.
 */
package capture.lib.views.albumlist;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.AnalyticsEventContext;
import capture.lib.analytics.ContextEvent;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.deeplink.Destination;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.AppSettingsUtil;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector10;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.MappingSelector7;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.AlbumsService;
import capture.lib.services.SettingsService;
import capture.lib.state.AlbumsState;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.SettingSelector;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.Consumer;
import capture.lib.util.async.SynchronousExecutor;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.gamified.GamifiedOnboardingBinder;
import capture.lib.views.misc.SnackbarBinder;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;

public class AlbumListBinder extends BaseUpdatingViewBinder {

    /**
     * Yields false if the user is not in the experiment group, the tutorial setting is off, an
     * album was already created, this tooltip was already shown, or the user is read-only.
     * Otherwise it yields true once the minutes since signup strictly exceed the remote interval.
     */
    private static final Selector doShowAddNewAlbumTooltipSelector = new MappingSelector7<Boolean, Boolean, Boolean, Boolean, Double, Integer, Boolean, Boolean>(
            ClientExperiment.FEATURE_TUTORIAL.isExperimentalGroupSelector,
            MappingSelector.map(SettingsState.selector, state -> state.getSettingAsBoolean(1130L)),
            SettingsState.appSetting("userCreatedAlbum", false),
            SettingsState.appSetting("tooltipAddNewAlbumShown", false),
            SettingsState.appSetting("signupTimestamp", 0.0),
            RemoteVariableSelectors.intVariable(20320L),
            SettingsState.isReadOnlyUserSelector
            ) {

        @Override
        public Boolean map(Boolean isInExperimentGroup, Boolean tutorialSetting, Boolean userCreated, Boolean isTooltipAlbumCreateShown,
                              Double signUpTimestamp, Integer intervalMinutes, Boolean isReadOnlyUser) {
            if (!isInExperimentGroup || !tutorialSetting || userCreated || isTooltipAlbumCreateShown || isReadOnlyUser) {
                return false;
            }
            // Uses floating-point minutes, for example signup at 1000 s and now 4000 s gives 3000
            // / 60 = 50 minutes, so an interval of 30 gives true while an interval of 50 gives
            // false because the comparison is strict.
            return (((TimeUtil.currentTimeSeconds() - signUpTimestamp) / 60 > intervalMinutes));
        }
    };

    /**
     * The sort tooltip only becomes eligible after the add-new tooltip has been shown, and only
     * while the sort tooltip itself has not been shown and the tutorial setting is on.
     */
    private static final Selector doShowSortAlbumsTooltipSelector = new MappingSelector4<Boolean, Boolean, Boolean, Integer, Boolean>(
            MappingSelector.map(SettingsState.selector, state -> state.getSettingAsBoolean(1130L)),
            SettingsState.appSetting("tooltipAddNewAlbumShown", false),
            SettingsState.appSetting("tooltipSortAlbumsShown", false),
            MappingSelector.map(AlbumListItemBinder.viewPropsSelector, l -> l.size())) {
        @Override
        public Boolean map(Boolean tutorialSetting, Boolean isTooltipAlbumCreateShown, Boolean isTooltipSortAlbumsShown,
                              Integer numAlbums) {
            if (!tutorialSetting || !isTooltipAlbumCreateShown || isTooltipSortAlbumsShown) {
                return false;
            }

            // Counts the displayed item entries, not all albums, so one visible album gives false
            // and two give true.
            return (numAlbums >= 2);
        }
    };

    /**
     * Combines ten inputs into one ViewProps; selectDerivedState skips work only when this
     * selector returns the very same instance as on the previous pass.
     */
    private static final Selector viewPropsSelector = new MappingSelector10<List, SparseArray<AlbumObject>, Boolean, Locale, Integer, String, Integer, Boolean, Boolean, Boolean, ViewProps>(
            AlbumListItemBinder.viewPropsSelector,
            AlbumListSelectors.nonDeletedAlbumsSelector,
            new SettingSelector<>(1281L, false, Boolean.class),
            DeviceState.localeSelector,
            AlbumsState.currentAlbumFilterSelector,
            AlbumsState.currentAlbumNameFilterStringSelector,
            AlbumsState.currentAlbumSortingSelector,
            doShowAddNewAlbumTooltipSelector,
            doShowSortAlbumsTooltipSelector,
            SettingsState.isReadOnlyUserSelector) {
        @Override
        public ViewProps map(List albumListEntries, SparseArray<AlbumObject> nonDeletedAlbums, Boolean albumsDownsynced,
                                Locale locale, Integer currentAlbumFilter, String currentAlbumNameFilterString,
                                Integer currentAlbumSorting, Boolean showAddNewAlbumTooltip, Boolean showSortAlbumsTooltip,
                                Boolean isReadOnlyUser) {
            // The constructor takes albumsDownsynced as its seventh argument, not its third as in
            // map, so both orders must stay aligned when parameters are added.
            return new ViewProps(albumListEntries, nonDeletedAlbums, locale, currentAlbumFilter, currentAlbumNameFilterString,
                    currentAlbumSorting, albumsDownsynced, showAddNewAlbumTooltip, showSortAlbumsTooltip, isReadOnlyUser);
        }
    };

    private final AlbumListView view;
    private final AlbumsService albumsService;
    private final DialogDisplayer dialogDisplayer;
    private final SnackbarBinder snackbarBinder;
    private final SettingsService settingsService;
    private final AppSettingsService appSettingsService;
    private final DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory;

    /**
     * Last snapshot applied to the view; null until the first update runs, and read by the action
     * handlers below.
     */
    private ViewProps currProps;
    /**
     * Zero or below means no scroll is pending; the field starts at 0.
     */
    private long pendingScrollTargetId;

    /**
     * Not private, so other code in this package can read it.
     */
    final ImageFetcher imageFetcher;
    private final Analytics analytics;

    public AlbumListBinder(AlbumListView view, AlbumsService albumsService, UpdateCoordinator coordinator,
                           ImageFetcher imageFetcher, Analytics analytics, DialogDisplayer dialogDisplayer,
                           SnackbarBinder snackbarBinder, SettingsService settingsService, AppSettingsService
                                   appSettingsService, DeeplinkResolver.DeeplinkResolverFactory
                                   deeplinkResolverFactory) {
        super(coordinator);
        this.view = view;
        this.albumsService = albumsService;
        this.imageFetcher = imageFetcher;
        this.analytics = analytics;
        this.dialogDisplayer = dialogDisplayer;
        this.snackbarBinder = snackbarBinder;
        this.settingsService = settingsService;
        this.appSettingsService = appSettingsService;
        this.deeplinkResolverFactory = deeplinkResolverFactory;
    }

    /**
     * Switches analytics to the album list context, marks the album tab state and clears any
     * dialog or snackbar left from before.
     */
    @Override
    public void startListeningForUpdates() {
        super.startListeningForUpdates();
        // Logs only when beginContext returns a different context object than the one current
        // before the call.
        if (analytics.getContext(ContextEvent.ALBUM_LIST_SUMMARY) != analytics.beginContext(ContextEvent.ALBUM_LIST_SUMMARY)) {
            Logger.debug("Switched to Album List analytics context");
        }
        analytics.moveToState("Album-tab");
        dismissAnyDialogs();
    }

    @Override
    public void stopListeningForUpdates() {
        // Dialogs and snackbars are dismissed so none stays open after this binder stops receiving
        // updates.
        super.stopListeningForUpdates();
        dismissAnyDialogs();
    }

    public void onHiddenChanged(boolean hidden) {
        Logger.debug(getClass().getName() + " onHiddenChanged: " + hidden);
    }

    private void dismissAnyDialogs() {
        snackbarBinder.dismiss();
        dialogDisplayer.dismiss();
    }

    /**
     * Returns false with no effect when no props were applied yet or the id is not among the
     * non-deleted albums. Otherwise it records where the album was opened from, requests the
     * switch and returns true before the service finishes, so failures are only logged.
     */
    public boolean setCurrentAlbum(long currentAlbumId) {
        if (currProps == null || !currProps.nonDeletedAlbums.containsKey(currentAlbumId)) {
            return false;
        }

        analytics.backend().state().setAlbumOpenComingFrom("albums");
        albumsService.setCurrentAlbum(currentAlbumId).setCallback((ignored, e) -> {
            if (e != null) {
                Logger.exception(e, "error setting current album");
            }
        }, SynchronousExecutor.instance);
        return true;
    }

    /**
     * Tries right away; if the album is not listed yet, each later update retries at the end of
     * selectDerivedState.
     */
    public void setPendingScrollTargetId(long targetId) {
        pendingScrollTargetId = targetId;
        maybeScrollToTarget();
    }

    /**
     * A scroll target stays pending until an update lists it among the shown albums. After one
     * successful scroll it is reset to -1, so it fires only once. Ids of 0 or below mean nothing
     * is pending.
     */
    private void maybeScrollToTarget() {
        if (pendingScrollTargetId <= 0) {
            return;
        }

        // With no props or no albums no entry can match, so the target stays pending.
        if (currProps == null || currProps.nonDeletedAlbums.isEmpty()) {
            return;
        }

        // The position in the displayed (filtered and sorted) entries is the list position to
        // scroll to.
        List entries = currProps.albumListEntries;
        for (int pos = 0; pos < entries.size(); pos++) {
            // Each entry must be an AlbumListItemBinder.ViewProps. For ids [7, 3, 9] and target 3
            // this scrolls to position 1 and clears the target; a target hidden by the current
            // filter stays pending until it appears.
            if (((AlbumListItemBinder.ViewProps) entries.get(pos)).getId() == pendingScrollTargetId) {
                view.scrollToPosition(pos);
                pendingScrollTargetId = -1;
                return;
            }
        }
    }

    /**
     * The filter string is always applied, but the analytics event is sent only for text with a
     * non-whitespace character, so "  " sends nothing and "ab" sends one event.
     */
    public void filterByName(String filterString) {
        albumsService.applyAlbumNameFilterString(filterString);
        if (!Strings.isNullOrEmpty(filterString) && !filterString.trim().isEmpty()) {
            analytics.backend().albumsNameFilterUsed();
        }
    }

    /**
     * Selection and application are split: props are selected now, and the returned runnable
     * applies them later. A noop is returned when this binder was selected before and the props
     * object is the same instance as the previous one.
     */
    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        ViewProps props = (ViewProps) context.select(viewPropsSelector);
        if (context.selectPrev(this) != null && props == context.selectPrev(viewPropsSelector)) {
            return UpdateCoordinator.noop;
        }


        return () -> {
            // On the first run every part of the view is set, whatever its value.
            boolean firstTime = currProps == null;

            if (firstTime || (props.isReadOnlyUser != currProps.isReadOnlyUser)) {
                view.setAddNewAlbumButtonEnabled(!props.isReadOnlyUser);
            }

            if (firstTime || (props.albumsListVisible != currProps.albumsListVisible)) {
                view.setAlbumsListVisible(props.albumsListVisible);
            }

            // Remembers whether setItems ran, so a locale change does not rebind items that were
            // just replaced.
            boolean itemsChanged = false;
            // Objects.equal is the null-safe form of equals().
            if (firstTime || !Objects.equal(props.albumListEntries, currProps.albumListEntries)) {
                view.setItems(props.albumListEntries);
                itemsChanged = true;
            }

            if (firstTime || (!Objects.equal(props.emptyPlaceholderVisible, currProps.emptyPlaceholderVisible))) {
                view.setEmptyPlaceholderVisible(props.emptyPlaceholderVisible);
            }

            if (firstTime || (!Objects.equal(props.emptyPlaceholderText, currProps.emptyPlaceholderText))) {
                view.setPlaceholderText(props.emptyPlaceholderText);
            }

            if (firstTime || (!Objects.equal(props.readOnlyPlaceHolderVisible, currProps.readOnlyPlaceHolderVisible))) {
                view.setReadOnlyPlaceholderVisible(props.readOnlyPlaceHolderVisible);
            }

            // Total and displayed album counts are mirrored into the album list summary analytics
            // context whenever they change.
            if (firstTime || !Objects.equal(props.albumCount, currProps.albumCount)) {
                getAnalyticsContext().set(ContextEvent.AlbumListSummary.N_ALBUMS, props.albumCount);
            }

            if (firstTime || !Objects.equal(props.visibleAlbumCount, currProps.visibleAlbumCount)) {
                getAnalyticsContext().set(ContextEvent.AlbumListSummary.N_ALBUMS_DISPLAYED, props.visibleAlbumCount);
            }

            // The message is compared as well, because typing "ab" then "abc" with no results
            // keeps visibility true but changes the message text.
            if (firstTime || (props.noSearchResultsVisible != currProps.noSearchResultsVisible) ||
                    !props.noSearchResultsMessage.equals(currProps.noSearchResultsMessage)) {
                view.setNoSearchResultVisible(props.noSearchResultsVisible, props.noSearchResultsMessage);
            }

            if (!itemsChanged && !Objects.equal(props.locale, currProps.locale)) {
                view.rebindItems();
            }

            // Evaluated on every update, not only on change: at most one tooltip is requested per
            // pass, the add-new tooltip wins, and each stays hidden while the other is on screen.
            if (props.showAddNewAlbumTooltip && !view.isSortAlbumsTooltipOn()) {
                view.showAddNewAlbumTooltip(1);
            } else if (props.showSortAlbumsTooltip && !view.isAddNewAlbumTooltipOn()) {
                view.showSortAlbumsTooltip(1);
            }

            // currProps is replaced before the scroll retry so the search runs over the new
            // entries.
            currProps = props;
            maybeScrollToTarget();
        };
    }

    /**
     * A missing downsync overrides everything else. Then filter 1 or 2 picks its own empty text,
     * any other filter the general hint, and an empty string is returned when albums are shown.
     */
    private static String getPlaceholderText(boolean hasAlbums, boolean isDownsynced,
                                             int currentAlbumFilter) {
        if (!isDownsynced) {
            return CaptureStrings.getString("Albums_NotYetDownsynced");
        }
        if (!hasAlbums) {
            switch (currentAlbumFilter) {
                case 1:
                    return CaptureStrings.getString("Albums_NoPrivateAlbums");
                case 2:
                    return CaptureStrings.getString("Albums_NoSharedAlbums");
                default:
                    return CaptureStrings.getString("Albums_OrganizeInAlbumsHint");
            }
        }
        return "";
    }

    /**
     * Looked up on each call rather than cached, so it follows whichever context analytics holds
     * at that moment.
     */
    private AnalyticsEventContext getAnalyticsContext() {
        return analytics.getContext(ContextEvent.ALBUM_LIST_SUMMARY);
    }

    /**
     * Each item binder gets this binder, through which it can reach the package-visible image
     * fetcher.
     */
    public AlbumListItemBinder createItemBinder(AlbumListItemView itemView) {
        return new AlbumListItemBinder(this, itemView);
    }

    /**
     * Menu id 0 creates a private album and id 1 a shared one; the handler maps only id 1 to
     * shared.
     */
    public void onCreateAlbumTapped() {
        analytics.backend().albumsCreateNewStart();
        dialogDisplayer.showMenu(
                CaptureStrings.getString("Album_Create_New"),
                (menuItem) -> onCreateAlbumTapped(menuItem == 1),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Album_Create_Private"), 0,
                        null, "album_list_create_overflow_private"),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Album_Create_Shared"), 1,
                        null, "album_list_create_overflow_shared")
        );
    }

    public void onSeeSubscriptionsTapped() {
        analytics.backend().tapSeeSubscriptions();
        analytics.tapSeeSubscriptionsFromAlbumsList();
        view.goToBuyMoreStorage();
    }

    /**
     * The onboarding completion and the userCreatedAlbum flag are written before the service call,
     * so they stay set whatever its outcome, and the add-new tooltip selector then yields false.
     */
    private void onCreateAlbumTapped(boolean isShared) {
        analytics.backend().albumsCreateNewConfirm(isShared);
        // Always set empty Album creation as Gamified completion
        AppSettingsUtil.addToSet(appSettingsService, "gamifiedOnboardingCompletions",
                GamifiedOnboardingBinder.Completion.ALBUM_CREATE.name());
        appSettingsService.edit().setBoolean("userCreatedAlbum", true).commit();

        albumsService.createAlbum(isShared)
                .setCallback((album, e) -> {
                    if (e != null) {
                        Logger.exception(e, "error creating empty album");
                    } else {
                        // A synchronous update runs first so the bound views reflect the new album
                        // before it opens in edit mode.
                        updateCoordinator.updateSynchronously();
                        view.openAlbumInEditMode(album.id);
                    }
                });
    }

    /**
     * Menu ids 1, 2 and 3 match the cases in onOverflowChoice. The last argument of the filter and
     * sort items switches between 0 and 2 on whether any non-deleted album exists.
     */
    public void onOverflowTapped() {
        snackbarBinder.dismiss();

        dialogDisplayer.showMenu(DialogDisplayer.NO_MENU_HEADER, this::onOverflowChoice,
                new DialogDisplayer.MenuItem(CaptureStrings.getString("AlbumList_Filter_Label"), 1,
                        29, "album_list_overflow_filter",
                        currProps.filterButtonEnabled ? 0 : 2),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("AlbumList_Sort_Label"), 2,
                        30, "album_list_overflow_sort",
                        currProps.sortingButtonEnabled ? 0 : 2),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("AlbumList_RecentlyDeletedAlbums_Label"), 3,
                        1, "album_list_overflow_recently_deleted_albums")
        );
    }

    /**
     * Ids other than 1 to 3 are ignored.
     */
    private void onOverflowChoice(int menuChoiceId) {
        switch (menuChoiceId) {
            case 1:
                onFilterTapped();
                break;
            case 2:
                onSortingTapped();
                break;
            case 3:
                onTrashTapped();
                break;
            default:
                break;
        }
    }

    /**
     * The opening is counted in analytics before the null check, so it is recorded even when no
     * menu appears.
     */
    private void onFilterTapped() {
        analytics.backend().albumsFilteringOpened();
        analytics.albumsFilteringOpened();
        if (currProps == null) {
            return;
        }
        // The chosen radio id is passed straight to applyFilter; ids 1 and 2 are the same values
        // getPlaceholderText checks.
        DialogDisplayer.MenuItem.Handler handler = menuId -> {
            albumsService.applyFilter(menuId);
            getAnalyticsContext().set(ContextEvent.AlbumListSummary.DID_CHANGE_FILTER, true);
        };

        // The current filter is preselected; the radio ids 0, 1 and 2 are the filter values
        // themselves.
        dialogDisplayer.showRadioButtonMenu(
                CaptureStrings.getString("Album_Filter_Header"), handler, currProps.currentAlbumFilter,
                new DialogDisplayer.RadioItem(CaptureStrings.getString("Album_Filter_All"), 0, "album_filter_all"),
                new DialogDisplayer.RadioItem(CaptureStrings.getString("Album_Filter_Private"), 1, "album_filter_private"),
                new DialogDisplayer.RadioItem(CaptureStrings.getString("Album_Filter_Shared"), 2, "album_filter_shared")
        );
    }

    /**
     * Like filtering, the event is logged before props are checked.
     */
    private void onSortingTapped() {
        analytics.backend().albumsSortingOpened();
        analytics.albumsSortingOpened();
        if (currProps == null) {
            return;
        }
        // The chosen id 1000, 1001 or 1002 is applied and also stored as setting 1520; a failed
        // store is only logged and does not undo the applied sorting.
        DialogDisplayer.MenuItem.Handler handler = menuId -> {
            albumsService.applyAlbumListSorting(menuId);
            settingsService.storeSetting(1520L, menuId)
                    .logException("Error storing LAST_ALBUM_SORTING_CHOICE");
            getAnalyticsContext().set(ContextEvent.AlbumListSummary.DID_CHANGE_SORTING, true);
        };

        dialogDisplayer.showRadioButtonMenu(
                CaptureStrings.getString("AlbumList_Sorting_Header"),
                handler, currProps.currentAlbumSorting,
                new DialogDisplayer.RadioItem(CaptureStrings.getString("AlbumList_Sorting_RecentActivity"), 1000, "albumlist_sorting_recent"),
                new DialogDisplayer.RadioItem(CaptureStrings.getString("AlbumList_Sorting_Created"), 1001, "albumlist_sorting_created"),
                new DialogDisplayer.RadioItem(CaptureStrings.getString("AlbumList_Sorting_Alphabetically"), 1002, "albumlist_sorting_alphabetically")
        );
    }

    /**
     * Resolves a deeplink request for the trash albums destination and hands the resulting
     * consumer to the view to run.
     */
    private void onTrashTapped() {
        analytics.backend().albumsTrashOpened();
        analytics.albumsTrashOpened();
        Consumer navigation = deeplinkResolverFactory.getDeeplinkResolver().resolve(DeeplinkRequest.of(Destination.TRASH_ALBUMS));
        view.performNavigation(navigation);
    }

    /**
     * On failure a generic error snackbar is shown and the failure is logged; success needs no
     * work here because the state change arrives as a later update.
     */
    public void onAlbumLeftOrDeleted(long albumServerId) {
        albumsService.leaveOrDeleteAlbum(albumServerId)
                .except((throwable) -> {
                    snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Error_Unexpected"));
                    return null;
                })
                .logException("Failed to leave or delete album");
    }

    /**
     * Immutable snapshot of everything the view shows, with every flag and text derived once in
     * the constructor.
     */
    private static final class ViewProps {
        private final List albumListEntries;
        private final SparseArray<AlbumObject> nonDeletedAlbums;
        private final Locale locale;
        private final int currentAlbumFilter;
        private final int albumCount;
        private final int visibleAlbumCount;
        private final int currentAlbumSorting;
        private final boolean filterButtonEnabled;
        private final boolean sortingButtonEnabled;
        private final boolean isReadOnlyUser;
        private final boolean readOnlyPlaceHolderVisible;
        private final boolean emptyPlaceholderVisible;
        private final String emptyPlaceholderText;
        private final boolean showAddNewAlbumTooltip;
        private final boolean showSortAlbumsTooltip;
        private final boolean albumsListVisible;
        private final boolean noSearchResultsVisible;
        private final String noSearchResultsMessage;

        private ViewProps(List albumListEntries, SparseArray<AlbumObject> nonDeletedAlbums, Locale locale,
                          int currentAlbumFilter, String currentAlbumNameFilterString, int currentAlbumSorting,
                          boolean albumsDownsynced, boolean showAddNewAlbumTooltip, boolean showSortAlbumsTooltip,
                          boolean isReadOnlyUser) {
            this.albumListEntries = albumListEntries;
            this.nonDeletedAlbums = nonDeletedAlbums;
            this.locale = locale;
            this.currentAlbumFilter = currentAlbumFilter;
            // albumCount counts all non-deleted albums, while visibleAlbumCount counts only the
            // entries left after filtering.
            albumCount = nonDeletedAlbums.size();
            visibleAlbumCount = albumListEntries.size();
            this.currentAlbumSorting = currentAlbumSorting;
            // Both buttons depend on the total, so they stay enabled even when the filter leaves
            // zero entries shown.
            filterButtonEnabled = albumCount != 0;
            sortingButtonEnabled = albumCount != 0;
            this.showAddNewAlbumTooltip = showAddNewAlbumTooltip;
            this.showSortAlbumsTooltip = showSortAlbumsTooltip;
            this.isReadOnlyUser = isReadOnlyUser;

            // The empty placeholder is needed when nothing is shown and no name is typed, or when
            // there are no albums at all. With five albums, a private filter and zero entries it
            // is needed for the query "" but not for "x", which gets the no-results message
            // instead. The name filter string must be non-null, as trim() is called on it.
            boolean emptyPlaceHolderNeeded = (visibleAlbumCount == 0 && currentAlbumNameFilterString.trim().isEmpty())
                    || nonDeletedAlbums.isEmpty();
            // A missing downsync always calls for a placeholder.
            boolean placeholderNeeded = !albumsDownsynced || emptyPlaceHolderNeeded;
            // A read-only user sees the read-only placeholder instead of the empty one, so at most
            // one of them is visible. For example, a read-only, downsynced user with zero albums
            // gets the read-only placeholder with the list hidden.
            readOnlyPlaceHolderVisible = placeholderNeeded && isReadOnlyUser;
            emptyPlaceholderVisible = placeholderNeeded && !readOnlyPlaceHolderVisible;
            // The text is computed even while the placeholder is hidden, and it is blank whenever
            // an empty placeholder is not needed and albums are downsynced.
            emptyPlaceholderText = getPlaceholderText(!emptyPlaceHolderNeeded, albumsDownsynced,
                    currentAlbumFilter);
            // The list is visible only when neither placeholder is.
            albumsListVisible = !readOnlyPlaceHolderVisible && !emptyPlaceholderVisible;

            // Needs downsync, at least one album, a non-blank query and zero shown entries; a
            // blank query falls to the placeholder rules instead.
            noSearchResultsVisible = albumsDownsynced && !nonDeletedAlbums.isEmpty()
                    && !currentAlbumNameFilterString.trim().isEmpty()
                    && visibleAlbumCount == 0;
            // The message embeds the trimmed query, so "  ab " is shown as "ab", and it is an
            // empty string whenever the message is hidden.
            noSearchResultsMessage = noSearchResultsVisible ? CaptureStrings.formatString("Albums_Search_NoResult", currentAlbumNameFilterString.trim()) : "";
        }
    }
}
