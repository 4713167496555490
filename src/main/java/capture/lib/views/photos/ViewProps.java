/*
 * Immutable snapshot of the search lip position and whether any timeline filter is active. A
 * shared selector builds it from the two underlying selectors, and SearchLipBinder compares
 * instances by reference to skip updates.
 */
package capture.lib.views.photos;

import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.state.TimelineState;
import capture.lib.views.photos.filter.FilterSelectors;

class ViewProps {
    static final Selector<ViewProps> selector = new MappingSelector2<Integer, Boolean, ViewProps>(
            FilterSelectors.lipPositionSelector,
            TimelineState.hasActiveTimelineFiltersSelector) {
        @Override
        public ViewProps map(Integer lipPosition, Boolean hasActiveFilters) {
            return new ViewProps(lipPosition, hasActiveFilters);
        }
    };

    final int lipPosition;
    final boolean hasActiveFilters;

    ViewProps(int lipPosition, boolean hasActiveFilters) {
        this.lipPosition = lipPosition;
        this.hasActiveFilters = hasActiveFilters;
    }
}
