/*
 * Redux actions for a move of FileObjects. They mark the start and finish of the move, deliver the
 * loaded candidate UUIDs, toggle or reset the selection by file id, and preview one item. Reset,
 * MoveFinished and ResetSelection carry no payload.
 */
package capture.lib.actions;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.Action;

import java.util.List;
import java.util.UUID;

public class CofferMoveActions {
    public static final class Reset implements Action {
    }

    public static final class MoveStarted implements Action {
        public final List<FileObject> filesToMove;

        public MoveStarted(final List<FileObject> filesToMove) {
            // The list reference is stored without copying, so later changes made by the caller
            // still show through.
            this.filesToMove = filesToMove;
        }
    }

    public static final class MoveFinished implements Action {
    }

    public static final class CandidatesLoaded implements Action {
        public final List<UUID> candidates;

        public CandidatesLoaded(final List<UUID> candidates) {
            this.candidates = candidates;
        }
    }

    /**
     * Identifies the file by its long id, not by a FileObject.
     */
    public static final class ToggleSelection implements Action {
        public final long fileId;

        public ToggleSelection(final long fileId) {
            this.fileId = fileId;
        }
    }

    public static final class PreviewItem implements Action {
        public final long fileId;

        public PreviewItem(final long fileId) {
            this.fileId = fileId;
        }
    }

    public static final class ResetSelection implements Action {
    }
}
