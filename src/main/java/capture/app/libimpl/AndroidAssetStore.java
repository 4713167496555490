/*
 * Exposes the device's MediaStore images and videos through the AssetStore contract. Every read
 * goes through one query helper, and each row becomes an AndroidAsset. Listing is incremental: the
 * caller passes back the id and modification-time cursors from the previous result to resume.
 * Downloaded files are written into the media store and checked against their SHA-1 before they
 * become visible. Deletion asks the user to confirm through the DeleteMediaHelper, which has to be
 * set before other apps' media can be removed.
 */
package capture.app.libimpl;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.webkit.MimeTypeMap;

import capture.app.util.DeleteMediaHelper;
import capture.lib.Asset;
import capture.lib.AssetStore;
import capture.lib.Checksum;
import capture.lib.logger.Logger;
import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.sync.AbstractSyncer;
import capture.lib.util.FileCleaner;
import capture.lib.util.FileTypeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.checksum.Checksummer;
import capture.lib.util.checksum.ChecksummerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The device's photos and videos as the lib's AssetStore, on the MediaStore files table: an asset
 * id is the MediaStore row id. Android has no asset groups, favourites or cloud-shared assets.
 */
public class AndroidAssetStore implements AssetStore {
    /**
     * The files table holds every media type, so each query narrows it with MEDIA_SELECTION.
     */
    public static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");

    /** folder under DCIM where downloaded files are stored */
    private static final String STORE_FOLDER = "Capture";

    /**
     * assetFromCursor reads these columns by position: 0 id, 1 media type, 2 name, 3 data path, 4
     * date taken (ms), 5 date added (s), 6 date modified (s), 7 size, 8 duration, 9 width, 10
     * height. Reordering them breaks every asset built from a row.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
    };

    /**
     * The OR is wrapped in parentheses because every query appends further conditions with AND.
     */
    private static final String MEDIA_SELECTION = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";

    private final ContentResolver contentResolver;
    private final ChecksummerFactory checksummerFactory;
    private final FileCleaner fileCleaner;
    private final Executor executor;
    /**
     * Volatile, so a helper set on one thread is seen by deleteAssets running on another;
     * deleteAssets reads it once into a local.
     */
    private volatile DeleteMediaHelper deleteMediaHelper;

    public AndroidAssetStore(Context context, ChecksummerFactory checksummerFactory, FileCleaner fileCleaner, Executor executor) {
        this.contentResolver = context.getContentResolver();
        this.checksummerFactory = checksummerFactory;
        this.fileCleaner = fileCleaner;
        this.executor = executor;
    }

    /**
     * The helper asks the user to confirm deleting media the app does not own.
     */
    public void setDeleteMediaHelper(DeleteMediaHelper deleteMediaHelper) {
        this.deleteMediaHelper = deleteMediaHelper;
    }

    // ---- queries ----

