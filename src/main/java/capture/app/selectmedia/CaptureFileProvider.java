/*
 * Content provider that exposes stored file objects by numeric id, serving them as read-only file
 * descriptors and answering metadata queries with display name, size and MIME type. Opening
 * resolves the id from the URI's last path segment, looks up the file object, then tries in order
 * a local file path, a device media asset, a cached download in the app cache directory, and
 * finally a download from the server into that cache. A download needs remote ids for both the
 * file and its parent, a network connection and an authenticated account client, and goes through
 * a temp file that is then moved into place. Insert, update and delete are not supported.
 */
package capture.app.selectmedia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import capture.app.App;
import capture.app.libimpl.AndroidAsset;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.util.ImagesUtil;
import capture.lib.AssetStore;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.serverapi.ApiClient;
import capture.lib.util.FileCleaner;

import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class CaptureFileProvider extends ContentProvider {
    private static final String URI_AUTHORITY = "com.telenordigital.capture";

    // the default columns to return information about a file
    private static final String[] OPENABLE_PROJECTION;
    static {
        // Columns used by query when the caller passes no projection; the mime_type column is
        // filled with the type guessed from the file name.
        OPENABLE_PROJECTION = new String[3];
        OPENABLE_PROJECTION[0] = OpenableColumns.DISPLAY_NAME;
        OPENABLE_PROJECTION[1] = OpenableColumns.SIZE;
        OPENABLE_PROJECTION[2] = "mime_type";
    }

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A freshly created signal is never cancelled, so this overload opens the file without any
        // cancellation.
        CancellationSignal cancellationSignal = new CancellationSignal();
        return doOpenFile(uri, mode, cancellationSignal);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        return doOpenFile(uri, mode, signal);
    }

    private ParcelFileDescriptor doOpenFile(Uri uri, String mode, @Nullable CancellationSignal cancellationSignal)
            throws FileNotFoundException
    {
        // A malformed id comes back as 0 and is passed on; the null check below covers the
        // @Nullable result of the lookup.
        long fileId = getFileIdFromUri(uri);
        File file = getFileIfLocalOrCachedElseDownload(
                getContext(), fileId, cancellationSignal);
        if (file == null) {
            throw new FileNotFoundException();
        }

        // Callers always get read-only access, whatever mode they asked for.
        int fileMode = ParcelFileDescriptor.MODE_READ_ONLY; // readable but not writable
        return ParcelFileDescriptor.open(file, fileMode);
    }

    /**
     * Deletes entries in the cache directory whose names start with provider_cache, the prefix
     * getCacheFile uses, once they have gone unmodified for longer than maxCacheAgeMs; temp files
     * named tempShareFile do not match the prefix.
     */
    private void deleteOldCacheFiles() {
        File cacheDir = getContext().getCacheDir();
        File[] contents = cacheDir.listFiles();
        long now = System.currentTimeMillis();
        long maxCacheAgeMs = 1339200000L;
        for (File file : contents) {
            long lastModified = file.lastModified();
            if (file.getName().startsWith("provider_cache")) {
                // 1339200000 ms is 15.5 days, so a file last modified 16 days ago is deleted and
                // one from 15 days ago is kept.
                if (lastModified + maxCacheAgeMs < now) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Does no setup here; each call fetches services on demand, which can wait on the app's
        // service provider.
        return true;
    }



    @Override
    public String getType(Uri uri) {
        // Falls back to application/octet-stream when there is no store, no file object, or no
        // type can be guessed from the file name's extension.
        ObjectStore objectStore = getObjectStore();
        if (objectStore == null) {
            return DEFAULT_MIME_TYPE;
        }
        FileObject file = getFileObjectFromUri(objectStore, uri);
        if (file == null) {
            return DEFAULT_MIME_TYPE;
        }
        String mimeType = URLConnection.guessContentTypeFromName(file.name);
        if (mimeType == null) {
            mimeType = DEFAULT_MIME_TYPE;
        }
        return mimeType;
    }

    @Override
    public Cursor query(
        Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        ObjectStore objectStore = getObjectStore();
        FileObject fileObject = getFileObjectFromUri(objectStore, uri);
        // Returns null rather than an empty cursor when the URI does not resolve to a file object.
        if (fileObject == null) {
            return null;
        }

        if (projection == null) {
            projection = OPENABLE_PROJECTION;
        }
        String mimeType = URLConnection.guessContentTypeFromName(fileObject.name);
        if (mimeType == null) {
            mimeType = DEFAULT_MIME_TYPE;
        }
        // Builds one row in the caller's column order, and unknown columns get null; e.g. a
        // projection of _size and title yields the file size and null.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add(fileObject.name);
            } else if (OpenableColumns.SIZE.equals(column)) {
                row.add(fileObject.getSize());
            } else if ("mime_type".equals(column)) {
                row.add(mimeType);
            } else {
                row.add(null);
            }
        }
        return cursor;
    }

    /**
     * Prefers the media URI of the file's device asset; if the asset lookup fails, the error is
     * logged and a content URI of this provider carrying the file id is returned instead.
     */
    public static Uri uriForFile(AssetStore assetStore, FileObject fileObject) {
        String assetId = fileObject.assetId;
        if (assetId != null) {
            try {
                return Uri.parse(assetStore.getAsset(assetId).getMediaUri());
            } catch (AssetStore.AssetDataUnavailableException e) {
                Logger.exception(e, "Failed to get media library content URI for local file");
            } catch (AssetStore.AssetPermissionException e) {
                Logger.exception(e, "Missing permission for reading asset store");
            }
        }
        // The file id ends up as the last path segment, which is where getFileIdFromUri reads it
        // back from.
        return new Uri.Builder()
            .scheme("content")
            .authority(URI_AUTHORITY)
            .path("files")
            .path(String.valueOf(fileObject.id))
            .build();
    }

    private static long getFileIdFromUri(Uri uri) {
        // Parsing a missing or non-numeric segment throws NumberFormatException, which is logged
        // and turned into 0.
        String fileIdString = uri.getLastPathSegment();
        try {
            return Long.parseLong(fileIdString);
        } catch (NumberFormatException e) {
            Logger.error("Invalid content uri. Failed to get file id " + fileIdString);
            return 0;
        }
    }

    private static FileObject getFileFromObjectStore(ObjectStore objectStore, long fileId) {
        try {
            // Any exception from the lookup, including a failed cast to FileObject, is logged and
            // becomes null.
            return (FileObject) objectStore.getObjectAsync(fileId).getValue();
        } catch (Exception e) {
            Logger.exception(e, "error while getting file object: " + fileId);
            return null;
        }
    }

    private static FileObject getFileObjectFromUri(ObjectStore os, Uri uri) {
        long fileId = getFileIdFromUri(uri);
        // Ids of 0 or below, including the 0 returned for a bad URI, are rejected before the store
        // is queried.
        if (fileId <= 0) {
            Logger.error("file not found for content uri: " + uri);
            return null;
        }

        FileObject file = getFileFromObjectStore(os, fileId);
        if (file == null) {
            Logger.error("file object not found while loading content for uri: " + uri);
        }
        return file;
    }

    private ObjectStore getObjectStore() {
        ServiceProviderImpl serviceProvider = getServiceProvider(getContext());
        return serviceProvider.getObjectStore();
    }

    private static ServiceProviderImpl getServiceProvider(Context context) {
        try {
            // Waits for the app's service provider; an interrupt while waiting is rethrown as an
            // unchecked exception.
            return App.getApp(context).waitForServiceProvider();
        } catch (InterruptedException e) {
            throw new RuntimeException("interrupted", e);
        }
    }

    @Nullable
    public static File getFileIfLocalOrCachedElseDownload(
        Context context, long fileId, CancellationSignal cancellationSignal)
        throws FileNotFoundException
    {
        ServiceProviderImpl serviceProvider = getServiceProvider(context);
        ObjectStore objectStore = serviceProvider.getObjectStore();

        FileObject file = getFileFromObjectStore(objectStore, fileId);
        if (file == null) {
            throw new FileNotFoundException();
        }

        // An existing local copy is returned as is, and no cache lookup or download happens.
        File localFile = maybeGetLocalFile(file, serviceProvider.getFileCleaner(), context);
        if (localFile != null) {
            return localFile;
        }

        // Cache files are named by id, e.g. id 42 maps to provider_cache_42.bin in the cache
        // directory, so an earlier download is reused.
        File cacheFile = getCacheFile(context, fileId);
        if (cacheFile.exists()) {
            return cacheFile;
        }

        // Inside this method the URI appears only in log messages.
        Uri uri = uriForFile(serviceProvider.getAssetStore(), file);
        UUID remoteParentId = maybeGetFileParentRemoteId(file, objectStore, uri);
        if (remoteParentId == null) {
            throw new FileNotFoundException();
        }

        // Fails fast without a network connection instead of attempting the download.
        if (serviceProvider.getPlatformDelegate().getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
            Logger.error("no network connection for uri: " + uri);
            throw new FileNotFoundException("no network connection");
        }

        ApiClient apiClient = serviceProvider.createAccountApiClient();
        // The download needs an authenticated account client; otherwise the open fails.
        if (!apiClient.isAuthenticated()) {
            Logger.error("not logged in so can't download file for uri: " + uri);
            throw new FileNotFoundException();
        }

        try {
            downloadFile(context, apiClient, remoteParentId, file.getRemoteId(), cacheFile, cancellationSignal);
            return cacheFile;
        } catch (IOException e) {
            // I/O failures are reported as FileNotFoundException, the only checked exception
            // openFile may throw.
            throw new FileNotFoundException(e.getMessage());
        } catch (OperationCanceledException e) {
            // clean up partial downloads
            cacheFile.delete();
            throw e;
        }
    }

    @Nullable
    private static File maybeGetLocalFile(FileObject file, FileCleaner fileCleaner, Context context) {
        // Checks the stored local path first, and the media asset only when there is no such path;
        // a missing file in either case logs a warning and returns null so the caller moves on to
        // the cache.
        if (file.hasLocalFilePath()) {
            File localFile = file.getLocalFilePath(fileCleaner);
            if (localFile.exists()) {
                return localFile;
            }
            Logger.warning("local file not found at specified path: " + localFile);
        } else if (file.assetId != null) {
            try {
                Uri fileUri = AndroidAsset.getUri(file.assetId);

                File localFile = ImagesUtil.getFileFromAssetUri(
                    fileUri, context.getContentResolver());

                if (localFile.exists()) {
                    return localFile;
                } else {
                    Logger.warning("file for asset id does not exist: " + file.assetId);
                }

            }  catch (AssetStore.AssetDataUnavailableException e) {
                Logger.warning("asset data unavailable for asset id " + file.assetId);
            }
        }
        return null;
    }

    @Nullable
    private static UUID maybeGetFileParentRemoteId(FileObject file, ObjectStore objectStore, Uri uri) {
        // The server file URL takes both the parent's and the file's remote ids, so both must
        // exist; each failure logs and returns null, which the caller turns into
        // FileNotFoundException.
        if (!file.hasRemoteId()) {
            Logger.error("file lacks remote id: " + uri.toString());
            return null;
        }

        StoredObject parent;
        try {
            parent = objectStore.getObjectAsync(file.parent).getValue();
        } catch (Exception e) {
            Logger.error("could not get parent of file object for uri: " + uri.toString());
            return null;
        }
        if (parent == null) {
            Logger.error("could not get parent of file object for uri: " + uri.toString());
            return null;
        }
        if (!parent.hasRemoteId()) {
            Logger.error("parent lacks remote id: " + uri.toString());
            return null;
        }
        return parent.getRemoteId();
    }
    private static File getCacheFile(Context context, long fileId) {
        return new File(context.getCacheDir(), "provider_cache_" + fileId + ".bin");
    }

    private static void downloadFile(Context context, ApiClient apiClient,
                                     UUID parentRemoteId, UUID fileRemoteId,
                                     File cacheFile, CancellationSignal cancellationSignal)
        throws IOException
    {
        // Only debug builds turn a download on the UI thread into a crash; release builds skip
        // this check.
        if (ServiceProvider.isDebugBuild()) {
            ServiceProviderImpl serviceProvider = getServiceProvider(context);
            if (serviceProvider.getPlatformDelegate().isRunningOnUiThread()) {
                throw new RuntimeException("Don't download a file on the main thread!");
            }
        }
        File tempFile = File.createTempFile("tempShareFile", "bin", cacheFile.getParentFile());
        URL url = new URL(apiClient.getFileUrl(parentRemoteId, fileRemoteId));
        // download the file
        try(InputStream input = new BufferedInputStream(url.openStream());
            FileOutputStream output = new FileOutputStream(tempFile)) {
            // Copies in 64 KiB chunks, checking for cancellation after each write so a cancel
            // takes effect within one chunk; the loop ends when read returns -1 at end of stream.
            byte data[] = new byte[65536];
            int count;
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
                // Check periodically if the operation is cancelled
                if (cancellationSignal != null) {
                    cancellationSignal.throwIfCanceled();
                }
            }
            output.flush();
        }
        // move the finished file to its final destination
        // we create the temp file in the dest dir to optimise the rename
        boolean renamed = tempFile.renameTo(cacheFile);
        // If the rename fails, the temp file is copied over the cache file and then deleted; a
        // failed delete is only logged.
        if (!renamed) {
            Logger.error("error moving downloaded file; attempting copy");
            Files.copy(tempFile, cacheFile);
            boolean deleted = tempFile.delete();
            if (!deleted) {
                Logger.error("error deleting temp downloaded file after copy");
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, update and delete each throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
