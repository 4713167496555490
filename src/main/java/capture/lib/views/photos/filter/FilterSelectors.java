/*
 * Derives the filter chips for the photo timeline from TimelineState. It builds three kinds of
 * list: quick media-type filters, face filters and location filters. Each list checks the active
 * timeline filters to mark matching items active, and keeps active items even when their file
 * count is under the threshold. The thresholds differ per list and depend on whether any filter is
 * active. Boolean selectors combine settings and connectivity into the lip position that
 * FilterBinder reads.
 */
package capture.lib.views.photos.filter;

import capture.lib.CaptureStrings;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.Selector;
import capture.lib.serverapi.SearchApiClient;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.SettingSelector;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds only static selectors; being abstract, the class cannot be instantiated directly.
 */
@SuppressWarnings("unused")
public abstract class FilterSelectors {

    public static final Selector<ArrayList> timelineFacesSelector =
        MappingSelector.map(TimelineState.selector,
            state -> state.timelineFaces);

    public static final Selector<ArrayList> timelineLocationsSelector =
        MappingSelector.map(TimelineState.selector,
            state -> state.timelineLocations);

    private static final Selector assetTypeFiltersSelector =
        MappingSelector.map(TimelineState.selector,
            state -> state.mediaTypeFilters);

    /**
     * Display names keyed by media-type value; an asset type missing from this map gives a
     * FilterItem with a null name.
     */
    private static final ImmutableMap quickFilterNames = ImmutableMap.of(
            16, CaptureStrings.getString("Photos_Filter_Recents"),
            1, CaptureStrings.getString("Photos_Filter_Photos"),
            2, CaptureStrings.getString("Photos_Filter_Videos"),
            4, CaptureStrings.getString("Photos_Filter_Screenshots"),
            8, CaptureStrings.getString("Photos_Filter_Favorites")
    );

    /**
     * The remote boolean is passed in as showRecents and only controls whether the 16 entry is
     * listed.
     */
    static final Selector quickFiltersSelector =
        new MappingSelector4<ArrayList, ImmutableList, Integer, Boolean, ImmutableList>(
            assetTypeFiltersSelector,
            TimelineState.activeTimelineFiltersSelector,
            TimelineState.currentMediaTypeFilterSelector,
            RemoteVariableSelectors.booleanVariable(20205L)) {
            @Override
            public ImmutableList map(ArrayList assetTypes, ImmutableList activeFilters, Integer mediaType, Boolean showRecents) {
                ImmutableList.Builder<FilterItem> builder = ImmutableList.builder();
                for (int assetType : ((ArrayList<Integer>) assetTypes)) {
                    // 16 is the recents filter, 31 means all media types
                    if (!showRecents && assetType == 16) continue;
                    // Example: with mediaType 2 only the asset type 2 item is active, and with
                    // mediaType 31 no item is.
                    boolean active = mediaType != 31 && assetType == mediaType;
                    builder.add(new FilterItem((String) quickFilterNames.get(assetType), assetType, active));
                }
                return builder.build();
            }
        };

    static final Selector faceFiltersSelector =
        new MappingSelector2<ArrayList, ImmutableList, ImmutableList>(
            timelineFacesSelector,
            TimelineState.activeTimelineFiltersSelector) {

            @Override
            public ImmutableList map(ArrayList faces, ImmutableList filters) {
                // With no active filters and at least 9 faces, only faces with 5 or more files are
                // listed; otherwise one file is enough. Example: 12 faces and no filters drop a
                // face with 3 files, while 8 faces keep it.
                int minFileCount = (filters.isEmpty() && faces.size() >= 9) ? 5 : 1;
                ImmutableList.Builder<FilterItem> builder = ImmutableList.builder();
                for (SearchApiClient.Face f : ((ArrayList<SearchApiClient.Face>)faces)) {
                    int count = filters.size();
                    boolean active = false;
                    // A face is active when any active filter names the same center face; the loop
                    // stops at the first match.
                    for (int i = 0; i < count; i++) {
                        UUID centerFace = ((TimelineState.TimelineFilter)filters.get(i)).face;
                        if (centerFace != null && centerFace.equals(f.centerFace)) {
                            active = true;
                            break;
                        }
                    }
                    // Active faces bypass the file-count threshold, so a selected chip stays
                    // listed.
                    if (f.fileCount >= minFileCount || active) {
                        builder.add(new FilterItem(f.name, f.fileCount, f.centerFace, active));
                    }
                }
                return builder.build();
            }
        };

