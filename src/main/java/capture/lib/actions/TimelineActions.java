/*
 * Action messages for the timeline. Initialize seeds the remote timeline id, the month grouping of
 * account files, upload/download counters, failed-download ids and favorite reactions. Later
 * actions replace the grouping, switch the media-type or recents filter or clear every filter,
 * publish the available face and location filters and their results, set fast-scroller trips and
 * visibility, and reset the failed-download set. Collections are stored as the caller passed them,
 * except ClearFailedFilesSet, which creates its own empty set.
 */
package capture.lib.actions;

import capture.lib.redux.Action;
import capture.lib.serverapi.SearchApiClient;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.FileListSelector;
import capture.lib.util.SparseArray;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TimelineActions {
    /**
     * Done-counts are split two ways, upload versus download and master-and-non-grouped versus
     * non-master, giving four separate ints.
     */
    public static final class Initialize implements Action {
        public final UUID timelineRemoteId;
        public final FileGrouping.Grouping accountFilesByMonth;
        public final int doneMasterAndNonGroupedUploadCount;
        public final int doneNonMasterUploadCount;
        public final int doneMasterAndNonGroupedDownloadCount;
        public final int doneNonMasterDownloadCount;
        /**
         * Ids of files whose download failed; ClearFailedFilesSet supplies an empty replacement
         * for this set.
         */
        public final Set<Long> failedDownloadFileIds;
        public final SparseArray favoriteReactions;

        public Initialize(final UUID timelineRemoteId,
                          final FileGrouping.Grouping accountFilesByMonth,
                          final int doneMasterAndNonGroupedUploadCount,
                          final int doneNonMasterUploadCount,
                          final int doneMasterAndNonGroupedDownloadCount,
                          final int doneNonMasterDownloadCount,
                          final Set<Long> failedDownloadFileIds,
                          final SparseArray favoriteReactions) {
            this.timelineRemoteId = timelineRemoteId;
            this.accountFilesByMonth = accountFilesByMonth;
            this.doneMasterAndNonGroupedUploadCount = doneMasterAndNonGroupedUploadCount;
            this.doneNonMasterUploadCount = doneNonMasterUploadCount;
            this.doneMasterAndNonGroupedDownloadCount = doneMasterAndNonGroupedDownloadCount;
            this.doneNonMasterDownloadCount = doneNonMasterDownloadCount;
            this.failedDownloadFileIds = failedDownloadFileIds;
            this.favoriteReactions = favoriteReactions;
        }
    }

    public static final class SetAccountGrouping implements Action {
        public final FileGrouping.Grouping accountFilesByMonth;

        public SetAccountGrouping(final FileGrouping.Grouping accountFilesByMonth) {
            this.accountFilesByMonth = accountFilesByMonth;
        }
    }

    public static final class ApplyMediaTypeFilterToTimeline implements Action {
        /**
         * Only TimelineState.AssetTypeFilter constants are meant here, while the recents action
         * below uses FileListSelector.AssetRecentFilter constants; the two id spaces are separate.
         */
        public final @TimelineState.AssetTypeFilter int filterId;

        public ApplyMediaTypeFilterToTimeline(final @TimelineState.AssetTypeFilter int filterId) {
            this.filterId = filterId;
        }
    }

    public static final class ApplyRecentsFilterToTimeline implements Action {
        public final @FileListSelector.AssetRecentFilter int filterId;

        public ApplyRecentsFilterToTimeline(final @FileListSelector.AssetRecentFilter int filterId) {
            this.filterId = filterId;
        }
    }

    public static final class DeactivateAllTimelineFilters implements Action {
    }

    public static final class SetFastScrollerTrips implements Action {
        public final SparseArray tripObjects;

        public SetFastScrollerTrips(final SparseArray tripObjects) {
            this.tripObjects = tripObjects;
        }
    }

    /**
     * Faces and locations are concrete ArrayLists, while activeFilters is a raw ImmutableList.
     */
    public static final class SetAvailableTimelineFilters implements Action {
        public final ArrayList<SearchApiClient.Face> faces;
        public final ArrayList<SearchApiClient.Location> locations;
        public final ImmutableList activeFilters;

        public SetAvailableTimelineFilters(final ArrayList<SearchApiClient.Face> faces,
                                           final ArrayList<SearchApiClient.Location> locations,
                                           final ImmutableList activeFilters) {
            this.faces = faces;
            this.locations = locations;
            this.activeFilters = activeFilters;
        }
    }

    /**
     * Has no constructor argument: finished is always Boolean.TRUE, so the action signals
     * completion by its type.
     */
    public static final class FinishedRetrievingFilters implements Action {
        public final Boolean finished;

        public FinishedRetrievingFilters() {
            finished = true;
        }
    }

    /**
     * Filter results as a set of remote UUIDs, not local long file ids.
     */
    public static final class SetFilteredTimeline implements Action {
        public final Set<UUID> files;

        public SetFilteredTimeline(final Set<UUID> files) {
            this.files = files;
        }
    }

    public static final class ClearFailedFilesSet implements Action {
        /**
         * Each instance creates its own new empty HashSet, so this action always carries an empty
         * failed-download set and never shares one between dispatches.
         */
        public final Set<Long> failedDownloadFileIds = new HashSet<>();

        public ClearFailedFilesSet() { }
    }

    /**
     * A single flag; the trips shown come from SetFastScrollerTrips.
     */
    public static final class SetFastScrollerVisible implements Action {
        public final boolean isFastScrollerVisible;

        public SetFastScrollerVisible(final boolean isFastScrollerVisible) {
            this.isFastScrollerVisible = isFastScrollerVisible;
        }
    }
}
