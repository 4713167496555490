/*
 * Binds the Photos tab view to the app's state store. It turns state into a ViewProps snapshot for
 * rendering and a BinderProps snapshot for the action handlers, using a set of static selectors
 * built once in the static block. On each state update, selectDerivedState compares the new
 * snapshots with the previous ones and returns a runnable that pushes only the changed fields to
 * PhotosView and caches BinderProps in currBinderProps. The tap handlers do their work from that
 * cache: they dispatch selection actions, call timeline, undo and settings services, show menus,
 * dialogs and snackbars, and record analytics. startListeningForUpdates and
 * stopListeningForUpdates must bracket the tab's visible lifetime, because they attach and detach
 * the gallery binder and the two derived-state updaters.
 */
package capture.lib.views.photos;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.actions.AlbumAction;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.AnalyticsEvent;
import capture.lib.analytics.AnalyticsEventContext;
import capture.lib.analytics.ContextEvent;
import capture.lib.analytics.EventParameter;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.deeplink.Destination;
import capture.lib.deeplink.Navigator;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.TripObject;
import capture.lib.platform.AppSettings;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.AppSettingsUtil;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector13;
import capture.lib.redux.MappingSelector14;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.MappingSelector8;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.RemoteVariablesService;
import capture.lib.services.SettingsService;
import capture.lib.services.TimelineService;
import capture.lib.services.UndoService;
import capture.lib.state.SelectionState;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.FastScrollerTripsUpdater;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.FileListSelector;
import capture.lib.state.derived.RemoteVariable;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.SettingSelector;
import capture.lib.state.derived.TimelineFiltersUpdater;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.state.derived.cards.UploadCardSelector;
import capture.lib.util.AlbumUtils;
import capture.lib.util.AssetMatching;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Consumer;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.cards.CardListItemBinder;
import capture.lib.views.cards.CardListItemView;
import capture.lib.views.chromecast.DisconnectionType;
import capture.lib.views.gamified.GamifiedOnboardingBinder;
import capture.lib.views.misc.BaseAddPhotosHelper;
import capture.lib.views.misc.CardHelper;
import capture.lib.views.misc.SnackbarBinder;
import capture.lib.views.misc.share.ShareDialogBinder;
import capture.lib.views.photos.filter.FilterSelectors;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.j2objc.annotations.ObjectiveCName;
import com.google.j2objc.annotations.Weak;

import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * Besides binding the view, this class is the add-photos helper's delegate, registered in the
 * constructor. The helper reports prepared, finished and cancelled imports back through
 * onPrepareToAddPhotos, onPhotosAdded and onAddPhotosCancel, and it reads the snackbar binder and
 * the read-only flag from here.
 */
public class PhotosBinder extends BaseUpdatingViewBinder implements BaseAddPhotosHelper.Delegate {

    /**
     * Every selection action this class dispatches (Activate, SetSelection, Cancel) passes the
     * same argument 0 as this selector, so the reads and the writes refer to the same selection
     * state.
     */
    private static final Selector<SelectionState> selectionStateSelector = SelectionState.selector(0);
    /**
     * Selection mode can be off while the selection set still holds ids, so counts shown in the
     * toolbar are gated on this flag rather than on the set size.
     */
    private static final Selector<Boolean> selectionModeEnabledSelector = MappingSelector.map(selectionStateSelector, selectionState -> selectionState.active);
    /**
     * Reads an app setting that defaults to false, so search mode 1 or 5 stays unavailable until
     * the setting has been stored as true.
     */
    private static final Selector<Boolean> isInitialSearchProcessingCompleteSelector = SettingsState.appSetting("isInitialSearchProcessingComplete", false);
    private static final Selector<Integer> searchButtonModeSelector;

    private static final Selector<Boolean> doShowSearchTooltipSelector;

    // All timeline files, used to compute the selection info.
    private static final FileListSelector fileSelectedListSelector;

    /**
     * All items visible in the Photos tab.
     */
    private static final FileListSelector fileListSelector;

    /**
     * All timeline files, ignoring the active timeline filters.
     */
    private static final FileListSelector allMediaFilesIgnoringFilterSelector;
    private static final Selector<Boolean> noFilesEvenIgnoringFilterSelector;
    private static final Selector<Boolean> noVisibleFilesSelector;
    /**
     * Setting 1280 defaults to false, so until it is stored the placeholder stays visible and
     * getPlaceholderText returns the not-yet-downsynced message, whatever files exist.
     */
    private static final Selector<Boolean> initialDownSyncCompleteSelector;
    private static final Selector<Boolean> placeholderVisibleSelector;
    /**
     * Public so other code can read the same selection breakdown; its result also feeds
     * selectionSelector and binderPropsSelector, so the selection is derived once per update.
     */
    public static final Selector<SelectionInfo> selectionInfoSelector;
    private static final Selector<Boolean> showTipOnEmptyFavoriteFilter;
    private static final Selector<String> placeholderTextSelector;
    private static final Selector<String> placeholderIllustrationNameSelector;
    public static final Selector<Boolean> filterButtonVisibleSelector;
    private static final Selector<ImmutableSet<Long>> selectionSelector;
    /**
     * Maps each selected photo's id to its FileObject. It scans all timeline files, not only the
     * visible ones, so a selected photo hidden by a filter still counts as printable.
     */
    private static final Selector<SparseArray<FileObject>> printableItemsSelector;
    public static final Selector<Integer> numberOfPrintableItemsSelector;
    private static final Selector<Integer> selectionCountSelector;
    private static final Selector<String> selectionCountLabelSelector;
    private static final Selector<Boolean> selectionControlsEnabledSelector;
    private static final Selector<PhotosView.SearchLipNoticeConfig> searchLipNoticeConfigSelector;
    private static final Selector<ViewProps> viewPropsSelector;
    /**
     * Package-private and also exposed through getVisibleFastScrollerTripsSelector. The same
     * instance is handed to the gallery binder in the constructor.
     */
    final static Selector<SparseArray<TripObject>> visibleFastScrollerTripsSelector;

    private static final Selector<Boolean> trashAvailableSelector;
    private static final Selector<Boolean> selectAllAvailableSelector;
    private static final Selector<BinderProps> binderPropsSelector;

