/*
 * Tracks the ids of deleted objects, deleted assets and deleted remote cards that can still be
 * undone, plus the files last added to one target. Each reducer builds a new immutable UndoState
 * from the current one and changes only the sets its action touches: the add reducers merge ids in
 * and the remove reducers subtract them. onObjectsChanged reads object-store change sets and drops
 * object and asset ids when a change shows the object gone or a file's asset cleared. It returns
 * the same instance when nothing applies.
 */
package capture.lib.state;

import capture.lib.actions.ObjectActions;
import capture.lib.actions.UndoActions;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

public class UndoState {
    /**
     * The sub-state at index 3 of the root state; the two mapped selectors below each expose one
     * set from it.
     */
    public static final Selector<UndoState> selector = new SubStateSelector<>(State.selector, 3);

    public static final Selector<ImmutableSet<Long>> undoableObjectDeletesSelector = MappingSelector.map(selector, undoState -> undoState.undoableObjectDeletes);
    public static final Selector<ImmutableSet<String>> undoableRemoteCardDeletesSelector = MappingSelector.map(selector, undoState -> undoState.undoableRemoteCardDeletes);

    public final ImmutableSet<Long> undoableObjectDeletes;
    public final ImmutableSet<Long> undoableAssetDeletes;
    public final ImmutableSet<String> undoableRemoteCardDeletes;
    public final ImmutableSet<Long> undoableAddToTargetFiles;
    /**
     * Target of the last add-files operation, or -1 when none is recorded, as in the initial state
     * and after onRemoveFilesForTarget.
     */
    public final long undoableAddFilesTargetId;

    public UndoState() {
        undoableObjectDeletes = ImmutableSet.of();
        undoableAssetDeletes = ImmutableSet.of();
        undoableRemoteCardDeletes = ImmutableSet.of();
        undoableAddToTargetFiles = ImmutableSet.of();
        undoableAddFilesTargetId = -1;
    }

    private UndoState(ImmutableSet<Long> undoableObjectDeletes,
                      ImmutableSet<Long> undoableAssetDeletes,
                      ImmutableSet<String> undoableRemoteCardDeletes,
                      ImmutableSet<Long> undoableAddToTargetFiles,
                      long undoableAddFilesTargetId) {
        this.undoableObjectDeletes = undoableObjectDeletes;
        this.undoableAssetDeletes = undoableAssetDeletes;
        this.undoableRemoteCardDeletes = undoableRemoteCardDeletes;
        this.undoableAddToTargetFiles = undoableAddToTargetFiles;
        this.undoableAddFilesTargetId = undoableAddFilesTargetId;
    }

    /**
     * Compares only the three delete sets, so two states that differ only in the add-to-target
     * files or the target id are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UndoState)) {
            return false;
        }

        UndoState that = (UndoState)other;
        return this.undoableObjectDeletes.equals(that.undoableObjectDeletes) &&
               this.undoableAssetDeletes.equals(that.undoableAssetDeletes) &&
               this.undoableRemoteCardDeletes.equals(that.undoableRemoteCardDeletes);
    }

    @Reducer
    public UndoState onAddObjectDeletes(UndoActions.AddObjectDeletes addObjectDeletes) {
        // The builder keeps first-seen order and collapses duplicates, so re-adding an id already
        // present leaves the set's contents unchanged.
        ImmutableSet<Long> undoableObjectDeletes = ImmutableSet.<Long>builder()
                .addAll(this.undoableObjectDeletes)
                .addAll(addObjectDeletes.addedObjectDeletes).build();
        return new UndoState(undoableObjectDeletes, undoableAssetDeletes, undoableRemoteCardDeletes, undoableAddToTargetFiles, undoableAddFilesTargetId);
    }

    @Reducer
    public UndoState onAddAssetDeletes(UndoActions.AddAssetDeletes addDeletes) {
        ImmutableSet<Long> undoableAssetDeletes = ImmutableSet.<Long>builder()
                .addAll(this.undoableAssetDeletes)
                .addAll(addDeletes.addedAssetDeletes).build();
        return new UndoState(undoableObjectDeletes, undoableAssetDeletes, undoableRemoteCardDeletes, undoableAddToTargetFiles, undoableAddFilesTargetId);
    }

    /**
     * Merges object ids and remote card ids in one step; the asset set is carried over untouched.
     */
    @Reducer
    public UndoState onAddDeletes(UndoActions.AddDeletes addDeletes) {
        ImmutableSet<Long> undoableObjectDeletes = ImmutableSet.<Long>builder()
                .addAll(this.undoableObjectDeletes)
                .addAll(addDeletes.undoableObjectDeletes).build();

        ImmutableSet<String> undoableRemoteCardDeletes = ImmutableSet.<String>builder()
                .addAll(this.undoableRemoteCardDeletes)
                .addAll(addDeletes.undoableRemoteCardDeletes).build();

        return new UndoState(undoableObjectDeletes, undoableAssetDeletes, undoableRemoteCardDeletes, undoableAddToTargetFiles, undoableAddFilesTargetId);
    }

