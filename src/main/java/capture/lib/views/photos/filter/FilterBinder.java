/*
 * Turns the lip position from FilterSelectors into two flags, whether to show the no-connection
 * state and whether the people filter is visible, and pushes them to a MultiFilterView. On each
 * selection pass it compares the new flags with those of the previous pass. If nothing changed it
 * returns the coordinator's no-op; otherwise it returns a runnable that applies only the changed
 * flags and reports analytics. The first pass applies both flags unconditionally.
 */
package capture.lib.views.photos.filter;

import capture.lib.analytics.Analytics;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.views.BaseUpdatingViewBinder;

import java.util.Objects;

public class FilterBinder extends BaseUpdatingViewBinder {
    private final MultiFilterView view;
    private final Analytics analytics;

    public FilterBinder(MultiFilterView view, UpdateCoordinator uc, Analytics analytics) {
        super(uc);
        this.view = view;
        this.analytics = analytics;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext sc) {
        // A null previous result for this binder marks the first pass; later passes read fields of
        // prev, so they assume a previous ViewProps exists.
        boolean initial = sc.selectPrev(this) == null;

        ViewProps viewProps = (ViewProps) sc.select(viewPropsSelector);
        ViewProps prev = (ViewProps) sc.selectPrev(viewPropsSelector);
        // ViewProps.equals compares both flags, so an unchanged lip position gives equal props and
        // the no-op below.
        boolean propsEqual = viewProps.equals(prev);

        if (!initial && propsEqual) return UpdateCoordinator.noop;

        // The view work is deferred into the returned runnable, and each call is guarded so only
        // changed flags reach the view after the first pass.
        return () -> {
            if (initial || prev.showNoConnection != viewProps.showNoConnection) {
                view.showNoConnection(viewProps.showNoConnection);
            }

            if (initial || prev.peopleFilterVisible != viewProps.peopleFilterVisible) {
                view.showPeopleFilter(viewProps.peopleFilterVisible);

                // The people-seen event fires only when the filter turns visible or starts
                // visible, not on every pass while it stays shown.
                if (viewProps.peopleFilterVisible) {
                    analytics.searchLipSeePeopleSeen();
                }
            }

            // TODO: only send places seen if places filter is visible, not if it's just hidden by People filter
            analytics.searchLipSeePlacesSeen();
        };
    }

    // Lip position 1 means no connection, 4 means the people filter is shown
    private static final Selector viewPropsSelector = new MappingSelector<Integer, ViewProps>(FilterSelectors.lipPositionSelector) {
        @Override
        public ViewProps map(Integer lipPosition) {
            // Example: lip position 4 gives (false, true), 1 gives (true, false), and 3 gives
            // (false, false).
            boolean showNoConnection = lipPosition == 1;
            boolean peopleFilterVisible = lipPosition == 4;
            return new ViewProps(showNoConnection, peopleFilterVisible);
        }
    };

    /**
     * Value holder whose equals and hashCode cover both flags, so two instances with the same
     * flags count as unchanged in the check above.
     */
    private static final class ViewProps {
        final boolean showNoConnection;
        final boolean peopleFilterVisible;

        ViewProps(boolean showNoConnection, boolean peopleFilterVisible) {
            this.showNoConnection = showNoConnection;
            this.peopleFilterVisible = peopleFilterVisible;
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                ViewProps.class,
                showNoConnection,
                peopleFilterVisible
            );
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof ViewProps)) return false;
            ViewProps other = (ViewProps) obj;

            return other.showNoConnection == showNoConnection
                && other.peopleFilterVisible == peopleFilterVisible;
        }
    }
}