    static {
        // Local aliases only, passed as the first two inputs of the eight-input mode selector
        // below.
        Selector<Boolean> retrievedFiltersSelector = TimelineState.retrievedFiltersSelector;
        Selector<Boolean> hasTimelineFiltersSelector = TimelineState.hasTimelineFiltersSelector;
        // Derives the search button mode. Active timeline filters are checked first. After that,
        // the lip flag and finished search processing together give 5 or 1 depending on the fast
        // scroller. Anything else gives 4. For example, no active filters, lip on, processing
        // complete and fast scroller hidden yields 1.
        searchButtonModeSelector = new MappingSelector8<Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Integer>(
                retrievedFiltersSelector, hasTimelineFiltersSelector, isInitialSearchProcessingCompleteSelector,
                MappingSelector.map(SettingsState.selector, state -> state.getVariableAsBoolean(20203L)),
                SettingsState.appSetting("userHasTappedSearch", false),
                RemoteVariableSelectors.booleanVariable(20200L),
                TimelineState.hasActiveTimelineFiltersSelector,
                TimelineState.isFastScrollerVisibleSelector) {
            @Override
            public Integer map(Boolean retrievedFilters, Boolean hasTimelineFilters, Boolean initialSearchProcessingComplete, Boolean mediaFiltersEnabled, Boolean userHasUsedSearch, Boolean showLip, Boolean hasActiveTimelineFilters, Boolean fastScrollerVisible) {
                // Active filters win over every other input: with a filter active the mode is 3
                // even when the lip and fast scroller flags are both true.
                if (hasActiveTimelineFilters) {
                    return 3;
                } else if (showLip && initialSearchProcessingComplete) {
                    // Both flags are true at this point. A visible fast scroller yields 5 and a
                    // hidden one yields 1, so the tooltip rule below, which needs mode 1, never
                    // fires while the scroller shows.
                    if (fastScrollerVisible) {
                        return 5;
                    } else {
                        return 1;
                    }
                }
                return 4;
            }
        };

        // All four conditions must hold. The tooltip-shown setting must still be false, and the
        // mode must be 1, which by the selector above means no active filters, lip on, processing
        // complete and the fast scroller hidden. Setting 1130 must be true, and the user must be
        // in the tutorial experiment group.
        doShowSearchTooltipSelector = BooleanSelectors.and(
                BooleanSelectors.not(SettingsState.appSetting("tooltipSearchShown", false)),
                MappingSelector.map(searchButtonModeSelector, mode -> mode == 1),
                MappingSelector.map(SettingsState.selector,
                        settingsState -> settingsState.getSettingAsBoolean(1130L)),
                ClientExperiment.FEATURE_TUTORIAL.isExperimentalGroupSelector);

        // Keeps every timeline file regardless of filters. Because of this, selection info still
        // counts ids whose files the current filter hides, and delete or share acts on them too.
        fileSelectedListSelector = new FileListSelector(FileListSelector.keepAllFilterSelector,
                TimelineState.allTimelineFilesSelector);
        // The filtered list actually shown in the gallery. It feeds the placeholder, the result
        // count, the trip visibility check and BinderProps.visibleItems.
        fileListSelector = FileListSelector.currentVisibleTimelineFilesSelector;
        // Applies keepSyncedFilesFilter.except to the current undoable-deletes filter and runs it
        // over all timeline files, without the user's timeline filters. The emptiness test below
        // can then tell "nothing at all" apart from "nothing matches the filter".
        allMediaFilesIgnoringFilterSelector = new FileListSelector(
                MappingSelector.map(FileListSelector.undoableDeletesFilterSelector, FileListSelector.keepSyncedFilesFilter::except),
                TimelineState.allTimelineFilesSelector);
        // A grouping with zero groups has no files, so groupCount() == 0 serves as the empty test
        // for both lists.
        noFilesEvenIgnoringFilterSelector = MappingSelector.map(allMediaFilesIgnoringFilterSelector, grouping -> grouping.groupCount() == 0);
        noVisibleFilesSelector = MappingSelector.map(fileListSelector, grouping -> grouping.groupCount() == 0);
        initialDownSyncCompleteSelector = SettingSelector.setting(1280L, false);
        // Visible when the timeline is initialized and either list is empty, or whenever the
        // initial downsync is incomplete. For example, an incomplete downsync shows the
        // placeholder even over a full, initialized timeline.
        placeholderVisibleSelector = BooleanSelectors.or(
                BooleanSelectors.and(TimelineState.isInitializedSelector,
                        BooleanSelectors.or(noVisibleFilesSelector, noFilesEvenIgnoringFilterSelector)),
                BooleanSelectors.not(initialDownSyncCompleteSelector)
        );
        // Walks all timeline files once and keeps only those whose id is in the selection. For
        // each kept file it records the id, adds its size and sorts it into the local and unsynced
        // subsets. Iteration order follows the grouping, and the builders drop repeated ids.
        selectionInfoSelector = MappingSelector.map(fileSelectedListSelector, selectionStateSelector,
                TimelineState.nonMasterFilesByGroupIdSelector,
                (fileListGrouping, selectionState, nonMasterFilesByGroupIdMultimap) -> {
                    ImmutableSet.Builder<Long> builder = ImmutableSet.builder();
                    ImmutableSet.Builder<Long> localBuilder = ImmutableSet.builder();
                    ImmutableSet.Builder<Long> unsyncedBuilder = ImmutableSet.builder();
                    // Boxed Long accumulator. File sizes of zero or below add nothing. For
                    // example, selecting files of 100, 50 and -1 bytes gives 150.
                    Long selectionFileSize = 0L;
                    for (FileObject file : fileListGrouping) {
                        if (selectionState.selection.contains(file.id)) {
                            builder.add(file.id);
                            selectionFileSize += file.getSize() > 0 ? file.getSize() : 0;
                            // For group types 1 and 2, the sizes of the group's non-master files,
                            // taken from the multimap by group id, are added as well. Saving a
                            // grouped item to the phone then checks space for the whole group.
                            if (file.getGroupType() == 2 || file.getGroupType() == 1) {
                                for (FileObject secondaryFile : nonMasterFilesByGroupIdMultimap.get(file.getGroupId())) {
                                    selectionFileSize += secondaryFile.getSize();
                                }
                            }
                            // A file counts as local only when it has both an asset id and a
                            // remote id. A file without a remote id goes only to the unsynced set,
                            // even if it has an asset id. For example, selecting A (asset and
                            // remote), B (remote only) and C (no remote id) gives local {A} and
                            // unsynced {C}.
                            if (file.assetId != null && file.hasRemoteId()) {
                                localBuilder.add(file.id);
                            }
                            if (!file.hasRemoteId()) {
                                unsyncedBuilder.add(file.id);
                            }
                        }
                    }
                    return new SelectionInfo(builder.build(), localBuilder.build(), unsyncedBuilder.build(), selectionFileSize);
                });

        // True only for users in the experiment group while the current media type filter equals
        // 8. It chooses which empty-filter message getPlaceholderText returns.
        showTipOnEmptyFavoriteFilter = BooleanSelectors.and(
                ClientExperiment.TIP_ON_EMPTY_FAVORITE_FILTER.isExperimentalGroupSelector,
                MappingSelector.map(TimelineState.currentMediaTypeFilterSelector, mediaType -> mediaType == 8));

        // The five inputs are passed in the same order as getPlaceholderText's parameters.
        // Reordering either side silently swaps the flags, since all of them are booleans.
        placeholderTextSelector = MappingSelector.map(noFilesEvenIgnoringFilterSelector, noVisibleFilesSelector,
                initialDownSyncCompleteSelector, TimelineState.showUnsyncedPhotosSelector,
                showTipOnEmptyFavoriteFilter, PhotosBinder::getPlaceholderText);
        // Same first four inputs as the text selector. The illustration never uses the
        // favourite-tip flag.
        placeholderIllustrationNameSelector = MappingSelector.map(noFilesEvenIgnoringFilterSelector, noVisibleFilesSelector,
                initialDownSyncCompleteSelector, TimelineState.showUnsyncedPhotosSelector, PhotosBinder::getPlaceholderIllustrationName);
        // The filter button stays visible whenever any synced file exists with the filters
        // ignored. The user can then still change a filter that hides everything.
        filterButtonVisibleSelector = BooleanSelectors.not(noFilesEvenIgnoringFilterSelector);
        selectionSelector = MappingSelector.map(selectionInfoSelector, selectionInfo -> selectionInfo.selection);
        // Built as an explicit two-input mapping over all timeline files and the selected id set.
        printableItemsSelector = new MappingSelector2<FileGrouping.Grouping, ImmutableSet<Long>, SparseArray<FileObject>>(TimelineState.allTimelineFilesSelector, selectionSelector) {
            @Override
            public SparseArray<FileObject> map(FileGrouping.Grouping files, ImmutableSet<Long> selection) {
                SparseArray.Builder<FileObject> builder = SparseArray.builder();
                for (FileObject fileObject : files) {
                    // Only photos are kept. Other media in the selection is skipped, so the count
                    // can be lower than the selection size.
                    if (fileObject.isPhoto() && selection.contains(fileObject.getId())) {
                        builder.put(fileObject.getId(), fileObject);
                    }
                }
                return builder.build();
            }
        };
        // Exposed publicly as the count of entries in the printable map.
        numberOfPrintableItemsSelector = CollectionSelectors.sparseArraySize(printableItemsSelector);
        // Gives 0 when selection mode is off and otherwise the selection size. For example, with 3
        // ids still selected but the mode off, the label shows a count of 0 and the controls are
        // disabled.
        selectionCountSelector = BooleanSelectors.conditional(selectionModeEnabledSelector,
                MappingSelector.map(selectionSelector, AbstractCollection::size),
                0);
        selectionCountLabelSelector = MappingSelector.map(selectionCountSelector, AlbumUtils::getSelectionCountLabel);
        // The selection toolbar controls are enabled only for a count above zero, which in turn
        // needs selection mode on.
        selectionControlsEnabledSelector = MappingSelector.map(selectionCountSelector, selectionCount -> selectionCount > 0);
        // Combines the lip notice option with integer variable 20232. Only option 2 uses the
        // variation number, which is split into a FAB emphasis and a close hint.
        searchLipNoticeConfigSelector = MappingSelector.map(RemoteVariableSelectors.searchLipNoticeOption,
                RemoteVariableSelectors.intVariable(20232L), (option, variationParam) -> {
                    // Options other than 2 carry no emphasis or hint. getCurrFabEmphasis and
                    // getCurrCloseHint therefore report null for them.
                    if (option != 2) {
                        return new PhotosView.SearchLipNoticeConfig(option, null, null);
                    }
                    try {
                        // The quotient picks the emphasis and the remainder picks the hint. For
                        // example, 7 gives emphasis index 2 and hint index 1, and -1 gives a hint
                        // index of -1 because Java's remainder keeps the sign, which raises the
                        // exception handled below.
                        PhotosView.FabEmphasis emphasis = PhotosView.FabEmphasis.values()[variationParam / 3];
                        PhotosView.CloseHint hint = PhotosView.CloseHint.values()[variationParam % 3];
                        return new PhotosView.SearchLipNoticeConfig(option, emphasis, hint);
                    } catch (IndexOutOfBoundsException e) {
                        Logger.exception(e, "Search.Lip.Notice.Variation value out of bounds: " + variationParam);
                        return new PhotosView.SearchLipNoticeConfig(option, null, null);
                    }
                });

        // Gathers fourteen inputs into one immutable ViewProps. The fast scroller hide button
        // needs both the experiment group and a visible fast scroller.
        viewPropsSelector = new MappingSelector14<Boolean, String, String, Boolean, String, Boolean, ImmutableList<TimelineState.TimelineFilter>, Integer, CardEntry, FileGrouping.Grouping, PhotosView.SearchLipNoticeConfig, Boolean, Boolean, Boolean, ViewProps>(
                placeholderVisibleSelector, placeholderTextSelector, placeholderIllustrationNameSelector, selectionModeEnabledSelector,
                selectionCountLabelSelector, selectionControlsEnabledSelector, TimelineState.activeTimelineFiltersSelector,
                searchButtonModeSelector, UploadCardSelector.uploadCardSelector, fileListSelector,
                searchLipNoticeConfigSelector, TimelineState.isRecentsFilterVisibleSelector,
                BooleanSelectors.and(ClientExperiment.SHOW_FASTSCROLLER_HIDE_BUTTON.isExperimentalGroupSelector, TimelineState.isFastScrollerVisibleSelector),
                doShowSearchTooltipSelector) {
            @Override
            public ViewProps map(
                    Boolean placeholderVisible, String placeholderText, String placeholderIllustrationName,
                    Boolean selectionModeEnabled, String selectionCountLabel, Boolean selectionControlsEnabled,
                    ImmutableList<TimelineState.TimelineFilter> timelineFilters, Integer searchButtonMode, CardEntry uploadCardEntry,
                    FileGrouping.Grouping files, PhotosView.SearchLipNoticeConfig searchLipNoticeConfig, Boolean isRecentFilterIconVisible,
                    Boolean showFastscrollerHideButton, Boolean showSearchTooltip
            ) {
                // The result count is files.size() on the visible grouping, so it counts files,
                // not day or month groups.
                return new ViewProps(placeholderVisible, placeholderText, placeholderIllustrationName,
                        selectionModeEnabled, selectionCountLabel, selectionControlsEnabled,
                        timelineFilters, searchButtonMode, uploadCardEntry, files.size(), searchLipNoticeConfig,
                        isRecentFilterIconVisible, showFastscrollerHideButton, showSearchTooltip);
            }
        };

        // Drops fast scroller trips that have no visible file inside their time span. The scroller
        // then offers no jump to a trip that the active filter has emptied.
        visibleFastScrollerTripsSelector =
                new MappingSelector3<SparseArray<TripObject>, FileGrouping.Grouping, FileGrouping.Grouping, SparseArray<TripObject>>(
                        TimelineState.fastScrollerTripsSelector, TimelineState.allTimelineFilesSelector,
                        fileListSelector) {
                    @Override
                    public SparseArray<TripObject> map(
                            SparseArray<TripObject> tripObjectSparseArray, FileGrouping.Grouping allTimelineFiles,
                            FileGrouping.Grouping visibleTimelineFiles) {
                        // Equal counts are taken to mean nothing is filtered, and the input array
                        // is returned as is. Downstream identity checks then see no change.
                        if(allTimelineFiles.size() == visibleTimelineFiles.size()) {
                            return tripObjectSparseArray;
                        }
                        // Removals go into a copy, so the shared input array of all trips is never
                        // altered.
                        SparseArray<TripObject> visibleTripsArray = new SparseArray<>(tripObjectSparseArray);

                        for (TripObject tripObject : tripObjectSparseArray.values()) {
                            // Converts the trip end time to a grouping key with the same second
                            // argument, 3, that the range checks below use. The insertion point
                            // then starts the scan at the group where the trip's end would sit.
                            int fastScrollKeyHigh = FileGrouping.unixTimeToKey((long) tripObject.endTime, 3);
                            int tripPointIndex = visibleTimelineFiles.getInsertionPoint(fastScrollKeyHigh);

                            boolean tripVisible = false;
                            // Scans groups from that point while each group's key lies between the
                            // trip's start and end keys. The first group outside that range ends
                            // the scan.
                            while (tripPointIndex < visibleTimelineFiles.groupCount()) {
                                FileGrouping.Group group = visibleTimelineFiles.groupAtIndex(tripPointIndex);
                                if (group.key >= FileGrouping.unixTimeToKey((long) tripObject.startTime, 3) && group.key <= FileGrouping.unixTimeToKey((long) tripObject.endTime, 3)) {
                                    // Inside a matching group, the asset at the trip end's
                                    // insertion point is tested against the trip's start and end
                                    // times. If it falls outside, only the next asset is tried.
                                    // For a trip spanning 1000 to 2000, an asset at 2500 fails and
                                    // a following asset at 1500 keeps the trip.
                                    int assetIndex = AssetMatching.getInsertionPoint(group, tripObject.endTime);
                                    if (group.get(assetIndex).creationTime < tripObject.startTime || group.get(assetIndex).creationTime > tripObject.endTime) {
                                        assetIndex += 1;
                                        if (assetIndex < group.size() && (group.get(assetIndex).creationTime >= tripObject.startTime && group.get(assetIndex).creationTime <= tripObject.endTime)) {
                                            tripVisible = true;
                                            break;
                                        }
                                    } else {
                                        tripVisible = true;
                                        break;
                                    }
                                    tripPointIndex++;
                                } else {
                                    // Keys outside the trip's key range mean no later group can
                                    // hold one of its files.
                                    break;
                                }
                            }
                            // The trip's id is removed from the copy, which still holds every
                            // other trip.
                            if (!tripVisible) {
                                visibleTripsArray.remove(tripObject.id);
                            }
                        }
                        // Returns a frozen copy, so the result handed to the gallery binder cannot
                        // be changed afterwards.
                        return visibleTripsArray.freeze();
                    }
                };

        // Both availability flags come straight from remote boolean variables and end up in
        // BinderProps. They control whether the trash and select-all menu items are shown.
        trashAvailableSelector = RemoteVariableSelectors.booleanVariable(20031L);
        selectAllAvailableSelector = RemoteVariableSelectors.booleanVariable(20030L);
        // Collects the state the action handlers need into one BinderProps. The face and location
        // filter lists are reduced to their sizes for the search FAB analytics.
        binderPropsSelector = new MappingSelector13<Integer, Integer, Boolean, SelectionInfo, FileGrouping.Grouping, Boolean, Boolean, Boolean, Integer, Boolean, Integer, Integer, Integer, BinderProps>(
                TimelineState.currentMediaTypeFilterSelector,
                TimelineState.currentRecentsFilterSelector,
                SettingsState.hasAvailableSpaceSelector,
                selectionInfoSelector,
                fileListSelector,
                trashAvailableSelector,
                selectAllAvailableSelector,
                RemoteVariableSelectors.booleanVariable(20150L),
                ClientExperiment.FREE_UP_SPACE_FROM_STATUS_CARD.groupSelector,
                TimelineState.hasActiveTimelineFiltersSelector,
                MappingSelector.map(FilterSelectors.timelineFacesSelector, ArrayList::size),
                MappingSelector.map(FilterSelectors.timelineLocationsSelector, ArrayList::size),
                RemoteVariableSelectors.intVariable(20290L)) {
            @Override
            public BinderProps map(Integer currentMediaTypeFilter, Integer currentRecentsFilter,
                                      Boolean hasAvailableSpace, SelectionInfo selectionInfo,
                                      FileGrouping.Grouping visibleItems, Boolean isTrashAvailable,
                                      Boolean isSelectAllAvailable, Boolean useUploadsView,
                                      Integer freeUpSpaceSpecialContentGroup, Boolean hasActiveTimelineFilters,
                                      Integer facesCount, Integer locationsCount, Integer shareDialogVersion) {
                // The experiment group number becomes a flag: groups above 1 open free-up-space
                // from the status card. For example, group 2 gives true and groups 0 or 1 give
                // false.
                return new BinderProps(currentMediaTypeFilter, currentRecentsFilter, hasAvailableSpace,
                        selectionInfo, visibleItems, isTrashAvailable, isSelectAllAvailable, useUploadsView,
                        freeUpSpaceSpecialContentGroup > 1, hasActiveTimelineFilters, facesCount, locationsCount,
                        shareDialogVersion);
            }
        };
    }