    /**
     * Unlike locationFiltersSelector, this list hides every inactive location once a location
     * filter is active; hasAnyLocationFiltersSelector does not use it.
     */
    static Selector allLocationFiltersSelector =
        new MappingSelector2<ArrayList, ImmutableList, ImmutableList>(
            timelineLocationsSelector,
            TimelineState.activeTimelineFiltersSelector) {

            @Override
            public ImmutableList map(ArrayList locations, ImmutableList filters) {
                // 0 means only the active locations are listed
                int minFileCount;
                // No filters gives threshold 3. Filters with none for a location give 1. Any
                // location filter gives 0.
                if (filters.isEmpty()) {
                    minFileCount = 3;
                } else {
                    minFileCount = 1;
                    for (Object o : filters) {
                        if (((TimelineState.TimelineFilter)o).location != null) {
                            minFileCount = 0;
                            break;
                        }
                    }
                }
                ImmutableList.Builder<FilterItem> builder = ImmutableList.builder();
                for (SearchApiClient.Location location : ((ArrayList<SearchApiClient.Location>)locations)) {
                    int count = filters.size();
                    boolean active = false;
                    for (int i = 0; i < count; i++) {
                        Long filterLocation = ((TimelineState.TimelineFilter)filters.get(i)).location;
                        if (filterLocation != null && filterLocation == location.osmid) {
                            active = true;
                            break;
                        }
                    }
                    // && binds tighter than ||, so with minFileCount 0 the left side is false and
                    // only active locations pass. Example: a filter on one place leaves out a
                    // 10-file place unless it is that place.
                    if (location.fileCount >= minFileCount && minFileCount > 0 || active) {
                        builder.add(new FilterItem(location.name, location.fileCount, location.osmid, location.sampleImage, active));
                    }
                }
                return builder.build();
            }
        };

    static final Selector locationFiltersSelector =
        new MappingSelector2<ArrayList, ImmutableList, ImmutableList>(
            timelineLocationsSelector,
            TimelineState.activeTimelineFiltersSelector) {

            @Override
            public ImmutableList map(ArrayList locations, ImmutableList filters) {
                // Matches active filters the same way as allLocationFiltersSelector, but any
                // active filter only lowers the threshold to 1 instead of hiding inactive places.
                int minFileCount =  filters.isEmpty() ? 3 : 1;
                ImmutableList.Builder<FilterItem> builder = ImmutableList.builder();
                for (SearchApiClient.Location location : ((ArrayList<SearchApiClient.Location>)locations)) {
                    int count = filters.size();
                    boolean active = false;
                    for (int i = 0; i < count; i++) {
                        Long filterLocation = ((TimelineState.TimelineFilter)filters.get(i)).location;
                        if (filterLocation != null && filterLocation == location.osmid) {
                            active = true;
                            break;
                        }
                    }
                    if (location.fileCount >= minFileCount || active) {
                        builder.add(new FilterItem(location.name, location.fileCount, location.osmid, location.sampleImage, active));
                    }
                }
                return builder.build();
            }
        };


    /**
     * True when at least one face chip passes the thresholds above.
     */
    public static final Selector hasAnyFaceFiltersSelector =
        CollectionSelectors.isNotEmpty(faceFiltersSelector);

    /**
     * Built on locationFiltersSelector, so while filters are active any place with one or more
     * files counts.
     */
    public static final Selector hasAnyLocationFiltersSelector =
        CollectionSelectors.isNotEmpty(locationFiltersSelector);

    /**
     * True if setting 1530 or 1535 is on, or if consent migration is done and setting 1540 is off;
     * each setting uses false as its default.
     */
    public static Selector showFacesFilterSelector =
        BooleanSelectors.or(
            SettingSelector.setting(1530L, false),
            SettingSelector.setting(1535L, false),
            BooleanSelectors.and(
                SettingsState.isMigratedToNewConsentSelector,
                BooleanSelectors.not(
                    SettingSelector.setting(1540L, false))));

    // 1: no connection, 4: people filter shown, 3: otherwise
    public static final Selector lipPositionSelector =
        new MappingSelector2<Boolean, Boolean, Integer>(
            showFacesFilterSelector,
            DeviceState.hasAnyConnectionSelector) {
            @Override
            public Integer map(Boolean showFacesFilter, Boolean hasAnyConnection) {
                // Connectivity is checked first, so losing connection gives 1 even when the faces
                // filter would be shown.
                if (!hasAnyConnection) {
                    return 1;
                }
                return showFacesFilter ? 4 : 3;
            }
        };
}
