/*
 * Deletes a file marked for deletion on the server and returns a runnable that applies the local
 * effect. A file without a remote id never reaches the server: if it has an asset and parent 2, it
 * becomes a local-only file, otherwise its object is purged. After a successful server delete the
 * same split applies, with setRemotelyDeleted added for asset files. Any non-negative timeline
 * version is then saved as setting 1090.
 */
package capture.lib.sync;

import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.util.async.CancellationToken;
import lombok.SneakyThrows;

import java.net.ProtocolException;
import java.util.UUID;

class FileDeleter extends AbstractSynchronousSyncer {
    FileDeleter(Delegate delegate) {
        super(delegate);
    }

    @Override
    @SneakyThrows
    TransactionRunnable performOperation(final StoredObject object, CancellationToken cancellation) throws ProtocolException {
        final FileObject file = (FileObject) object;

        Logger.debug("Deleting file: " + file);

        if (!file.isPendingDeletion()) {
            throw new RuntimeException("File is not pending deletion: " + file);
        }

        // With no remote id there is nothing to delete remotely, so only the local fix is
        // returned.
        if (!file.hasRemoteId()) {
            return () -> {
                if (file.parent == 2L && file.assetId != null) {
                    Logger.error("Can't delete file lacking remoteId. Converting to local-only file.");
                    objectStore.insertObject(FileObject.asLocalOnlyFile(file));
                } else {
                    Logger.error("Can't delete file lacking remoteId. Just purging file object.");
                    objectStore.deleteObject(file.id);
                }
            };
        }

        StoredObject parent = objectStore.getObjectAsync(file.parent).getValue();
        if (parent == null) {
            throw new RuntimeException("error getting file parent");
        }
        UUID parentRemoteId = parent.getRemoteId();
        if (parentRemoteId == null) {
            throw new RuntimeException("can't delete file under parent which has no remote id");
        }

        // The server call runs before the runnable is built, so if it throws, no local change is
        // returned.
        long timelineVersion = apiClientFactory.createApiClient(parent)
                .deleteFile(parentRemoteId, file.getRemoteId());

        Logger.debug("file deleted OK: " + file);

        return () -> {
                    if (file.parent == 2L && file.assetId != null) {
                        objectStore.insertObject(FileObject.asLocalOnlyFile(file));
                        objectStore.setRemotelyDeleted(file.id);
                    } else {
                        // An object already gone is tolerated, because the server delete has
                        // succeeded.
                        try {
                            objectStore.deleteObject(file.id);
                        } catch (ObjectNotFoundException ex) {
                            Logger.debug("object already deleted: " + file);
                        }
                    }

                    // A negative version leaves the stored setting unchanged.
                    if (timelineVersion >= 0) {
                        // 1090: timeline version setting
                        SettingObject.updateSetting(objectStore, 1090L, Long.toString(timelineVersion));
                    }
        };
    }
}