    /**
     * The j2objc Weak annotation makes this a weak reference in the translated Objective-C, so
     * this binder does not keep its own view alive.
     */
    @Weak
    private final PhotosView view;
    private final BaseAddPhotosHelper addPhotosHelper;
    private final TimelineService timelineService;
    private final UndoService undoService;
    private final PlatformDelegate platformDelegate;
    private final Analytics analytics;
    private final DialogDisplayer dialogDisplayer;
    private final SnackbarBinder snackbarBinder;
    private final StateStore stateStore;
    private final SettingsService settingsService;
    private final DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory;
    private final TimelineFiltersUpdater timelineFiltersUpdater;
    private final FastScrollerTripsUpdater fastScrollerTripsUpdater;
    private final AppSettingsService appSettingsService;
    private final ImageFetcher imageFetcher;
    private final RemoteVariablesService remoteVariablesService;

    /**
     * Stays null until the first update runnable runs. selectDerivedState uses that null to push
     * every field on the first pass.
     */
    private ViewProps currViewProps;
    /**
     * Starts as the empty snapshot, so handlers called before the first update see an empty
     * selection and an empty grouping, with trash and select-all marked available.
     */
    private BinderProps currBinderProps = BinderProps.none;

    /**
     * Owns the grid itself. It shares the visible file list and the filtered trip selector with
     * this binder, so both stay on the same filter.
     */
    public final GalleryBinder galleryBinder;
    /**
     * A deferred undo snackbar and its message. startListeningForUpdates shows it once the tab is
     * listening and then clears both fields.
     */
    private UndoService.DeleteSet pendingDeleteSet;
    private String pendingMessage;
    /**
     * Captured when the tooltip opens, so the close event reports the same variation even if the
     * config changes while the tooltip is shown.
     */
    private String shownCloseHintForAnalytics;
    private String shownFabEmphasisForAnalytics;

    public PhotosBinder(
            PhotosView view,
            BaseAddPhotosHelper addPhotosHelper,
            UpdateCoordinator<State> updateCoordinator,
            TimelineService timelineService,
            UndoService undoService,
            PlatformDelegate platformDelegate,
            Analytics analytics,
            DialogDisplayer dialogDisplayer,
            SnackbarBinder snackbarBinder,
            StateStore stateStore,
            SettingsService settingsService,
            ImageFetcher imageFetcher,
            DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory,
            TimelineFiltersUpdater timelineFiltersUpdater,
            FastScrollerTripsUpdater fastScrollerTripsUpdater,
            AppSettingsService appSettingsService,
            RemoteVariablesService remoteVariablesService) {
        // The base class keeps the coordinator. The updateCoordinator used in later methods comes
        // from there.
        super(updateCoordinator);
        this.view = view;
        this.addPhotosHelper = addPhotosHelper;
        this.timelineService = timelineService;
        this.undoService = undoService;
        this.platformDelegate = platformDelegate;
        this.analytics = analytics;
        this.dialogDisplayer = dialogDisplayer;
        this.snackbarBinder = snackbarBinder;
        this.stateStore = stateStore;
        this.settingsService = settingsService;
        this.deeplinkResolverFactory = deeplinkResolverFactory;
        this.timelineFiltersUpdater = timelineFiltersUpdater;
        this.fastScrollerTripsUpdater = fastScrollerTripsUpdater;
        this.appSettingsService = appSettingsService;
        this.imageFetcher = imageFetcher;
        this.remoteVariablesService = remoteVariablesService;
        // The gallery gets the visible file list, the non-master group files, layout setting 1251
        // with default 1 and the filtered trip selector. Layout changes made through
        // onLayoutChanged write that same setting.
        galleryBinder = new GalleryBinder(view,
                fileListSelector,
                TimelineState.allNonMasterGroupFilesSelector,
                true,
                updateCoordinator,
                stateStore,
                imageFetcher,
                analytics,
                0,
                SettingSelector.setting(1251L, 1),
                visibleFastScrollerTripsSelector);
        // Registering this object as the delegate routes the helper's results to the
        // AddPhotosHelper callbacks at the bottom of this class.
        addPhotosHelper.setDelegate(this);
    }

    @Override
    public void startListeningForUpdates() {
        // The base class starts first, then the gallery binder, so both subscribe before the extra
        // updaters are added.
        super.startListeningForUpdates();
        galleryBinder.startListeningForUpdates();

        // These updaters keep the filter list and the fast scroller trips up to date. They are
        // added only while the tab listens, and stopListeningForUpdates removes them.
        updateCoordinator.addUpdater(timelineFiltersUpdater);
        updateCoordinator.addUpdater(fastScrollerTripsUpdater);

        // Java evaluates the left operand first, so this compares the context before beginContext
        // with the one after it. The commit handler is attached only when beginning actually
        // switched contexts, which avoids stacking handlers on a reused context.
        if (analytics.getContext(ContextEvent.PHOTOS_SUMMARY) != analytics.beginContext(ContextEvent.PHOTOS_SUMMARY)) {
            Logger.debug("Switched to Photos analytics context");
            analytics.getContext(ContextEvent.PHOTOS_SUMMARY).setOnCommitHandler(this::onPhotosSummaryCommitted);
        }

        analytics.moveToState("Photos-tab");

        // Dialogs and snackbars left from elsewhere are dismissed before the pending undo snackbar
        // is shown. In the reverse order, the new snackbar would be dismissed straight away.
        dismissAnyDialogs();

        // The pending set is shown once and both fields are cleared, so returning to the tab later
        // does not offer the same undo again.
        if (pendingDeleteSet != null) {
            showUndoSnackbarFor(pendingDeleteSet, pendingMessage);
            pendingDeleteSet = null;
            pendingMessage = null;
        }

        // Marks that no album is current while the timeline is shown.
        stateStore.dispatch(new AlbumAction.SetCurrentAlbum(0L));
        testingMaybeShowNewSearchLipTooltipVariation();
    }

