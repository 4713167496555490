/*
 * Selects the filter items of one category (quick, face or location, chosen by filterType) from
 * the state store, pushes them to the view, and turns taps on those items into timeline filter
 * changes. The constructor fixes the item selector. selectDerivedState hands the coordinator a
 * runnable that replaces the view's items, or a no-op when nothing changed. A tap goes one of two
 * ways, chosen by item.assetType: face and location items rebuild the active filter list and send
 * it to the timeline service behind a cancellable progress dialog, while media-type items toggle
 * the media type filter. Both paths report combined-filter analytics, and the face grouping
 * consent buttons are handled here too.
 */
package capture.lib.views.photos.filter;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.services.SettingsService;
import capture.lib.services.TimelineService;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.util.DataProtectionUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.UpdatingViewBinder;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Serves as the delegate and binder factory for its own item views, so clicks and UUID lookups
 * from every FilterItemBinder it creates come back to this instance.
 */
public class SingleFilterBinder extends BaseUpdatingViewBinder implements FilterItemBinder.Delegate, FilterItemView.BinderFactory, UpdatingViewBinder {

    /**
     * Holds the consent flag as one object so selectDerivedState can compare it against the
     * previous selection by reference; a freshly built instance counts as a change.
     */
    static class ViewProps {

        public final Boolean shouldAskForFaceGroupingConsent;

        ViewProps(Boolean shouldAskForFaceGroupingConsent) {
            this.shouldAskForFaceGroupingConsent = shouldAskForFaceGroupingConsent;
        }
    }

    /**
     * Reduces the whole settings state to the single face grouping consent flag.
     */
    private final static Selector shouldAskForFaceGroupingConsentSelector = MappingSelector.map(
            SettingsState.selector,
            settingsState -> settingsState.shouldAskForFacialGroupingConsent()
    );

    /**
     * Wraps the consent flag in ViewProps; the untyped map casts to Boolean and delegates to the
     * typed overload.
     */
    private final static Selector viewPropsSelector = new MappingSelector(shouldAskForFaceGroupingConsentSelector) {

        @Override
        public Object map(Object o) {
            return map((Boolean) o);
        }

        public ViewProps map(Boolean aBoolean) {
            return new ViewProps(aBoolean);
        }
    };


    private final SingleFilterView view;
    private final int filterType;
    private final boolean forSortedGridView;
    private final ImageFetcher imageFetcher;
    private final ObjectStore objectStore;
    private final TimelineService timelineService;
    private final Analytics analytics;
    private final DialogDisplayer dialogDisplayer;
    private final PlatformDelegate platformDelegate;
    private final StateStore stateStore;
    private final SettingsService settingsService;
    private final ApiClientFactory apiClientFactory;
    private final Executor threadPoolExecutor;
    private final Selector itemSelector;

    /**
     * The selector is fixed here and never changes. Quick filters combined with the sorted grid,
     * or a filterType other than 1, 2 or 4, throw RuntimeException, so a bad configuration fails
     * at construction rather than at the first update.
     */
    public SingleFilterBinder(SingleFilterView view, int filterType, boolean forSortedGridView, UpdateCoordinator updateCoordinator, ImageFetcher imageFetcher, ObjectStore objectStore, TimelineService timelineService, Analytics analytics, DialogDisplayer dialogDisplayer, PlatformDelegate platformDelegate, StateStore stateStore, SettingsService settingsService, ApiClientFactory apiClientFactory, Executor threadPoolExecutor) {
        super(updateCoordinator);
        this.view = view;
        this.filterType = filterType;
        this.forSortedGridView = forSortedGridView;
        this.imageFetcher = imageFetcher;
        this.objectStore = objectStore;
        this.timelineService = timelineService;
        this.analytics = analytics;
        this.dialogDisplayer = dialogDisplayer;
        this.platformDelegate = platformDelegate;
        this.stateStore = stateStore;
        this.settingsService = settingsService;
        this.apiClientFactory = apiClientFactory;
        this.threadPoolExecutor = threadPoolExecutor;

        // 1 = quick filter, 2 = face filter, 4 = location filter
        if (forSortedGridView && filterType == 1)
            throw new RuntimeException("Sorted grid view not supported for quick filters!");

        switch (filterType) {
            case 1:
                itemSelector = FilterSelectors.quickFiltersSelector;
                break;
            case 2:
                itemSelector = FilterSelectors.faceFiltersSelector;
                break;
            case 4:
                // The sorted grid view lists all locations, while the strip uses the other
                // location selector.
                itemSelector = forSortedGridView ? FilterSelectors.allLocationFiltersSelector : FilterSelectors.locationFiltersSelector;
                break;
            default:
                throw new RuntimeException("SingleFilterBinder created for view without valid FilterType!");
        }
    }

