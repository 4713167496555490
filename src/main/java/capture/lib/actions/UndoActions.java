/*
 * Action messages for undo tracking of deletions and file additions. Add* actions record delete
 * sets that can be undone, for objects, assets and remote cards, and Remove* actions drop sets
 * that have been undone. AddFilesToTarget and RemoveFilesForTarget track files added to a target
 * id. All sets are raw Guava ImmutableSets.
 */
package capture.lib.actions;

import capture.lib.redux.Action;

import com.google.common.collect.ImmutableSet;

public class UndoActions {
    public static class RemoveObjectDeletes implements Action {
        public final ImmutableSet undoneObjectDeletes;

        public RemoveObjectDeletes(final ImmutableSet undoneObjectDeletes) {
            this.undoneObjectDeletes = undoneObjectDeletes;
        }
    }

    public static class RemoveAssetDeletes implements Action {
        public final ImmutableSet undoneAssetDeletes;

        public RemoveAssetDeletes(final ImmutableSet undoneAssetDeletes) {
            this.undoneAssetDeletes = undoneAssetDeletes;
        }
    }

    /**
     * Combines the object, asset and remote-card removals into one dispatch.
     */
    public static class RemoveDeletes implements Action {
        public final ImmutableSet undoneObjectDeletes;
        public final ImmutableSet undoneRemoteCardDeletes;
        public final ImmutableSet undoneAssetDeletes;

        /**
         * Parameter order is objects, assets, remote cards, which differs from the field order
         * above, so callers must pass the asset set second.
         */
        public RemoveDeletes(final ImmutableSet undoneObjectDeletes,
                             final ImmutableSet undoneAssetDeletes,
                             final ImmutableSet undoneRemoteCardDeletes) {
            this.undoneObjectDeletes = undoneObjectDeletes;
            this.undoneRemoteCardDeletes = undoneRemoteCardDeletes;
            this.undoneAssetDeletes = undoneAssetDeletes;
        }
    }

    public static final class AddObjectDeletes implements Action {
        public final ImmutableSet addedObjectDeletes;

        public AddObjectDeletes(final ImmutableSet addedObjectDeletes) {
            this.addedObjectDeletes = addedObjectDeletes;
        }
    }

    public static final class AddAssetDeletes implements Action {
        public final ImmutableSet addedAssetDeletes;

        public AddAssetDeletes(final ImmutableSet addedAssetDeletes) {
            this.addedAssetDeletes = addedAssetDeletes;
        }
    }

    /**
     * Carries only object and remote-card sets; asset deletes are added through AddAssetDeletes
     * alone.
     */
    public static class AddDeletes implements Action {
        public final ImmutableSet undoableObjectDeletes;
        public final ImmutableSet undoableRemoteCardDeletes;

        public AddDeletes(final ImmutableSet undoableObjectDeletes,
                          final ImmutableSet undoableRemoteCardDeletes) {
            this.undoableObjectDeletes = undoableObjectDeletes;
            this.undoableRemoteCardDeletes = undoableRemoteCardDeletes;
        }
    }

    /**
     * Pairs one target id with the set of file ids added to it.
     */
    public static class AddFilesToTarget implements Action {
        public final long targetId;
        public final ImmutableSet addedFileIds;

        public AddFilesToTarget(final long targetId,
                                final ImmutableSet addedFileIds) {
            this.targetId = targetId;
            this.addedFileIds = addedFileIds;
        }
    }

    /**
     * Carries just the target id, so every file recorded for that target is meant, with no
     * per-file list.
     */
    public static class RemoveFilesForTarget implements Action {
        public final long targetId;

        public RemoveFilesForTarget(final long targetId) {
            this.targetId = targetId;
        }
    }
}