    @Override
    public RawAssetQueryResult getAssets(final AssetQuery assetQuery) throws AssetPermissionException {
        // Assets after the id cursor, or modified at or after the time cursor (milliseconds; the
        // media store keeps seconds, so the time is rounded up).
        final String selection = MEDIA_SELECTION + " AND (" + MediaStore.Files.FileColumns._ID + " > ? OR "
                + MediaStore.MediaColumns.DATE_MODIFIED + " >= ?)";
        // Worked rounding: afterMtime 1500 ms gives (1500+999)/1000 = 2 s, so rows modified at
        // second 1 (1000 ms, before the cursor) are left out and rows at second 2 are kept; 2000
        // ms stays 2 s.
        final String[] args = {Integer.toString(assetQuery.afterId), Long.toString((assetQuery.afterMtime + 999) / 1000)};
        final int count;
        // The count comes from a query run now, so a permission error surfaces here rather than in
        // loadResult. loadResult runs the same query again, so rows changed in between can make
        // its list differ from getCount.
        try (Cursor cursor = query(selection, args)) {
            count = cursor.getCount();
        }
        return new RawAssetQueryResult() {
            @Override
            public AssetQueryResult loadResult() {
                List<Asset> assets = new ArrayList<>();
                int lastOffset = assetQuery.afterId;
                // With no rows found, the returned cursors are the input id and the input time
                // minus 1 ms, floored at 0.
                long lastMtime = Math.max(0, assetQuery.afterMtime - 1);
                try (Cursor cursor = query(selection, args)) {
                    while (cursor.moveToNext()) {
                        AndroidAsset asset = assetFromCursor(cursor);
                        if (asset == null) {
                            continue;
                        }
                        assets.add(asset);
                        // Ids are the row ids as strings, so this tracks the highest row id seen;
                        // rows skipped for lacking a name do not move it.
                        lastOffset = Math.max(lastOffset, Integer.parseInt(asset.getId()));
                        // The asset's seconds are converted back to milliseconds, e.g. 12 s
                        // becomes 12000 ms, to match the unit of afterMtime.
                        lastMtime = Math.max(lastMtime, (long) (asset.getModificationDateInSeconds() * 1000));
                    }
                } catch (AssetPermissionException e) {
                    Logger.exception(e, "no permission to read the media store");
                }
                return new AssetQueryResult(assets, lastOffset, lastMtime);
            }

            @Override
            public int getCount() {
                return count;
            }
        };
    }

    /**
     * Every media store read goes through here. A SecurityException becomes
     * AssetPermissionException. The caller owns the returned cursor and must close it.
     */
    private Cursor query(String selection, String[] args) throws AssetPermissionException {
        try {
            // Ascending id order means the id cursor taken from the last row is also the highest.
            Cursor cursor = contentResolver.query(QUERY_URI, PROJECTION, selection, args, MediaStore.Files.FileColumns._ID + " ASC");
            // no media store provider: nothing to read
            return cursor != null ? cursor : new MatrixCursor(PROJECTION);
        } catch (SecurityException e) {
            throw new AssetPermissionException();
        }
    }

    /**
     * Null for a row without a file name, which the asset cannot be without.
     */
    private AndroidAsset assetFromCursor(Cursor cursor) {
        // Column 0 is read as a long and turned into the string id that getAsset and
        // AndroidAsset.getUri take back.
        String id = Long.toString(cursor.getLong(0));
        boolean isVideo = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        String fileName = cursor.getString(2);
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds. For example, added 5 s gives
        // 5000 ms, and that value stands in when the taken or modified column is null.
        long dateAddedMillis = cursor.getLong(5) * 1000;
        long dateTakenMillis = cursor.isNull(4) ? dateAddedMillis : cursor.getLong(4);
        long dateModifiedMillis = cursor.isNull(6) ? dateAddedMillis : cursor.getLong(6) * 1000;
        // Video rows get type 2. An image row keeps type 3 only when the file-name helper gives 3;
        // every other image becomes type 1, whatever else the helper returns.
        int assetType = isVideo ? 2 : (FileTypeUtil.assetTypeFromFileName(fileName) == 3 ? 3 : 1);
        Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The URI points into the Images or Video collection matching the row, not the files
        // table, using the same row id.
        String mediaUri = ContentUris.withAppendedId(collection, cursor.getLong(0)).toString();
        // The asset's local path is its folder, which the lib keys device folders by.
        return new AndroidAsset(contentResolver, assetType, id, fileName, cursor.isNull(3) ? null : new File(cursor.getString(3)).getParent(),
                new Date(dateTakenMillis), new Date(dateModifiedMillis), cursor.getLong(7), cursor.getLong(8),
                cursor.getInt(9), cursor.getInt(10), mediaUri);
    }