    @Reducer
    public UndoState onRemoveObjectDeletes(UndoActions.RemoveObjectDeletes removeDeletes) {
        // Copies into a mutable HashSet for removeAll, then back to an immutable set; ids that are
        // not present are ignored, so removing {5} from {3,5,7} gives {3,7}.
        Set<Long> collection = new HashSet<>(undoableObjectDeletes);
        collection.removeAll(removeDeletes.undoneObjectDeletes);
        return new UndoState(
                ImmutableSet.copyOf(collection),
                undoableAssetDeletes, undoableRemoteCardDeletes, undoableAddToTargetFiles, undoableAddFilesTargetId);
    }

    @Reducer
    public UndoState onRemoveAssetDeletes(UndoActions.RemoveAssetDeletes removeDeletes) {
        Set<Long> collection = new HashSet<>(undoableAssetDeletes);
        collection.removeAll(removeDeletes.undoneAssetDeletes);
        return new UndoState(undoableObjectDeletes, ImmutableSet.copyOf(collection), undoableRemoteCardDeletes, undoableAddToTargetFiles, undoableAddFilesTargetId);
    }


    /**
     * Subtracts from all three delete sets at once and leaves the add-to-target fields as they
     * were.
     */
    @Reducer
    public UndoState onRemoveDeletes(UndoActions.RemoveDeletes removeDeletes) {
        Set<Long> longSet = new HashSet<>(undoableObjectDeletes);
        longSet.removeAll(removeDeletes.undoneObjectDeletes);

        Set<Long> assetSet = new HashSet<>(undoableAssetDeletes);
        assetSet.removeAll(removeDeletes.undoneAssetDeletes);

        Set<String> cardSet = new HashSet<>(undoableRemoteCardDeletes);
        cardSet.removeAll(removeDeletes.undoneRemoteCardDeletes);

        return new UndoState(
                ImmutableSet.copyOf(longSet),
                ImmutableSet.copyOf(assetSet),
                ImmutableSet.copyOf(cardSet),
                undoableAddToTargetFiles, undoableAddFilesTargetId);
    }

    /**
     * Replaces rather than merges: any earlier recorded files and target are overwritten by the
     * action's ids and target.
     */
    @Reducer
    public UndoState onAddFilesToTarget(UndoActions.AddFilesToTarget addFilesToTarget) {
        return new UndoState(undoableObjectDeletes,
                undoableAssetDeletes,
                undoableRemoteCardDeletes,
                addFilesToTarget.addedFileIds,
                addFilesToTarget.targetId);
    }

    @Reducer
    public UndoState onRemoveFilesForTarget(UndoActions.RemoveFilesForTarget removeFilesForTarget) {
        // The action's content is not read; the files set is cleared and the target is reset to
        // the -1 sentinel.
        return new UndoState(undoableObjectDeletes, undoableAssetDeletes, undoableRemoteCardDeletes, ImmutableSet.of(), -1);
    }

    @Reducer
    public UndoState onObjectsChanged(ObjectActions.ObjectsChanged objectsChanged) {
        // Scanning is skipped when neither set holds anything that could be removed; this reducer
        // never touches remote card deletes.
        if (!undoableObjectDeletes.isEmpty() || !undoableAssetDeletes.isEmpty()) {
            Set<Long> restoredObjects = new HashSet<>();
            Set<Long> unloadedAssets = new HashSet<>();

            for (ChangeSet.Change change : objectsChanged.changes) {
                if (change.before != null) {
                    long objectId = change.before.id;
                    // An object recorded as an undoable delete that is absent after the change
                    // leaves the undoable object set.
                    if (!change.isPresentAfter() && undoableObjectDeletes.contains(objectId)) {
                        restoredObjects.add(objectId);
                    }

                    // afterObject is assigned inside the condition only when the count diff is
                    // zero, so assetDeleted can become true only when afterObject is non-null,
                    // which the later afterObject.id access relies on.
                    StoredObject afterObject = null;
                    boolean assetDeleted = false;

                    // A file whose asset went away without a count change
                    if (change.getCountDiff() == 0 &&
                            ((afterObject = change.after) != null && afterObject.getObjectType() == 4)) {
                        // Both casts rely on a type 4 after object being a FileObject and on the
                        // before object being one too; assetDeleted is true only when assetId goes
                        // from non-null to null.
                        FileObject afterFile = (FileObject)afterObject;
                        FileObject beforeFile = (FileObject)change.before;
                        assetDeleted = afterFile.assetId == null && beforeFile.assetId != null;
                    }

                    // Membership is tested with the after object's id, while the before object's
                    // id is what gets removed from the asset set.
                    if (assetDeleted && undoableAssetDeletes.contains(afterObject.id)) {
                        unloadedAssets.add(objectId);
                    }
                }
            }

            // When no id qualified, the method falls through and returns this, so an unrelated
            // change yields the identical state object.
            if (!restoredObjects.isEmpty() || !unloadedAssets.isEmpty()) {
                Set<Long> deletedObjects = new HashSet<>(undoableObjectDeletes);
                deletedObjects.removeAll(restoredObjects);

                Set<Long> deletedAssets = new HashSet<>(undoableAssetDeletes);
                deletedAssets.removeAll(unloadedAssets);

                return new UndoState(ImmutableSet.copyOf(deletedObjects), ImmutableSet.copyOf(deletedAssets),
                        undoableRemoteCardDeletes, undoableAddToTargetFiles, undoableAddFilesTargetId);
            }
        }

        return this;
    }
}
