/*
 * Runs a ProcessService loop that waits on a shared lock for file object ids pushed by
 * addFileObjectId, takes them one at a time and deletes the matching FileObject. The lock guards
 * both the stack and isStopped. Cancellation sets isStopped and wakes the loop, which then exits
 * without draining the ids still queued. Each lookup and delete blocks on getValue before the next
 * id is taken.
 */
package capture.lib.services;

import capture.lib.AssetStore;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.ProcessService;
import capture.lib.util.SizedStack;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.SynchronousExecutor;

import java.util.concurrent.Executor;

/**
 * This service goes through queued file objects (fileObjectIds) and deletes them from the object
 * store if their local asset has indeed been deleted and they have no remote copy.
 */
public class DeletedAssetCleanerService extends ProcessService {
  private final Object lock = new Object();
  /**
   * Ids come off this stack most recent first.
   */
  private final SizedStack fileObjectStack = new SizedStack(64);
  /**
   * Read and written only while holding lock.
   */
  private boolean isStopped;
  private final ObjectStore objectStore;
  private final AssetStore assetStore;

  public DeletedAssetCleanerService(Executor threadPoolExecutor, ObjectStore objectStore,
                                    AssetStore assetStore) {
    super(threadPoolExecutor);
    this.objectStore = objectStore;
    this.assetStore = assetStore;
  }

  public void addFileObjectId(long fileObjectId) {
    synchronized (lock) {
      this.fileObjectStack.push(fileObjectId);
      // Wakes runProcess if it is waiting on an empty stack.
      lock.notifyAll();
    }
  }

  @Override
  protected void runProcess(CancellationToken cancellationToken) throws InterruptedException {
    final Object lock = this.lock;
    // The synchronous executor sets the flag on the cancelling thread right away, which wakes a
    // loop blocked in wait.
    cancellationToken.addListener(token -> {
      synchronized (lock) {
        this.isStopped = true;
        lock.notifyAll();
      }
    }, SynchronousExecutor.instance);

    while (true) {
      final long fileObjectId;
      synchronized (lock) {
        // Waiting in a loop re-checks both conditions after every wakeup, so a spurious wakeup
        // cannot pop from an empty stack.
        while (!this.isStopped && this.fileObjectStack.isEmpty()) {
          lock.wait();
        }
        if (this.isStopped) { break; }
        fileObjectId = (Long)this.fileObjectStack.pop();
      }
      try {
        final StoredObject storedObj = this.objectStore.getObjectAsync(fileObjectId).getValue();
        // Only objects of type 4 go on; they are then treated as FileObjects.
        if (storedObj == null || storedObj.getObjectType() != 4) { continue; }
        final FileObject fileObject = (FileObject)storedObj;
        // The object is kept if it has no asset id, if it has a remote copy, or if its asset can
        // still be read.
        if (fileObject.assetId == null || fileObject.getRemoteId() != null || !hasAssetBeenDeleted(fileObject.assetId)) { continue; }
        this.objectStore.deleteObjectAsync(fileObjectId).getValue();
      } catch (Exception e) {
        Logger.exception(e, "DeletedAssetCleanerService got an exception but continues to run");
      }
    }
  }

  /**
   * Only AssetDataUnavailableException counts as deleted; a permission error returns false, so the
   * object is kept when the asset cannot be checked.
   */
  private boolean hasAssetBeenDeleted(String assetId) {
    try {
      assetStore.getAsset(assetId);
      return false;
    } catch (AssetStore.AssetDataUnavailableException e) {
      return true;
    } catch (AssetStore.AssetPermissionException e) {
      return false;
    }
  }
}
