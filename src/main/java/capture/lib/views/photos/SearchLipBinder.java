/*
 * Keeps the search lip view in step with ViewProps and turns lip gestures into analytics events
 * and filter changes. selectDerivedState returns a runnable that pushes only the fields that
 * differ from the last applied props in currViewProps; the first run pushes both. The other
 * handlers log analytics and forward to the view or to TimelineService.
 */
package capture.lib.views.photos;

import capture.lib.analytics.Analytics;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.TimelineService;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.photos.filter.SearchLipView;

public class SearchLipBinder extends BaseUpdatingViewBinder {
    private final SearchLipView view;
    private final Analytics analytics;
    private final TimelineService timelineService;
    private ViewProps currViewProps;

    public SearchLipBinder(SearchLipView view, UpdateCoordinator updateCoordinator,
            Analytics analytics, TimelineService timelineService) {
        super(updateCoordinator);
        this.view = view;
        this.analytics = analytics;
        this.timelineService = timelineService;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        ViewProps viewProps = selectorContext.select(ViewProps.selector);
        // Skips work only when this binder was selected before and the props are the identical
        // instance. A new but equal ViewProps still yields a runnable, which then finds no changed
        // field.
        if (selectorContext.selectPrev(this) != null
                && viewProps == selectorContext.selectPrev(ViewProps.selector)) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            // currViewProps is read and written only inside the runnable, so it reflects what the
            // view last received.
            boolean isInit = currViewProps == null;
            if (isInit || !(Boolean.valueOf(viewProps.hasActiveFilters) .equals(
                    currViewProps.hasActiveFilters))) {
                view.setClearVisible(viewProps.hasActiveFilters);
            }

            if (isInit || !(Integer.valueOf(viewProps.lipPosition).equals(
                    currViewProps.lipPosition))) {
                view.setLipPosition(viewProps.lipPosition);
            }

            currViewProps = viewProps;
        };
    }

    public void closeLip() {
        analytics.backend().timelineSearchLipClose();
        view.closeLip();
    }

    public void onDrag() {
        analytics.searchLipDrag();
        analytics.backend().timelineSearchLipDrag();
    }

    public void interceptBackPressed() {
        analytics.searchLipBackPressed();
        // Going through closeLip means a back press also records the backend close event.
        closeLip();
    }

    public void seeAllPeopleClicked() {
        analytics.searchLipSeeAllPressed();
        analytics.backend().timelineSearchLipPeopleSeeAllTap();
        view.showPeopleGrid();
    }

    public void seeAllPlacesClicked() {
        analytics.searchLipSeeAllPressed();
        analytics.backend().timelineSearchLipPlacesSeeAllTap();
        view.showPlacesGrid();
    }

    public void removeFilter() {
        timelineService.deactivateAllTimelineFilters();
        analytics.searchLipClear();
        analytics.backend().timelineSearchLipClearTap();
    }

    public void onBackFromGridPressed() {
        analytics.backend().timelineSearchLipGridBack();
    }
}
