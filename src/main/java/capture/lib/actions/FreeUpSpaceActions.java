/*
 * Immutable-style action messages that drive the free-up-space flow: scanning assets and the
 * timeline with progress, picking a category and cutoff, selecting and previewing files, deleting
 * them, and tracking per-file state and connectivity. Each nested class implements Action and is
 * built once through its constructor with final public fields. Most payloads are plain values; the
 * list and map payloads keep the caller's reference as given.
 */
package capture.lib.actions;

import capture.lib.Asset;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.Action;
import capture.lib.serverapi.RemoteFile;
import capture.lib.state.FreeUpSpaceState;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FreeUpSpaceActions {
    public static final class Reset implements Action {
    }

    public static final class AssetScanDone implements Action {
    }

    /**
     * Stores the caller's list reference directly, so the files named here are whatever that list
     * holds when a consumer reads it.
     */
    public static final class DeletionStarted implements Action {
        public final List<FileObject> filesToDelete;

        public DeletionStarted(List<FileObject> filesToDelete) {
            this.filesToDelete = filesToDelete;
        }
    }

    public static final class DeletionFinished implements Action {
    }

    public static final class CloudSharedAssetScanDone implements Action {
        public final List<Asset> filesCloudShared;

        public CloudSharedAssetScanDone(List<Asset> filesCloudShared) {
            this.filesCloudShared = filesCloudShared;
        }
    }

    /**
     * Moves a single file, by id, to a new per-file state.
     */
    public static final class TransitionFileState implements Action {
        public final long fileId;
        /**
         * The annotation marks which FreeUpSpaceState int constants belong here; plain Java does
         * not reject other ints at runtime.
         */
        public final @FreeUpSpaceState.FileState int toState;

        public TransitionFileState(long fileId, @FreeUpSpaceState.FileState int toState) {
            this.fileId = fileId;
            this.toState = toState;
        }
    }

    /**
     * Delivers the fetched remote timeline keyed by remote UUID.
     */
    public static final class TimelineLoaded implements Action {
        public final Map<UUID, RemoteFile> timeline;

        public TimelineLoaded(Map<UUID, RemoteFile> timeline) {
            this.timeline = timeline;
        }
    }

    /**
     * Unlike most actions in this file, this class and SetFetchTimelineProgress are not final, so
     * they can be subclassed.
     */
    public static class SetAssetScanProgress implements Action {
        public final double progress;

        public SetAssetScanProgress(double progress) {
            this.progress = progress;
        }
    }

    public static class SetFetchTimelineProgress implements Action {
        public final double progress;

        public SetFetchTimelineProgress(double progress) {
            this.progress = progress;
        }
    }

    /**
     * Category is a bare int with no constant annotation, unlike toState above.
     */
    public static final class CategoryChanged implements Action {
        public final int category;

        public CategoryChanged(int category) {
            this.category = category;
        }
    }

    public static final class CutoffPositionChanged implements Action {
        public final int cutoffPosition;

        public CutoffPositionChanged(int cutoffPosition) {
            this.cutoffPosition = cutoffPosition;
        }
    }

    /**
     * Carries only the file id; the action name implies flipping, so the new selected value is not
     * part of the payload.
     */
    public static final class ToggleSelection implements Action {
        public final long fileId;

        public ToggleSelection(long fileId) {
            this.fileId = fileId;
        }
    }

    public static final class PreviewItem implements Action {
        public final long fileId;

        public PreviewItem(long fileId) {
            this.fileId = fileId;
        }
    }

    public static final class ResetSelection implements Action {
    }

    public static final class ResetDeletionReport implements Action {
    }

    public static final class SetCheckerActive implements Action {
        public final boolean checkerActive;

        public SetCheckerActive(boolean checkerActive) {
            this.checkerActive = checkerActive;
        }
    }

    public static final class SetNoInternetConnection implements Action {
        public final boolean noInternetConnection;

        public SetNoInternetConnection(boolean noInternetConnection) {
            this.noInternetConnection = noInternetConnection;
        }
    }

}
