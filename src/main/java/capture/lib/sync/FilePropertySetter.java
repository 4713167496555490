/*
 * Sends a file's grouping properties (group type, group id and master flag) to the server. The
 * returned runnable then clears the file's grouping-changed flag. The file needs a remote id and a
 * parent with a remote id, and must not be blacklisted; any failed check throws before the
 * request.
 */
package capture.lib.sync;

import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.async.CancellationToken;
import lombok.SneakyThrows;

import java.net.ProtocolException;
import java.util.UUID;

class FilePropertySetter extends AbstractSynchronousSyncer {
    FilePropertySetter(Delegate delegate) {
        super(delegate);
    }

    @Override
    @SneakyThrows
    TransactionRunnable performOperation(final StoredObject object, CancellationToken cancellation) throws ProtocolException {
        final FileObject file = (FileObject) object;

        Logger.debug("Setting properties on file: " + file);

        if (!file.hasRemoteId()) {
            throw new RuntimeException("trying to set properties on not uploaded file");
        }
        if (file.isBlacklisted()) {
            throw new RuntimeException("trying to set properties on blacklisted file");
        }

        StoredObject parent = objectStore.getObjectAsync(file.parent).getValue();
        if (parent == null) {
            throw new RuntimeException("error getting file parent");
        }
        UUID parentRemoteId = parent.getRemoteId();
        if (parentRemoteId == null) {
            throw new RuntimeException("can't set properties on file under parent which has no remote id");
        }

        apiClientFactory.createApiClient(parent)
                .postProperties(
                    parentRemoteId,
                    file.getRemoteId(),
                    file.getGroupType(),
                    file.getGroupId(),
                    file.isMaster());

        // The flag is cleared only after postProperties returns without throwing. A failed request
        // leaves it set.
        return () -> {
                    objectStore.modifyObject(
                            file,
                            file1 -> FileObject.clearGroupingChanged((FileObject) file1));
        };
    }
}
