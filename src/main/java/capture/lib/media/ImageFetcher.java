/*
 * Supplies images for stored objects by checking a per-size in-memory LRU cache, then a persistent
 * cache service keyed by a long cache key, and only then reading local assets, local files or the
 * server. fetchThumbnail answers memory hits directly and hands misses to an ImageQueue, whose
 * lookups run doLookup on fetchExecutor and put each successful result into the LruCache for the
 * key's size. The caches array is shared by callers and worker threads, so every read and write of
 * it synchronizes on the array. As an object store listener it drops cached profile and cover
 * images when the cover file of album 5L or 6L changes. As a state updater it retries failed
 * lookups once the connection type changes to one other than NO_CONNECTION.
 */
package capture.lib.media;

import capture.lib.Asset;
import capture.lib.AssetStore;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.ReadOnlyObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.services.DeletedAssetCleanerService;
import capture.lib.services.cache.CacheService;
import capture.lib.state.DeviceState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.sync.ChangeInserter;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.ExpensiveValueLookupQueue;
import capture.lib.util.FileCleaner;
import capture.lib.util.FileTypeUtil;
import capture.lib.util.LruCache;
import capture.lib.util.MathUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.Function;
import capture.lib.util.async.SynchronousExecutor;

import com.google.common.base.Objects;
import com.google.common.primitives.Longs;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class ImageFetcher implements ChangeSet.ChangeListener, UpdateCoordinator.Updater {
    /**
     * Fixed keys for object 3L that the change listener invalidates; type 1 at size 1 and type 2
     * at size 2.
     */
    public static final ImageKey SMALL_USER_PROFILE_PHOTO_KEY = new ImageKey(1, 1, 3L);
    public static final ImageKey MEDIUM_USER_COVER_PHOTO_KEY = new ImageKey(2, 2, 3L);

    /**
     * Indexed by ImageKey.imageSize, so a key's size must lie in 0..4; slot 0 stays null, so
     * size-0 keys never use the memory cache.
     */
    private final LruCache[] caches = new LruCache[5];
    private final ObjectStore objectStore;
    private final AssetStore assetStore;
    private final StateStore stateStore;
    private final CacheService cacheService;
    private final Executor fetchExecutor;
    private final ApiClientFactory apiClientFactory;
    private final ImageLoader imageLoader;
    private final ImageQueue imageQueue;
    private final ReadOnlyObjectStore readOnlyObjectStore;
    private final ChangeInserter changeInserter;
    private final DeletedAssetCleanerService deletedAssetCleanerService;
    private final FileCleaner fileCleaner;
    /**
     * Set when the memory class is 128 or less; filterImageSize then turns size category 3 into 2.
     */
    private final boolean useSmallerImages;
    /**
     * Decides whether thumbs from the local asset store are also written to the persistent cache.
     */
    private final boolean cacheLocalThumbs;

    public ImageFetcher(
            PlatformDelegate platformDelegate,
            ObjectStore objectStore,
            AssetStore assetStore,
            StateStore stateStore,
            CacheService cacheService,
            Executor fetchExecutor,
            ApiClientFactory apiClientFactory,
            ImageLoader imageLoader,
            Executor objectStoreUpdateExecutor,
            ChangeInserter changeInserter,
            DeletedAssetCleanerService deletedAssetCleanerService,
            FileCleaner fileCleaner) {
        this.objectStore = objectStore;
        this.assetStore = assetStore;
        this.stateStore = stateStore;
        this.cacheService = cacheService;
        this.fetchExecutor = fetchExecutor;
        this.apiClientFactory = apiClientFactory;
        this.imageLoader = imageLoader;
        // Five worker threads perform the lookups for cache misses.
        imageQueue = new ImageQueue(5);
        // Lookups go through this read-only view, which is opened on the object store update
        // executor.
        readOnlyObjectStore = objectStore.openAsReadOnly(objectStoreUpdateExecutor);
        this.changeInserter = changeInserter;
        this.deletedAssetCleanerService = deletedAssetCleanerService;
        this.fileCleaner = fileCleaner;

        int memoryClass = platformDelegate.getMemoryClassMb();
        // Keeps the value between 64 and 256; for example 512 becomes 256 and 48 becomes 64, and
        // the result sizes the size-1 cache.
        int memoryClassBytes = MathUtil.clamp(memoryClass, 64, 256);
        Logger.info("Thumb cache size set to " + memoryClassBytes);
        useSmallerImages = memoryClass <= 128;
        cacheLocalThumbs = platformDelegate.getPlatform().equals("Android");

        caches[0] = null;
        // Only the size-1 cache scales with device memory; the other sizes get small fixed values.
        caches[1] = new LruCache(memoryClassBytes, 0.25f);
        caches[2] = new LruCache(5, 0.0f);
        caches[3] = new LruCache(3, 0.0f);
        caches[4] = new LruCache(1, 0.0f);
    }

    /**
     * Cancels queued lookups and stops the queue from accepting new ones; later misses in
     * fetchThumbnail go to the stopped queue.
     */
    public AsyncResult<Void> stopService() {
        return imageQueue.cancelAllAndStopAcceptingLookups();
    }

    @Override
    public void objectStoreWillChange(final ChangeSet changeSet) {
        // Any failure is logged and never leaves the listener, so a bad invalidation cannot break
        // the store change.
        try {
            ChangeSet.Change userChange = changeSet.getChangeForObject(5L);
            if (userChange != null) {
                AlbumObject oldAlbumObject = (AlbumObject) userChange.before;
                AlbumObject newAlbumObject = (AlbumObject) userChange.after;
                // If the new cover id equals remoteCoverFileId, the picture came from the server,
                // so the persistent entry is removed as well and getValue blocks until that is
                // done. Any other cover change drops only the in-memory copy.
                if (oldAlbumObject == null || newAlbumObject == null) {
                    // an insert or delete; nothing to invalidate
                } else if (oldAlbumObject.getCoverFileId() != newAlbumObject.getCoverFileId() && newAlbumObject.getCoverFileId() == newAlbumObject.remoteCoverFileId) {
                    // new image from server; invalidate cache
                    invalidateSingleItemInCache(SMALL_USER_PROFILE_PHOTO_KEY).getValue();
                } else if (oldAlbumObject.getCoverFileId() != newAlbumObject.getCoverFileId()) {
                    // new local image
                    invalidateSingleItemInInMemoryCache(SMALL_USER_PROFILE_PHOTO_KEY);
                }
            }

            // Same rule as for album 5L, applied to the cover-photo key.
            ChangeSet.Change userCoverPhotoChange = changeSet.getChangeForObject(6L);
            if (userCoverPhotoChange != null) {
                AlbumObject oldAlbumObject = (AlbumObject) userCoverPhotoChange.before;
                AlbumObject newAlbumObject = (AlbumObject) userCoverPhotoChange.after;
                if (oldAlbumObject == null || newAlbumObject == null) {
                    // an insert or delete; nothing to invalidate
                } else if (oldAlbumObject.getCoverFileId() != newAlbumObject.getCoverFileId() && newAlbumObject.getCoverFileId() == newAlbumObject.remoteCoverFileId) {
                    // new image from server; invalidate cache
                    invalidateSingleItemInCache(MEDIUM_USER_COVER_PHOTO_KEY).getValue();
                } else if (oldAlbumObject.getCoverFileId() != newAlbumObject.getCoverFileId()) {
                    // new local image
                    invalidateSingleItemInInMemoryCache(MEDIUM_USER_COVER_PHOTO_KEY);
                }
            }
        } catch (Exception e) {
            Logger.exception(e, "error invalidating media");
        }
    }

    @Override
    public void objectStoreChanged(ChangeSet changeSet) {
        // nothing to do
    }

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        DeviceState oldState = context.selectPrev(DeviceState.selector);
        DeviceState newState = context.select(DeviceState.selector);
        // On the first update there is no previous state, so the old type is taken as the new one
        // and nothing is retried.
        NetworkConnectionType oldConnectionType = oldState == null ? newState.networkConnectionType : oldState.networkConnectionType;
        if (oldConnectionType != newState.networkConnectionType && newState.networkConnectionType != NetworkConnectionType.NO_CONNECTION) {
            // Lookups that failed with intermittent network errors get another try once a
            // connection is available again.
            imageQueue.retryFailedLookups();
        }

        // No action to take here
        return UpdateCoordinator.noop;
    }

    /**
     * Non-positive file ids have no image. For example (42, 0) gives ImageKey(1, 1, 42), because
     * size 0 is raised to 1.
     */
    public ImageKey keyForDefaultImage(long fileId, int imageSizeCategory) {
        if (fileId <= 0) return null;
        else return new ImageKey(1, filterImageSize(imageSizeCategory), fileId);
    }

    public AsyncResult<Image> fetchThumbnail(final ImageKey key, int thumbRequestPriority, CancellationToken cancellationToken) {
        // The object id is recorded on every call, memory hit or not.
        this.deletedAssetCleanerService.addFileObjectId(key.objectId);

        // A hit returns an already completed result; a miss goes to the queue, which uses the
        // priority and the token.
        synchronized (caches) {
            LruCache<ImageKey, Image> lruCache = caches[key.imageSize];
            if (lruCache != null) {
                Image result = lruCache.get(key);
                if (result != null) {
                    return AsyncResult.of(result);
                }
            }
        }
        return imageQueue.lookupValue(key, thumbRequestPriority, cancellationToken);
    }

    /**
     * Empties only the in-memory caches; entries in the persistent cache service stay.
     */
    public void clearCache() {
        synchronized (caches) {
            for (LruCache<ImageKey, Image> lruCache : caches) {
                if (lruCache != null) {
                    lruCache.clear();
                }
            }
        }
    }

    /**
     * Leaves the persistent cache untouched, so the next miss for this key may still be served
     * from there.
     */
    public void invalidateSingleItemInInMemoryCache(ImageKey key) {
        synchronized (caches) {
            LruCache<ImageKey, Image> lruCache = caches[key.imageSize];
            if (lruCache != null) {
                lruCache.remove(key);
            }
        }
    }

    /**
     * Resolves the object to derive its cache key, removes that entry from the persistent cache,
     * then removes the in-memory entry. Both steps run on the thread that completes the previous
     * one.
     */
    public AsyncResult invalidateSingleItemInCache(final ImageKey key) {
        return readOnlyObjectStore.getObjectAsync(key.objectId).thenAsync(new Function<StoredObject, AsyncResult<Void>>() {
            @Override
            public AsyncResult<Void> call(StoredObject storedObject) {
                // The in-memory removal in the following step still runs when the object is gone.
                if (storedObject == null) {
                    // the object might have been deleted
                    return AsyncResult.of(null);
                }

                //noinspection ConstantConditions
                long cacheKey = getCacheKey(storedObject, key);
                // A cache key of 0 means the key has no persistent entry.
                if (cacheKey == 0) {
                    // no cache key, so nothing was cached
                    return AsyncResult.of(null);
                } else {
                    //noinspection ConstantConditions
                    return cacheService.removeValue(cacheKey);
                }
            }
        }, SynchronousExecutor.instance)
        .<Void>then(new Function<Void, Void>() {
            @Override
            public Void call(Void aVoid) {
                invalidateSingleItemInInMemoryCache(key);
                return null;
            }
        }, SynchronousExecutor.instance);
    }

    /**
     * Identifies one image request by type, size category, object id and an optional URL; only the
     * copy and URL constructors set the URL.
     */
    public static final class ImageKey {
        public final int imageType;
        public final int imageSize;
        public final long objectId;
        private URL remoteUrl;

        public ImageKey(int imageType, int imageSize, long objectId) {
            this.imageType = imageType;
            this.imageSize = imageSize;
            this.objectId = objectId;
        }

        /**
         * Same image at another size category; the URL carries over.
         */
        public ImageKey(ImageKey copyFrom, int imageSize) {
            this.imageType = copyFrom.imageType;
            this.imageSize = imageSize;
            this.objectId = copyFrom.objectId;
            this.remoteUrl = copyFrom.remoteUrl;
        }

        /**
         * Keys built from a URL always use size category 2.
         */
        public ImageKey(long fileId, URL url, int imageType) {
            this.imageType = imageType;
            this.imageSize = 2;
            this.objectId = fileId;
            this.remoteUrl = url;
        }

        /**
         * The URL takes part in equality, so a URL key and a plain key with the same type, size
         * and id are different keys.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImageKey)) {
                return false;
            }

            ImageKey i = (ImageKey)o;
            return this.imageType == i.imageType && this.imageSize == i.imageSize && this.objectId == i.objectId && Objects.equal(this.remoteUrl, i.remoteUrl);
        }

        /**
         * The int fields are widened to long for Longs.hashCode, and the URL is mixed in only when
         * present, which matches equals.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + Longs.hashCode(this.imageType);
            result = 31 * result + Longs.hashCode(this.imageSize);
            result = 31 * result + Longs.hashCode(this.objectId);
            if (this.remoteUrl != null) {
                result = 31 * result + this.remoteUrl.hashCode();
            }
            return result;
        }

        @Override
        public String toString() {
            // URL keys print id, type and URL but leave out the size.
            if (remoteUrl != null) {
                return "ImageKey(" + objectId + "." + imageType + ": " + remoteUrl + ")";
            } else {
                return "ImageKey(" + imageType + ", " + imageSize + ", " + objectId + ")";
            }
        }
    }

    /**
     * Runs expensive lookups with the thread count given; failures that isRetryableError accepts
     * can be retried later.
     */
    private class ImageQueue extends ExpensiveValueLookupQueue<Image, ImageKey> {
        ImageQueue(int threadCount) {
            super(threadCount, 3);
        }

        @Override
        protected AsyncResult<Image> performLookup(final ImageKey key, final CancellationToken cancellationToken) {
            // The work runs on fetchExecutor; when doLookup throws, nothing is put into the cache
            // and the result fails.
            return AsyncResult.onExecutor(fetchExecutor, new Callable<Image>() {
                @Override
                public Image call() throws Exception {
                    Image result = doLookup(key, cancellationToken);
                    synchronized (caches) {
                        LruCache<ImageKey, Image> lruCache = caches[key.imageSize];
                        if (lruCache != null) {
                            lruCache.put(key, result);
                        }
                    }
                    return result;
                }
            });
        }

        @Override
        protected boolean isRetryableError(Throwable throwable) {
            // Only intermittent network failures count as retryable; every other error stays
            // failed.
            return ExceptionUtil.isIntermittentNetworkFailure(throwable);
        }
    }

    /**
     * Blocks on object store and cache results, so it must run on a worker thread, never on one
     * those results depend on. The object must still exist, since its data derives the cache key
     * and picks how the image is fetched.
     */
    private Image doLookup(ImageKey imageKey, CancellationToken cancellationToken) throws HttpStatusException, FileNotFoundException, MalformedURLException, InterruptedException, ExecutionException {
        StoredObject object = readOnlyObjectStore.getObjectAsync(imageKey.objectId).getValue();

        if (object == null) {
            throw new ObjectNotFoundException(imageKey.objectId);
        }

        //noinspection ConstantConditions
        long cacheKey = getCacheKey(object, imageKey);
        if (cacheKey != 0) {
            byte[] imageBytes = cacheService.lookupValue(cacheKey).getValue();
            if (imageBytes != null) {
                cancellationToken.throwIfCancellationRequested();
                // Cache key 0 tells loadImage not to write back bytes that came from the cache.
                return loadImage(imageBytes, 0);  // skip caching, it's already there
            }
        }
        // Checked before any disk or network work starts.
        cancellationToken.throwIfCancellationRequested();

        Image result;

        if (imageKey.remoteUrl != null) {
            // File URLs are read from disk and their thumbs are never stored in the persistent
            // cache; a file URL without a path falls through to the network fetch below.
            if ("file".equals(imageKey.remoteUrl.getProtocol())) {
                // Bypass the network API and just get the element straight from disk
                String path = imageKey.remoteUrl.getPath();
                if (path != null) {
                    // Tell image from video by the file name extension
                    if (FileTypeUtil.assetTypeFromFileNameExtension(path) == 2) {
                        return imageLoader.loadThumbnailForVideo(path, imageKey.imageSize);
                    } else {
                        return imageLoader.loadThumbnailForImage(path, imageKey.imageSize);
                    }
                }
            }

            result = doFetchImageFromUrl(imageKey.remoteUrl, cacheKey, cancellationToken);
        } else {
            // Type 4 objects are files and type 7 objects are users; any other type is an error.
            switch (object.getObjectType()) {
                case 4:
                    result = doFetchFileThumb((FileObject)object, imageKey.imageSize, cacheKey, true, cancellationToken);
                    break;

                case 7:
                    // Image type 2 asks for the user's cover photo; every other type gets the
                    // profile photo.
                    if (imageKey.imageType == 2) {
                        result = doFetchUserCoverPhoto((UserObject) object, imageKey.imageSize, cacheKey, cancellationToken);
                    } else {
                        result = doFetchUserProfilePhoto((UserObject) object, imageKey.imageSize, cacheKey, cancellationToken);
                    }
                    break;

                default:
                    throw new RuntimeException("unknown object type: " + object.getObjectType());
            }
        }

        return result;
    }

    /**
     * Tries sources in order: local asset, local file path, server through the parent album, then
     * another file sharing the base cache key. A failing local asset is logged and the next source
     * is tried.
     */
    private Image doFetchFileThumb(FileObject fileObject, int imageSize, long cacheKey, boolean allowCheckingBaseCacheKey, CancellationToken cancellationToken) throws FileNotFoundException, InterruptedException, ExecutionException {
        if (fileObject.assetId != null) {
            try {
                return fetchMediaFromLocalAssetStore(fileObject, imageSize, cacheKey);
            } catch (AssetStore.AssetDataUnavailableException ex) {
                Logger.error("Local asset data unavailable for file: " + fileObject + ", " + ex.getMessage());
            } catch (Exception ex) {
                // Fall back to the local file path or the remote server.
                Logger.exception(ex, "Failed to fetch local asset for file: " + fileObject + ", " + ex.getMessage());
            }
        }
        // Thumbs built from a local file path are not written to the persistent cache.
        if (fileObject.hasLocalFilePath()) {
            String filePath = fileObject.getLocalFilePath(this.fileCleaner).getAbsolutePath();
            if (fileObject.isVideo()) {
                return imageLoader.loadThumbnailForVideo(filePath, imageSize);
            } else {
                return imageLoader.loadThumbnailForImage(filePath, imageSize);
            }
        } else if (fileObject.hasRemoteId()) {
            // The parent album supplies the API client and its own remote id for the server
            // request.
            AsyncResult<StoredObject> albumObjectResult = readOnlyObjectStore.getObjectAsync(fileObject.parent);
            StoredObject albumObject = albumObjectResult.getValue();
            if (albumObject == null) {
                throw new RuntimeException("parent object not found while fetching thumbnail from backend. parent id = " + fileObject.parent);
            }
            // The size category is turned into pixels, and the loader's maximum supported
            // dimension goes along with the request.
            byte[] imageBytes = apiClientFactory.createApiClient(albumObject).getFileThumbnail(
                    albumObject.getRemoteId(),
                    fileObject.getRemoteId(),
                    Image.ImageSizeUtils.imageSizeCategoryToPixels(imageSize),
                    imageLoader.getSupportableImageMaxDimension());
            // A lookup cancelled during download drops the bytes without decoding or caching them.
            cancellationToken.throwIfCancellationRequested();
            return loadImage(imageBytes, cacheKey);
        } else if (fileObject.getBaseCacheKey() != 0 && allowCheckingBaseCacheKey) {
            // See if another album has the version of this file we're looking for
            Callable<FileObject> lookupTask = new Callable<FileObject>() {
                @Override
                public FileObject call() {
                    // Runs on the object store executor and leaves out this file's own id; a
                    // positive id means a related file exists.
                    long objectId = objectStore.getDatabase().selectObjectIdForBaseCacheKey(fileObject.getBaseCacheKey(), fileObject.id);
                    if (objectId > 0) {
                        return (FileObject)objectStore.getObject(objectId);
                    } else {
                        return null;
                    }
                }
            };

            FileObject relatedObject = objectStore.runOnExecutor(lookupTask, "Getting object for ID " + fileObject.getId() + " in order to fetch file thumb").getValue();
            if (relatedObject != null) {
                // Passing false stops the search after one hop, and the original cacheKey stores
                // the result under the requesting file's entry.
                return doFetchFileThumb(relatedObject, imageSize, cacheKey, false, cancellationToken);
            } else {
                throw new RuntimeException("can't fetch thumb for file with no assetId or remoteId: " + fileObject);
            }
        } else {
            throw new RuntimeException("can't fetch thumb for file with no assetId or remoteId: " + fileObject);
        }
    }

    private Image doFetchUserProfilePhoto(UserObject userObject, int imageSize, long cacheKey, CancellationToken cancellationToken) throws HttpStatusException, FileNotFoundException, MalformedURLException, InterruptedException, ExecutionException {
        // For object 3L the cover of album 5L is tried first; if that album has no cover or its
        // file is missing, the profile photo URL is used.
        if (userObject.id == 3L) {
            State state = stateStore.getState();
            long coverFileId = state.albums.getCoverFileIdForAlbum(5L);
            if (coverFileId > 0) {
                FileObject coverFile = (FileObject) readOnlyObjectStore.getObjectAsync(coverFileId).getValue();
                if (coverFile != null) {
                    return doFetchFileThumb(coverFile, imageSize, cacheKey, true, cancellationToken);
                }
            }
        }

        if (userObject.profilePhotoUrl == null) {
            // A missing profile URL is reported as HTTP 404 rather than as a missing object.
            throw new HttpStatusException(404); // not available
        }

        byte[] imageBytes = apiClientFactory.createAccountApiClient().getProfilePhotoThumbnail(userObject.profilePhotoUrl);
        cancellationToken.throwIfCancellationRequested();
        return loadImage(imageBytes, cacheKey);
    }

    private Image doFetchUserCoverPhoto(UserObject userObject, int imageSize, long cacheKey, CancellationToken cancellationToken) throws HttpStatusException, FileNotFoundException, InterruptedException, ExecutionException {
        // Cover photos come only from album 6L and exist only for object 3L.
        if (userObject.id != 3L) {
            throw new RuntimeException("only supports getting cover photo of main user object");
        }

        State state = stateStore.getState();
        long coverFileId = state.albums.getCoverFileIdForAlbum(6L);
        // A non-positive cover id means no cover has been set.
        if (coverFileId <= 0) {
            throw new HttpStatusException(404); // not available
        }

        FileObject coverFile = (FileObject) readOnlyObjectStore.getObjectAsync(coverFileId).getValue();
        if (coverFile == null) {
            throw new ObjectNotFoundException(coverFileId);
        }

        return doFetchFileThumb(coverFile, imageSize, cacheKey, true, cancellationToken);
    }

    private Image doFetchImageFromUrl(URL url, long cacheKey, CancellationToken cancellationToken) {
        // Goes through the account API client whatever the URL's host is.
        byte[] imageBytes = apiClientFactory.createAccountApiClient().getFileAtUrl(url);
        cancellationToken.throwIfCancellationRequested();
        return loadImage(imageBytes, cacheKey);
    }

    private Image fetchMediaFromLocalAssetStore(FileObject fileObject, int imageSizeCategory, final long cacheKey) throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException {
        try {
            Asset asset = assetStore.getAsset(fileObject.assetId);
            final Image image = assetStore.getThumb(asset, imageSizeCategory, fileObject.hasRemoteId(), fileObject.representsOriginalResourceForAsset());

            // The image is returned at once, while JPEG compression and the cache insert run later
            // on fetchExecutor; a failure there is only logged.
            if (cacheLocalThumbs && cacheKey != 0) {
                AsyncResult.onExecutor(fetchExecutor, new Callable<byte[]>() {
                    @Override
                    public byte[] call() throws Exception {
                        return image.getBytesCompressedAsJPEG();
                    }
                })
                .then(new Function<byte[], AsyncResult<Void>>() {
                    @Override
                    public AsyncResult<Void> call(byte[] imageBytes) {
                        return cacheService.insertValue(cacheKey, imageBytes);
                    }
                })
                .logException("error storing thumbnail to cache");
            }

            return image;
        } catch (AssetStore.AssetDataUnavailableException ex) {
            Logger.warning("Couldn't get asset data for file " + fileObject + "; assuming asset is deleted");
            localAssetDeleted(fileObject);
            throw ex;
        }
    }

    private void localAssetDeleted(final FileObject fileObject) {
        if (fileObject == null) {
            return;
        }

        // Runs in a transaction on the object store executor and is not awaited; a file that no
        // longer exists is only logged.
        objectStore.runTransactionOnExecutor(new Callable() {
            @Override
            public Object call() throws Exception {
                try {
                    changeInserter.localAssetDeleted(fileObject);
                } catch (ObjectNotFoundException e) {
                    Logger.warning("Couldn't delete nonexistent asset for file " + fileObject);
                }
                return null;
            }
        }, "Trying to delete a local asset for file " + fileObject)
        .logException("Failed to delete local asset");
    }

    private Image loadImage(byte[] imageBytes, long cacheKey) {
        // The raw bytes are cached as received, not re-encoded, and the insert is not awaited, so
        // a failed insert is only logged.
        Image image = imageLoader.load(imageBytes);
        if (cacheKey != 0) {
            cacheService.insertValue(cacheKey, imageBytes).logException("error storing thumbnail to cache");
        }
        return image;
    }

    /**
     * Example: with 96 MB of memory class, category 3 becomes 2; category 0 always becomes 1; all
     * other values pass through.
     */
    private int filterImageSize(int imageSizeCategory) {
        if (imageSizeCategory == 0) {
            return 1;
        } else if (useSmallerImages && imageSizeCategory == 3) {
            return 2;
        } else {
            return imageSizeCategory;
        }
    }

    private static long getCacheKey(StoredObject object, ImageKey imageKey) {
        // The key must describe the very object passed in, because the cache key is derived from
        // that object's data.
        if (object.id != imageKey.objectId) {
            throw new RuntimeException("mismatch between object and thumb key ids");
        }

        if (imageKey.remoteUrl != null) {
            // A URL key uses the URL's int hash widened to long, whatever the key's type is.
            return imageKey.remoteUrl.hashCode();
        }

        switch (imageKey.imageType) {
            case 1:
                return object.getDefaultCacheKey(imageKey.imageSize);
            case 2:
                // Type 2 keys are valid only for user objects; any other object makes this cast
                // throw.
                UserObject userObject = (UserObject)object;
                return userObject.getCoverPhotoCacheKey(imageKey.imageSize);
            default:
                throw new RuntimeException("unknown thumb type: " + imageKey.imageType);
        }
    }
}