    @Override
    public Asset getAsset(String assetId) throws AssetDataUnavailableException, AssetPermissionException {
        // A null id is reported as unavailable, not as a permission problem, and no query is run.
        if (assetId == null) {
            throw new AssetDataUnavailableException("no asset id");
        }
        // The media filter means an id belonging to a non-media file row is reported as not found.
        try (Cursor cursor = query(MEDIA_SELECTION + " AND " + MediaStore.Files.FileColumns._ID + " = ?", new String[]{assetId})) {
            // A row with no file name makes assetFromCursor return null, so it is also reported as
            // not found.
            AndroidAsset asset = cursor.moveToFirst() ? assetFromCursor(cursor) : null;
            if (asset == null) {
                throw new AssetDataUnavailableException("asset not found: " + assetId);
            }
            return asset;
        }
    }

    /**
     * The asset behind a media store URI, as a picker or the editor hands it over.
     */
    public Asset getAsset(Uri uri) throws AssetDataUnavailableException, AssetPermissionException {
        // Only the authority is checked; whether the URI names an image, a video or another table
        // is left to the id lookup.
        if (uri == null || !MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            throw new AssetDataUnavailableException("not a media store uri: " + uri);
        }
        try {
            // parseId reads the last path segment, e.g. a URI ending in /images/media/42 gives
            // "42". A non-numeric segment throws NumberFormatException, and an opaque URI throws
            // UnsupportedOperationException.
            return getAsset(Long.toString(ContentUris.parseId(uri)));
        } catch (NumberFormatException | UnsupportedOperationException e) {
            throw new AssetDataUnavailableException("no media id in uri: " + uri, e);
        }
    }

    @Override
    public List<Asset> getAssetsWithCloudSharedType() {
        return Collections.emptyList();
    }

    @Override
    public List<Asset> getFavoriteAssets() {
        return Collections.emptyList();
    }

    /**
     * Android assets stand alone, so an item expands to itself.
     */
    @Override
    public void expandGroupItem(Asset asset, List<Asset> list) {
        list.add(asset);
    }

    @Override
    public boolean localFileExists(FileObject file) {
        // A file linked to an asset is judged only by the media store row; its local path is not
        // consulted, and a permission error counts as missing.
        if (file.assetId != null) {
            try {
                getAsset(file.assetId);
                return true;
            } catch (AssetDataUnavailableException | AssetPermissionException e) {
                return false;
            }
        }
        // A file without an asset id exists only if it has a local path and that file is on disk.
        return file.hasLocalFilePath() && file.getLocalFilePath(fileCleaner).exists();
    }

    // ---- thumbnails ----

