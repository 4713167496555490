/*
 * Tracks deletes and add-to-target moves as pending undo state, then later applies them to the
 * object, asset and album stores. Each add method records ids in the state store through an
 * UndoActions dispatch and returns a DeleteSet or AddFilesSet handle. The caller either calls
 * undo, which dispatches removal actions that drop the pending ids, or calls commit, which runs
 * the matching private commit method asynchronously. commitPendingChanges instead commits
 * everything currently held in the undo state at once. Asset commits run as three chained steps:
 * gather the asset ids, delete them in the asset store, then clear the asset id from each file
 * object.
 */
package capture.lib.services;

import capture.lib.AssetStore;
import capture.lib.actions.SlideshowActions;
import capture.lib.actions.UndoActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.UndoState;
import capture.lib.util.async.AsyncResult;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Executor;

public class UndoService {

    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final AssetStore assetStore;
    private final RemoteCardService remoteCardService;
    private final AlbumsService albumsService;
    /**
     * Used only for the last step of the asset-delete chain; the other async steps are scheduled
     * through the object store's own run methods.
     */
    private final Executor threadPoolExecutor;

    public UndoService(
            StateStore stateStore,
            ObjectStore objectStore,
            AssetStore assetStore,
            RemoteCardService remoteCardService,
            AlbumsService albumsService,
            Executor threadPoolExecutor)
    {
        this.stateStore = stateStore;
        this.objectStore = objectStore;
        this.assetStore = assetStore;
        this.remoteCardService = remoteCardService;
        this.albumsService = albumsService;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    /**
     * Schedule deletes undo-ably.
     */
    public DeleteSet addUndoDeleteObjects(Collection<Long> objectIds) {
        Logger.debug("scheduling undoable delete for " + objectIds.size() + " objects");
        // Copying into an immutable set drops duplicate ids and fixes the contents, so the
        // dispatched action and the returned handle share one set.
        ImmutableSet<Long> objectIdSet = ImmutableSet.copyOf(objectIds);
        stateStore.dispatch(new UndoActions.AddObjectDeletes(objectIdSet));
        // Resolves to the private three-argument constructor (objects plus remote cards), so the
        // ids land in objectIds while assetIds and remoteCards stay empty.
        return new DeleteSet(this, objectIdSet, ImmutableSet.of());
    }

    /**
     * Schedule asset deletes undo-ably.
     */
    public DeleteSet addUndoDeleteAssets(Collection<Long> objectIds) {
        Logger.debug("scheduling undoable delete for " + objectIds.size() + " assets");
        ImmutableSet<Long> objectIdSet = ImmutableSet.copyOf(objectIds);
        stateStore.dispatch(new UndoActions.AddAssetDeletes(objectIdSet));
        // The two-argument constructor puts the ids in assetIds and leaves objectIds empty, so
        // commit runs the asset branch and then an empty object delete.
        return new DeleteSet(this, objectIdSet);
    }

    /**
     * Schedule deletes undo-ably.
     */
    public DeleteSet addUndoDeleteObjects(Collection<Long> objectIds, Collection<String> remoteCardIds) {
        ImmutableSet<Long> objectIdSet = ImmutableSet.copyOf(objectIds);
        ImmutableSet<String> remoteCardIdSet = ImmutableSet.copyOf(remoteCardIds);
        // Object ids and remote card ids go into a single AddDeletes action rather than two
        // separate dispatches.
        stateStore.dispatch(new UndoActions.AddDeletes(objectIdSet, remoteCardIdSet));
        return new DeleteSet(this, objectIdSet, remoteCardIdSet);
    }

    /**
     * Hybrid of addUndoDeleteObjects and addUndoDeleteAssets
     */
    public DeleteSet addUndoDeleteObjectsPlusAssets(Collection<Long> objectIds) {
        Logger.debug("scheduling undoable delete for " + objectIds.size() + " objects plus assets");
        ImmutableSet<Long> objectIdSet = ImmutableSet.copyOf(objectIds);
        // Both dispatches share one state-store transaction, so the object and asset entries are
        // recorded together; endTransaction in finally runs whether or not
        // setTransactionSuccessful was reached.
        stateStore.beginTransaction();
        try {
            stateStore.dispatch(new UndoActions.AddObjectDeletes(objectIdSet));
            stateStore.dispatch(new UndoActions.AddAssetDeletes(objectIdSet));
            stateStore.setTransactionSuccessful();
        } finally {
            stateStore.endTransaction();
        }
        // The same id set serves as both objectIds and assetIds, so count doubles it: three ids
        // give a count of 3 + 0 + 3 = 6.
        return new DeleteSet(this, objectIdSet, objectIdSet, ImmutableSet.of());
    }

    /**
     * Commit an undoable delete.
     */
    private AsyncResult commitDeleteOfObjectIds(final ImmutableSet<Long> objectIds) {
        // For an empty set nothing is scheduled, and an already completed result is returned
        // directly.
        if(objectIds.size() > 0) {
            return objectStore.runTransactionOnExecutor(
                () -> {
                    for(long objectId : objectIds) {
                        StoredObject object = objectStore.getObject(objectId);
                        // Ids whose object is already gone are skipped rather than failing the
                        // whole transaction.
                        if(object == null) {
                            continue;
                        }

                        // these object types are only marked as pending delete
                        int objectType = object.getObjectType();
                        // Objects of the listed types are kept with a pending-delete mark; every
                        // other type is removed outright.
                        if(objectType == 3 ||
                           objectType == 4 ||
                           objectType == 5 ||
                           objectType == 11 ||
                           objectType == 15)
                        {
                            Logger.debug("committing undoable object delete (pending): " + object);
                            objectStore.setPendingDelete(objectId);
                        }
                        else {
                            Logger.debug("committing undoable object delete (hard): " + object);
                            objectStore.deleteObject(objectId);
                        }
                    }
                    return null;
                },
                "Committing undoable object deletions"
            );
        }
        else {
            // when no objects to delete, return an AsyncResult with a null value
            return AsyncResult.of(null);
        }
    }

    /**
     * Commit an undoable asset delete.
     */
    private AsyncResult<Boolean> commitDeleteOfAssetIds(final ImmutableSet<Long> objectIds) {
        // An empty set counts as success, which lets DeleteSet.commit go on to the object delete.
        if(objectIds.size() == 0) {
            // when no objects, return an AsyncResult with a value of true since there are no assets to remove
            return AsyncResult.of(true);
        }

        Logger.debug("committing undoable asset deletes: " + objectIds.size());
        // immediately release undoable delete state
        stateStore.dispatch(new UndoActions.RemoveAssetDeletes(objectIds));

        return objectStore

            // gather all of the asset IDs
            .runOnExecutor(
                () -> {
                    ArrayList<String> assetIds = new ArrayList<>();
                    for(long objectId : objectIds) {
                        FileObject fileObject = (FileObject)objectStore.getObject(objectId);
                        // Missing objects and objects with no asset id add nothing, so the list
                        // may be shorter than objectIds or even empty.
                        if(fileObject == null || fileObject.assetId == null) {
                            continue;
                        }
                        assetIds.add(fileObject.assetId);
                    }
                    return assetIds;
                },
                "gathering asset IDs")

            // delete the gathered assets via the asset store, and return the results
            .thenAsync(
                assetIds -> {
                    // The deletion runs inside an object-store transaction, and the next step
                    // receives its outcome, including any error, as result.
                    return objectStore.runTransactionOnExecutor(
                        () -> assetStore.deleteAssets(assetIds),
                        "deleting assets");
                })

            // clear the asset IDs from the file objects if the delete was successful.
            .thenAsync(
                result -> {
                    // On an error the file objects keep their asset ids and the chain yields
                    // false, which DeleteSet.commit answers with undo.
                    Throwable error = result.getError();
                    if(error != null) {
                        Logger.error("Failed to delete assets: " + error.getMessage());
                        return AsyncResult.of(false);
                    }
                    else {
                        return objectStore.runTransactionOnExecutor(() -> {
                            for(long objectId : objectIds) {
                                FileObject fileObject = (FileObject) objectStore.getObject(objectId);
                                // Each file object that still holds an asset id is re-inserted as
                                // a copy with a null asset id, all within one transaction.
                                if (fileObject != null && fileObject.assetId != null) {
                                    objectStore.insertObject(FileObject.withAssetId(fileObject, null));
                                }
                            }
                            return true;
                        }, "clearing asset IDs");
                    }
                },
                threadPoolExecutor);
    }

    /**
     * Schedule adding files to a target.
     */
    public AddFilesSet undoableAddToTarget(long targetId, Collection<Long> objectIds) {
        Logger.debug("scheduling adding " + objectIds.size() + " files to target " + targetId);
        ImmutableSet<Long> objectIdSet = ImmutableSet.copyOf(objectIds);
        // The dispatch is wrapped in a state-store transaction; endTransaction runs in finally
        // even if the dispatch throws.
        stateStore.beginTransaction();
        try {
            stateStore.dispatch(new UndoActions.AddFilesToTarget(targetId, objectIdSet));
            stateStore.setTransactionSuccessful();
        } finally {
            stateStore.endTransaction();
        }
        return new AddFilesSet(this, targetId, objectIdSet);
    }

    /**
     * Commit a set of files that are being added to a target.
     */
    private AsyncResult commitAddFilesToTarget(long targetId, Collection<Long> objectIds) {
        // An empty collection has nothing to add, so the result completes at once with null.
        if(objectIds.size() <= 0) {
            return AsyncResult.of(null);
        }
        else if(targetId == 2L) {
            // target 2 is not committed through the albums service
            return AsyncResult.of(null);
        }
        else {
            // commit album file transfer
            return albumsService.addFiles(targetId, ImmutableList.copyOf(objectIds));
        }
    }

    /**
     * Commit changes that were pending.
     */
    public AsyncResult commitPendingChanges() {

        // The undo state is read once, so the dismissal and all three commits below work from the
        // same UndoState instance.
        UndoState undoState = stateStore.getState().undo;

        // dismiss any pending remote card deletes
        remoteCardService.dismissAny(undoState.undoableRemoteCardDeletes);

        // Each commit method is invoked while its argument is evaluated, in the order objects,
        // assets, add-to-target, and AsyncResult.all combines the three results into one.
        return AsyncResult.all(
            commitDeleteOfObjectIds(undoState.undoableObjectDeletes),
            commitDeleteOfAssetIds(undoState.undoableAssetDeletes),
            commitAddFilesToTarget(undoState.undoableAddFilesTargetId, undoState.undoableAddToTargetFiles));
    }

    /**
     * Object to represent changes that can either be committed or undone.
     */
    public interface UndoableAction {
        /**
         * In both implementations, commit applies the recorded change through the owning
         * UndoService, while undo dispatches actions that drop the change from undo state.
         */
        AsyncResult commit();
        void undo();
    }

    /**
     * Object to represent a set of files that may be undeleted.
     * Returned by *UndoService.addUndoDelete*() to let callers commit or
     * undo the deletes and allow the caller to optionally to update their
     * listings and/or re-select items when the delete is undone.
     */
    public static class DeleteSet implements UndoableAction {

        private final UndoService undoService;
        public final ImmutableSet<Long> objectIds;
        public final ImmutableSet<Long> assetIds;
        public final ImmutableSet<String> remoteCards;
        /**
         * The sum of the three set sizes; an id present in both objectIds and assetIds is counted
         * twice.
         */
        public final int count;

        /**
         * Optional callback run at the end of commit; null means no callback.
         */
        private Runnable onCommitListener;

        protected DeleteSet(
            UndoService undoService,
            ImmutableSet<Long> objectIds,
            ImmutableSet<Long> assetIds,
            ImmutableSet<String> remoteCards)
        {
            this.objectIds = objectIds;
            this.remoteCards = remoteCards;
            this.assetIds = assetIds;
            this.count = objectIds.size() + remoteCards.size() + assetIds.size();
            this.undoService = undoService;
        }

        private DeleteSet(UndoService undoService, ImmutableSet<Long> objectIds) {
            // The given ids become assetIds, while objectIds and remoteCards are empty.
            this(undoService, ImmutableSet.of(), objectIds, ImmutableSet.of());
        }

        private DeleteSet(UndoService undoService, ImmutableSet<Long> objectIds, ImmutableSet<String> remoteCards) {
            // The given ids stay objectIds, and assetIds is empty.
            this(undoService, objectIds, ImmutableSet.of(), remoteCards);
        }

        public void setOnCommitListener(Runnable onCommitListener) {
            this.onCommitListener = onCommitListener;
        }

        /**
         * Commit the delete.
         */
        public AsyncResult commit() {
            // commit asset deletes first
            return undoService

                .commitDeleteOfAssetIds(assetIds)

                // if the asset delete failed, undo the delete
                .thenAsync(
                    assetDeleteSuccess -> {
                        // A false asset result reverts all three sets in undo state and skips the
                        // object delete.
                        if(!assetDeleteSuccess) {
                            undo();
                            return AsyncResult.of(null);
                        }
                        else {
                            return undoService.commitDeleteOfObjectIds(objectIds);
                        }
                    })

                // commit any remote card deletes
                .then(
                    unused -> {
                        // This step follows both branches above, so the remote card dismissal runs
                        // after an undo as well as after an object delete.
                        undoService.remoteCardService.dismissAny(remoteCards);
                        return null;
                    })

                // don't deliver result until action is complete
                .then(
                    unused -> {
                        // The listener runs last, so the returned result completes only after it
                        // has run.
                        if(onCommitListener != null) {
                            onCommitListener.run();
                        }
                        return null;
                    });
        }

        public void undo() {
            // A single RemoveDeletes action covers the object, asset and remote card ids together.
            undoService.stateStore.dispatch(new UndoActions.RemoveDeletes(objectIds, assetIds, remoteCards));
            undoService.stateStore.dispatch(new SlideshowActions.UpdateTick());
        }
    }

    /**
     * Object to represent files to add to a target that may be un-added.
     * Returned by undoService.undoableAddToTarget().
     */
    public static class AddFilesSet implements UndoableAction {
        public final long targetId;
        public final ImmutableSet<Long> objectIds;
        private final UndoService undoService;
        private Runnable onCommitListener;

        public AddFilesSet(UndoService undoService, long targetId, ImmutableSet<Long> objectIds) {
            this.undoService = undoService;
            this.targetId = targetId;
            this.objectIds = objectIds;
        }

        public static AddFilesSet cancelled(Collection<Long> objectIds) {
            // A cancelled set has no service and a target of -1, so commit completes with null,
            // undo does nothing and isCancelled returns true.
            return new AddFilesSet(null, -1, ImmutableSet.copyOf(objectIds));
        }

        public boolean isCancelled() {
            // A set built with a real service still counts as cancelled when its target id is zero
            // or negative.
            return undoService == null || targetId <= 0;
        }

        public AsyncResult commit() {
            if (undoService != null) {
                // The listener runs only after the target commit completes; when there is no
                // service it is never run.
                return undoService.commitAddFilesToTarget(targetId, objectIds).then(unused -> {
                    if(onCommitListener != null) {
                        onCommitListener.run();
                    }
                    return null;
                });
            } else {
                return AsyncResult.of(null);
            }
        }

        public void undo() {
            if (undoService != null) {
                // The action carries only the target id, not this set's objectIds.
                undoService.stateStore.dispatch(new UndoActions.RemoveFilesForTarget(targetId));
                undoService.stateStore.dispatch(new SlideshowActions.UpdateTick());
            }
        }
    }
}