    /**
     * On the first update selectPrev(this) is null, so items are always pushed once. After that
     * the view is touched only when the props object or the item list differs from the previous
     * selection.
     */
    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        ViewProps viewProps = (ViewProps) selectorContext.select(viewPropsSelector);

        ImmutableList<FilterItem> items = (ImmutableList<FilterItem>) selectorContext.select(itemSelector);

        // When neither the props nor the items changed since the previous update, keep the current list.
        if (selectorContext.selectPrev(this) != null && viewProps == selectorContext.selectPrev(viewPropsSelector)
                && selectorContext.select(itemSelector).equals(selectorContext.selectPrev(itemSelector)))
            return UpdateCoordinator.noop;

        // The list captured above is applied when the coordinator runs the returned runnable, not
        // during selection.
        return () -> view.setItems(items);
    }

    @Override
    public FilterItemBinder createItemBinder(FilterItemView view) {

        return new FilterItemBinder(view, this, imageFetcher, timelineService);
    }

    /**
     * The lookup runs on the object store's executor. When no stored object has that remote id,
     * the task throws RuntimeException instead of returning an id.
     */
    @Override
    public AsyncResult<Long> getFileIdFromUUID(UUID uuid) {

        return objectStore.runOnExecutor(() -> {
            StoredObject obj = objectStore.getObjectByRemoteId(uuid);

            if (obj == null)
                throw new RuntimeException("Could not find object for uuid " + uuid);

            return obj.id;
        }, "translate object UUID to long ID");
    }

    @Override
    public void onFilterItemClicked(FilterItem item) {

        // A null item is ignored before any analytics event is sent. An assetType of -1 marks a
        // face or location item; any other value is a media type.
        if (item == null)
            return;
        analytics.searchLipSelectFilter();
        if (item.assetType == -1) {
            onMetadataFilterClicked(item);
        } else {
            onAssetTypeFilterClicked(item);
        }
    }

    private void onMetadataFilterClicked(FilterItem item) {

        view.setPreserveTimestamp();
        SelectorContext selectorContext = updateCoordinator.createActiveSelectorContext();

        // This snapshot of active filters is the base that the new list is built from.
        ImmutableList<TimelineState.TimelineFilter> activeFilters = selectorContext.select(TimelineState.activeTimelineFiltersSelector);

        // With no network, a dialog is shown and the filters stay unchanged, although the generic
        // select event was already logged.
        if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
            String noConnectionsMessage = CaptureStrings.getString("Generic_NoNetwork");
            String connectionDialogTitle = CaptureStrings.getString("Error_Connection");
            dialogDisplayer.showDialog(noConnectionsMessage, connectionDialogTitle, DialogDisplayer.Button.Ok, null, null, null);
            return;
        }

        // An item that has a locationId becomes a location filter; otherwise it is a face filter
        // keyed by centerFaceId.
        boolean isLocationFilter = item.locationId != null;

        TimelineState.TimelineFilter updatedFilter = isLocationFilter
                ? new TimelineState.TimelineFilter(item.locationId, item.name)
                : new TimelineState.TimelineFilter(item.centerFaceId, item.name);

        ArrayList<TimelineState.TimelineFilter> updatedFilters = new ArrayList<>(activeFilters.size());

        boolean removed = false;

        for (TimelineState.TimelineFilter filter : activeFilters) {
            // Example with active [faceA, locX]: tapping faceA in the face binder (type 2) drops
            // faceA and keeps locX, giving [locX]. Tapping locY in the location binder (type 4)
            // keeps faceA, drops locX because it has no face, and appends locY, giving [faceA,
            // locY].
            boolean currentFilterIsLocationFilter = filter.location != null && filter.location.equals(item.locationId);
            boolean currentFilterIsUuidFilter = filter.face != null && filter.face.equals(item.centerFaceId);

            // Tapping an active filter removes it.
            // Outside the face filter binder, only face filters are kept alongside the new one.
            if (currentFilterIsLocationFilter || currentFilterIsUuidFilter) {
                removed = true;
                continue;
            } else if (filterType != 2 && filter.face == null)
                continue;
            updatedFilters.add(filter);
        }

        // The new filter is added only when nothing matched, so tapping the same item twice
        // toggles it off.
        if (!removed) {
            if (isLocationFilter) {
                analytics.searchLipSelectFilterLocation();
            } else {
                analytics.searchLipSelectFilterFace();
            }
            updatedFilters.add(updatedFilter);
        }

        // Analytics sees the new filter list together with the media type and recents values still
        // in state.
        combinedFilterAnalytics(analytics, updatedFilters,
                (int) selectorContext.select(TimelineState.currentMediaTypeFilterSelector),
                (int) selectorContext.select(TimelineState.currentRecentsFilterSelector));

        // The same token is given to the progress dialog and to the service call, so cancelling
        // from the dialog can stop the request.
        CancellationToken cancellationToken = new CancellationToken();
        String loadingMessage = CaptureStrings.getString("Generic_Loading");
        DialogDisplayer.Menu menu = dialogDisplayer.showDelayedProgressDialog(null, loadingMessage, cancellationToken, 750);

        timelineService.setActiveTimelineFilter(ImmutableList.copyOf(updatedFilters), cancellationToken)
                .setCallback((updateFilterResult, updateFilterError) -> {
                    // Cancellation is not reported as an error. In every outcome the dialog is
                    // dismissed and the token cancelled once the callback runs.
                    if (updateFilterError != null && !(updateFilterError instanceof CancellationException)) {
                        Logger.exception(updateFilterError, "error setting timeline filter");
                        String failedMLoadingMessage = CaptureStrings.getString("Search_Filter_Failed");
                        dialogDisplayer.showErrorDialog(8001, failedMLoadingMessage, null);
                    }
                    menu.dismiss();
                    cancellationToken.cancel();
                });
    }

    private void onAssetTypeFilterClicked(FilterItem item) {

        view.setPreserveTimestamp();
        SelectorContext selectorContext = updateCoordinator.createActiveSelectorContext();

        ImmutableList<TimelineState.TimelineFilter> activeFilters = selectorContext.select(TimelineState.activeTimelineFiltersSelector);

        // 31 = all types, 8 = favorites, 16 = recents
        if (item.assetType == (int) selectorContext.select(TimelineState.currentMediaTypeFilterSelector))
            timelineService.applyMediaTypeFilter(31);
        else {
            // Reached only when the tapped type is not the current one. Tapping the current type
            // instead resets to 31 with no analytics, so a second tap on 8 clears the favorites
            // filter.
            timelineService.applyMediaTypeFilter(item.assetType);
            switch (item.assetType) {
                case 8:
                    analytics.searchLipSelectFilterFavorite();
                    break;
                case 16:
                    analytics.searchLipSelectFilterRecent();
                    break;
                default:
                    analytics.searchLipSelectFilterContentType();
                    break;
            }
            // The tapped assetType is passed explicitly because the state snapshot still holds the
            // previous media type.
            combinedFilterAnalytics(analytics, activeFilters, item.assetType,
                    (int) selectorContext.select(TimelineState.currentRecentsFilterSelector));
        }
    }

    /**
     * A value of 31 means no media filter. Favorite and recent are tested as bits, while
     * contentFilter is true for any value other than 31, 8 or 16. For example, 24 (8|16) sets all
     * three flags.
     */
    private static void combinedFilterAnalytics(Analytics analytics, List<TimelineState.TimelineFilter> filters, int mediaTypeFilter, int recentsFilter) {
        boolean FavoriteFilter = !(mediaTypeFilter == 31) && ((mediaTypeFilter & 8) != 0);
        boolean recentFilter = !(mediaTypeFilter == 31) && ((mediaTypeFilter & 16) != 0);
        boolean contentFilter = !(mediaTypeFilter == 31) && !(mediaTypeFilter == 8) && !(mediaTypeFilter == 16);
        int faceFilterCount = 0;
        boolean locationFilter = false;
        for (TimelineState.TimelineFilter filter : filters) {
            if (filter.location != null) {
                locationFilter = true;
            }
            if (filter.face != null) {
                faceFilterCount++;
            }
        }
        // The recents value is sent only when the recent bit is set; otherwise -1.
        analytics.backend().timelineSearchFilterTap(FavoriteFilter,
                recentFilter ? recentsFilter : -1, contentFilter, faceFilterCount, locationFilter);

        List<String> combinedFilters = new ArrayList<>();
        if (FavoriteFilter) {
            combinedFilters.add("Favorite");
        }
        if (recentFilter) {
            combinedFilters.add("Recent");
        }
        if (contentFilter) {
            combinedFilters.add("ContentType");
        }
        if (faceFilterCount > 0) {
            combinedFilters.add("Face");
        }
        if (locationFilter) {
            combinedFilters.add("Location");
        }
        // The combined event fires for two or more categories, or for two or more faces alone. For
        // example, one face plus favorites gives "Favorite:Face".
        if (combinedFilters.size() > 1 || faceFilterCount > 1)
            analytics.searchLipSelectFilterCombined(Joiner.on(":").join(combinedFilters));
    }

    public void onFilterScrolled() {

        // The sorted grid reports its scroll to the backend event, and the strip to the regular
        // one.
        if (forSortedGridView)
            analytics.backend().timelineSearchLipGridScroll();
        else
            analytics.searchLipFilterScrolled();
    }

    public boolean isInSearchProcessing() {

        // Counts as processing while the initial-search-complete setting is false or missing, or
        // while variable 20203 is true.
        return !stateStore.getState().settings.getAppSettingAsBoolean("isInitialSearchProcessingComplete", false)
                || stateStore.getState().settings.getVariableAsBoolean(20203L);
    }

    public boolean shouldAskForFacialGroupingConsent() {

        // Only the face binder can ask for consent, and any exception while reading the settings
        // yields false.
        try {
            return filterType == 2 && stateStore.getState().settings.shouldAskForFacialGroupingConsent();
        } catch (Exception e) {
            // Any failure reading the state counts as no consent prompt
            return false;
        }
    }

    public void onDoNotAllowTapped() {

        // The failure is logged rather than thrown, so the tap handler never fails.
        DataProtectionUtil.raiseDoNotRemindMeAboutFaceGroupingFlag(settingsService)
                .logException("Failed to raise DO_NOT_REMIND_ME_ABOUT_FACE_GROUPING when tapping Do Not Allow!");
    }

    public void onAllowTapped() {

        // The flag is raised first, the same as on Do Not Allow, before face grouping is enabled.
        DataProtectionUtil.raiseDoNotRemindMeAboutFaceGroupingFlag(settingsService)
                .logException("Failed to raise DO_NOT_REMIND_ME_ABOUT_FACE_GROUPING when tapping Allow!");

        // Once grouping is set, the completion runnable reloads the available filters and then
        // forces a synchronous coordinator update, so the new face items reach this binder.
        DataProtectionUtil.setFaceGrouping(true, false, platformDelegate, settingsService, apiClientFactory,
                dialogDisplayer, threadPoolExecutor,
                () -> timelineService.updateAvailableTimelineFilters().setCallback((object, throwable) -> updateCoordinator.updateSynchronously()));
    }
}
