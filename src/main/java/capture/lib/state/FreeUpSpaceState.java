/*
 * Keeps an immutable snapshot of the free-up-space flow: scan progress, cloud-shared assets, the
 * current deletion session, a check or delete state per file, deselected file ids, the loaded
 * timeline, and view settings such as category, cutoff, preview item and connectivity. Each
 * @Reducer method takes one action and returns either this instance, when nothing would change, or
 * a new instance. A new instance is made by copying every field into a Builder, overriding a few,
 * and passing the Builder to the copying constructor. Per-file states may only move along the
 * table in isValidFileStateTransition, and onFileIsSafe throws on any other move.
 */
package capture.lib.state;

import capture.lib.Asset;
import capture.lib.actions.FreeUpSpaceActions;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.serverapi.RemoteFile;
import capture.lib.util.SparseArray;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FreeUpSpaceState {
  /**
   * Marks that no item is being previewed; the default constructor starts previewFileId with it.
   */
  public static final long PREVIEW_FILE_ID_NONE = -1L;
  /**
   * Codes stored in fileStateMap. A file with no entry reads as UNCHECKED, so the map only holds
   * files that have moved. Allowed moves: UNCHECKED or DELETE_FAILED to SAFE, UNSAFE or
   * CHECK_FAILED; SAFE to QUEUED_FOR_DELETE; SAFE or QUEUED_FOR_DELETE to DELETED or
   * DELETE_FAILED.
   */
  public @interface FileState {
    int UNCHECKED = 0;
    int CHECK_FAILED = 1;
    int UNSAFE = 2;
    int SAFE = 3;
    int QUEUED_FOR_DELETE = 4;
    int DELETED = 5;
    int DELETE_FAILED = 6;
  }

  public static final Selector<FreeUpSpaceState> selector = new SubStateSelector<>(ViewStateGroup.selector, 2);
  public final boolean isAssetScanDone;
  public final boolean isCloudSharedAssetScanDone;
  public final List<Asset> filesCloudShared;
  /**
   * Moves toward 1.0 through SetAssetScanProgress and is forced to 1.0 by onAssetScanDone.
   */
  public final double assetScanProgress;
  /**
   * Stays null until onTimelineLoaded sets it; from then on fetch progress updates are ignored.
   */
  public final double timelineFetchProgress;
  public final boolean isSelectionCheckerActive;
  public final boolean isDeletionFinished;
  public final List<FileObject> filesToDelete;
  /**
   * Maps a file id to a FileState code; ids with no entry count as UNCHECKED.
   */
  public final SparseArray fileStateMap;
  /**
   * Holds the file ids the user toggled off; onToggleSelection adds or removes one id, and
   * onResetSelection empties it.
   */
  public final ImmutableSet deselectedFileIds;
  public final Map<UUID, RemoteFile> timeline;
  public final int category;
  /**
   * -1 is the starting value; onCutoffPositionChanged replaces it.
   */
  public final int cutoffPosition;
  public final long previewFileId;
  public final boolean noInternetConnection;
  /**
   * Starting state, which onReset also returns so that every field drops back to its default at
   * once.
   */
  public FreeUpSpaceState() {
    this.isAssetScanDone = false;
    this.isCloudSharedAssetScanDone = false;
    this.filesCloudShared = ImmutableList.of();
    this.assetScanProgress = 0.0;
    this.timelineFetchProgress = 0.0;
    this.isSelectionCheckerActive = false;
    this.isDeletionFinished = false;
    this.filesToDelete = ImmutableList.of();
    this.fileStateMap = SparseArray.of();
    this.deselectedFileIds = ImmutableSet.of();
    this.timeline = null;
    this.category = 0;
    this.cutoffPosition = -1;
    this.previewFileId = PREVIEW_FILE_ID_NONE;
    this.noInternetConnection = false;
  }

  public FreeUpSpaceState(Builder builder) {
    this.isAssetScanDone = builder.isAssetScanDone;
    this.isCloudSharedAssetScanDone = builder.isCloudSharedAssetScanDone;
    this.filesCloudShared = builder.filesCloudShared;
    this.assetScanProgress = builder.assetScanProgress;
    this.timelineFetchProgress = builder.timelineFetchProgress;
    this.isSelectionCheckerActive = builder.isSelectionCheckerActive;
    this.isDeletionFinished = builder.isDeletionFinished;
    this.filesToDelete = builder.filesToDelete;
    // The builder's map is frozen before it is stored. A reducer that needs different file states
    // therefore hands the Builder a new SparseArray rather than writing into this state's map.
    this.fileStateMap = builder.fileStateMap.freeze();
    this.deselectedFileIds = builder.deselectedFileIds;
    this.timeline = builder.timeline;
    this.category = builder.category;
    this.cutoffPosition = builder.cutoffPosition;
    this.previewFileId = builder.previewFileId;
    this.noInternetConnection = builder.noInternetConnection;
  }

  /**
   * A session exists while filesToDelete is non-empty. onDeletionStarted fills the list and
   * onResetDeletionReport empties it.
   */
  public boolean hasActiveDeletionSession() {
    return filesToDelete.size() > 0;
  }

  /**
   * Needs both the finished flag and a non-empty list: a DeletionFinished arriving with no files
   * queued still reports false here.
   */
  public boolean isActiveDeletionSessionFinished() {
    return isDeletionFinished && hasActiveDeletionSession();
  }

  /**
   * Static so that callers holding only a map can query it; a missing entry yields UNCHECKED
   * instead of null.
   */
  public static @FileState int getFileState(SparseArray<Integer> fileStateMap, long fileId) {
    Integer state = fileStateMap.get(fileId);
    return (state != null) ? state : FileState.UNCHECKED;
  }

  public @FileState int getFileState(long fileId) {
    return getFileState(fileStateMap, fileId);
  }

  @Reducer
  public FreeUpSpaceState onReset(FreeUpSpaceActions.Reset action) {
    return new FreeUpSpaceState();
  }

  @Reducer
  public FreeUpSpaceState onAssetScanDone(FreeUpSpaceActions.AssetScanDone action) {
    // Once the scan is done, repeated done actions return the same instance.
    if (isAssetScanDone) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.isAssetScanDone = true;
    // Forces the progress to full even if the last reported value was lower.
    builder.assetScanProgress = 1.;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onSetAssetScanProgress(FreeUpSpaceActions.SetAssetScanProgress action) {
    // A late progress report would otherwise pull the value back below the 1.0 set when the scan
    // finished.
    if (isAssetScanDone) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.assetScanProgress = action.progress;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onSetFetchTimelineProgress(FreeUpSpaceActions.SetFetchTimelineProgress action) {
    // After the timeline loads, progress stays at the 1.0 that onTimelineLoaded wrote.
    if (timeline != null) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.timelineFetchProgress = action.progress;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onDeletionStarted(FreeUpSpaceActions.DeletionStarted action) {
    Builder builder = new Builder(this);
    builder.isDeletionFinished = false;
    builder.filesToDelete = action.filesToDelete;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onDeletionFinished(FreeUpSpaceActions.DeletionFinished action) {
    Builder builder = new Builder(this);
    builder.isDeletionFinished = true;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onCloudSharedAssetScanDone(FreeUpSpaceActions.CloudSharedAssetScanDone action) {
    // Only the first CloudSharedAssetScanDone is taken; lists carried by later ones are ignored.
    if (isCloudSharedAssetScanDone) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.isCloudSharedAssetScanDone = true;
    builder.filesCloudShared = action.filesCloudShared;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onCategoryChanged(FreeUpSpaceActions.CategoryChanged action) {
    if (action.category == category) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.category = action.category;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onCutoffPositionChanged(FreeUpSpaceActions.CutoffPositionChanged action) {
    if (action.cutoffPosition == cutoffPosition) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.cutoffPosition = action.cutoffPosition;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onFileIsSafe(FreeUpSpaceActions.TransitionFileState action) {
    // Example: a file with no entry reads as UNCHECKED, so moving it to SAFE passes. Sending SAFE
    // again returns this unchanged, but SAFE to UNSAFE throws.
    final @FileState int fileState = getFileState(fileStateMap, action.fileId);
    // The same-state check runs before validation, so a repeated move is a no-op instead of an
    // error. SAFE to SAFE would otherwise fail, because SAFE is only reachable from UNCHECKED or
    // DELETE_FAILED.
    if (fileState == action.toState) {
      return this;
    }

    if (!isValidFileStateTransition(fileState, action.toState)) {
      throw new RuntimeException("invalid file state transition: "+fileState+" -> "+action.toState+". fileId = "+action.fileId);
    }

    Builder builder = new Builder(this);
    // Puts into a new SparseArray made from the current one, not into the map this state holds,
    // which Builder(this) shares by reference.
    builder.fileStateMap = new SparseArray<>(fileStateMap);
    builder.fileStateMap.put(action.fileId, action.toState);
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onResetDeletionReport(FreeUpSpaceActions.ResetDeletionReport action) {
    Builder builder = new Builder(this);
    builder.filesToDelete = ImmutableList.of();
    builder.fileStateMap = new SparseArray<>();
    builder.isDeletionFinished = false;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onTimelineLoaded(FreeUpSpaceActions.TimelineLoaded action) {
    // Compares by reference, so a distinct but equal map still makes a new state and sets progress
    // to 1.0.
    if (action.timeline == timeline) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.timeline = action.timeline;
    builder.timelineFetchProgress = 1.;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onToggleSelection(FreeUpSpaceActions.ToggleSelection action) {
    // Builds a new immutable set each time. Example: deselected {5, 7} and toggle 5 gives {7};
    // toggle 9 gives {5, 7, 9}.
    ImmutableSet.Builder<Long> builder = ImmutableSet.builder();

    if (deselectedFileIds.contains(action.fileId)) {
      for (Long fileId : (Iterable<Long>) deselectedFileIds) {
        if (action.fileId != fileId) {
          builder.add(fileId);
        }
      }
    } else {
      builder.addAll(deselectedFileIds);
      builder.add(action.fileId);
    }

    Builder stateBuilder = new Builder(this);
    stateBuilder.deselectedFileIds = builder.build();
    return new FreeUpSpaceState(stateBuilder);
  }

  @Reducer
  public FreeUpSpaceState onPreviewItem(FreeUpSpaceActions.PreviewItem action) {
    if (action.fileId == previewFileId) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.previewFileId = action.fileId;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onResetSelection(FreeUpSpaceActions.ResetSelection action) {
    if (deselectedFileIds.isEmpty()) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.deselectedFileIds = ImmutableSet.of();
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onSetCheckerActive(FreeUpSpaceActions.SetCheckerActive action) {
    if (isSelectionCheckerActive == action.checkerActive) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.isSelectionCheckerActive = action.checkerActive;
    return new FreeUpSpaceState(builder);
  }

  @Reducer
  public FreeUpSpaceState onSetNoInternetConnection(FreeUpSpaceActions.SetNoInternetConnection action) {
    if (noInternetConnection == action.noInternetConnection) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.noInternetConnection = action.noInternetConnection;
    return new FreeUpSpaceState(builder);
  }

  /**
   * The default branch rejects UNCHECKED as a target, and any unknown code too. Files only get
   * back to UNCHECKED through onResetDeletionReport or onReset, which replace the whole map.
   */
  private boolean isValidFileStateTransition(@FileState int currentState, @FileState int nextState) {
    switch (nextState) {
      case FileState.UNSAFE:
      case FileState.SAFE:
      case FileState.CHECK_FAILED:
        // Accepting DELETE_FAILED as a source lets a file whose deletion failed be checked again.
        return currentState == FileState.UNCHECKED || currentState == FileState.DELETE_FAILED;

      case FileState.QUEUED_FOR_DELETE:
        // Only a file checked as SAFE can be queued.
        return currentState == FileState.SAFE;

      case FileState.DELETED:
      case FileState.DELETE_FAILED:
        return currentState == FileState.SAFE || currentState == FileState.QUEUED_FOR_DELETE;

      default:
        return false;
    }
  }

  /**
   * Mutable copy of every field of a state. Reducers change only the fields they need before
   * passing it back to the state constructor.
   */
  private static final class Builder {
    boolean isAssetScanDone;
    boolean isCloudSharedAssetScanDone;
    List<Asset> filesCloudShared;
    double assetScanProgress;
    double timelineFetchProgress;
    boolean isSelectionCheckerActive;
    List<FileObject> filesToDelete;
    SparseArray fileStateMap;
    boolean isDeletionFinished;
    ImmutableSet deselectedFileIds;
    Map<UUID, RemoteFile> timeline;
    int category;
    int cutoffPosition;
    long previewFileId;
    boolean noInternetConnection;

    Builder(FreeUpSpaceState state) {
      this.isAssetScanDone = state.isAssetScanDone;
      this.isCloudSharedAssetScanDone = state.isCloudSharedAssetScanDone;
      this.filesCloudShared = state.filesCloudShared;
      this.assetScanProgress = state.assetScanProgress;
      this.timelineFetchProgress = state.timelineFetchProgress;
      this.isSelectionCheckerActive = state.isSelectionCheckerActive;
      this.isDeletionFinished = state.isDeletionFinished;
      this.filesToDelete = state.filesToDelete;
      this.fileStateMap = state.fileStateMap;
      this.deselectedFileIds = state.deselectedFileIds;
      this.timeline = state.timeline;
      this.category = state.category;
      this.cutoffPosition = state.cutoffPosition;
      this.previewFileId = state.previewFileId;
      this.noInternetConnection = state.noInternetConnection;
    }
  }
}
