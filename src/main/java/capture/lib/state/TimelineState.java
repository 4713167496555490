/*
 * Holds the immutable timeline sub-state of the app store and the selectors derived from it. Each
 * @Reducer method copies the current state into a Builder, changes a few fields and builds a new
 * TimelineState, or returns this when nothing it tracks would change. The ObjectsChanged reducer
 * keeps the upload and download counters, the failed download ids, the favorite reactions and the
 * timeline remote id in step with object-store changes, but only after Initialize has run.
 * Selectors start from the sub-state selector and chain: all files, then logical files, then
 * timeline files filtered by the sync setting, then per-type and count selectors built on those.
 */
package capture.lib.state;

import capture.lib.actions.ObjectActions;
import capture.lib.actions.TimelineActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.GroupMappingSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.serverapi.SearchApiClient;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.FileListSelector;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.AssetMatching;
import capture.lib.util.SparseArray;
import capture.lib.util.async.Function;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class TimelineState {
	/* State */
	public final boolean isInitialized;
	/**
	 * Holds one AssetTypeFilter value. ALL (0b11111) means no media-type narrowing, and
	 * hasActiveTimelineFiltersSelector treats any other value as an active filter.
	 */
	@AssetTypeFilter
	public final int currentMediaTypeFilter;
	/**
	 * A value of 0 means no explicit choice, and currentRecentsFilterSelector then falls back to
	 * setting 1510.
	 */
	@FileListSelector.AssetRecentFilter
	public final int currentRecentsFilter;
	/**
	 * Set by Initialize and later taken from the remote id of the object with id 2 in
	 * ObjectsChanged. It is null until then, which hasTimelineRemoteIdSelector reports as false.
	 */
	public final UUID timelineRemoteId;
	/**
	 * Root of every file selector below. Initialize and SetAccountGrouping replace it whole, and
	 * nothing in this class edits it in place.
	 */
	public final FileGrouping.Grouping allFilesByMonth;
	/**
	 * Starts as the shared emptyTripArray. fastScrollerTripsSelector hides it while a location
	 * filter is active.
	 */
	public final SparseArray fastScrollerTrips;
	public final ArrayList<SearchApiClient.Face> timelineFaces;
	public final ArrayList<SearchApiClient.Location> timelineLocations;
	/**
	 * A null value means no file-list filter applies, and filteredTimelineFilesSelector then
	 * yields an absent Optional.
	 */
	public final Set<UUID> filteredTimelineFiles; // groups and assets that match the applied filters
	/**
	 * Holds TimelineFilter items. It is empty after Initialize and after
	 * DeactivateAllTimelineFilters.
	 */
	public final ImmutableList activeTimelineFilters;
	/**
	 * Filled only by the no-argument constructor; no reducer in this class changes it.
	 */
	public final ArrayList<Integer> mediaTypeFilters;
	/**
	 * These two count files whose 0x2000 bit is set. They are split between masters or ungrouped
	 * files (groupType 0) and non-master group members, and ObjectsChanged adjusts them by deltas
	 * rather than recounting.
	 */
	public final int doneMasterAndNonGroupedUploadCount;
	public final int doneNonMasterUploadCount;
	/**
	 * Same split as the upload counters, but for the 0x4000 bit.
	 */
	public final int doneMasterAndNonGroupedDownloadCount;
	public final int doneNonMasterDownloadCount;
	/**
	 * Ids of files whose latest version has the 0x20000 bit set. Reducers replace this set rather
	 * than edit it, since the Builder shares it with the previous state.
	 */
	public final Set<Long> failedDownloadFileIds;
	/**
	 * Favorite ReactionObjects keyed by the reaction's parent id.
	 */
	public final SparseArray favoriteReactions;
	public final boolean retrievedFilters;
	public final boolean isFastScrollerVisible;

	/**
	 * The state before Initialize: an empty grouping and empty lists, no remote id, no file-list
	 * filter, zero counters and ALL as the media filter.
	 */
	public TimelineState() {
		this.isInitialized = false;
		this.currentMediaTypeFilter = AssetTypeFilter.ALL;
		this.currentRecentsFilter = 0;
		this.timelineRemoteId = null;
		this.allFilesByMonth = new FileGrouping.Grouping();
		this.fastScrollerTrips = emptyTripArray;
		this.timelineFaces = new ArrayList<>();
		this.timelineLocations = new ArrayList<>();
		this.filteredTimelineFiles = null;
		this.activeTimelineFilters = ImmutableList.of();
		this.doneMasterAndNonGroupedUploadCount = 0;
		this.doneNonMasterUploadCount = 0;
		this.doneMasterAndNonGroupedDownloadCount = 0;
		this.doneNonMasterDownloadCount = 0;
		this.failedDownloadFileIds = new HashSet<>();
		this.mediaTypeFilters = new ArrayList<>();
		// The list keeps the order of the adds: RECENTS, FAVORITES, PHOTOS, VIDEOS, SCREENSHOTS.
		// ALL is not among them.
		this.mediaTypeFilters.add(AssetTypeFilter.RECENTS);
		this.mediaTypeFilters.add(AssetTypeFilter.FAVORITES);
		this.mediaTypeFilters.add(AssetTypeFilter.PHOTOS);
		this.mediaTypeFilters.add(AssetTypeFilter.VIDEOS);
		this.mediaTypeFilters.add(AssetTypeFilter.SCREENSHOTS);
		this.favoriteReactions = SparseArray.of();
		this.retrievedFilters = false;
		this.isFastScrollerVisible = false;
	}

	/**
	 * PHOTOS, VIDEOS, SCREENSHOTS, FAVORITES and RECENTS each take one distinct bit, and ALL is
	 * their union, 1|2|4|8|16 = 31. This class compares these values with == rather than testing
	 * bits, so RECENTS matches only the exact value 16.
	 */
	public @interface AssetTypeFilter {
		int RECENTS      = 0b10000;
		int FAVORITES    = 0b01000;
		int PHOTOS       = 0b00001;
		int VIDEOS       = 0b00010;
		int SCREENSHOTS  = 0b00100;
		int ALL          = 0b11111;
	}

	/**
	 * Copies every field from the builder as it is. No collection is copied, so the state and the
	 * builder share the same objects.
	 */
	public TimelineState(Builder builder) {
		this.isInitialized = builder.isInitialized;
		this.currentMediaTypeFilter = builder.currentMediaTypeFilter;
		this.currentRecentsFilter = builder.currentRecentsFilter;
		this.timelineRemoteId = builder.timelineRemoteId;
		this.allFilesByMonth = builder.allFilesByMonth;
		this.fastScrollerTrips = builder.fastScrollerTrips;
		this.timelineFaces = builder.timelineFaces;
		this.timelineLocations = builder.timelineLocations;
		this.filteredTimelineFiles = builder.filteredTimelineFiles;
		this.activeTimelineFilters = builder.activeTimelineFilters;
		this.doneMasterAndNonGroupedUploadCount = builder.doneMasterAndNonGroupedUploadCount;
		this.doneNonMasterUploadCount = builder.doneNonMasterUploadCount;
		this.doneMasterAndNonGroupedDownloadCount = builder.doneMasterAndNonGroupedDownloadCount;
		this.doneNonMasterDownloadCount = builder.doneNonMasterDownloadCount;
		this.failedDownloadFileIds = builder.failedDownloadFileIds;
		this.mediaTypeFilters = builder.mediaTypeFilters;
		this.favoriteReactions = builder.favoriteReactions;
		this.retrievedFilters = builder.retrievedFilters;
		this.isFastScrollerVisible = builder.isFastScrollerVisible;
	}

	/**
	 * Replaces the failed id set with the action's set as given, without merging the two.
	 */
	@Reducer
	public TimelineState onClearFailedFilesSet(TimelineActions.ClearFailedFilesSet action) {
		Builder builder = new Builder(this);
		builder.failedDownloadFileIds = action.failedDownloadFileIds;
		return new TimelineState(builder);
	}

	/**
	 * Marks the state initialized so the object-change reducers start applying. It loads the
	 * grouping, all four counters, the failed ids and the favorite reactions as a baseline that
	 * ObjectsChanged later moves by deltas. Active filters are cleared, while
	 * filteredTimelineFiles, the media filter, faces and locations keep their old values.
	 */
	@Reducer
	public TimelineState onInitialize(TimelineActions.Initialize action) {
		Builder builder = new Builder(this);
		builder.isInitialized = true;
		builder.timelineRemoteId = action.timelineRemoteId;
		builder.allFilesByMonth = action.accountFilesByMonth;
		builder.doneMasterAndNonGroupedUploadCount = action.doneMasterAndNonGroupedUploadCount;
		builder.doneNonMasterUploadCount = action.doneNonMasterUploadCount;
		builder.doneMasterAndNonGroupedDownloadCount = action.doneMasterAndNonGroupedDownloadCount;
		builder.doneNonMasterDownloadCount = action.doneNonMasterDownloadCount;
		builder.activeTimelineFilters = ImmutableList.of();
		builder.failedDownloadFileIds = action.failedDownloadFileIds;
		builder.favoriteReactions = action.favoriteReactions;
		return new TimelineState(builder);
	}

	/**
	 * Stores the filter id with no equality check, so an equal value still yields a new state
	 * object.
	 */
	@Reducer
	public TimelineState onApplyMediaTypeFilterToTimeline(TimelineActions.ApplyMediaTypeFilterToTimeline action) {
		Builder builder = new Builder(this);
		builder.currentMediaTypeFilter = action.filterId;
		return new TimelineState(builder);
	}

	/**
	 * A nonzero value overrides the settings fallback in currentRecentsFilterSelector, and setting
	 * 0 restores that fallback.
	 */
	@Reducer
	public TimelineState onApplyRecentsFilterToTimeline(TimelineActions.ApplyRecentsFilterToTimeline action) {
		Builder builder = new Builder(this);
		builder.currentRecentsFilter = action.filterId;
		return new TimelineState(builder);
	}

	/**
	 * Returns this when the new trips equal the current ones, so downstream selectors receive the
	 * same state object.
	 */
	@Reducer
	public TimelineState onSetFastScrollerTrips(TimelineActions.SetFastScrollerTrips action) {
		if (action.tripObjects.equals(fastScrollerTrips)) {
			return this;
		}

		Builder builder = new Builder(this);
		builder.fastScrollerTrips = action.tripObjects;
		return new TimelineState(builder);
	}

	/**
	 * Replaces faces, locations and active filters together, and returns this only when all three
	 * already match. Objects.equals allows activeFilters to be null on either side.
	 */
	@Reducer
	public TimelineState onSetAvailableTimelineFilters(
			TimelineActions.SetAvailableTimelineFilters action) {
		if (action.faces.equals(timelineFaces) &&
				action.locations.equals(timelineLocations) &&
				Objects.equals(action.activeFilters, activeTimelineFilters)) {
			return this;
		}

		Builder builder = new Builder(this);
		builder.timelineFaces = action.faces;
		builder.timelineLocations = action.locations;
		builder.activeTimelineFilters = action.activeFilters;
		return new TimelineState(builder);
	}

	/**
	 * action.finished may also be false, so this reducer can reset the flag.
	 */
	@Reducer
	public TimelineState onFinishedRetrievingFilters(TimelineActions.FinishedRetrievingFilters action) {
		Builder builder = new Builder(this);
		builder.retrievedFilters = action.finished;
		return new TimelineState(builder);
	}

	/**
	 * A null set in the action clears the file-list filter, and an equal set returns this.
	 */
	@Reducer
	public TimelineState onSetFilteredTimeline(
			TimelineActions.SetFilteredTimeline action) {
		if (Objects.equals(action.files, filteredTimelineFiles)) {
			return this;
		}

		Builder builder = new Builder(this);
		builder.filteredTimelineFiles = action.files;
		return new TimelineState(builder);
	}

	/**
	 * The boolean is boxed so it can be compared with equals against the primitive field. An equal
	 * value returns this.
	 */
	@Reducer
	public TimelineState onSetFastScrollerVisible(TimelineActions.SetFastScrollerVisible action) {
		if (Boolean.valueOf(action.isFastScrollerVisible).equals(isFastScrollerVisible)) {
			return this;
		}

		Builder builder = new Builder(this);
		builder.isFastScrollerVisible = action.isFastScrollerVisible;
		return new TimelineState(builder);
	}

	/**
	 * Before Initialize the action is ignored, since Initialize supplies the grouping itself.
	 */
	@Reducer
	public TimelineState onObjectsChanged(TimelineActions.SetAccountGrouping action) {
		if (isInitialized) {
			Builder builder = new Builder(this);
			builder.allFilesByMonth = action.accountFilesByMonth;
			return new TimelineState(builder);
		} else {
			return this;
		}
	}

	/**
	 * Applies each change in action.changes to the counters, the failed ids and the favorite
	 * reactions, then checks the object with id 2 for a new remote id. Before Initialize nothing
	 * is applied and this is returned.
	 */
	@Reducer
	public TimelineState onObjectsChanged(ObjectActions.ObjectsChanged action) {
		if (isInitialized) {
			Builder builder = new Builder(this);
			// The builder still points at this state's SparseArray, so edits go to a copy. Without
			// the copy, the previous state would change underneath its selectors.
			SparseArray favoriteReactions = new SparseArray(builder.favoriteReactions);
			boolean favoritesReactionsChanged = false;
			// The failed set is copied for the same reason.
			Set<Long> failedDownloadFileIds = new HashSet<>(builder.failedDownloadFileIds);
			for (ChangeSet.Change change : action.changes) {
				// getObject() supplies the type and id, while change.before and change.after give
				// the two versions of the object.
				StoredObject object = change.getObject();

				// Only objects of type 4 are cast to FileObject; the type check guards that cast.
				if (object.getObjectType() == 4) {
					FileObject file = (FileObject)object;
					// A file with groupType 0 is counted with the masters, so ungrouped files and
					// masters share one pair of counters.
					boolean isMaster = file.isMaster() || file.getGroupType() == 0;

					final StoredObject before = change.before;
					final StoredObject after = change.after;

					// Each flag is read from both versions. A missing version, as for a created or
					// deleted object, counts as not set.
					boolean uploadedBefore = before != null && ( before.flags & 0x2000 ) != 0;
					boolean uploadedAfter = after != null && ( after.flags & 0x2000 ) != 0;
					boolean downloadedBefore = before != null && ( before.flags & 0x4000 ) != 0;
					boolean downloadedAfter = after != null && ( after.flags & 0x4000 ) != 0;

					if (isMaster) {
						// Each counter moves by after minus before. A new file that arrives
						// already uploaded gives 1 - 0 = +1, deleting an uploaded file gives 0 - 1
						// = -1, and a change that keeps the bit gives 0.
						builder.doneMasterAndNonGroupedUploadCount += (uploadedAfter?1:0) - (uploadedBefore?1:0);
						builder.doneMasterAndNonGroupedDownloadCount += (downloadedAfter?1:0) - (downloadedBefore?1:0);
					} else {
						builder.doneNonMasterUploadCount += (uploadedAfter?1:0) - (uploadedBefore?1:0);
						builder.doneNonMasterDownloadCount += (downloadedAfter?1:0) - (downloadedBefore?1:0);
					}

					// The failed set is only touched while the file still exists after the change,
					// so a file that is deleted keeps whatever failed entry it had.
					if (after != null) {
						// A set 0x20000 bit adds the id and a clear bit removes it, so a later
						// change that clears the bit takes the id out again.
						if ((after.flags & 0x20000) != 0) {
							failedDownloadFileIds.add(object.getId());
						} else {
							failedDownloadFileIds.remove(object.getId());
						}
					}
				}
				// Type 11 objects are cast to ReactionObject. Only those whose type is "favorite"
				// touch the map.
				if (object.getObjectType() == 11) {
					ReactionObject reactionObject = (ReactionObject) object;
					if (reactionObject.getType().equals("favorite")) {
						// Set for any favorite reaction change, even one that stores an equal
						// value, so such a change always yields a new state.
						favoritesReactionsChanged = true;
						if (change.isPresentAfter()) {
							// Keyed by parent, so a second favorite on the same parent replaces
							// the first.
							favoriteReactions.put(object.parent, reactionObject);
						} else {
							favoriteReactions.remove(object.parent);
						}
					}
				}
			}
			builder.favoriteReactions = favoriteReactions;
			builder.failedDownloadFileIds = failedDownloadFileIds;

			// The object with id 2 supplies the remote id. A change that removes that object
			// leaves the stored id as it was.
			ChangeSet.Change preferencesChange = action.changes.getChangeForObject(2L);
			if (preferencesChange != null && preferencesChange.isPresentAfter()) {
				UUID timelineRemoteId = preferencesChange.getObject().getRemoteId();
				// Only a different id is written, and the comparison below then sees the move and
				// builds a new state.
				if (!Objects.equals(this.timelineRemoteId, timelineRemoteId)) {
					builder.timelineRemoteId = timelineRemoteId;
				}
			}

			// A new state is returned only when a tracked value moved. Changes that leave the
			// counters, the failed set and the rest as they were return this, so selectors see no
			// change.
			if (!Objects.equals(timelineRemoteId, builder.timelineRemoteId) ||
					doneMasterAndNonGroupedUploadCount != builder.doneMasterAndNonGroupedUploadCount ||

					doneNonMasterUploadCount != builder.doneNonMasterUploadCount ||
					doneMasterAndNonGroupedDownloadCount != builder.doneMasterAndNonGroupedDownloadCount ||
					doneNonMasterDownloadCount != builder.doneNonMasterDownloadCount ||
					!failedDownloadFileIds.equals(this.failedDownloadFileIds) ||
					favoritesReactionsChanged) {
				return new TimelineState(builder);
			}
		}

		// Reached both before Initialize and when no tracked value changed.
		return this;
	}

	/**
	 * Root of every selector in this class. It picks this sub-state out of State.selector through
	 * SubStateSelector with argument 2.
	 */
	public static final Selector<TimelineState> selector = new SubStateSelector<>(State.selector, 2);

	public static final Selector isInitializedSelector = MappingSelector.map(selector,
			timeline -> timeline.isInitialized);

	public static final Selector<Integer> currentMediaTypeFilterSelector = MappingSelector.map(selector, object -> {
		TimelineState timelineState = object;
		return timelineState.currentMediaTypeFilter;
	});

	/**
	 * Combines the state with setting 1510, requested with 2. If currentRecentsFilter is 0 the
	 * setting's value is returned, otherwise the state's own value. For example, a state value of
	 * 0 with a setting of 2 gives 2, while a state value of 3 gives 3 whatever the setting holds.
	 */
	public static final Selector currentRecentsFilterSelector = MappingSelector.map(
			selector,
			SettingSelector.setting(1510L, 2),
			(o1, o2) -> {
				TimelineState timelineState = o1;
				Integer recents = o2;
				if (timelineState.currentRecentsFilter == 0) {
					return recents;
				}
				return timelineState.currentRecentsFilter;
			}
	);

	public static final Selector doneMasterAndNonGroupedUploadFilesCountSelector = MappingSelector.map(selector,
			o -> o.doneMasterAndNonGroupedUploadCount);

	public static final Selector doneNonMasterUploadFilesCountSelector = MappingSelector.map(selector,
			o -> o.doneNonMasterUploadCount);

	public static final Selector<Integer> doneMasterAndNonGroupedDownloadFilesCountSelector = MappingSelector.map(selector,
			o -> o.doneMasterAndNonGroupedDownloadCount);

	public static final Selector<Integer> doneNonMasterDownloadFilesCountSelector = MappingSelector.map(selector,
			o -> o.doneNonMasterDownloadCount);

	/**
	 * Adds both download counters; for example, 40 master or ungrouped downloads plus 7 non-master
	 * downloads give 47.
	 */
	public static final Selector<Integer> doneDownloadFilesCountSelector = MappingSelector.map(selector,
			o -> o.doneMasterAndNonGroupedDownloadCount +
					o.doneNonMasterDownloadCount);

	/**
	 * A null state also gives false rather than failing.
	 */
	public static final Selector hasTimelineRemoteIdSelector = MappingSelector.map(selector, o -> {
		TimelineState state = o;
		return state != null && state.timelineRemoteId != null;
	});

	public static final Selector<Set<Long>> failedDownloadFileIdsSelector = MappingSelector.map(selector,
			o -> o.failedDownloadFileIds);

	public static final Selector failedDownloadFileIdsSizeSelector = MappingSelector.map(selector,
			o -> o.failedDownloadFileIds.size());

	/**
	 * Exposes allFilesByMonth. The typed map overload is reached through the untyped one that the
	 * base class calls.
	 */
	public static final Selector allFilesSelector = new MappingSelector(selector) {
		@Override
		public Object map(Object o) {
			return map((TimelineState) o);
		}

		public FileGrouping.Grouping map(TimelineState state) {
			return state.allFilesByMonth;
		}
	};

	/**
	 * A constant second input for GroupMappingSelector mappers that need no parameter, so those
	 * mappers depend only on their file input.
	 */
	public static final Selector dummySelector = ConstSelector.constant(new Object());

	/**
	 * Keeps files for which isLogicalFile holds and that are either not remotely deleted or still
	 * have a local asset.
	 */
	public static final Selector allLogicalFilesSelector = new GroupMappingSelector(allFilesSelector, dummySelector) {
		@Override
		public FileGrouping.Grouping makeGrouping(SparseArray newGroups) {
			return new FileGrouping.Grouping(newGroups);
		}

		@Override
		public FileGrouping.AbstractGroup map(FileGrouping.AbstractGroup group, Object o) {
			return map((FileGrouping.Group) group, o);
		}

		public FileGrouping.Group map(FileGrouping.Group group, Object o) {
			FileGrouping.Group newGroup = new FileGrouping.Group(group.key);
			for (FileObject file : group) {
				if (file.isLogicalFile()) {
					// If the file is remotely deleted, we have to filter it out of the grid UNLESS it was local.
					if (!file.isRemotelyDeleted() || file.hasLocalAsset()) {
						newGroup.add(file);
					}
				}
			}
			// The new group only ever holds files from the input, so an equal size means nothing
			// was dropped, and the input group is returned instead of a copy.
			return newGroup.size() == group.size() ? group : newGroup;
		}
	};

	/**
	 * True only when setting 1040, requested with false, is true and the user is not read-only.
	 */
	public static final Selector showUnsyncedPhotosSelector = BooleanSelectors.and(
			SettingSelector.setting(1040L, false),
			BooleanSelectors.not(SettingsState.isReadOnlyUserSelector)
	);

	/**
	 * Builds a filter over allLogicalFilesSelector whose second input picks the rule. It is used
	 * twice: with showUnsyncedPhotosSelector for the full timeline and with the constant false
	 * selector for the synced-only timeline.
	 */
	private static Selector timelineFilesSelector(Selector showUnsyncedPhotosSelector) {
		return new GroupMappingSelector(allLogicalFilesSelector, showUnsyncedPhotosSelector) {
			@Override
			public FileGrouping.Grouping makeGrouping(SparseArray newGroups) {
				return new FileGrouping.Grouping(newGroups);
			}

			@Override
			public FileGrouping.AbstractGroup map(FileGrouping.AbstractGroup group, Object o) {
				return map((FileGrouping.Group) group, (Boolean) o);
			}

			public FileGrouping.Group map(FileGrouping.Group group, Boolean p2) {
				// TODO: All of this should be in a selector
				final Function<FileObject, Boolean> condition;
				// Both rules drop files that are pending deletion or remotely deleted. They differ
				// in whether a file without a remote id can stay.
				if (p2) {
					// p2 argument is a Boolean that is true when the user wants to show files that aren't synced
					condition = new Function<FileObject, Boolean>() {
						@Override
						public Boolean call(FileObject file) {
							// Everything except files have been deleted or files that only represent the original resource of an asset
							return !file.isPendingDeletion() && !file.isRemotelyDeleted() && !file.representsOriginalResourceForAsset() &&
									(file.hasRemoteId() // Include all queued and synced files
											|| file.hasLocalAsset());    // Show device only files even if not synced
						}
					};
				} else {
					// p2 is false
					condition = new Function<FileObject, Boolean>() {
						@Override
						public Boolean call(FileObject file) {
							// Only files that have a remote id
							return !file.isPendingDeletion() && !file.isRemotelyDeleted() && file.hasRemoteId();
						}
					};
				}

				FileGrouping.Group newGroup = new FileGrouping.Group(group.key);
				for (FileObject file : group) {
					// A file whose check throws is logged and left out, so one bad file does not
					// stop the rest of the group.
					try {
						if (condition.call(file)) {
							newGroup.add(file);
						}
					} catch (Exception e) {
						Logger.exception(e, "Error filtering timeline file");
					}
				}

				// Same identity rule as above: the input group comes back when no file was
				// filtered out.
				return newGroup.size() == group.size() ? group : newGroup;
			}
		};
	}

	/**
	 * The timeline under the user's setting, which includes device-only files when
	 * showUnsyncedPhotosSelector is true.
	 */
	public final static Selector<FileGrouping.Grouping> allTimelineFilesSelector = timelineFilesSelector(
			showUnsyncedPhotosSelector
	);

	/**
	 * The subset of allTimelineFilesSelector for which isBlacklisted holds.
	 */
	public final static Selector allBlacklistedFilesSelector = new GroupMappingSelector(allTimelineFilesSelector, dummySelector) {
		@Override
		public FileGrouping.Grouping makeGrouping(SparseArray newGroups) {
			return new FileGrouping.Grouping(newGroups);
		}

		@Override
		public FileGrouping.AbstractGroup map(FileGrouping.AbstractGroup group, Object o) {
			return map((FileGrouping.Group) group, o);
		}

		public FileGrouping.Group map(FileGrouping.Group group, Object o) {
			FileGrouping.Group newGroup = new FileGrouping.Group(group.key);
			for (FileObject file : group) {
				if (file.isBlacklisted()) {
					newGroup.add(file);
				}
			}
			return newGroup.size() == group.size() ? group : newGroup;
		}
	};

	/**
	 * With a constant false input, only files that have a remote id remain.
	 */
	public final static Selector<FileGrouping.Grouping> syncedTimelineFilesSelector = timelineFilesSelector(
			BooleanSelectors.falseSelector
	);

	/**
	 * Keeps synced files whose asset type is 1 or 3.
	 */
	public final static Selector syncedTimelinePhotosSelector = new GroupMappingSelector(syncedTimelineFilesSelector, dummySelector) {
		@Override
		public FileGrouping.Grouping makeGrouping(SparseArray newGroups) {
			return new FileGrouping.Grouping(newGroups);
		}

		@Override
		public FileGrouping.AbstractGroup map(FileGrouping.AbstractGroup group, Object o) {
			return map((FileGrouping.Group) group, o);
		}

		public FileGrouping.Group map(FileGrouping.Group group, Object o) {
			FileGrouping.Group newGroup = new FileGrouping.Group(group.key);
			for (FileObject file : group) {
				if (file.getAssetType() == 1 || file.getAssetType() == 3) {
					newGroup.add(file);
				}
			}
			return newGroup.size() == group.size() ? group : newGroup;
		}
	};

	/**
	 * Keeps synced files whose asset type is 2.
	 */
	public final static Selector syncedTimelineVideosSelector = new GroupMappingSelector(syncedTimelineFilesSelector, dummySelector) {
		@Override
		public FileGrouping.Grouping makeGrouping(SparseArray newGroups) {
			return new FileGrouping.Grouping(newGroups);
		}

		@Override
		public FileGrouping.AbstractGroup map(FileGrouping.AbstractGroup group, Object o) {
			return map((FileGrouping.Group) group, o);
		}

		public FileGrouping.Group map(FileGrouping.Group group, Object o) {
			FileGrouping.Group newGroup = new FileGrouping.Group(group.key);
			for (FileObject file : group) {
				if (file.getAssetType() == 2) {
					newGroup.add(file);
				}
			}
			return newGroup.size() == group.size() ? group : newGroup;
		}
	};

	/**
	 * The count comes from Grouping.size() of the full timeline.
	 */
	public final static Selector allTimelineFilesCountSelector = MappingSelector.map(allTimelineFilesSelector,
			grouping -> grouping.size());

	public final static Selector<Integer> syncedTimelineFilesCountSelector = MappingSelector.map(syncedTimelineFilesSelector,
			grouping -> grouping.size());

	public final static Selector allBlacklistedFilesCountSelector = MappingSelector.map(allBlacklistedFilesSelector,
			grouping -> ((FileGrouping.Grouping) grouping).size());

	/**
	 * True when the full-timeline count minus the synced count minus the blacklisted count is
	 * positive. For example, 120 - 100 - 15 = 5 gives true, and 120 - 100 - 20 = 0 gives false.
	 * Blacklisted files come from the full timeline, so subtracting them keeps them out of the
	 * result.
	 */
	public final static Selector anyUnsyncedTimelineFilesSelector = MappingSelector.map(
			allTimelineFilesCountSelector,
			syncedTimelineFilesCountSelector,
			allBlacklistedFilesCountSelector,
			(o1, o2, o3) -> {
				int allTimelineFilesCount = (int) o1;
				int syncedTimelineFilesCount = (int) o2;
				int allBlacklistedFilesCount = (int) o3;
				return (allTimelineFilesCount - syncedTimelineFilesCount - allBlacklistedFilesCount) > 0;
			}
	);

	public final static Selector syncedTimelinePhotosCountSelector = MappingSelector.map(syncedTimelinePhotosSelector,
			grouping -> ((FileGrouping.Grouping) grouping).size());

	public final static Selector syncedTimelineVideosCountSelector = MappingSelector.map(syncedTimelineVideosSelector,
			grouping -> ((FileGrouping.Grouping) grouping).size());

	/**
	 * A selector for all non-master group files
	 */
	public static final Selector<FileGrouping.Grouping> allNonMasterGroupFilesSelector = new GroupMappingSelector(allFilesSelector, dummySelector) {
		@Override
		public FileGrouping.Grouping makeGrouping(SparseArray newGroups) {
			return new FileGrouping.Grouping(newGroups);
		}

		@Override
		public FileGrouping.AbstractGroup map(FileGrouping.AbstractGroup group, Object o) {
			return map((FileGrouping.Group) group, o);
		}

		// Reads allFilesSelector directly, so the logical-file and sync rules do not apply here. A
		// file stays only if it is not pending deletion, has a groupType other than 0 and is not a
		// master.
		public FileGrouping.Group map(FileGrouping.Group group, Object o) {
			FileGrouping.Group newGroup = new FileGrouping.Group(group.key);
			for (FileObject file : group) {
				// Exclude deleted, isolated and master files
				if (!file.isPendingDeletion() && file.getGroupType() != 0 && !file.isMaster()) {
					newGroup.add(file);
				}
			}
			return newGroup.size() == group.size() ? group : newGroup;
		}
	};

	/**
	 * A selector that provides any non-master group files keyed by their group IDs
	 */
	public static final Selector<ImmutableMultimap<UUID, FileObject>> nonMasterFilesByGroupIdSelector = new MappingSelector(allFilesSelector) {
		@Override
		public Object map(Object o) {
			return map((FileGrouping.Grouping) o);
		}

		// Walks every file in the grouping, skipping masters, groupType 0 files and files without
		// a group id. The rest are collected under their group id, so one id can map to several
		// files.
		public ImmutableMultimap map(FileGrouping.Grouping grouping) {
			ImmutableMultimap.Builder<UUID, FileObject> builder = ImmutableMultimap.builder();

			for (FileObject file : grouping) {
				// Exclude master and isolated files
				if (file.getGroupType() == 0 || file.isMaster()) {
					continue;
				}
				UUID groupId = file.getGroupId();
				if (groupId == null) {
					continue;
				}
				builder.put(groupId, file);
			}
			return builder.build();
		}
	};

	/**
	 * Produces a Set of file ids, not a boolean. It holds files older than first launch that have
	 * a local asset and for which AssetMatching.hasSameCtimeRemoteFile finds a match in the whole
	 * grouping, and it is an empty set when none qualify.
	 */
	public final static Selector hasSameCtimeUnsyncedOldFileIdsSelector = MappingSelector.map(
			allFilesSelector,
			o -> {
				FileGrouping.Grouping files = (FileGrouping.Grouping) o;
				Set sameCtimeUnsyncedTimelineFileIds = new HashSet<>();
				for (FileObject file : files) {
					if (file.isOlderThanFirstLaunch()
							&& file.hasLocalAsset()
							&& AssetMatching.hasSameCtimeRemoteFile(files,file)) {
						sameCtimeUnsyncedTimelineFileIds.add(file.id);
					}
				}
				return sameCtimeUnsyncedTimelineFileIds;
			}
	);

	// returns the favorite reactions on timeline files
	public final static Selector<SparseArray<StoredObject>> favoriteReactionsSelector = MappingSelector.map(selector,
			o -> o.favoriteReactions);

	// returns whether the current viewable item is favorite
	public final static Selector<Boolean> currentItemFavoriteSelector = new MappingSelector2(favoriteReactionsSelector, SlideshowState.currentItemIdSelector) {
		@Override
		public Object map(Object o1, Object o2) {
			return map((SparseArray) o1, (Long) o2);
		}

		// Scans every stored favorite for one whose parent equals the slideshow's current item id,
		// and returns false when none matches.
		public Boolean map(SparseArray favoriteReactions, Long currentItemId) {
			for (Object value : favoriteReactions.valueList()) {
				ReactionObject reaction = (ReactionObject) value;
				if (reaction != null && reaction.parent == currentItemId) {
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * True when any active filter has a location; face filters alone leave it false.
	 */
	public final static Selector hasSetLocationFilter = MappingSelector.map(selector, object -> {
		TimelineState state = object;
		for (Object item : state.activeTimelineFilters) {
			TimelineFilter filter = (TimelineFilter) item;
			if (filter.location != null) {
				return true;
			}
		}
		return false;
	});

	/**
	 * Shared empty trips, used as the default value and to hide the trips while a location filter
	 * is active.
	 */
	public final static SparseArray emptyTripArray = SparseArray.of();
	/**
	 * Sums sizes over files with a non-null assetId and a size of at least 0, and files that also
	 * have a remote id add to the second sum. For example, a size-10 file with a remote id, a
	 * size-5 file without one and a file of size -1 give 15 and 10.
	 */
	public final static Selector<AssetLibraryStats> assetLibraryStatsSelector = new MappingSelector(allFilesSelector) {
		@Override
		public Object map(Object passedValueFromParent) {
			return map((FileGrouping.Grouping) passedValueFromParent);
		}

		public AssetLibraryStats map(FileGrouping.Grouping grouping) {
			long sumLocalFileSize = 0;
			long sumRemoteFileSize = 0;
			for (FileObject file : grouping) {
				// Where asset is set and size is known, add to total
				if (file.assetId != null && file.getSize() >= 0) {
					sumLocalFileSize += file.getSize();
					if (file.hasRemoteId()) {
						sumRemoteFileSize += file.getSize();
					}
				}
			}
			return new AssetLibraryStats(sumLocalFileSize, sumRemoteFileSize);
		}
	};


	/**
	 * Returns emptyTripArray while a location filter is active, otherwise the stored trips.
	 */
	public final static Selector fastScrollerTripsSelector  = new MappingSelector2(selector, hasSetLocationFilter) {
		@Override
		public Object map(Object o1, Object o2) {
			return map((TimelineState)o1, (Boolean)o2);
		}

		public SparseArray map(TimelineState state, Boolean hasLocationFilter) {
			if (hasLocationFilter) {
				return emptyTripArray;
			} else {
				return state.fastScrollerTrips;
			}
		}
	};


	public final static Selector<ImmutableList<TimelineFilter>> activeTimelineFiltersSelector  = new MappingSelector(selector) {
		@Override
		public Object map(Object timelineState) {
			return map((TimelineState)timelineState);
		}

		public ImmutableList map(TimelineState state) {
			return state.activeTimelineFilters;
		}
	};

	/**
	 * True when at least one face or location is available, whether or not any of them is active.
	 */
	public final static Selector hasTimelineFiltersSelector = MappingSelector.map(selector, timelineState -> {
		TimelineState state = timelineState;
		return state.timelineFaces.size() + state.timelineLocations.size() > 0;
	});

	// group & asset ids for the filtered timeline files (absent if no file list filters are active)
	public final static Selector filteredTimelineFilesSelector  = new MappingSelector(selector) {
		@Override
		public Object map(Object state) {
			return map((TimelineState)state);
		}

		public Optional<Set<UUID>> map(TimelineState state) {
			return Optional.fromNullable(state.filteredTimelineFiles);
		}
	};

	public final static Selector retrievedFiltersSelector = new MappingSelector(selector) {
		@Override
		public Object map(Object passedValueFromParent) {
			return map((TimelineState)passedValueFromParent);
		}

		public Boolean map(TimelineState state) {
			return state.retrievedFilters;
		}
	};

	/**
	 * True when any TimelineFilter is active or when the media filter is anything other than ALL
	 * (31).
	 */
	public final static Selector hasActiveTimelineFiltersSelector = new MappingSelector2(activeTimelineFiltersSelector, currentMediaTypeFilterSelector) {
		@Override
		public Object map(Object o1, Object o2) {
			return map((ImmutableList)o1, (Integer)o2);
		}

		public Boolean map(ImmutableList activeFilters, Integer filterType) {
			return (activeFilters.size() > 0) || (filterType != AssetTypeFilter.ALL);
		}
	};

	public final static Selector<Boolean> isFastScrollerVisibleSelector = MappingSelector.map(selector,
			state -> state.isFastScrollerVisible);

	/**
	 * Uses exact equality with RECENTS, so a value combining RECENTS with other bits gives false.
	 */
	public final static Selector isRecentsFilterVisibleSelector = MappingSelector.map(selector, state -> {
		TimelineState timelineState = state;
		return timelineState.currentMediaTypeFilter == AssetTypeFilter.RECENTS;
	});

	/**
	 * Resets filteredTimelineFiles, the active filters and the media filter together, and returns
	 * this when all three are already at their reset values. Faces, locations and the recents
	 * filter are kept.
	 */
	@Reducer
	public TimelineState onDeactivateAllTimelineFilters(TimelineActions.DeactivateAllTimelineFilters action) {
		if (activeTimelineFilters.isEmpty() && filteredTimelineFiles == null && currentMediaTypeFilter == AssetTypeFilter.ALL) {
			return this;
		} else {
			Builder builder = new Builder(this);
			builder.filteredTimelineFiles = null;
			builder.activeTimelineFilters = ImmutableList.of();
			builder.currentMediaTypeFilter = AssetTypeFilter.ALL;
			return new TimelineState(builder);
		}
	}

	/**
	 * A mutable copy of every state field. The constructor copies references, so a collection must
	 * be replaced rather than edited unless it is copied first, as ObjectsChanged does.
	 */
	public static final class Builder {
		public boolean isInitialized;
		public @AssetTypeFilter int currentMediaTypeFilter;
		public @FileListSelector.AssetRecentFilter int currentRecentsFilter;
		public UUID timelineRemoteId;
		public FileGrouping.Grouping allFilesByMonth;
		public SparseArray fastScrollerTrips;
		public ArrayList<SearchApiClient.Face> timelineFaces;
		public ArrayList<SearchApiClient.Location> timelineLocations;
		public Set<UUID> filteredTimelineFiles; // groups and assets that match the applied filters
		public ImmutableList activeTimelineFilters;
		public int doneMasterAndNonGroupedUploadCount;
		public int doneNonMasterUploadCount;
		public int doneMasterAndNonGroupedDownloadCount;
		public int doneNonMasterDownloadCount;
		public Set<Long> failedDownloadFileIds;
		public ArrayList<Integer> mediaTypeFilters;
		public SparseArray favoriteReactions;
		public boolean retrievedFilters;
		public boolean isFastScrollerVisible;

		public Builder(TimelineState oldState) {
			this.isInitialized = oldState.isInitialized;
			this.currentMediaTypeFilter = oldState.currentMediaTypeFilter;
			this.currentRecentsFilter = oldState.currentRecentsFilter;
			this.timelineRemoteId = oldState.timelineRemoteId;
			this.allFilesByMonth = oldState.allFilesByMonth;
			this.fastScrollerTrips = oldState.fastScrollerTrips;
			this.timelineFaces = oldState.timelineFaces;
			this.timelineLocations = oldState.timelineLocations;
			this.filteredTimelineFiles = oldState.filteredTimelineFiles;
			this.activeTimelineFilters = oldState.activeTimelineFilters;
			this.doneMasterAndNonGroupedUploadCount = oldState.doneMasterAndNonGroupedUploadCount;
			this.doneNonMasterUploadCount = oldState.doneNonMasterUploadCount;
			this.doneMasterAndNonGroupedDownloadCount = oldState.doneMasterAndNonGroupedDownloadCount;
			this.doneNonMasterDownloadCount = oldState.doneNonMasterDownloadCount;
			this.failedDownloadFileIds = oldState.failedDownloadFileIds;
			this.mediaTypeFilters = oldState.mediaTypeFilters;
			this.favoriteReactions = oldState.favoriteReactions;
			this.retrievedFilters = oldState.retrievedFilters;
			this.isFastScrollerVisible = oldState.isFastScrollerVisible;
		}
	}

	/**
	 * Either a location filter or a face filter. The first constructor sets location and leaves
	 * face null, and the second leaves location null; hasSetLocationFilter tells them apart by
	 * location.
	 */
	public static class TimelineFilter {
		public final Long location;
		public final UUID face;
		public final String description;

		public TimelineFilter(long location, String description) {
			this.location = location;
			this.face = null;
			this.description = description;
		}

		public TimelineFilter(UUID face, String description) {
			this.location = null;
			this.face = face;
			this.description = description;
		}
	}

	/**
	 * The two sums from assetLibraryStatsSelector: all known sizes, and the part that belongs to
	 * files with a remote id.
	 */
	public static class AssetLibraryStats {

		public AssetLibraryStats(long totalSize, long remoteSize) {
			this.sumAssetSize = totalSize;
			this.sumSafeAssetSize = remoteSize;
		}

		public final long sumAssetSize;
		public final long sumSafeAssetSize;

		/**
		 * Two stats are equal when both sums match, so separate computations with the same totals
		 * compare equal.
		 */
		@Override
		public boolean equals(Object other) {
			if (other instanceof AssetLibraryStats) {
				AssetLibraryStats o = (AssetLibraryStats) other;
				if (sumAssetSize == o.sumAssetSize &&
						sumSafeAssetSize == o.sumSafeAssetSize) {
					return true;
				}
			}
			return false;
		}
	}
}
