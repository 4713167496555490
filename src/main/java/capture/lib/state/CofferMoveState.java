/*
 * Holds the state of one move session as an immutable value under index 4 of the view state group.
 * Each reducer copies the current state into the private Builder, changes one or two fields and
 * builds a new instance, and several of them return the same instance when nothing would change. A
 * session counts as active while its list of files to move is non-empty, and Reset restores the
 * initial empty state.
 */
package capture.lib.state;

import capture.lib.actions.CofferMoveActions;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.UUID;

/**
 * State describing the current CoFFer move session information.
 */
public final class CofferMoveState {

    /**
     * Copies every builder field; the Builder class is private, so only this class can create
     * states from a builder.
     */
    public CofferMoveState(Builder builder) {
        this.isMoveFinished = builder.isMoveFinished;
        this.filesToMove = builder.filesToMove;
        this.selectedFileIds = builder.selectedFileIds;
        this.candidates = builder.candidates;
        this.previewFileId = builder.previewFileId;
    }

    /**
     * Marks that no file is being previewed; the initial state uses it.
     */
    public static final long PREVIEW_FILE_ID_NONE = -1L;

    public static final Selector<CofferMoveState> selector =
            new SubStateSelector<>(ViewStateGroup.selector, 4);

    /**
     * Initial state.
     */
    public CofferMoveState() {
        this.isMoveFinished = false;
        this.filesToMove = ImmutableList.of();
        this.selectedFileIds = ImmutableSet.of();
        // Null until candidates are loaded, so readers must handle null as well as an empty list.
        this.candidates = null;
        this.previewFileId = PREVIEW_FILE_ID_NONE;
    }

    public boolean hasActiveMoveSession() {
        // A session started with an empty file list does not count as active.
        return filesToMove.size() > 0;
    }

    public boolean isActiveDeletionSessionFinished() {
        // True only when the finished flag is set and files remain in the session; either one
        // alone gives false.
        return isMoveFinished && hasActiveMoveSession();
    }


    public final boolean isMoveFinished;
    public final List<FileObject> filesToMove;

    /**
     * IDs of all currently selected files.
     */
    public final ImmutableSet<Long> selectedFileIds;

    /**
     * Candidates for the side by side display.
     */
    public final List<UUID> candidates;

    /**
     * File currently being displayed in side by side preview mode.
     */
    public final long previewFileId;

    @Reducer
    public CofferMoveState onReset(final CofferMoveActions.Reset action) {
        return new CofferMoveState();
    }

    @Reducer
    public CofferMoveState onMoveStarted(final CofferMoveActions.MoveStarted action) {
        // Starting a move sets the files and clears the finished flag, while selection, candidates
        // and preview carry over from the previous state.
        return new Builder(this)
                .setMoveFinished(false)
                .setFilesToMove(action.filesToMove)
                .build();
    }

    @Reducer
    public CofferMoveState onMoveFinished(final CofferMoveActions.MoveFinished action) {
        return new Builder(this)
                .setMoveFinished(true)
                .build();
    }

    @Reducer
    public CofferMoveState onTimelineLoaded(final CofferMoveActions.CandidatesLoaded action) {
        // Compares by reference, not by contents, so a new list with equal contents still produces
        // a new state.
        if (action.candidates == candidates) return this;

        return new Builder(this)
                .setCandidates(action.candidates)
                .build();
    }

    @Reducer
    public CofferMoveState onToggleSelection(CofferMoveActions.ToggleSelection action) {
        // Rebuilds the set with one id toggled; for example, with {3, 5} selected, toggling 5
        // gives {3} and toggling 7 gives {3, 5, 7}, and the other ids keep their order.
        ImmutableSet.Builder<Long> builder = ImmutableSet.builder();
        if (selectedFileIds.contains(action.fileId)) {
            for (long selectedFileId : selectedFileIds) {
                if (action.fileId != selectedFileId) {
                    builder.add(selectedFileId);
                }
            }
        } else {
            builder.addAll(selectedFileIds);
            builder.add(action.fileId);
        }
        return new Builder(this)
                .setSelectedFileIds(builder.build())
                .build();
    }

    @Reducer
    public CofferMoveState onPreviewItem(CofferMoveActions.PreviewItem action) {
        // Previewing the file already shown returns the same instance; passing
        // PREVIEW_FILE_ID_NONE clears the preview.
        if (action.fileId == previewFileId) return this;
        return new Builder(this)
                .setPreviewFileId(action.fileId)
                .build();
    }

    @Reducer
    public CofferMoveState onResetSelection(CofferMoveActions.ResetSelection action) {
        // An empty selection is returned as is, so no new state is built.
        if (selectedFileIds.isEmpty()) return this;
        return new Builder(this)
                .resetSelectedFileIds()
                .build();
    }

    /**
     * Starts from every field of the old state, so fields left unset carry over to the new state
     * unchanged.
     */
    private static final class Builder {

        private boolean isMoveFinished;
        private List<FileObject> filesToMove;
        private ImmutableSet<Long> selectedFileIds;
        private List<UUID> candidates;
        private long previewFileId;

        Builder(CofferMoveState oldState) {
            isMoveFinished = oldState.isMoveFinished;
            filesToMove = oldState.filesToMove;
            selectedFileIds = oldState.selectedFileIds;
            candidates = oldState.candidates;
            previewFileId = oldState.previewFileId;
        }

        Builder setMoveFinished(boolean isMoveFinished) {
            this.isMoveFinished = isMoveFinished;
            return this;
        }

        Builder setFilesToMove(List<FileObject> filesToMove) {
            this.filesToMove = filesToMove;
            return this;
        }

        Builder setCandidates(List<UUID> candidates) {
            this.candidates = candidates;
            return this;
        }

        Builder setSelectedFileIds(ImmutableSet<Long> selectedFileIds) {
            this.selectedFileIds = selectedFileIds;
            return this;
        }

        Builder resetSelectedFileIds() {
            this.selectedFileIds = ImmutableSet.of();
            return this;
        }

        Builder setPreviewFileId(long fileId) {
            this.previewFileId = fileId;
            return this;
        }

        CofferMoveState build() {
            return new CofferMoveState(this);
        }
    }
}