    /**
     * Testing shows new search Lip Tooltip variations.
     * It is enabled if you set testingLipSearchTooltipVariations as a boolean app setting true.
     */
    private void testingMaybeShowNewSearchLipTooltipVariation() {
        // Runs only when the testing app setting is true. It resets the notice-shown flag so the
        // lip notice appears again with the next variation.
        if (appSettingsService.getBoolean("testingLipSearchTooltipVariations", false)) {
            if (appSettingsService.getBoolean("userHasShownLipSearchNotice", false)) {
                appSettingsService.edit().setBoolean("userHasShownLipSearchNotice", false).apply();
            }
            // Reads the current value through a fresh selector context instead of the cached
            // props, because this runs before the first update may have happened.
            int currVariation = updateCoordinator
                    .createNewestSelectorContext()
                    .select(RemoteVariableSelectors.intVariable(20232L));
            // Cycles the variation from 3 to 11. For example, 0 or 11 become 3 and 5 becomes 6.
            // Combined with the split in the lip config selector, 3 maps to emphasis index 1 and
            // hint index 0.
            int nextVariation = currVariation == 0 || currVariation >= 11 ? 3 : (currVariation + 1);
            Logger.debug("Showing tooltip variation " + nextVariation);
            // Overriding the remote variable changes the state the lip notice config selector
            // reads, so the next update carries the new variation.
            remoteVariablesService.overrideVariable(20232L, nextVariation);
        }
    }

    /**
     * Runs when the Photos summary context commits. It sends one event per slideshow action
     * counter and keeps each counter's highest value in app settings.
     */
    private void onPhotosSummaryCommitted(Analytics analytics, AnalyticsEventContext context) {
        AppSettings.Editor editor = appSettingsService.edit();
        extractEvent(context, editor, ContextEvent.PhotosSummary.SLIDESHOW_ADD_TO_ALBUM_COUNT, analytics::slideshowAddToAlbum, "Slideshow add to album max");
        extractEvent(context, editor, ContextEvent.PhotosSummary.SLIDESHOW_DELETE_COUNT, analytics::slideshowDelete, "Slideshow delete max");
        extractEvent(context, editor, ContextEvent.PhotosSummary.SLIDESHOW_DELETE_LOCAL_COPY_COUNT, analytics::slideshowDeleteLocalCopy, "Slideshow delete local copy max");
        extractEvent(context, editor, ContextEvent.PhotosSummary.SLIDESHOW_DOWNLOAD_COUNT, analytics::slideshowDownload, "Slideshow download max");
        extractEvent(context, editor, ContextEvent.PhotosSummary.SLIDESHOW_INFO_COUNT, analytics::slideshowInfo, "Slideshow info max");
        extractEvent(context, editor, ContextEvent.PhotosSummary.SLIDESHOW_SHARE_COUNT, analytics::slideshowShare, "Slideshow share max");
        extractEvent(context, editor, ContextEvent.PhotosSummary.SLIDESHOW_UNDO_COUNT, analytics::slideshowUndo, "Slideshow undo max");
        extractEvent(context, editor, ContextEvent.PhotosSummary.SLIDESHOW_FAVORITE_COUNT, analytics::slideshowFavorite, "Slideshow favorite max");
        extractEvent(context, editor, ContextEvent.PhotosSummary.SLIDESHOW_EDIT_COUNT, analytics::slideshowEdit, "Slideshow edit max");
        // All nine extractEvent calls share one editor, so their maximum values are written in a
        // single commit.
        editor.commit();
        // The search FAB is counted as seen only after a first update has set currViewProps and
        // the mode is not 0.
        boolean tappable = this.currViewProps != null
                && this.currViewProps.searchButtonMode != 0;
        if (tappable) {
            analytics.searchFabButtonSeen();
        }
    }

    private void extractEvent(AnalyticsEventContext context, AppSettings.Editor editor, EventParameter<Long> parameter, AnalyticsEvent.IntParamEvent handler, String settingsKey) {
        // Counters of 0 or above Integer.MAX_VALUE send nothing, so the cast to int below cannot
        // wrap around.
        long longValue = context.longValue(parameter);
        if (longValue == 0 || longValue > Integer.MAX_VALUE) {
            return;
        }
        int value = (int) longValue;
        handler.send(value);
        // Only a new maximum is written. For example, a stored 4 and a value of 7 write 7, while a
        // value of 3 is still sent but leaves 4 in place.
        if (longValue > appSettingsService.getInt(settingsKey, 0)) {
            editor.setInt(settingsKey, value);
        }
    }

    @Override
    public void stopListeningForUpdates() {
        // Reverses startListeningForUpdates: the base class, the gallery binder and both updaters
        // stop, and open dialogs are closed.
        super.stopListeningForUpdates();
        galleryBinder.stopListeningForUpdates();

        updateCoordinator.removeUpdater(timelineFiltersUpdater);
        updateCoordinator.removeUpdater(fastScrollerTripsUpdater);
        dismissAnyDialogs();
    }

    /**
     * Only logs the change; hiding does not stop updates here.
     */
    public void onHiddenChanged(boolean hidden) {
        Logger.debug(getClass().getName() + " onHiddenChanged: " + hidden);
    }

    /* Views **/
    @ObjectiveCName("createUploadCardBinder:")
    public CardListItemBinder createUploadCardBinder(CardListItemView uploadCardView) {
        // The card binder routes every card tap through onCardAction, which maps the card's action
        // code to a handler.
        return new CardListItemBinder(imageFetcher, this::onCardAction, uploadCardView, analytics);
    }

    /**
     * Returns the handler to run when the card is tapped, not the result of the tap. Codes 0 and
     * unknown codes get a no-op, and unknown ones are also logged.
     */
    private Consumer<CardListItemView> onCardAction(int action,
                                                    Object[] params,
                                                    int cardType,
                                                    String adIdentifier) {
        switch (action) {
            case 0:
                return Consumer.noop();
            case 1:
                // The lambda parameter named view is the tapped card view. The binder's own
                // PhotosView is reached through this.view.
                return view -> {
                    CardHelper.trackCardTypeClicked(analytics, cardType);
                    this.view.goToSettings(view);
                };
            case 3:
                return view -> {
                    CardHelper.trackCardTypeClicked(analytics, cardType);
                    this.view.goToBuyMoreStorage(view);
                };
            case 9:
                return view -> {
                    CardHelper.trackCardTypeClicked(analytics, cardType);
                    // The parameter array must hold a Long setting id and then a Boolean value.
                    // Other types throw ClassCastException when the card is tapped.
                    settingsService.storeSetting((long) params[0], (boolean) params[1])
                            .logException("Error storing setting from upload card action");
                };
            case 13:
                return view -> {
                    CardHelper.trackCardTypeClicked(analytics, cardType);
                    // The props are read when the card is tapped, not when the handler is built,
                    // so the route follows the newest remote flags. The order is uploads view
                    // first, then free-up-space, then settings.
                    boolean uploadsDestination = currBinderProps.useUploadsView;
                    analytics.uploadCardPressed(uploadsDestination);
                    if (uploadsDestination) {
                        this.view.goToUploads(view);
                    } else {
                        if (currBinderProps.isFreeupSpaceFromStatusCard) {
                            this.view.goToFreeUpSpace();
                        } else {
                            this.view.goToSettings(view);
                        }
                    }
                };
            case 15:
                return view -> {
                    CardHelper.trackCardTypeClicked(analytics, cardType);
                    this.view.fixNoPhotosPermission(view);
                };
        }
        Logger.warning("PhotosBinder doesn't support action: " + action);
        return Consumer.noop();
    }

    private void dismissAnyDialogs() {
        // Both the snackbar and any dialog are closed. Both startListeningForUpdates and
        // stopListeningForUpdates call this.
        snackbarBinder.dismiss();
        dialogDisplayer.dismiss();
    }

    /**
     * Gives other screens the same visible-file selector instance the gallery uses.
     */
    public static FileListSelector getFileListSelector() {
        return fileListSelector;
    }

    public static Selector<SparseArray<TripObject>> getVisibleFastScrollerTripsSelector() {
        return visibleFastScrollerTripsSelector;
    }

    @ObjectiveCName("setPendingScrollTargetId:")
    public void setPendingScrollTargetId(long fileId) {
        // Forwarded to the gallery binder, which owns scrolling.
        galleryBinder.setPendingScrollTargetId(fileId);
    }

    @ObjectiveCName("setPendingScrollTimestamp:")
    public void setPendingScrollTimestamp(double timestamp) {
        galleryBinder.setPendingScrollTargetTimestamp(timestamp);
    }

    /* Search interactions */

    public void removeFilter() {
        // Clears every timeline filter, not just the latest one. The back button and the FAB clear
        // button both come here.
        timelineService.deactivateAllTimelineFilters();
    }

