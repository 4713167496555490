package capture.lib.views.photos;

import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.TripObject;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.state.derived.FastScrollerSelector.FastScrollerNode;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.DateUtil;
import capture.lib.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Divides all the trips into yearTripsPairs according to the fast scroller's year and month nodes and
 * limits the number of trips for each month to be 3.
 */
public class TripsForFastScrollerSelector
        extends MappingSelector2<List<TripObject>, FastScrollerNode, List<SparseArray<List<TripObject>>>> {
    public TripsForFastScrollerSelector(Selector<List<TripObject>> tripObjectsSelector, Selector<FastScrollerNode> fastScrollerRootNodeSelector) {
        super(tripObjectsSelector, fastScrollerRootNodeSelector);
    }

    @Override
    public List<SparseArray<List<TripObject>>> map(List<TripObject> tripObjects, FastScrollerNode fastScrollerRootNode) {
        return new TripCalculator().map(tripObjects, fastScrollerRootNode);
    }

    private static class TripCalculator {
        /**
         * Keeps at most the three trips with the most photos per month.
         */
        private static final int MAX_TRIPS_PER_MONTH = 3;
        private Iterator<FastScrollerNode> yearIterator, monthInYearIterator;
        private Iterator<TripObject> tripIterator;
        private int tripKey;
        private int yearIndex;
        private int monthIndex;

        public List<SparseArray<List<TripObject>>> map(List<TripObject> tripObjects, FastScrollerNode fastScrollerRootNode) {
            // Same-name trips within one month are merged first so they count as one candidate.
            tripObjects = mergeTrips(tripObjects);

            List<SparseArray<List<TripObject>>> yearTripsPairs = new ArrayList<>();
            yearIterator = fastScrollerRootNode.iterator();
            yearIndex = -1;
            tripIterator = tripObjects.iterator();
            SparseArray<List<TripObject>> yearTripsPair = null;
            TripObject trip = nextTrip();
            FastScrollerNode node = nextMonthNode();
            // Trips and month nodes must both be ordered the same way by time for this merge walk
            // to work.
            while (trip != null && node != null) {
                if (trip.isHome) {
                    trip = nextTrip();
                }
                else {
                    // A new year map is appended when the year index passes the list end; a year
                    // with no placed trips still gets an entry once reached, keeping list
                    // positions aligned with year indexes.
                    if (yearIndex >= yearTripsPairs.size()) {
                        yearTripsPair = new SparseArray<>();
                        yearTripsPairs.add(yearTripsPair);
                    }

                    // Strict comparison: trips keyed above the node go into the current month
                    // slot; otherwise the walk moves to the next month node.
                    if (tripKey > node.key) {
                        if (yearTripsPair == null) {
                            Logger.warning("yearTripsPair == null tripObjects:" + tripObjects.size() + " fastScrollerRootNode:" + fastScrollerRootNode.size() + " yearIndex=" + yearIndex);
                        }
                        else {
                            constructYearTripPairs(trip, yearTripsPair);
                        }
                        trip = nextTrip();
                    } else {
                        // No more trips for this month.
                        node = nextMonthNode();
                    }
                }
            }
            return yearTripsPairs;
        }

        /**
         * Add each trip to yearTripPair. If the month already holds MAX_TRIPS_PER_MONTH trips,
         * replace the trip with minimum # of photos with current trip if its # of photos > minimum # of photos.
         */
        private void constructYearTripPairs(TripObject trip, SparseArray<List<TripObject>> yearTripsPair) {
            if (yearTripsPair.containsKey(monthIndex)) {
                if (yearTripsPair.get(monthIndex).size() < MAX_TRIPS_PER_MONTH) {
                    yearTripsPair.get(monthIndex).add(trip);
                }
                else {
                    // Finds the first entry with the lowest photo count; ties keep the earliest
                    // one.
                    int minPhotoCount = Integer.MAX_VALUE;
                    int minIndex = 0;
                    for (int i = 0; i < MAX_TRIPS_PER_MONTH; ++i) {
                        int curPhotoCount = yearTripsPair.get(monthIndex).get(i).photoCount;
                        if (curPhotoCount < minPhotoCount) {
                            minPhotoCount = curPhotoCount;
                            minIndex = i;
                        }
                    }
                    // Only a strictly larger count replaces, so equal counts keep the earlier
                    // trip.
                    if (trip.photoCount > minPhotoCount) {
                        yearTripsPair.get(monthIndex).remove(minIndex);
                        // The new trip is appended at the end, so list order is insertion order,
                        // not sorted.
                        yearTripsPair.get(monthIndex).add(trip);
                    }
                }
            }
            else {
                // Mutable list because later trips may be appended or swapped in.
                yearTripsPair.put(monthIndex, new ArrayList<>(Arrays.asList(trip)));
            }
        }

        private boolean hasNextMonthNode() {
            updateMonthInYearIterator();
            return monthInYearIterator.hasNext();
        }

        /**
         * Returns the next month node in fastScrollerTree and increase the month index. Returns null if doesn't exist.
         */
        private FastScrollerNode nextMonthNode() {
            if (hasNextMonthNode()) {
                // Month index counts within the current year, starting at 0 after the reset to -1.
                monthIndex++;
                return monthInYearIterator.next();
            }
            return null;
        }

        /**
         * @see #hasNextMonthNode() and #nextMonthNode()
         */
        private void updateMonthInYearIterator() {
            // Moves to the next year only once the current year's months are used up; a year with
            // no months is passed over on the next call.
            if (monthInYearIterator != null && monthInYearIterator.hasNext()) {
                return;
            }
            else if (yearIterator.hasNext()) {
                FastScrollerNode yearNode = yearIterator.next();
                monthInYearIterator = yearNode.iterator();
                yearIndex++;
                // MonthInYear index resets to -1 when it becomes a new year
                monthIndex = -1;
            }
            else {
                // Once years run out, an empty iterator makes every later call report no next
                // node.
                monthInYearIterator = Collections.<FastScrollerNode>emptyList().iterator();
            }
        }

        /**
         * Returns the next trip in tripIterator and calculate its tripKey. Returns null if doesn't exist.
         */
        private TripObject nextTrip() {
            if (!tripIterator.hasNext()) {
                return null;
            }

            TripObject trip = tripIterator.next();
            // The trip is keyed by the month of its mid-time.
            tripKey = FileGrouping.unixTimeToKey((long) trip.getMidTime(), 7);
            return trip;
        }

        /**
         * Merge consecutive tripObjects if they have the same name and are not across month. The merged trip
         * keeps the first trip's name, takes the startTime of the trip merged into it and sums the photo counts.
         */
        private List<TripObject> mergeTrips(List<TripObject> tripObjects) {
            TripObject.Builder builder;
            List<TripObject> mergedTripObjects = new ArrayList<>();
            TripObject upperTrip = null;
            for (TripObject tripObject : tripObjects) {
                if (upperTrip == null) {
                    builder = new TripObject.Builder();
                    builder.reset(tripObject);
                    upperTrip = (TripObject) builder.createObject();
                } else {
                    // Only consecutive entries are compared, so a trip with the same name
                    // separated by another trip stays separate.
                    if (upperTrip.name.equals(tripObject.name) && !DateUtil.isTripAcrossMonth(tripObject.startTime, upperTrip.endTime)) {
                        builder = new TripObject.Builder();
                        builder.reset(upperTrip);
                        // The startTime is taken from the later list entry while the end time
                        // stays that of the first.
                        builder.startTime = tripObject.startTime;
                        // Example: merging 12 and 8 photos gives 20.
                        builder.photoCount = upperTrip.photoCount + tripObject.photoCount;
                        upperTrip = (TripObject) builder.createObject();
                    } else {
                        mergedTripObjects.add(upperTrip);
                        builder = new TripObject.Builder();
                        builder.reset(tripObject);
                        upperTrip = (TripObject) builder.createObject();
                    }
                }
            }

            // If there's an upperTrip that's not yet added, add it
            if (upperTrip != null) {
                // Without this the last run of trips would be dropped.
                mergedTripObjects.add(upperTrip);
            }

            return mergedTripObjects;
        }
    }

}
