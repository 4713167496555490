/*
 * Disconnects a FileObject from an asset whose local file is missing and stores the result,
 * returning the object the caller should use from then on.
 */
package capture.lib.services;

import capture.lib.AssetStore;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.FileObject;

public abstract class FileObjectsServiceHelper {
  public static FileObject ensureFileAssetExists(
      final AssetStore assetStore,
      final ObjectStore objectStore, FileObject fileObject) {
    // Objects without an assetId are returned unchanged; otherwise insertObject's result replaces
    // the passed-in object.
    if (fileObject.assetId != null && !assetStore.localFileExists(fileObject)) {
      fileObject = FileObject.disconnectAsset(fileObject);
      fileObject = (FileObject) objectStore.insertObject(fileObject);
    }
    return fileObject;
  }
}
