package capture.lib.services;

import capture.lib.AssetStore;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.FileCleaner;
import capture.lib.util.async.AsyncResult;

import java.net.URI;
import java.util.concurrent.Executor;

public class UrlService {

    private final ObjectStore objectStore;
    private final AssetStore assetStore;
    private final ApiClientFactory apiClientFactory;
    private final Executor threadPoolExecutor;
    private final FileCleaner fileCleaner;

    public UrlService(
            ObjectStore objectStore,
            AssetStore assetStore,
            Executor threadPoolExecutor,
            ApiClientFactory apiClientFactory,
            FileCleaner fileCleaner)
    {
        this.objectStore = objectStore;
        this.assetStore = assetStore;
        this.threadPoolExecutor = threadPoolExecutor;
        this.apiClientFactory = apiClientFactory;
        this.fileCleaner = fileCleaner;
    }

    /**
     * Fetches and returns a URI representing data for a file, which may be local or remote.
     * Local content is favored over content from the cloud, if available.
     * Use `fetchUriFromBackend` if you specifically need a cloud URI.
     */
    public AsyncResult fetchUri(final long fileObjectId, final boolean highResolution) {
        return AsyncResult.onExecutor(
            threadPoolExecutor,
            () -> {
                try {
                    // look up the file object
                    FileObject fileObject =
                        (FileObject)objectStore.getObjectAsync(fileObjectId).getValue();
                    if(fileObject == null) {
                        Logger.error("file object not found when looking up uri. fileObjectId = "
                            + fileObjectId);
                        return null;
                    }

                    // If the file resides in an asset store, return a URI to it if we have access.
                    // Group type 3 is never served from local storage.
                    if (fileObject.assetId != null && fileObject.getGroupType() != 3) {
                        URI localUri = getUriFromLocalAssetStore(fileObject);
                        if (localUri != null) {
                            return localUri;
                        } else {
                            Logger.error("error fetching video URI for asset: " + fileObject.assetId);
                        }
                    }

                    // If we have a local copy of the file, return the local path as a URI.
                    if(fileObject.hasLocalFilePath() && fileObject.getGroupType() != 3) {
                        return URI.create("file://" + fileObject.getLocalFilePath(fileCleaner));
                    }

                    // check for some data that's required to fetch the URI from the backend
                    if(!fileObject.hasRemoteId()) {
                        Logger.error("Can't get uri for element missing remote id");
                        return null;
                    }

                    // look up parent object
                    StoredObject parentObject =
                        objectStore.getObjectAsync(fileObject.parent).getValue();

                    return getUriFromBackend(fileObject, parentObject, highResolution);
                }
                catch(Exception ex) {
                    Logger.exception(ex, "Failed to look up media uri");
                    return null;
                }
            });
    }

    /**
     * Ask the backend for the URI of a media object.
     * Set `highResolution` to true to request the full file URL.
     */
    public AsyncResult fetchUriFromBackend(final long fileObjectId, final boolean highResolution) {
        // Unlike fetchUri, this ignores local copies, and exceptions from the lookups are not
        // caught here.
        return AsyncResult.onExecutor(
            threadPoolExecutor,
            () -> {
                // look up the file object
                FileObject fileObject =
                    (FileObject)objectStore.getObjectAsync(fileObjectId).getValue();
                if(fileObject == null) {
                    Logger.error("file object not found when looking up uri. fileObjectId = "
                        + fileObjectId);
                    return null;
                }

                // check for some data that's required to fetch the URI from the backend
                if(!fileObject.hasRemoteId()) {
                    Logger.error("Can't get uri for element missing remote id");
                    return null;
                }

                // look up parent object
                StoredObject parentObject =
                    objectStore.getObjectAsync(fileObject.parent).getValue();

                return getUriFromBackend(fileObject, parentObject, highResolution);
            }
        );
    }

    private URI getUriFromBackend(FileObject fileObject, StoredObject parentObject, final boolean highResolution) {
        // A size of zero or less returns null before any API client is created.
        if(fileObject.getSize() <= 0) {
            Logger.error("Can't get URI for element with zero size");
            return null;
        }

        ApiClient apiClient = apiClientFactory.createApiClient(parentObject);

        if(highResolution) {
            try {
                return URI.create(
                    apiClient.getFileUrl(parentObject.getRemoteId(), fileObject.getRemoteId()));
            }
            catch(Exception ex) {
                if(ExceptionUtil.isIntermittentNetworkFailure(ex)) {
                    Logger.error("network error getting media uri: " + ex.getMessage());
                }
                else {
                    Logger.exception(ex, "error getting media uri");
                }
                return null;
            }
        }
        else if(fileObject.isVideo() || fileObject.name.endsWith("__.MOV__") ||
            fileObject.getGroupType() == 3)
        {
            try {
                return URI.create(
                    apiClient.getVideoUrl(parentObject.getRemoteId(), fileObject.getRemoteId()));
            }
            catch(Exception ex) {
                if(ExceptionUtil.isIntermittentNetworkFailure(ex)) {
                    Logger.error("network error getting video uri: " + ex.getMessage());
                }
                else {
                    Logger.exception(ex, "error getting video uri");
                }
                return null;
            }
        }
        else {
            // 1280px thumbnail
            int dimension = 1280;
            // Unlike the two branches above, a failure here is not caught, so the exception
            // reaches the caller.
            return URI.create(
                apiClient.getThumbUrl(
                    parentObject.getRemoteId(), fileObject.getRemoteId(), dimension));
        }
    }

    /**
     * Return a URI pointing to the media of an asset in the local asset store.
     * Returns null if something went wrong.
     */
    private URI getUriFromLocalAssetStore(FileObject fileObject) {

        try {
            // A missing asset or a malformed media URI both end up in the catch below and return
            // null.
            return URI.create(assetStore.getAsset(fileObject.assetId).getMediaUri());
        }
        catch(Exception ex) {
            // if we fail to get the local asset URI, just return `null`
            return null;
        }
    }
}
