/*
 * Binds a gallery view and its fast scroller to the app's state store. The constructor chains
 * selectors into one selector that builds a ViewProps snapshot from thirteen inputs.
 * selectDerivedState compares each new snapshot with the last one, sends only the changed parts to
 * the view, and then retries any pending scroll target. Tap, long-press, section and drag handlers
 * dispatch selection actions for selectionStateIndex and read the result back through currProps.
 * The class also builds the item, header and fast scroller binders, which call back into it for
 * titles, location text, favorite state and sync state.
 */
package capture.lib.views.photos;

import capture.lib.CaptureStrings;
import capture.lib.actions.TimelineActions;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.ContextEvent;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.TripObject;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector13;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SelectionState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.FastScrollerLocationSelector;
import capture.lib.state.derived.FastScrollerSelector;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.GroupIdToItemCountSelector;
import capture.lib.state.derived.GroupingSelectionSelector;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.DateUtil;
import capture.lib.util.Identifiable;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.MultipleSelectionHelper;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class GalleryBinder extends BaseUpdatingViewBinder implements GalleryBinderFactory, FastScrollerBinderFactory {
    /**
     * Shared by the title formatters so that section and fast scroller titles do not follow the
     * device time zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Target of every scroll, refresh, preview and fast scroller call this binder makes.
     */
    private final GalleryView view;
    /**
     * When false, selecting a file replaces the selection instead of adding to it, and section
     * selection and drag multi-selection do nothing.
     */
    private final boolean allowMultipleSelection;
    private final StateStore stateStore;
    final ImageFetcher imageFetcher;
    final Analytics analytics;
    /**
     * Added to the group index only when scrolling to a timestamp: 1 on the "iOS" platform and 2
     * on every other platform.
     */
    private final int sectionIndexOffset;
    /**
     * Latest snapshot applied by the runnable from selectDerivedState. It stays null until the
     * first update runs, and each getter falls back to a default while it is null.
     */
    private ViewProps currProps;
    /**
     * Set when a long press starts selection mode, so the next onViewSelected call clears it
     * instead of toggling the file that was just selected.
     */
    private boolean isAtStartOfSelectionMode;
    private final DateFormat sectionDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
    private final DateFormat sectionMonthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    private final DateFormat mediumDateFormat =
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private final DateFormat yearTitleFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
    private final DateFormat fastscrollerMonthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    private final Calendar calendar = new GregorianCalendar();
    /**
     * One title per month, computed once with the short "MMM" format and indexed by
     * getFastScrollerMonthTitle.
     */
    private final String[] monthTitles = DateUtil.getMonthTitles(calendar, fastscrollerMonthFormat);
    /**
     * A value of -1 means no target is pending, and only values above zero are acted on. A pending
     * timestamp is served before a pending id.
     */
    private double pendingScrollTargetTimestamp = -1;
    private long pendingScrollTargetId = -1;
    /**
     * Ids covered by the current drag multi-selection. MultipleSelectionHelper returns the updated
     * set, and clearOnMultipleSelectionEnded empties it.
     */
    private Set multipleSelectedIds;
    private final MultipleSelectionHelper multipleSelectionHelper;
    /**
     * Chooses which selection slot in the store this binder reads and dispatches to.
     */
    public final int selectionStateIndex;
    /**
     * Built once in the constructor and read in selectDerivedState to get the current ViewProps.
     */
    private final Selector viewPropsSelector;
    private final ItemUploadedAnimationManager itemUploadedAnimationManager;

    /**
     * Only wires selectors together and stores the collaborators. State is read just once here,
     * for the platform, and the view receives nothing until the first selectDerivedState.
     */
    public GalleryBinder(GalleryView view,
                         Selector galleryGroupsSelector,
                         Selector itemsInContextSelector,
                         boolean allowMultipleSelection,
                         UpdateCoordinator updateCoordinator,
                         StateStore stateStore,
                         ImageFetcher imageFetcher,
                         Analytics analytics,
                         int selectionStateIndex,
                         Selector layoutVariantSelector,
                         Selector tripObjectsSelector) {
        super(updateCoordinator);
        this.view = view;
        this.allowMultipleSelection = allowMultipleSelection;
        this.stateStore = stateStore;
        this.imageFetcher = imageFetcher;
        this.analytics = analytics;
        State state = stateStore.getState();
        // Only the platform string read here decides sectionIndexOffset.
        boolean isIos = "iOS".equals(state.device.platform);
        sectionIndexOffset = isIos ? 1 : 2;
        multipleSelectedIds = new HashSet();
        multipleSelectionHelper = new MultipleSelectionHelper(stateStore, selectionStateIndex);

        // Boolean remote variable that becomes the ViewProps dragMultiSelectionEnabled flag.
        Selector multpleSelectionV2Enabled = RemoteVariableSelectors.booleanVariable(20305L);

        // Derived copy of the groups produced by reshape(7). It is used for every layout variant
        // except 1.
        Selector reshapedGalleryGroups = MappingSelector.map(galleryGroupsSelector, input -> {
            FileGrouping.Grouping groups = (FileGrouping.Grouping) input;
            return groups.reshape(7);
        });


        // Layout variant 1 uses the groups as they are, every other variant the reshaped ones
        Selector galleryGroupsForView = BooleanSelectors.conditional(
                MappingSelector.map(layoutVariantSelector, input -> ((Integer) input) == 1),
                galleryGroupsSelector, reshapedGalleryGroups);


        this.selectionStateIndex = selectionStateIndex;
        // Read twice below: once for the active flag and once for the per-group selection.
        Selector selectionState = SelectionState.selector(selectionStateIndex);

        // Year, month and day section titles are formatted in UTC. The medium date format uses
        // UTC as well, so it names the same day as the weekday.
        yearTitleFormat.setTimeZone(UTC);
        sectionMonthFormat.setTimeZone(UTC);
        sectionDayFormat.setTimeZone(UTC);
        mediumDateFormat.setTimeZone(UTC);

        // Built from the raw groups, not galleryGroupsForView, so the fast scroller tree does not
        // change with the layout variant.
        Selector fastScrollerSelector = new FastScrollerSelector(galleryGroupsSelector);
        // Sorts trips by mid time in descending order by negating the comparison. For mid times
        // 10, 30 and 20 the list becomes 30, 20, 10. The trip selectors below, including the
        // header locations, use this ordering.
        Selector sortedTripsSelector = MappingSelector.map(tripObjectsSelector, tripObjects -> {
            ArrayList<TripObject> sortedTrips = Lists.newArrayList(
                    ((SparseArray<TripObject>) tripObjects).values());
            Collections.sort(sortedTrips, (lhs, rhs) ->
                    -Double.compare(lhs.getMidTime(), rhs.getMidTime()));
            return sortedTrips;
        });
        Selector indexedTripsForFastScroller =
                new TripsForFastScrollerSelector(sortedTripsSelector, fastScrollerSelector);
        Selector fastScrollerWithlocations =
                new FastScrollerLocationSelector(fastScrollerSelector, indexedTripsForFastScroller);
        // Looks up trip locations per section key for the groups actually shown.
        // getLocationTextForGroup reads them through currProps.
        Selector locationsForHeaders =
                new LocationsForHeadersSelector(layoutVariantSelector, galleryGroupsForView, sortedTripsSelector);

        // True when there are no trips at all or when every trip has isHome set. A single trip
        // without isHome makes it false.
        Selector hasNoDisplayTrips = MappingSelector.map(tripObjectsSelector, tripObjectsObj -> {
            SparseArray tripObjects = (SparseArray) tripObjectsObj;
            if (tripObjects.size() == 0) {
                return true;
            }
            for (Object tripObj: tripObjects.values()) {
                TripObject trip = (TripObject) tripObj;
                if (!trip.isHome) {
                    return false;
                }
            }
            return true;
        });

        // not being used as of now
        MappingSelector.map(tripObjectsSelector, layoutVariantSelector, (tripObjectsObj, layoutVariantObj) -> {
            SparseArray tripObjects = (SparseArray) tripObjectsObj;
            int layoutVariant = (Integer) layoutVariantObj;
            if (layoutVariant == 2) {
                return "";
            }
            for (Object tripObj: tripObjects.values()) {
                TripObject trip = (TripObject) tripObj;
                if (trip.isHome) {
                    return trip.name;
                }
            }
            return "";
        });
        // Item counts keyed by group id, read by areMandatoryGroupPartsMissing.
        Selector groupIdToItemCountSelector = new GroupIdToItemCountSelector(itemsInContextSelector);
        // Gray-out is on when any one of the four holds: setting 1130 reads false, setting 1232
        // reads true, the user is not in the experimental group, or setting 1400 is above 20. For
        // example, a 1400 value of 21 turns it on even if the other three do not.
        Selector grayUnsyncedPhotos = BooleanSelectors.or(
            BooleanSelectors.not(SettingSelector.setting(1130L, false)),
            SettingSelector.setting(1232L, false),
            BooleanSelectors.not(ClientExperiment.NO_OVERLAY_ON_UNSYNCED_PHOTOS_FOR_NEW_USERS.isExperimentalGroupSelector),
            MappingSelector.map(SettingSelector.setting(1400L, 0), input -> input > 20)
        );

        // Combines the thirteen inputs, in the order listed, into one ViewProps. The layout comes
        // from setting 1251 with a default of 1. selectDerivedState compares the returned instance
        // by reference, so an unchanged result must come back as the same object to skip an
        // update.
        viewPropsSelector = new MappingSelector13<Integer, FileGrouping.Grouping, FastScrollerSelector.FastScrollerNode,
                FastScrollerLocationSelector.FastScrollerLocationNode, Boolean, GroupingSelectionSelector.Selection, List, SparseArray, HashMap, Boolean, SparseArray, Boolean, Boolean,
                ViewProps>(
                SettingSelector.setting(1251L, 1),
                galleryGroupsForView,
                fastScrollerSelector,
                fastScrollerWithlocations,
                MappingSelector.map(selectionState, state2 -> ((SelectionState) state2).active),
                GroupingSelectionSelector.selectionSelector(galleryGroupsForView, selectionStateIndex),
                indexedTripsForFastScroller,
                locationsForHeaders,
                groupIdToItemCountSelector,
                hasNoDisplayTrips,
                TimelineState.favoriteReactionsSelector,
                grayUnsyncedPhotos,
                multpleSelectionV2Enabled) {
            @Override
            public ViewProps map(Integer layout,
                                 FileGrouping.Grouping galleryGroups,
                                 FastScrollerSelector.FastScrollerNode fastScrollerRootNode,
                                 FastScrollerLocationSelector.FastScrollerLocationNode fastScrollerLocationRootNode,
                                 Boolean selectModeActive,
                                 GroupingSelectionSelector.Selection selection,
                                 List indexedTripsForFastScroller,
                                 SparseArray sectionLocations,
                                 HashMap nonMasterGroupItemCountMap,
                                 Boolean hasNoDisplayTrips,
                                 SparseArray favoriteReactions,
                                 Boolean grayUnsyncedPhotos,
                                 Boolean dragMultiSelectionEnabled) {
                // Arguments are passed in the same order as the ViewProps constructor parameters,
                // and the two Boolean flags are unboxed there.
                return new ViewProps(layout, galleryGroups, fastScrollerRootNode, fastScrollerLocationRootNode, selectModeActive,
                        selection, indexedTripsForFastScroller, sectionLocations, nonMasterGroupItemCountMap, hasNoDisplayTrips,
                        favoriteReactions, grayUnsyncedPhotos, dragMultiSelectionEnabled);
            }
        };
        // Tracks unsynced file ids for the sync animation queries further down.
        itemUploadedAnimationManager = new ItemUploadedAnimationManager();
    }

    /**
     * Collects the distinct non-empty trip names for the group's section key and formats them by
     * count. For example, Paris, "", Paris, Rome and Oslo reduce to Paris, Rome and Oslo. With
     * three names the default case passes "Paris, Rome" to the Photos_Header_AndMore string, and
     * with exactly two the result is "Paris <Generic_And> Rome".
     */
    String getLocationTextForGroup(FileGrouping.Group group) {
        if (currProps == null || currProps.sectionLocations == null) {
            return "";
        }
        List<TripObject> sectionLocations = (List<TripObject>) currProps.sectionLocations.get(group.key);
        if (sectionLocations == null || sectionLocations.isEmpty()) {
            return "";
        }
        List<String> uniqueLocations = new ArrayList<>();
        for (TripObject sectionLocation : sectionLocations) {
            // A list is used instead of a set so the first-seen order is kept, which decides which
            // two names appear in the header.
            if (!sectionLocation.name.equals("") && !uniqueLocations.contains(sectionLocation.name)) {
                uniqueLocations.add(sectionLocation.name);
            }
        }
        switch (uniqueLocations.size()) {
            case 0:
                return "";
            case 1:
                return uniqueLocations.get(0);
            case 2:
                return uniqueLocations.get(0) + " " + CaptureStrings.getString("Generic_And") + " " + uniqueLocations.get(1);
            default:
                return CaptureStrings.formatString("Photos_Header_AndMore", uniqueLocations.get(0) + ", " + uniqueLocations.get(1));
        }
    }

    /**
     * Group types 0 and 3 never count as missing parts. For any other type, parts are missing
     * until props exist and the count map holds a non-zero count for the file's group id. A null
     * count and a count of 0 are treated the same.
     */
    public boolean areMandatoryGroupPartsMissing(FileObject fileObject) {
        int groupType = fileObject.getGroupType();
        if (groupType == 0 || groupType == 3) {
            return false;
        }
        if (currProps == null) {
            return true;
        }
        Integer partsPresent = (Integer) currProps.nonMasterGroupItemCountMap.get(fileObject.getGroupId());
        if (partsPresent == null || partsPresent == 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the target and tries right away. If the groups are not loaded yet, the target stays
     * pending and the next update retries it.
     */
    void setPendingScrollTargetId(long fileObjectId) {
        pendingScrollTargetId = fileObjectId;
        maybeScrollToTarget();
    }

    void setPendingScrollTargetTimestamp(double timestamp) {
        pendingScrollTargetTimestamp = timestamp;
        maybeScrollToTarget();
    }

    /**
     * Does nothing without props or with zero groups, leaving the target pending. A pending
     * timestamp blocks the id scroll until the timestamp has been served.
     */
    private void maybeScrollToTarget() {
        if (currProps == null || currProps.galleryGroups.groupCount() == 0) {
            return;
        }
        if (pendingScrollTargetTimestamp > 0) {
            maybeScrollToTimestamp();
        } else if (pendingScrollTargetId > 0) {
            maybeScrollToId();
        }
    }

    /**
     * Finds the first group whose last item is at or before the target, then the first item in
     * that group at or before it. For a target of 100, group 0 ending at 150 is skipped. Group 1
     * holding 120, 90 and 80 matches, and the view scrolls to group 1 plus the offset, item 1. If
     * no item matches, the target stays pending.
     */
    private void maybeScrollToTimestamp() {
        for (int i = 0; i < currProps.galleryGroups.groupCount(); i++) {
            ArrayList<FileObject> fileObjects = (ArrayList<FileObject>) currProps.galleryGroups.groupAtIndex(i);
            int maxIndex = Math.max(0, fileObjects.size() - 1);
            // Only the last item is checked before scanning the group, which skips groups that end
            // after the target.
            if (fileObjects.get(maxIndex).getTimeStamp() <= pendingScrollTargetTimestamp) {
                for (int j = 0; j < fileObjects.size(); j++) {
                    FileObject fileObject = fileObjects.get(j);
                    if (fileObject.getTimeStamp() <= pendingScrollTargetTimestamp) {
                        view.scrollToIndex(i + sectionIndexOffset, j, false);
                        pendingScrollTargetTimestamp = -1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Scans every group for an item whose id equals the target and scrolls there with animation.
     * This path adds no section offset. If the id is never found, it stays pending.
     */
    private void maybeScrollToId() {
        for (int i = 0; i < currProps.galleryGroups.groupCount(); i++) {
            ArrayList<FileObject> files = (ArrayList<FileObject>) currProps.galleryGroups.groupAtIndex(i);
            for (int j = 0; j < files.size(); j++) {
                FileObject item = files.get(j);
                if (item.id == pendingScrollTargetId) {
                    view.scrollToIndex(i, j, true);
                    pendingScrollTargetId = -1;
                    return;
                }
            }
        }
    }

    @Override
    public Runnable selectDerivedState(SelectorContext c) {
        // A previous value for this binder combined with the same props instance means nothing
        // changed, so the no-op runnable is returned and the view is not touched.
        final ViewProps newProps = (ViewProps) c.select(viewPropsSelector);
        if (c.selectPrev(this) != null && newProps == c.selectPrev(viewPropsSelector)) {
            return UpdateCoordinator.noop;
        }

        // The diff runs in the returned runnable, so currProps changes only when the coordinator
        // runs it, not during selection.
        return () -> {
            ViewProps prevProps = currProps;
            boolean first = prevProps == null;
            currProps = newProps;

            boolean shouldRedrawItems = false;

            // The first run has no previous props, so every check below passes and the view is
            // fully initialized.
            if (first || newProps.selectModeActive != prevProps.selectModeActive) {
                shouldRedrawItems = true;
            }
            if (first || !Objects.equal(newProps.selection, prevProps.selection)) {
                shouldRedrawItems = true;
            }
            final boolean locationsChanged = first || !Objects.equal(newProps.sectionLocations, prevProps.sectionLocations);
            if (locationsChanged) {
                shouldRedrawItems = true;
            }
            // By operator precedence, the first run always sets the root node. Later runs set it
            // only when the node changed and the new node is non-null.
            if (first || !Objects.equal(newProps.fastScrollerLocationRootNode, prevProps.fastScrollerLocationRootNode) && newProps.fastScrollerLocationRootNode != null) {
                view.setFastScrollerRootNode(newProps.fastScrollerLocationRootNode);
            }

            // The groups and the layout are sent together, so a layout change alone still resets
            // the groups in the view.
            if (first || !Objects.equal(newProps.galleryGroups, prevProps.galleryGroups) || newProps.layout != prevProps.layout) {
                view.setGalleryGroups(newProps.galleryGroups, newProps.layout);
                shouldRedrawItems = true;
            }
            if (first || !Objects.equal(newProps.indexedTripsForFastScroller, prevProps.indexedTripsForFastScroller)) {
                view.setTripListsByYearIndex(newProps.indexedTripsForFastScroller);
            }
            if (first || !Objects.equal(newProps.nonMasterGroupItemCountMap, prevProps.nonMasterGroupItemCountMap)) {
                shouldRedrawItems = true;
            }
            if (first || !Objects.equal(newProps.favoriteReactions, prevProps.favoriteReactions)) {
                shouldRedrawItems = true;
            }
            // Several changes lead to at most one refresh per update.
            if (shouldRedrawItems) {
                view.refreshItems();
            }
            // Runs after the new groups are in place, so a target set before the data arrived can
            // now be reached.
            maybeScrollToTarget();
        };
    }

    /**
     * In single-selection mode SetSelection replaces any earlier selection with this one file,
     * while multiple selection adds it.
     */
    public void selectFile(long fileId) {
        stateStore.dispatch(allowMultipleSelection ?
                new SelectionState.SelectionAction.Add(selectionStateIndex, fileId) :
                new SelectionState.SelectionAction.SetSelection(selectionStateIndex, fileId));
    }

    /**
     * Does nothing outside select mode. Membership is read from currProps, so it reflects the last
     * applied snapshot.
     */
    private void toggleSelection(long fileId) {
        if (currProps != null && currProps.selectModeActive) {
            if (isSelected(fileId)) {
                stateStore.dispatch(new SelectionState.SelectionAction.Remove(selectionStateIndex, fileId));
            } else {
                stateStore.dispatch(allowMultipleSelection ?
                        new SelectionState.SelectionAction.Add(selectionStateIndex, fileId) :
                        new SelectionState.SelectionAction.SetSelection(selectionStateIndex, fileId));
            }
        }
    }

    /**
     * In select mode, the first call after a long press only clears isAtStartOfSelectionMode.
     * Later calls toggle the file. Either way drag multi-selection ends and its finish is logged.
     * Outside select mode the image opens.
     */
    void onViewSelected(long fileId) {
        if (currProps != null && currProps.selectModeActive) {
            if (isAtStartOfSelectionMode) {
                isAtStartOfSelectionMode = false;
            } else {
                toggleSelection(fileId);
            }
            view.endMultiSelection();
            analytics.backend().timelineDragMultiSelectionFinish();
        } else {
            view.openImageWithId(fileId);
        }
    }

    protected boolean dragMultiSelectionEnabled() {
        if (currProps == null) {
            return false;
        }
        return currProps.dragMultiSelectionEnabled;
    }

    /**
     * With drag enabled in select mode, a long press on a selected file previews it and an
     * unselected file is toggled and starts a drag. Both return early. Otherwise a long press
     * outside select mode activates selection, selects the file and sets isAtStartOfSelectionMode.
     * Only that path reaches the DID_LONG_PRESS_TO_SELECT context flag.
     */
    void onViewLongPressed(long fileId) {
        analytics.photoDidLongPress();
        if (dragMultiSelectionEnabled()) {
            if (isSelectModeActive()) {
                if (isSelected(fileId)) {
                    view.previewImageWithId(fileId);
                    analytics.backend().timelineSelectionPreview();
                    return;
                } else {
                    toggleSelection(fileId);
                    view.startMultiSelection();
                    analytics.backend().timelineDragMultiSelectionStart();
                    return;
                }
            } else {
                // Activation is dispatched before the file is selected, so the selection goes into
                // an active selection state.
                stateStore.dispatch(new SelectionState.SelectionAction.Activate(selectionStateIndex));
                // The selection-start event is logged only for the photos view.
                if (view instanceof PhotosView) {
                    analytics.backend().timelineSelectionStart("long_press");
                }
                selectFile(fileId);
                isAtStartOfSelectionMode = true;
            }
        } else {
            if (isSelectModeActive()) {
                view.previewImageWithId(fileId);
                analytics.backend().timelineSelectionPreview();
                return;
            }
            stateStore.dispatch(new SelectionState.SelectionAction.Activate(selectionStateIndex));
            if (view instanceof PhotosView) {
                analytics.backend().timelineSelectionStart("long_press");
            }
            selectFile(fileId);
            isAtStartOfSelectionMode = true;
        }
        analytics.getContext(ContextEvent.PHOTOS_SUMMARY).set(ContextEvent.PhotosSummary.DID_LONG_PRESS_TO_SELECT, true);
    }

    /**
     * Checks the ids of the last applied snapshot, and returns false before the first update.
     */
    boolean isSelected(long fileId) {
        return currProps != null && currProps.selection.ids.contains(fileId);
    }

    boolean isSelectModeActive() {
        return currProps != null && currProps.selectModeActive;
    }

    boolean isSectionSelectModeActive() {
        return currProps != null && currProps.selectModeActive && allowMultipleSelection;
    }

    /**
     * sectionIndex is matched against group keys, not positions. All ids in the section are added
     * or removed in one dispatch.
     */
    void setSectionSelected(int sectionIndex, boolean selected) {
        if (currProps != null && allowMultipleSelection) {
            ArrayList<Identifiable> items = getEntriesForSectionKey(sectionIndex);
            if (items != null) {
                // Lists.transform gives a lazy view of the ids, and Longs.toArray copies it into
                // the array that the action carries.
                long[] fileIds = Longs.toArray(Lists.transform(items, Identifiable::getId));
                stateStore.dispatch(selected ?
                        new SelectionState.SelectionAction.Add(selectionStateIndex, fileIds) :
                        new SelectionState.SelectionAction.Remove(selectionStateIndex, fileIds));
            }
        }
    }

    /**
     * The helper gets the current set and returns the one to keep, which replaces the field.
     */
    public void selectedOnMultipleSelection(long[] ids) {
        if (currProps != null && allowMultipleSelection) {
            multipleSelectedIds = multipleSelectionHelper.selectedOnMultipleSelection(ids, multipleSelectedIds);
        }
    }

    /**
     * Clears the set in place and logs the drag finish, but leaves the store's selection
     * unchanged.
     */
    public void clearOnMultipleSelectionEnded() {
        multipleSelectedIds.clear();
        analytics.backend().timelineDragMultiSelectionFinish();
    }

    /**
     * Returns the group object itself, which is an ArrayList of entries, or null when props are
     * missing or no group has the key.
     */
    private ArrayList getEntriesForSectionKey(int sectionKey) {
        if (currProps == null) {
            return null;
        }
        for (FileGrouping.Group group : currProps.galleryGroups.iterGroups()) {
            if (group.key == sectionKey) {
                return group;
            }
        }
        return null;
    }

    /**
     * Looks the key up in the group keys of the current selection.
     */
    boolean isSectionSelected(int sectionIndex) {
        if (currProps == null) {
            return false;
        }
        return currProps.selection.groupKeys.contains(sectionIndex);
    }

    /**
     * Defaults to true until the first snapshot is applied.
     */
    public boolean hasNoDisplayTrips() {
        if (currProps == null) {
            return true;
        }
        return currProps.hasNoDisplayTrips;
    }

    @Override
    public GalleryItemBinder createItemBinder(GalleryItemView view) {
        if (view instanceof VideoGalleryItemView) {
            return new GalleryItemBinder.Video((VideoGalleryItemView) view, this);
        }
        return new GalleryItemBinder(view, this);
    }

    @Override
    public GalleryHeaderBinder createHeaderBinder(GalleryHeaderView view) {
        return new GalleryHeaderBinder(view, this);
    }

    @Override
    public FastScrollerItemBinder createItemBinder(FastScrollerItemView view) {
        return new FastScrollerItemBinder(view, this);
    }

    @Override
    public FastScrollerHeaderBinder createHeaderBinder(FastScrollerHeaderView view) {
        return new FastScrollerHeaderBinder(view, this);
    }

    @Override
    public FastScrollerLocationBinder createLocationBinder(FastScrollerLocationView view) {
        return new FastScrollerLocationBinder(view, this);
    }

    /**
     * Indexes the month titles computed once in the field initializer. An index outside that array
     * throws.
     */
    String getFastScrollerMonthTitle(int monthIndex) {
        return monthTitles[monthIndex];
    }

    /**
     * Sets only the year on the shared calendar and formats it with the UTC year format.
     */
    String getFastScrollerYearTitle(int year) {
        calendar.set(Calendar.YEAR, year);
        return yearTitleFormat.format(calendar.getTime());
    }

    /**
     * Converts the raw timestamp with TimeUtil, formats month and year in UTC, and converts the
     * text to sentence case.
     */
    String getGalleryMonthTitle(double rawTimestamp) {
        long timestamp = TimeUtil.timeInMillis(rawTimestamp);
        return MiscUtil.toSentenceCase(sectionMonthFormat.format(new Date(timestamp)));
    }

    /**
     * Joins the weekday name and the medium date, then converts the whole string to sentence case.
     */
    String getGalleryDayTitle(double rawTimestamp) {
        long timestamp = TimeUtil.timeInMillis(rawTimestamp);
        Date date = new Date(timestamp);
        String dayTitle = sectionDayFormat.format(date) + " " +
                mediumDateFormat.format(date);
        return MiscUtil.toSentenceCase(dayTitle);
    }

    /**
     * The lambda reads currProps when it runs, not when this method is called. Any error inside it
     * is logged in maybeTrackFastscrollerLocationsSeen. Visibility is dispatched to the store
     * after the open or close event is logged.
     */
    public void onFastScrollerShownChanged(boolean shown, boolean savedPreference) {
        if (shown) {
            analytics.runAsync(() -> maybeTrackFastscrollerLocationsSeen(currProps, analytics)).ignore();
            analytics.backend().timelineFastscrollerOpen(savedPreference);
        } else {
            analytics.backend().timelineFastscrollerClose(savedPreference);
        }
        stateStore.dispatch(new TimelineActions.SetFastScrollerVisible(shown));
    }

    /**
     * Logs the tap and how far back the jump goes. For example, month 11 of the previous year seen
     * from month 2 of this year gives 1 × 12 + 2 − 11 = 3 months.
     */
    void onFastScrollerItemClicked(FastScrollerLocationSelector.FastScrollerLocationNode node) {
        analytics.photoFastscrollerSectionTapped();
        final boolean isLocationEntry = node.isLocationNode();
        if (isLocationEntry) {
            analytics.photoFastscrollerSectionTapped("Location");
            analytics.fastscrollerV2WithLocationsUsed();
        } else {
            analytics.photoFastscrollerSectionTapped("Month");
        }
        int yearMonthKey = node.parseKeyToYearMonthKey();
        int selectedYear = FileGrouping.getYearFromKey(yearMonthKey);
        int selectedMonth = FileGrouping.getMonthFromKey(yearMonthKey);
        // The current time is turned into a year-month key so it can be split the same way as the
        // node's key.
        int todayKey = FileGrouping.unixTimeToKey(TimeUtil.currentTimeInSecondsAsLong(), 3);
        int year = FileGrouping.getYearFromKey(todayKey);
        int month = FileGrouping.getMonthFromKey(todayKey);
        int monthsFromLast = (year - selectedYear) * 12 + month - selectedMonth;
        analytics.backend().timelineFastscrollerJump(isLocationEntry, monthsFromLast);
    }

    /**
     * True when at least one per-year trip array is non-empty. It is false for null props or a
     * null list.
     */
    private static boolean hasLocations(ViewProps props) {
        if (props != null && props.indexedTripsForFastScroller != null) {
            for (SparseArray<TripObject> locations : (List<SparseArray<TripObject>>) props.indexedTripsForFastScroller) {
                if (!locations.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns Void so it fits the async analytics call. Exceptions are caught and logged, so they
     * never reach the async runner.
     */
    private static Void maybeTrackFastscrollerLocationsSeen(ViewProps props, Analytics analytics) {
        try {
            if (hasLocations(props)) {
                analytics.fastscrollerV2WithLocationsSeen();
            }
        } catch (Exception e) {
            Logger.exception(e, "Error tracking fastscroller locations seen");
        }
        return null;
    }

    /**
     * Counts month nodes across all years in iteration order and returns the position of the first
     * matching key. With years of 3 and 2 months, the second month of the second year gives 4. It
     * returns -1 without props or when no month matches.
     */
    public int getMonthIndexForYearMonthKey(int targetYearMonthKey) {
        if (currProps == null) {
            return -1;
        }
        int monthIndex = 0;
        for (FastScrollerSelector.FastScrollerNode yearNode : currProps.fastScrollerRootNode) {
            for (FastScrollerSelector.FastScrollerNode monthNode : yearNode) {
                int yearMonthKey = monthNode.key;
                if (targetYearMonthKey == yearMonthKey) {
                    return monthIndex;
                }
                monthIndex++;
            }
        }
        return -1;
    }

    /**
     * Defaults to graying before the first snapshot arrives.
     */
    public boolean grayUnsyncedPhotos() {
        if (currProps == null) {
            return true;
        }
        return currProps.grayUnsyncedPhotos;
    }

    public void registerUnsynced(long fileId) {
        itemUploadedAnimationManager.registerUnsynced(fileId);
    }

    /**
     * The answer comes from the animation manager, which gets its ids from registerUnsynced.
     */
    public boolean shouldRunAnimationForSyncedItem(long fileId) {
        return itemUploadedAnimationManager.shouldRunAnimationForSyncedItem(fileId);
    }

    /**
     * A file counts as favorite when favoriteReactions has any entry for its id.
     */
    public boolean isItemFavorite(long fileId) {
        return currProps != null && currProps.favoriteReactions.get(fileId) != null;
    }

    /**
     * Logs the tap before asking the view to hide the fast scroller.
     */
    public void onHideFastscrollerFabTapped() {
        analytics.backend().tapHideFastscroller();
        view.hideFastscroller();
    }

    /**
     * Snapshot of everything the view needs from one selector pass. It is replaced as a whole on
     * each update, and selectDerivedState diffs it field by field against the previous one.
     */
    private static class ViewProps {
        final int layout;
        final FileGrouping.Grouping galleryGroups;
        final FastScrollerSelector.FastScrollerNode fastScrollerRootNode;
        final FastScrollerLocationSelector.FastScrollerLocationNode fastScrollerLocationRootNode;
        final Boolean selectModeActive;
        final GroupingSelectionSelector.Selection selection;
        final List indexedTripsForFastScroller;
        final SparseArray sectionLocations;
        /**
         * Item counts keyed by group id, read by areMandatoryGroupPartsMissing.
         */
        final HashMap nonMasterGroupItemCountMap;
        final Boolean hasNoDisplayTrips;
        final SparseArray favoriteReactions;
        /**
         * The gray-out flag and the drag multi-selection flag are stored as primitives, so the
         * constructor unboxes them and a null input would throw there.
         */
        final boolean grayUnsyncedPhotos;
        final boolean dragMultiSelectionEnabled;

        private ViewProps(int layout,
                          FileGrouping.Grouping galleryGroups,
                          FastScrollerSelector.FastScrollerNode fastScrollerRootNode,
                          FastScrollerLocationSelector.FastScrollerLocationNode fastScrollerLocationRootNode,
                          Boolean selectModeActive,
                          GroupingSelectionSelector.Selection selection,
                          List indexedTripsForFastScroller,
                          SparseArray sectionLocations,
                          HashMap nonMasterGroupItemCountMap,
                          Boolean hasNoDisplayTrips,
                          SparseArray favoriteReactions,
                          Boolean grayUnsyncedPhotos,
                          Boolean dragMultiSelectionEnabled) {
            this.layout = layout;
            this.galleryGroups = galleryGroups;
            this.fastScrollerRootNode = fastScrollerRootNode;
            this.fastScrollerLocationRootNode = fastScrollerLocationRootNode;
            this.selectModeActive = selectModeActive;
            this.selection = selection;
            this.indexedTripsForFastScroller = indexedTripsForFastScroller;
            this.sectionLocations = sectionLocations;
            this.nonMasterGroupItemCountMap = nonMasterGroupItemCountMap;
            this.hasNoDisplayTrips = hasNoDisplayTrips;
            this.favoriteReactions = favoriteReactions;
            this.grayUnsyncedPhotos = grayUnsyncedPhotos;
            this.dragMultiSelectionEnabled = dragMultiSelectionEnabled;
        }
    }
}
