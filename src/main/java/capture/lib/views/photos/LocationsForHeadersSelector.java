/*
 * Builds, for each month group of a file grouping, the list of non-home trips that overlap that
 * month, ordered by photo count. The selector combines a mode, the grouping and the trip list. A
 * fresh LocationCalculator walks the groups and the trips together in one merge-style pass. It
 * holds both iterators and the current trip's start and end keys as shared state, which nextTrip
 * refreshes. Mode 2 short-circuits to an empty map.
 */
package capture.lib.views.photos;

import capture.lib.objectstore.objects.TripObject;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.Selector;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.FileGrouping.Group;
import capture.lib.state.derived.FileGrouping.Grouping;
import capture.lib.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Returns a map (keyed by month id) containing all trips that span until a given month,
 * sorted by # of photos. Home trips are excluded.
 */
public class LocationsForHeadersSelector extends MappingSelector3<Integer, Grouping, List<TripObject>, SparseArray<List<TripObject>>> {
    public LocationsForHeadersSelector(Selector<Integer> modeSelector,
            Selector<Grouping> groupingSelector, Selector<List<TripObject>> tripObjectsSelector) {
        super(modeSelector, groupingSelector, tripObjectsSelector);
    }

    @Override
    public SparseArray<List<TripObject>> map(Integer mode, Grouping grouping, List<TripObject> trips) {
        if (mode == 2) {
            return new SparseArray<>();
        }

        return new LocationCalculator().map(grouping, trips);
    }

    /**
     * Holds iteration state, so each instance serves a single map call; a new one is created every
     * time.
     */
    private static class LocationCalculator {
        private Iterator<Group> sectionIterator;
        private Iterator<TripObject> tripIterator;
        private int tripEndKey;
        private int tripStartKey;

        public SparseArray<List<TripObject>> map(Grouping grouping, List<TripObject> trips) {
            SparseArray<List<TripObject>> result = new SparseArray<>();

            sectionIterator = grouping.iterGroups().iterator();
            tripIterator = trips.iterator();

            TripObject trip = nextTrip();
            Group group = nextMonthGroup();
            // The loop stops as soon as either the groups or the trips run out, so later groups
            // get no entry. Example with groups keyed 8, 7, 6, 5 and one trip with start key 5 and
            // end key 7. At 8 the trip ends earlier, so the group advances. At 7 and 6 the trip is
            // added and, having started earlier, stays current while the group advances. At 5 it
            // is added again and the next trip is taken.
            while (trip != null && group != null) {
                if (trip.isHome) {
                    trip = nextTrip();
                }
                else {
                    // A list is created for every group visited while a non-home trip is current,
                    // even when that trip does not overlap, so some months map to empty lists.
                    List<TripObject> monthTrips = result.get(group.key);
                    if (monthTrips == null) {
                        monthTrips = new ArrayList<>();
                        result.put(group.key, monthTrips);
                    }
                    if (doesCurrentTripEndAfterStartOfMonth(group)) {
                        // The trip overlaps this month; if it started earlier it also belongs to the next month.
                        monthTrips.add(trip);
                        if (doesCurrentTripBeginBeforeStartOfMonth(group)) {
                            group = nextMonthGroup();
                        } else {
                            trip = nextTrip();
                        }
                    } else {
                        // The current trip ended before this month starts.
                        group = nextMonthGroup();
                    }
                }
            }

            // Sort by # of photos descending, then by id descending
            for (List<TripObject> monthTrips : result.values()) {
                // Ties in photo count put the larger id first, so equal counts still get a fixed
                // order.
                Collections.sort(monthTrips, (lhs, rhs) -> {
                    int cmp = Integer.compare(rhs.photoCount, lhs.photoCount);
                    if (cmp != 0) {
                        return cmp;
                    }
                    return Long.compare(rhs.id, lhs.id);
                });
            }

            return result;
        }

        private boolean doesCurrentTripEndAfterStartOfMonth(Group group) {
            // Inclusive comparison: a trip whose end key equals the group key overlaps that
            // month.
            return tripEndKey >= group.key;
        }

        private boolean doesCurrentTripBeginBeforeStartOfMonth(Group group) {
            return tripStartKey < group.key;
        }

        /**
         * Returning null here once the groups are exhausted ends the main loop.
         */
        private Group nextMonthGroup() {
            return sectionIterator.hasNext() ? sectionIterator.next() : null;
        }

        private TripObject nextTrip() {
            if (!tripIterator.hasNext()) {
                return null;
            }

            // Both keys use the same grouping scale as the group keys, so the comparisons line up.
            // Trips are only taken through this method so the keys always match the current trip.
            TripObject trip = tripIterator.next();
            tripEndKey = FileGrouping.unixTimeToKey((long) trip.endTime, 7);
            tripStartKey = FileGrouping.unixTimeToKey((long) trip.startTime, 7);
            return trip;
        }
    }
}