    public boolean onBackButtonTapped() {
        // Back clears the active filters; otherwise the default back action is allowed.
        if (currBinderProps.hasActiveTimelineFilters) {
            removeFilter();
            // Returning true tells the caller the back press was used to clear filters, so the
            // screen stays open.
            analytics.backend().timelineSearchBackButtonTapped();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads currViewProps, so it expects at least one update to have run before the FAB can be
     * tapped.
     */
    public void onSearchFabTapped() {
        if (currViewProps.selectionModeActive) {
            analytics.searchFabSelectTapped();
        }
        analytics.searchFabTapped();
        analytics.backend().timelineSearchFabTap(currBinderProps.searchFaceCount, currBinderProps.searchLocationCount, currViewProps.selectionModeActive);
        // The tapped-search setting is written only when the mode is 2.
        if (currViewProps.searchButtonMode == 2) {
            appSettingsService.edit().setBoolean("userHasTappedSearch", true).apply();
        }
        view.openLip();
    }

    /**
     * Options other than 1 and 2 record nothing.
     */
    public void onSearchLipNoticeOpen(@RemoteVariable.SearchLipNoticeOption int option) {
        switch (option) {
            case 1:
                analytics.searchUpliftPopupSeen();
                analytics.backend().searchUpliftPopupOpen();
                break;
            case 2:
                // The emphasis and hint names are saved here so onSearchLipNoticeClose reports the
                // same values that were on screen.
                shownFabEmphasisForAnalytics = getCurrFabEmphasis();
                shownCloseHintForAnalytics = getCurrCloseHint();
                analytics.searchUpliftTooltipSeen();
                analytics.backend().searchUpliftTooltipOpen(shownFabEmphasisForAnalytics, shownCloseHintForAnalytics);
                break;
            default:
                break;
        }
    }

    /**
     * The tap is logged before the view hides the scroller.
     */
    public void onHideFastscrollerFabTapped() {
        analytics.backend().tapHideFastscroller();
        view.hideFastscroller();
    }

    private String getCurrFabEmphasis() {
        // A null props snapshot, config or emphasis raises a NullPointerException, which is turned
        // into null. For example, a non-2 option config has no emphasis, so the result is null.
        try {
            return currViewProps.searchLipNoticeConfig.fabEmphasis.name().toLowerCase();
        } catch (NullPointerException e) {
            return null;
        }
    }

    private String getCurrCloseHint() {
        try {
            // Follows the same rule as getCurrFabEmphasis: any missing link in the chain yields
            // null instead of a hint name.
            return currViewProps.searchLipNoticeConfig.closeHint.name().toLowerCase();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The tapped flag tells accepting the notice apart from dismissing it. For the tooltip, the
     * close event reuses the names stored when it opened.
     */
    public void onSearchLipNoticeClose(@RemoteVariable.SearchLipNoticeOption int option, boolean tapped) {
        switch (option) {
            case 1:
                if (tapped) {
                    analytics.tapSearchUpliftPopupTryNow();
                } else {
                    analytics.searchUpliftPopupDismissed();
                }
                analytics.backend().searchUpliftPopupClose(tapped);
                break;
            case 2:
                if (tapped) {
                    analytics.tapSearchUpliftTooltipFAB();
                } else {
                    analytics.searchUpliftTooltipDismissed();
                }
                analytics.backend().searchUpliftTooltipClose(tapped, shownFabEmphasisForAnalytics, shownCloseHintForAnalytics);
                break;
            default:
                break;
        }
    }

    public void openSearch() {
        // Opens the lip without any of the FAB's analytics or setting changes.
        view.openLip();
    }

    public void onSearchFabClearTapped() {
        // Logs both analytics events, then clears all filters.
        analytics.searchFabClear();
        analytics.backend().timelineSearchFabXTap();
        removeFilter();
    }

    /* Placeholder text and illustration name **/

    private static String getPlaceholderText(boolean noFilesEvenIgnoringFilter, boolean noVisibleFiles, boolean initialDownSyncComplete, boolean showUnsyncedPhotos, boolean showTipOnEmptyFavoriteFilter) {
        // The checks run in a fixed order: incomplete downsync first, then no files at all, then
        // no file matching the filter. For example, after downsync with no files and unsynced
        // photos shown, the not-yet-downsynced text is used. An empty string means files are
        // visible.
        if (!initialDownSyncComplete) {
            return CaptureStrings.getString("Photos_NotYetDownsynced");
        }
        if (noFilesEvenIgnoringFilter) {
            return showUnsyncedPhotos
                    ? CaptureStrings.getString("Photos_NotYetDownsynced")
                    : CaptureStrings.getString("Photos_EmptyMessage");
        }
        if (noVisibleFiles) {
            if (showTipOnEmptyFavoriteFilter) {
                return CaptureStrings.getString("Photos_EmptyFavoritesFilterMessage");
            } else {
                return CaptureStrings.getString("Photos_EmptyFilterMessage");
            }
        }
        return "";
    }

    /**
     * Uses initialDownSyncComplete alone: tutorial1 after the initial downsync and
     * illustration_power_connected before it.
     */
    private static String getPlaceholderIllustrationName(boolean noFilesEvenIgnoringFilter, boolean noVisibleFiles, boolean initialDownSyncComplete, boolean showUnsyncedPhotos) {
        return initialDownSyncComplete ? "tutorial1" : "illustration_power_connected";
    }

    /* Toolbar interactions **/

    public void onRecentFilterTapped() {
        // The current recents filter is passed in with the three choices, whose ids are 1, 2 and
        // 3. The choice comes back through onRecentsFilterChoice.
        dialogDisplayer.showRadioButtonMenu(
                CaptureStrings.getString("Photos_Filter_Header"),
                this::onRecentsFilterChoice,
                currBinderProps.recentsFilter,
                new DialogDisplayer.RadioItem(CaptureStrings.getString("Photos_Filter_Recent_Today"),
                        1,
                        "photos_filter_recent_today"),
                new DialogDisplayer.RadioItem(CaptureStrings.getString("Photos_Filter_Recent_7days"),
                        2,
                        "photos_filter_recent_7days"),
                new DialogDisplayer.RadioItem(CaptureStrings.getString("Photos_Filter_Recent_30days"),
                        3,
                        "photos_filter_recent_30days")
        );
    }
    private void onRecentsFilterChoice(int filter) {
        // Applies the filter at once, stores it as setting 1510 for later sessions and logs the
        // tap. A failed store is only logged.
        timelineService.applyRecentsFilter(filter);
        settingsService.storeSetting(1510L, filter)
                .logException("Error storing LAST_RECENT_FILTER_TYPE");
        analytics.backend().timelineSearchRecentFilterTap(filter);
    }

    public void onOverflowTapped() {
        // An open snackbar is dismissed before the menu appears so the two do not overlap.
        snackbarBinder.dismiss();
        // Select is passed 4 instead of 0 when the visible list has no groups, and trash likewise
        // when the remote trash flag is off.
        boolean isFiles = currBinderProps.visibleItems.groupCount() > 0;
        dialogDisplayer.showMenu(DialogDisplayer.NO_MENU_HEADER,
                this::onOverflowChoice,
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Generic_Add"), OVERFLOW_ADD_ITEMS, 3, "photos_overflow_add"),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Photos_SelectPhotos"), OVERFLOW_SELECT_ITEMS, 5, "photos_overflow_select", isFiles ? 0 : 4),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Photos_Layout"), OVERFLOW_LAYOUT, 6, "photos_overflow_layout"),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Settings_FreeUpSpaceHeaderPhone"), OVERFLOW_MORE, 23, "photos_free_up_space"),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("CaptureWeb_Trash"), OVERFLOW_TRASH, 1, "photos_overflow_trash", currBinderProps.isTrashAvailable ? 0 : 4));
    }
    /**
     * Local menu ids, mapped back in onOverflowChoice. They only need to differ from each other,
     * separately from the numeric third argument of each item.
     */
    private static final int OVERFLOW_ADD_ITEMS = 1;
    private static final int OVERFLOW_SELECT_ITEMS = 2;
    private static final int OVERFLOW_LAYOUT = 3;
    private static final int OVERFLOW_TRASH = 4;
    private static final int OVERFLOW_MORE = 5;
    /**
     * Unknown ids do nothing.
     */
    private void onOverflowChoice(int id) {
        switch (id) {
            case OVERFLOW_ADD_ITEMS:
                onAddPhotosTapped();
                break;
            case OVERFLOW_SELECT_ITEMS:
                onSelectPhotosTapped();
                break;
            case OVERFLOW_LAYOUT:
                onLayoutTapped();
                break;
            case OVERFLOW_TRASH:
                onTrashTapped();
                break;
            case OVERFLOW_MORE:
                onFreeUpSpaceTapped();
                break;
            default:
                break;
        }
    }

    private void onAddPhotosTapped() {
        // Logs the start before the add menu opens. The helper reports back through the delegate
        // callbacks.
        analytics.backend().timelineAddStart();
        addPhotosHelper.showAddPhotosMenu();
    }

    private void onSelectPhotosTapped() {
        // Activating selection mode turns selectionModeEnabledSelector on, and the next update
        // shows the selection toolbar.
        analytics.backend().timelineSelectionStart("overflow");
        stateStore.dispatch(new SelectionState.SelectionAction.Activate(0));
    }

    private void onLayoutTapped() {
        // Day has id 2 and month has id 1. These ids are stored as the layout setting, and the
        // gallery's default of 1 matches the month id.
        dialogDisplayer.showMenu(CaptureStrings.getString("Photos_Layout"), this::onLayoutChoice,
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Photos_Layout_Day"), LAYOUT_DAY, null, "photos_layout_day"),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Photos_Layout_Month"), LAYOUT_MONTH, null, "photos_layout_month"));
    }
    private static final int LAYOUT_MONTH = 1;
    private static final int LAYOUT_DAY = 2;
    private void onLayoutChoice(int id) {
        // Passes the menu id on unchanged as the new layout value.
        onLayoutChanged(id);
    }

    private void onFreeUpSpaceTapped() {
        // Logs the open, then navigates straight to free-up-space.
        analytics.backend().photosOverflowFreeUpSpaceOpen();
        this.view.goToFreeUpSpace();
    }

    private void onTrashTapped() {
        analytics.trashOpened();
        // Trash opens through the deeplink resolver instead of a direct view method, so the view
        // only runs the resolved navigation.
        Consumer<Navigator> navigatorConsumer = deeplinkResolverFactory
                .getDeeplinkResolver()
                .resolve(DeeplinkRequest.of(Destination.TRASH));
        view.performNavigation(navigatorConsumer);
    }

    public void onCancelSelectTapped() {
        // Logs the cancel, then dispatches Cancel for the same selection.
        analytics.backend().timelineSelectionCancel();
        exitSelectionMode();
    }

    /* User actions */

    public void showUndoSnackbarFor(UndoService.DeleteSet deleteSet, String message) {
        // Shows the undo snackbar at once. startListeningForUpdates also calls this for a deferred
        // pending set.
        snackbarBinder.showUndoSnackbar(deleteSet, message);
    }

    public void onShareTapped() {
        // An empty selection returns before anything is logged or opened.
        if (currBinderProps.selection.size() == 0) return;
        analytics.backend().timelineSelectionShareStart(currBinderProps.selection.size());
        // Versions 5 to 10 inclusive use the in-app share dialog, and any other version uses the
        // plain share screen. For example, 4 opens share directly and 7 opens the dialog.
        if (currBinderProps.shareDialogVersion >= 5 && currBinderProps.shareDialogVersion <= 10) {
            AsyncResult<ShareDialogBinder.ShareDialogResult> result = new AsyncResult<>();
            view.showShareDialog((AsyncResult) result);
            result.setCallback(this::onShareResult);
        } else {
            view.goToShare(currBinderProps.selection, false);
        }
    }

    private void onShareResult(ShareDialogBinder.ShareDialogResult result, Throwable exception) {
        // A failed dialog result is only logged. Selection mode stays on so the user can try
        // again.
        if (exception != null) {
            Logger.exception(exception, "Failed to share selection");
            return;
        }
        // Add-to-album results reopen the album list, whose result comes back into this same
        // method. Otherwise selection mode ends before the snackbar and album results are handled.
        if (result.toBeAddedToAlbum) {
            onToBeAddedToAlbumResult(result.toBeShared);
        } else {
            exitSelectionMode();
            if (result.copiedToClipboard) {
                snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Album_LinkCopied"));
            }
            if (result.filesAddedToAlbum != null) {
                onAlbumSelectedResult(result.filesAddedToAlbum, result.alreadyInAlbumCount, result.toBeShared);
            }
            if (result.createdAlbum != null) {
                onAlbumCreatedResult(result.createdAlbum, result.toBeShared);
            }
        }
    }

    /**
     * Sharing the new album needs both permission and a network connection. Without a connection a
     * dialog explains why. Without sharing, a snackbar offers to open the album.
     */
    private void onAlbumCreatedResult(AlbumObject album, boolean toBeShared) {
        if (toBeShared) {
            if (album.isSharingAllowed()) {
                if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
                    dialogDisplayer.showDialog(
                            CaptureStrings.getString("Generic_NoInternet"),
                            CaptureStrings.getString("Generic_ShareNoNetwork"),
                            DialogDisplayer.Button.Ok, null, null, null);
                } else {
                    view.shareAlbum(album.id);
                }
            } else {
                // A private album is never shared here, only logged.
                Logger.error("Attempted to share a private album " + album.id);
            }
        } else {
            boolean allowSharing = album.isSharingAllowed();
            String message = CaptureStrings.getString(allowSharing
                    ? "ShareDialog_Result_AlbumCreatedShared"
                    : "ShareDialog_Result_AlbumCreatedPrivate");
            String action = CaptureStrings.getString("ShareDialog_Result_ViewAlbum");
            // The prompt action runs only if the user taps it. It records the exit reason, logs,
            // marks the album-creation onboarding step done and opens the album.
            snackbarBinder.showSnackbarPrompt(message, action, () -> {
                getAnalyticsContext().set(ContextEvent.Summary.EXIT, "Create album");
                analytics.backend().timelineViewCreatedAlbum();
                AppSettingsUtil.addToSet(appSettingsService, "gamifiedOnboardingCompletions", GamifiedOnboardingBinder.Completion.ALBUM_CREATE.name());
                view.goToAlbum(album.id, allowSharing);
            });
        }
    }

    private void onToBeAddedToAlbumResult(boolean toBeShared) {
        // The callback is set before the dialog opens, so a fast result still reaches
        // onShareResult.
        AsyncResult<ShareDialogBinder.ShareDialogResult> result = new AsyncResult<>();
        result.setCallback(this::onShareResult);
        view.showAlbumListDialog(currBinderProps.selection.asList(), result, true, toBeShared);
    }

    public void onAddToAlbumTapped() {
        // Logs the selection size, then opens the album list for the selected ids with both flags
        // false.
        int selectionSize = currBinderProps.selection.size();
        analytics.backend().timelineSelectionAddToAlbumStart(selectionSize);
        AsyncResult<ShareDialogBinder.ShareDialogResult> result = new AsyncResult<>();
        result.setCallback(this::onShareResult);
        view.showAlbumListDialog(currBinderProps.selection.asList(), result, false, false);
    }

    void onAlbumSelectedResult(UndoService.AddFilesSet result, int alreadyInAlbumCount, boolean toBeShared) {
        // When sharing, a cancelled add is logged and nothing is shared. Otherwise the target
        // album is shared. When not sharing, the shared AlbumUtils handler reports the result.
        if (toBeShared) {
            if (result.isCancelled()) {
                analytics.backend().timelineSelectionAddToAlbumCancel(result.objectIds.size());
                Logger.error("No files were selected!");
            } else {
                view.shareAlbum(result.targetId);
            }
        } else {
            AlbumUtils.onAlbumSelectedResult(result, alreadyInAlbumCount, 0, stateStore, analytics, snackbarBinder, AlbumUtils.Source.TIMELINE, true);
        }
    }

    private void onSelectAllPhotosTapped() {
        long[] selection;
        // Compares counts, not members. Equal counts clear the selection, and any other count
        // selects every visible file. For example, 10 selected and 10 visible clears all, while 4
        // of 10 selects all 10.
        if (currBinderProps.selection.size() == currBinderProps.visibleItems.size()) {
            // Clear all
            selection = new long[0];
        } else {
            int visibleItemCount = currBinderProps.visibleItems.size();
            selection = new long[visibleItemCount];
            int i = 0;
            for (FileObject fileObject : currBinderProps.visibleItems) {
                selection[i++] = fileObject.id;
            }
            analytics.backend().timelineSelectionSelectAll(visibleItemCount);
        }
        // Dispatching the whole id array replaces the selection in one step.
        stateStore.dispatch(new SelectionState.SelectionAction.SetSelection(0, selection));
    }

    /* Selection interactions */

    public void onSelectionOverflowTapped() {
        // When the props have not been set yet, no menu opens.
        if (currBinderProps == null) return;

        int selectionSize = currBinderProps.selection.size();
        int localSelectionSize = currBinderProps.localSelection.size();
        int unsyncedSelectionSize = currBinderProps.unsyncedSelection.size();
        int visibleItemsSize = currBinderProps.visibleItems.size();
        // With an empty selection, every selection action gets 2 instead of 0. Select-all depends
        // only on its remote flag.
        int selectActionsHidden = (selectionSize == 0) ? 2 : 0;
        boolean allLocalItemsWithRemoteId = localSelectionSize == selectionSize;
        boolean allUnsyncedItems = unsyncedSelectionSize == selectionSize;
        boolean offlineSelection2 = false;
        // Mixed selections show neither the save nor the delete-local item. For example, 4
        // selected with 2 local and 2 unsynced hides both. 3 selected, all local, offers
        // delete-local. 3 selected with 1 local and none unsynced offers save.
        if (localSelectionSize > 0 && unsyncedSelectionSize > 0 && localSelectionSize + unsyncedSelectionSize == selectionSize) {
            offlineSelection2 = true;
        }
        dialogDisplayer.showMenu(
                DialogDisplayer.NO_MENU_HEADER,
                this::onSelectionOverflowChoice,
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Photos_AddToAlbum"), OVERFLOW_ADD_TO_ALBUM, 3, "photos_select_add_to_album", selectActionsHidden),
                (!allUnsyncedItems && !offlineSelection2) ? (allLocalItemsWithRemoteId ? new DialogDisplayer.MenuItem(CaptureStrings.getString("Slideshow_DeleteLocalPhone"), OVERFLOW_DELETE_LOCAL, 16, "photos_select_overflow_delete_local", selectActionsHidden) : new DialogDisplayer.MenuItem(CaptureStrings.getString("Generic_SaveToPhone"), OVERFLOW_SAVE_TO_PHONE, 2, "photos_select_overflow_save", selectActionsHidden)) : null,
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Generic_Share"), OVERFLOW_SHARE, 13, "photos_select_overflow_share", selectActionsHidden),
                new DialogDisplayer.MenuItem((selectionSize == visibleItemsSize) ? CaptureStrings.getString("Generic_DeselectAll") : CaptureStrings.getString("Generic_SelectAll"), OVERFLOW_SELECT_ALL, 14, "photos_select_overflow_select_all", currBinderProps.isSelectAllAvailable ? 0 : 4),
                new DialogDisplayer.DestructiveItem(CaptureStrings.getString("Photos_Delete_Selection"), OVERFLOW_DELETE, 1, "photos_select_overflow_delete", selectActionsHidden));
    }

    /**
     * Local ids for the selection menu. OVERFLOW_DELETE_LOCAL goes straight to doDeleteSelection
     * with deleteFromCapture false and deleteAssets true.
     */
    private static final int OVERFLOW_ADD_TO_ALBUM = 6;
    private static final int OVERFLOW_SAVE_TO_PHONE = 2;
    private static final int OVERFLOW_DELETE_LOCAL = 3;
    private static final int OVERFLOW_SHARE = 5;
    private static final int OVERFLOW_DELETE = 1;
    private static final int OVERFLOW_SELECT_ALL = 7;

    /**
     * Unknown ids do nothing.
     */
    private void onSelectionOverflowChoice(int id) {
        switch (id) {
            case OVERFLOW_ADD_TO_ALBUM:
                onAddToAlbumTapped();
                break;
            case OVERFLOW_SAVE_TO_PHONE:
                onSaveToPhoneSelected();
                break;
            case OVERFLOW_DELETE_LOCAL:
                doDeleteSelection(false, true);
                break;
            case OVERFLOW_SHARE:
                onShareTapped();
                break;
            case OVERFLOW_DELETE:
                onDeleteSelected();
                break;
            case OVERFLOW_SELECT_ALL:
                onSelectAllPhotosTapped();
                break;
            default:
                break;
        }
    }

    private void exitSelectionMode() {
        // Cancel ends selection mode. The next update then sets the count and the controls back.
        stateStore.dispatch(new SelectionState.SelectionAction.Cancel(0));
    }

    public void onDeleteSelectedTapped() {
        // Toolbar deletes are logged separately, then follow the same menu as the overflow delete.
        analytics.backend().timelineSelectionDeleteFromToolbar();
        onDeleteSelected();
    }


    private void onDeleteSelected() {
        // The platform name decides both the large-delete warning and whether the menu gets its
        // own cancel item.
        boolean showWarning = platformDelegate.getPlatform().equals("Android");
        int selectionSize = currBinderProps.selection.size();

        int unsyncedSelectionSize = currBinderProps.unsyncedSelection.size();
        // True when any selected file is local or unsynced. Only then is the delete-from-both item
        // offered.
        boolean unsyncedSelection = currBinderProps.localSelection.size() > 0 || currBinderProps.unsyncedSelection.size() > 0;
        dialogDisplayer.showMenu(CaptureStrings.getMaybePlural(selectionSize,
                        "Generic_DeleteOneItemHeader", "Generic_DeleteXItemsHeader"),
                choice -> {
                    // The cancel choice exits before anything is deleted.
                    if (choice == DELETE_ITEMS_CANCEL) {
                        return;
                    }
                    boolean deleteFromCapture = true;
                    boolean deleteAssets = false;
                    // On Android, 10 or more unsynced files require a second confirmation. It
                    // deletes from the library either way and also deletes the assets only when
                    // the first choice was both. For example, 12 unsynced and the capture-only
                    // choice lead to doDeleteSelection(true, false) after confirming.
                    if (unsyncedSelectionSize >= 10 && showWarning) {
                        dialogDisplayer.showDialog(CaptureStrings.getString("Generic_DeleteFromCaptureAndPhone"),
                                String.format(CaptureStrings.getString("Generic_DeleteFromCaptureAndDeviceConfirm"), unsyncedSelectionSize),
                                DialogDisplayer.Button.OkCancel,
                                CaptureStrings.getString("Generic_Delete"),
                                null,
                                () -> doDeleteSelection(true, choice == DELETE_ITEMS_BOTH));
                    } else {
                        // Both branches of this expression give true, so the library delete always
                        // happens here. Only the both choice also deletes the assets.
                        boolean deleteFromCapture2 = choice == DELETE_ITEMS_CAPTURE ? true : deleteFromCapture;
                        if (choice == DELETE_ITEMS_BOTH) {
                            deleteAssets = true;
                        }
                        doDeleteSelection(deleteFromCapture2, deleteAssets);
                    }
                },
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Generic_DeleteItem"), DELETE_ITEMS_CAPTURE, 1, "photos_delete_from_capture"),
                unsyncedSelection ? new DialogDisplayer.MenuItem(CaptureStrings.getString("Generic_DeleteFromCaptureAndPhone"), DELETE_ITEMS_BOTH, 16, "photos_delete_from_capture_and_device") : null,
                platformDelegate.getPlatform().equals("Android") ? new DialogDisplayer.MenuItem(CaptureStrings.getString("Generic_Cancel"), DELETE_ITEMS_CANCEL, 24, "photos_delete_cancel") : null);
    }

    /**
     * Menu ids for the delete choices, compared inside the menu callback above.
     */
    private static final int DELETE_ITEMS_CAPTURE = 0;
    private static final int DELETE_ITEMS_BOTH = 1;
    private static final int DELETE_ITEMS_CANCEL = 2;

    private void doDeleteSelection(boolean deleteFromCapture, boolean deleteAssets) {
        // The size is read before exitSelectionMode, so every later analytics callback reports the
        // count at the time of the delete.
        int selectionSize = currBinderProps.selection.size();
        if (deleteFromCapture) {
            analytics.backend().timelineSelectionDeleteStart(selectionSize, deleteAssets);
        } else {
            analytics.backend().timelineSelectionDeleteLocalStart(selectionSize);
        }
        UndoService.DeleteSet deleteSet;
        ImmutableList<Long> itemsToDelete = currBinderProps.selection.asList();
        // The two flags pick the undo set: both gives objects plus assets, library-only gives
        // objects, and assets-only gives assets. With both false nothing is queued and the method
        // returns while selection mode is still on.
        if (deleteFromCapture && deleteAssets) {
            deleteSet = undoService.addUndoDeleteObjectsPlusAssets(itemsToDelete);
        } else if (deleteFromCapture) {
            deleteSet = undoService.addUndoDeleteObjects(itemsToDelete);
        } else if (deleteAssets) {
            deleteSet = undoService.addUndoDeleteAssets(itemsToDelete);
        } else {
            return;
        }

        // Only the assets-only case, on platforms that need no system confirmation, waits on the
        // snackbar. Every other case commits now and logs the result when the commit completes.
        if (!platformDelegate.assetDeleteRequiresUserConfirmation() && deleteAssets && !deleteFromCapture) {
            // Local-only delete without platform confirmation can be undone from the snackbar
            deleteSet.setOnCommitListener(() -> analytics.backend().timelineSelectionDeleteLocalFinish(selectionSize));
            snackbarBinder.showUndoSnackbar(deleteSet, CaptureStrings.getString("Slideshow_LocalCopyDeletedPhone"),
                    (committed) -> {
                        if (!committed) {
                            analytics.backend().timelineSelectionDeleteLocalCancel(selectionSize);
                        }
                    });
        } else {
            // The commit runs at once, with no undo offered. Success and failure are logged under
            // the library-delete or local-delete names, depending on deleteFromCapture.
            deleteSet.commit().setCallback((result, e) -> {
                Logger.debug("bana " + result + " e: " + e);
                if (e == null) {
                    if (deleteFromCapture) {
                        analytics.backend().timelineSelectionDeleteFinish(selectionSize);
                    } else {
                        analytics.backend().timelineSelectionDeleteLocalFinish(selectionSize);
                    }
                } else {
                    if (deleteFromCapture) {
                        analytics.backend().timelineSelectionDeleteFail(selectionSize);
                    } else {
                        analytics.backend().timelineSelectionDeleteLocalFail(selectionSize);
                    }
                    Logger.exception(e, "Error committing deleteDet");
                }
            });
        }

        // Selection mode ends as soon as the delete is queued, without waiting for the commit.
        exitSelectionMode();
    }

    private void onSaveToPhoneSelected() {
        if (currBinderProps.selection.size() > 0) {
            long availableSpace = platformDelegate.getFreeSpace(platformDelegate.getDownloadFilesystemPath());
            // The selection total, including grouped secondary files, is compared with free space
            // at the download path. For example, 3 GB selected against 1 GB free shows the dialog
            // and keeps selection mode on.
            if (currBinderProps.selectionFileSize > availableSpace) {
                dialogDisplayer.showDialog(
                        CaptureStrings.getString("Photos_DownloadError_NotEnoughSpaceHeaderPhone"),
                        CaptureStrings.formatString("Photos_DownloadError_NotEnoughSpaceMessagePhone",
                                MiscUtil.createSizeStringFromBytes(currBinderProps.selectionFileSize),
                                MiscUtil.createSizeStringFromBytes(availableSpace)),
                        DialogDisplayer.Button.Ok,
                        null,
                        null,
                        null);
                return;
            }
            // Marks the files for download. A count of 0 means every file was already on the
            // device, which shows the already-local snackbar.
            timelineService.downloadFiles(currBinderProps.selection.asList())
                    .setCallback(((numEntries, throwable) -> {
                        if (throwable != null) {
                            Logger.exception(throwable, "could not mark files pending download");
                            return;
                        }
                        if (numEntries == 0) {
                            snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Sync_AlreadyLocalPhone"));
                        }
                    }));

            // Without a connection the download request still stands, and this dialog explains
            // that it cannot proceed yet.
            if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
                dialogDisplayer.showDialog(CaptureStrings.getString("Generic_NoNetwork"),
                        CaptureStrings.getString("Photos_DownloadError_NoNetworkMessage"),
                        DialogDisplayer.Button.Ok,
                        null, null, null);
            }
        }
        // Reached after a queued download or an empty selection, but not after the space check
        // fails.
        exitSelectionMode();
    }

    private AnalyticsEventContext getAnalyticsContext() {
        // Returns the same summary context that startListeningForUpdates began.
        return analytics.getContext(ContextEvent.PHOTOS_SUMMARY);
    }


    /* Misc interactions */

    @ObjectiveCName("onLayoutChanged:")
    public void onLayoutChanged(int newLayout) {
        // Setting 1251 is the one the gallery binder reads for its layout. A failed store is only
        // logged, and the change is recorded in the summary.
        settingsService.storeSetting(1251L, newLayout)
                .logException("Failed to update album layout");
        getAnalyticsContext().set(ContextEvent.PhotosSummary.LAYOUT_CHANGED, true);
    }

    public void onFastScrollerScrolled() {
        // These flags are only recorded in the summary context and are reported when it commits.
        analytics.getContext(ContextEvent.PHOTOS_SUMMARY).set(ContextEvent.PhotosSummary.DID_SCROLL_FASTSCROLLER, true);
    }

    public void onPhotosViewScrolled() {
        analytics.getContext(ContextEvent.PHOTOS_SUMMARY).set(ContextEvent.PhotosSummary.DID_SCROLL_NORMAL, true);
    }

    /* AddPhotosHelper.Delegate **/

    @Override
    public void onPrepareToAddPhotos(int numberOfAssets) {
        // Shown before the import finishes. onPhotosAdded then reports the outcome.
        snackbarBinder.showAssetAddedSnackbar(numberOfAssets);
    }

    @Override
    public void onPhotosAdded(int filesAdded, int numberOfAssets, BaseAddPhotosHelper.Source addPhotosSource) {
        // With space available, a shortfall shows the failure snackbar. Without space, the
        // no-space message shows whatever was added. For example, 5 assets with 3 added and space
        // available shows the failure snackbar, logs finish(3, source) and logs a fail.
        if (numberOfAssets > 0) {
            getAnalyticsContext().increment(ContextEvent.PhotosSummary.N_ADDED, numberOfAssets);
            if (currBinderProps.hasAvailableSpace) {
                if (filesAdded < numberOfAssets) {
                    snackbarBinder.showAssetAddedFailureSnackbar();
                }
            } else {
                String message = CaptureStrings.getString("Generic_NoSpace");
                snackbarBinder.showOkSnackbarForMessage(message);
            }
        }
        // Camera imports send an extra event when at least one file was added.
        if (filesAdded > 0 && addPhotosSource == BaseAddPhotosHelper.Source.ADD_FROM_CAMERA) {
            analytics.addFromCamera("Photos");
        }
        if (filesAdded > 0) {
            String source;
            // Sources other than camera and library are reported as other.
            switch (addPhotosSource) {
                case ADD_FROM_CAMERA: source = "camera"; break;
                case ADD_FROM_LIBRARY: source = "gallery"; break;
                default: source = "other"; break;
            }
            analytics.backend().timelineAddFinish(filesAdded, source);
        }
        if (filesAdded < numberOfAssets) {
            analytics.backend().timelineAddFail();
        }
        // Zero assets and zero files are treated as a cancel, separate from onAddPhotosCancel.
        if (numberOfAssets == 0 && filesAdded == 0) {
            analytics.backend().timelineAddCancel();
        }
    }

    @Override
    public void onAddPhotosCancel() {
        // The helper calls this when the add menu is dismissed.
        analytics.backend().timelineAddCancel();
    }

    @Override
    public SnackbarBinder getSnackbarBinder() {
        return this.snackbarBinder;
    }

    @Override
    public boolean isReadOnlyUser() {
        // Reads the store directly, not through cached props, so the answer is current even before
        // the first update.
        return stateStore.getState().settings.getSettingAsBoolean(SettingsState.USER_IS_READ_ONLY, false);
    }

    public void openBuyMoreStorageFromSeeSubscriptions() {
        analytics.backend().tapSeeSubscriptions();
        analytics.tapBuyMoreStorageFromSeeSubscriptions();
        // The navigator itself opens the buy-more-storage screen after both analytics events.
        view.performNavigation(Navigator::goToBuyMoreStorage);
    }

    /**
     * Selects both snapshots and compares them by reference with the previous context's values.
     * The runnable is returned only on the first pass or when either object changed. It pushes
     * only the fields that differ from currViewProps. When nothing changed, the coordinator's
     * no-op is returned.
     */
    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        final ViewProps viewProps = context.select(viewPropsSelector);
        final BinderProps binderProps = context.select(binderPropsSelector);
        if (context.selectPrev(this) == null ||
                viewProps != context.selectPrev(viewPropsSelector) ||
                        binderProps != context.selectPrev(binderPropsSelector)) {
            return () -> {
                // BinderProps are stored before any view call, so handlers triggered during these
                // updates already see the new selection and flags.
                currBinderProps = binderProps;
                boolean firstUpdate = currViewProps == null;
                if (firstUpdate || viewProps.isRecentFilterIconVisible != currViewProps.isRecentFilterIconVisible) {
                    view.updateRecentsFilterIconVisibility(viewProps.isRecentFilterIconVisible);
                }
                if (firstUpdate || viewProps.searchButtonMode != currViewProps.searchButtonMode) {
                    view.setSearchButtonMode(viewProps.searchButtonMode);
                }
                if (firstUpdate || !Objects.equal(viewProps.searchLipNoticeConfig, currViewProps.searchLipNoticeConfig)) {
                    view.setLipSearchNoticeConfig(viewProps.searchLipNoticeConfig);
                }
                // Update the placeholder state
                if (firstUpdate || !Objects.equal(viewProps.placeholderVisible, currViewProps.placeholderVisible)) {
                    view.setEmptyPlaceholderVisible(viewProps.placeholderVisible);
                }
                // Text and illustration are pushed only while the placeholder is visible. Changes
                // made while it is hidden still replace currViewProps, so the next comparison is
                // against the newer values.
                if (viewProps.placeholderVisible) {
                    if (firstUpdate || !Objects.equal(viewProps.placeholderText, currViewProps.placeholderText)) {
                        view.setEmptyPlaceholderText(viewProps.placeholderText);
                    }
                    if (firstUpdate || !Objects.equal(viewProps.placeholderIllustrationName, currViewProps.placeholderIllustrationName)) {
                        view.setEmptyPlaceholderIllustration(viewProps.placeholderIllustrationName);
                    }
                }
                if (firstUpdate || !Objects.equal(viewProps.resultCount, currViewProps.resultCount)) {
                    view.setResults(viewProps.resultCount);
                }
                // Update the selection state
                if (firstUpdate || !Objects.equal(viewProps.selectionModeActive, currViewProps.selectionModeActive)) {
                    view.setSelectionModeActive(viewProps.selectionModeActive);
                    // Multi-selection by drag starts only when selection mode turns on, not when
                    // it turns off.
                    if (galleryBinder.dragMultiSelectionEnabled()) {
                        if (viewProps.selectionModeActive) {
                            view.startMultiSelection();
                            analytics.backend().timelineDragMultiSelectionStart();
                        }
                    }
                }
                if (firstUpdate ||
                        !Objects.equal(viewProps.countLabel, currViewProps.countLabel) ||
                        !Objects.equal(viewProps.controlsEnabled, currViewProps.controlsEnabled)) {
                    view.setSelectionToolbarState(viewProps.countLabel, viewProps.controlsEnabled, false);
                }

                // The filter list is compared by reference. A new list with the same filters still
                // refreshes the clear control.
                if (firstUpdate || viewProps.activeTimelineFilters != currViewProps.activeTimelineFilters) {
                    view.setEnableClear(!viewProps.activeTimelineFilters.isEmpty());
                }
                if (firstUpdate || viewProps.uploadCardEntry != currViewProps.uploadCardEntry) {
                    view.setUploadStatus(viewProps.uploadCardEntry,
                            UploadCardSelector.getStatus(viewProps.uploadCardEntry),
                            UploadCardSelector.getSummaryText(viewProps.uploadCardEntry));
                }
                if (firstUpdate || viewProps.showFastscrollerHideButton != currViewProps.showFastscrollerHideButton) {
                    view.showFastscrollerHideButton(viewProps.showFastscrollerHideButton);
                }
                // The tooltip is shown on every later update where the flag is true, not only when
                // it changes. It is never shown on the first pass.
                if (!firstUpdate && viewProps.showSearchTooltip) {
                    view.showSearchTooltip(1.0);
                }
                // Assigned last, so every comparison above uses the props from before this update.
                currViewProps = viewProps;
            };
        }
        // No runnable means the coordinator has nothing to run for this binder.
        return UpdateCoordinator.noop;
    }

    public void onCastPhotoSelect(boolean openedFromLongPressMenu) {
        // The second argument is always false from this method.
        analytics.backend().chromecastSelectPhotoToCast(openedFromLongPressMenu, false);
    }

    public void onCastDisconnectionByMinicontrol() {
        analytics.backend().chromecastDisconnectToTV(DisconnectionType.MINICONTROL);
    }

    public void onCastDisconnectionByBackgrounded() {
        analytics.backend().chromecastDisconnectToTV(DisconnectionType.BACKGROUND);
    }

    /**
     * An immutable snapshot of everything the view shows. selectDerivedState compares it field by
     * field with the previous snapshot.
     */
    private static class ViewProps {
        final boolean placeholderVisible;
        final String placeholderText;
        final String placeholderIllustrationName;
        final boolean selectionModeActive;
        final String countLabel;
        final boolean controlsEnabled;
        final ImmutableList<TimelineState.TimelineFilter> activeTimelineFilters;
        final int searchButtonMode;
        final CardEntry uploadCardEntry;
        /**
         * Holds the number of visible files. It is compared with Objects.equal because it is
         * boxed.
         */
        private final Integer resultCount;
        final PhotosView.SearchLipNoticeConfig searchLipNoticeConfig;
        final boolean isRecentFilterIconVisible;
        final boolean showFastscrollerHideButton;
        final boolean showSearchTooltip;

        /**
         * searchButtonMode arrives as an Integer and is unboxed into an int, so a null value would
         * throw here.
         */
        private ViewProps(
                boolean placeholderVisible, String placeholderText, String placeholderIllustrationName,
                boolean selectionModeActive, String countLabel, boolean controlsEnabled,
                ImmutableList<TimelineState.TimelineFilter> activeTimelineFilters,
                Integer searchButtonMode, CardEntry uploadCardEntry, Integer resultCount,
                PhotosView.SearchLipNoticeConfig searchLipNoticeConfig, boolean isRecentFilterIconVisible,
                boolean showFastscrollerHideButton, boolean showSearchTooltip) {
            this.placeholderVisible = placeholderVisible;
            this.placeholderText = placeholderText;
            this.placeholderIllustrationName = placeholderIllustrationName;
            this.selectionModeActive = selectionModeActive;
            this.countLabel = countLabel;
            this.controlsEnabled = controlsEnabled;
            this.activeTimelineFilters = activeTimelineFilters;
            this.searchButtonMode = searchButtonMode;
            this.uploadCardEntry = uploadCardEntry;
            this.resultCount = resultCount;
            this.searchLipNoticeConfig = searchLipNoticeConfig;
            this.isRecentFilterIconVisible = isRecentFilterIconVisible;
            this.showFastscrollerHideButton = showFastscrollerHideButton;
            this.showSearchTooltip = showSearchTooltip;
        }
    }

    /**
     * Just for knowing something changed and updating props if it has.
     */
    private static class BinderProps {

        final @TimelineState.AssetTypeFilter int mediaTypeFilter;

        final @FileListSelector.AssetRecentFilter int recentsFilter;

        final boolean hasAvailableSpace;

        /**
         * Ids of all selected files, including those hidden by the active filter.
         */
        final ImmutableSet<Long> selection;

        @RemoteVariable.ShareDialogLayoutVersion
        private final int shareDialogVersion;

        final ImmutableSet<Long> localSelection;

        final ImmutableSet<Long> unsyncedSelection;

        final FileGrouping.Grouping visibleItems;

        /**
         * Total bytes of the selection, including grouped secondary files. onSaveToPhoneSelected
         * compares it with free space.
         */
        final Long selectionFileSize;

        private final boolean isTrashAvailable;

        private final boolean isSelectAllAvailable;

        private final boolean useUploadsView;

        private final boolean isFreeupSpaceFromStatusCard;

        private final boolean hasActiveTimelineFilters;

        private final int searchFaceCount;

        private final int searchLocationCount;

        /**
         * The initial value of currBinderProps: no selection, an empty grouping, trash and
         * select-all available, and share dialog version 0, which takes the plain share path.
         */
        public static final BinderProps none = new BinderProps(
                31,
                2,
                false,
                new SelectionInfo(ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), 0L),
                new FileGrouping.Grouping(),
                true,
                true,
                false,
                false,
                false,
                0,
                0,
                0);

        /**
         * Copies SelectionInfo's three sets and byte total into separate fields, so handlers read
         * them without another lookup.
         */
        private BinderProps(
                int mediaTypeFilter,
                int recentsFilter,
                boolean hasAvailableSpace,
                SelectionInfo selectionInfo,
                FileGrouping.Grouping visibleItems, boolean isTrashAvailable,
                boolean isSelectAllAvailable, boolean useUploadsView,
                boolean isFreeupSpaceFromStatusCard, boolean hasActiveTimelineFilters,
                int searchFaceCount, int searchLocationCount, int shareDialogVersion) {
            this.mediaTypeFilter = mediaTypeFilter;
            this.recentsFilter = recentsFilter;
            this.hasAvailableSpace = hasAvailableSpace;
            this.selection = selectionInfo.selection;
            this.shareDialogVersion = shareDialogVersion;
            this.localSelection = selectionInfo.localSelection;
            this.unsyncedSelection = selectionInfo.unsyncedSelection;
            this.visibleItems = visibleItems;
            this.selectionFileSize = selectionInfo.selectionFileSize;
            this.isTrashAvailable = isTrashAvailable;
            this.isSelectAllAvailable = isSelectAllAvailable;
            this.useUploadsView = useUploadsView;
            this.isFreeupSpaceFromStatusCard = isFreeupSpaceFromStatusCard;
            this.hasActiveTimelineFilters = hasActiveTimelineFilters;
            this.searchFaceCount = searchFaceCount;
            this.searchLocationCount = searchLocationCount;
        }
    }

    /**
     * The selection split into all ids, local ids with a remote copy, and unsynced ids, plus the
     * total size in bytes. It is built only by selectionInfoSelector and by BinderProps.none.
     */
    private static class SelectionInfo {
        public final ImmutableSet<Long> selection, localSelection, unsyncedSelection;
        public final Long selectionFileSize;

        public SelectionInfo(ImmutableSet<Long> selection, ImmutableSet<Long> localSelection,
                             ImmutableSet<Long> unsyncedSelection, Long selectionFileSize) {
            this.selection = selection;
            this.localSelection = localSelection;
            this.unsyncedSelection = unsyncedSelection;
            this.selectionFileSize = selectionFileSize;
        }
    }

    /**
     * Returns 2 on every call, whatever the state.
     */
    @Override
    public long getTargetFileCollectionId() {
        return 2L;
    }
}