    /**
     * A thumbnail whose longer side fits the size category; the original size decodes the whole
     * image. The crop and network flags have no meaning for local media store files.
     */
    @Override
    public Image getThumb(Asset asset, int thumbsize, boolean crop, boolean networkAccess) throws AssetDataUnavailableException {
        // Integer.MAX_VALUE from the size helper marks the original size, which every branch below
        // tests for.
        int pixels = Image.ImageSizeUtils.imageSizeCategoryToPixels(thumbsize);
        Uri uri = AndroidAsset.getUri(asset.getId());
        try {
            // On Android 10+ a sized thumbnail comes from the platform loader, bounded by a square
            // of that many pixels; the original size skips this and decodes the whole file.
            if (pixels != Integer.MAX_VALUE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return new AndroidImage(contentResolver.loadThumbnail(uri, new Size(pixels, pixels), null));
            }
            // Videos that reach this branch (any size before Android 10, the original size on 10+)
            // get the platform's mini thumbnail whatever size was asked for.
            if (asset.getType() == 2) {
                Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, Long.parseLong(asset.getId()),
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
                if (bitmap == null) {
                    throw new IOException("no video thumbnail for " + asset);
                }
                return new AndroidImage(bitmap);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            if (pixels != Integer.MAX_VALUE) {
                int longerSide = Math.max(asset.getWidth(), asset.getHeight());
                // Doubling stops before the decoded longer side would drop below the target.
                // Example: 4000 px with a 512 target tries 2000 (sample 2) and then 1000 (sample
                // 4); 500 is too small, so 4 is kept. A stored width and height of 0 leave the
                // sample at 1.
                while (longerSide / (options.inSampleSize * 2) >= pixels) {
                    options.inSampleSize *= 2;
                }
            }
            Bitmap bitmap;
            try (InputStream in = contentResolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                throw new IOException("cannot decode " + asset);
            }
            return new AndroidImage(bitmap);
        } catch (IOException | SecurityException e) {
            // the asset is there (getAsset found it): a thumbnail that can't be made is no sign of
            // a deleted asset, which the lib takes AssetDataUnavailableException for
            throw new IllegalStateException("no thumbnail for " + asset, e);
        }
    }

    // ---- storing ----

    /**
     * Copies each downloaded file into the media store (DCIM/Capture) with its capture time, and
     * checks the copy against the file's checksum: a mismatch removes the copy and fails the
     * batch. Stops early, with what is stored so far, once the token is cancelled.
     */
    @Override
    public Map<Long, String> storeAsset(List<FileToStore> list, CancellationToken cancellationToken,
            AbstractSyncer.OperationProgressListener operationProgressListener) throws IOException {
        Map<Long, String> assetIds = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            // Cancellation is checked only between files, so the file in progress is always
            // finished.
            if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                break;
            }
            FileToStore fileToStore = list.get(i);
            // An IOException from one file ends the whole batch; files stored before it stay in
            // the media store.
            assetIds.put(fileToStore.fileObject.id, storeFile(fileToStore));
            if (operationProgressListener != null) {
                // Progress is the fraction of the list done, e.g. after the 2nd of 4 files it
                // reports 0.5.
                operationProgressListener.operationProgressed((i + 1) / (double) list.size());
            }
        }
        return assetIds;
    }

    private String storeFile(FileToStore fileToStore) throws IOException {
        String fileName = fileToStore.originalFileName;
        // The type comes from the file name alone and decides both the collection and the fallback
        // MIME type.
        boolean isVideo = FileTypeUtil.assetTypeFromFileName(fileName) == 2;
        // The name is encoded so spaces and other characters do not stop the extension match, e.g.
        // "IMG 1.JPG" yields "jpg" after lowercasing.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileName)).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = isVideo ? "video/mp4" : "image/jpeg";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // creationTime is in seconds; e.g. 12.5 becomes 12500 ms.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, (long) (fileToStore.fileObject.creationTime * 1000));
        Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        File legacyFile = null;
        // On Android 10+ the row is placed under DCIM/Capture and marked pending, which keeps it
        // hidden until IS_PENDING is cleared after the checksum passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + STORE_FOLDER);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            // Before Android 10 the file is written directly into DCIM/Capture, and the DATA
            // column points the row at it.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), STORE_FOLDER);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            legacyFile = new File(dir, fileName);
            values.put(MediaStore.MediaColumns.DATA, legacyFile.getPath());
        }

        // The row is created before any bytes are written, so from here on any failure deletes it
        // in the catch below.
        Uri uri = contentResolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("media store refused " + fileName);
        }
        try {
            Checksummer checksummer = checksummerFactory.createSha1Checksummer();
            try (InputStream in = new FileInputStream(fileToStore.sourceFilePath);
                 OutputStream out = legacyFile != null ? new FileOutputStream(legacyFile) : contentResolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("cannot write " + uri);
                }
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The checksum is taken over exactly the bytes written, in the same pass as
                    // the copy.
                    checksummer.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            Checksum expected = fileToStore.fileObject.getChecksum();
            Checksum actual = new Checksum(checksummer.finish());
            // A file object without a checksum is stored without any check.
            if (expected != null && !expected.equals(actual)) {
                throw new IOException("checksum mismatch storing " + fileName);
            }
            // Clearing the pending flag only after the checksum matches means a failed copy never
            // becomes visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                contentResolver.update(uri, done, null, null);
            }
            return Long.toString(ContentUris.parseId(uri));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so the row is removed on any failure before the
            // error is rethrown unchanged.
            contentResolver.delete(uri, null, null);
            throw e;
        }
    }

    /**
     * Gives the asset the file's capture time. The asset keeps its id, so the result is null.
     */
    @Override
    public AsyncResult fixCreationTime(Asset asset, FileObject checksum) {
        // The update runs on the store's executor; the result completes with null whether or not
        // the update succeeded.
        return AsyncResult.onExecutor(executor, () -> {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATE_TAKEN, (long) (checksum.creationTime * 1000));
            try {
                contentResolver.update(AndroidAsset.getUri(asset.getId()), values, null, null);
            } catch (SecurityException e) {
                Logger.warning("Cannot change the creation time of " + asset + ": " + e.getMessage());
            }
            return null;
        });
    }

    /**
     * Removes the temporary copy an upload of a local file was made from.
     */
    @Override
    public void deleteTemporaryUploadFiles(FileObject asset) {
        if (!asset.hasLocalFilePath()) {
            return;
        }
        File file = asset.getLocalFilePath(fileCleaner);
        // Only a file directly inside a folder named temp_uploads is deleted, which leaves other
        // local files alone; a failed delete is only logged.
        if (file.getParentFile() != null && file.getParentFile().getName().equals("temp_uploads") && file.exists() && !file.delete()) {
            Logger.warning("Could not delete temporary upload file " + file.getName());
        }
    }

    // ---- deleting ----

    @Override
    public void deleteAsset(String assetId) {
        try {
            // getValue waits until the deletion finishes, including any user confirmation. A
            // refusal or any other error is logged, not thrown.
            deleteAssets(Collections.singletonList(assetId)).getValue();
        } catch (Exception e) {
            Logger.exception(e, "Error deleting asset " + assetId);
        }
    }

    /**
     * Deletes what the app may delete at once; media of other apps is deleted after the user
     * confirms (Android 11+), and the result fails if the user declines or no confirmation can be
     * asked.
     */
    @Override
    public AsyncResult deleteAssets(List<String> assetIds) {
        // The result is completed before returning, except when a confirmation is requested.
        AsyncResult<Void> result = new AsyncResult<>();
        List<Uri> needConfirmation = new ArrayList<>();
        for (String assetId : assetIds) {
            Uri uri = AndroidAsset.getUri(assetId);
            try {
                contentResolver.delete(uri, null, null);
            } catch (RecoverableSecurityException e) {
                needConfirmation.add(uri);
            } catch (SecurityException e) {
                // Before Android 11 a plain SecurityException fails the whole result immediately;
                // assets deleted earlier in the loop stay deleted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    result.setError(new AssetPermissionException());
                    return result;
                }
                needConfirmation.add(uri);
            }
        }
        DeleteMediaHelper helper = deleteMediaHelper;
        if (needConfirmation.isEmpty()) {
            result.setValue(null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || helper == null) {
            result.setError(new AssetPermissionException());
        } else {
            // Asked once the main thread is idle, after the screen changes pending there (free up
            // space leaves its selection as the deletion starts, maybe only after this call), so the
            // screen shown takes the answer.
            new Handler(Looper.getMainLooper()).post(() -> Looper.myQueue().addIdleHandler(() -> {
                // All collected URIs go into one request, so the user confirms them with a single
                // answer.
                helper.requestMultiDelete(MediaStore.createDeleteRequest(contentResolver, needConfirmation).getIntentSender(), confirmed -> {
                    if (Boolean.TRUE.equals(confirmed)) {
                        result.setValue(null);
                    } else {
                        result.setError(new AssetPermissionException());
                    }
                    return null;
                });
                // Returning false removes the idle handler, so the request is posted only once.
                return false;
            }));
        }
        return result;
    }
}
