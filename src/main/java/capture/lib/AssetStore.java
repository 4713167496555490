/*
 * Declares the contract for a device media store, through which assets are fetched, listed,
 * deleted, stored and thumbnailed. Checked exceptions are nested here for missing data, missing
 * permission and unsupported types. getAssets takes an AssetQuery holding an id and a modification
 * time. It returns a RawAssetQueryResult whose count can be read without calling loadResult, which
 * builds the AssetQueryResult. storeAsset takes a batch of FileToStore entries, each pairing a
 * FileObject with a source path and an original file name.
 */
package capture.lib;

import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.sync.AbstractSyncer;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface AssetStore {

    /**
     * Immutable input for one entry of a storeAsset batch; its fields are stored exactly as
     * passed, nulls included.
     */
    final class FileToStore {
        public final FileObject fileObject;
        public final String sourceFilePath;
        public final String originalFileName;

        public FileToStore(final FileObject fileObject, final String sourceFilePath, final String originalFileName) {
            this.fileObject = fileObject;
            this.sourceFilePath = sourceFilePath;
            this.originalFileName = originalFileName;
        }
    }

    class AssetDataUnavailableException extends Exception {
        public AssetDataUnavailableException() {
        }

        public AssetDataUnavailableException(final String detailMessage) {
            super(detailMessage);
        }

        public AssetDataUnavailableException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    class UnsupportedAssetTypeException extends Exception {
    }

    class AssetPermissionException extends Exception {
    }

    /**
     * Holds one loaded page of assets together with an offset and a modification time taken from
     * that page.
     */
    class AssetQueryResult {

        public final List<Asset> assets;
        public final int lastOffset;
        public final long lastMtime;

        public AssetQueryResult(final List<Asset> assets, final int lastOffset, final long lastMtime) {
            this.assets = assets;
            this.lastOffset = lastOffset;
            // lastMtime is capped at the current time in milliseconds, so a future timestamp never
            // passes into the result. If now is N ms and lastMtime is N + 5000, N is stored; a
            // value at or below N is kept unchanged.
            long nowMillis = TimeUtil.timeInMillis(TimeUtil.currentTimeSeconds());
            this.lastMtime = lastMtime > nowMillis ? nowMillis : lastMtime;
        }
    }

    /**
     * Both fields are final, so a query cannot be changed once built; a different position needs a
     * new AssetQuery.
     */
    class AssetQuery {
        public final int afterId;
        public final long afterMtime;

        public AssetQuery(final int afterId, final long afterMtime) {
            this.afterId = afterId;
            this.afterMtime = afterMtime;
        }
    }

    /**
     * Separates the count, available through getCount, from loadResult, which builds the list of
     * assets.
     */
    interface RawAssetQueryResult {
        public AssetQueryResult loadResult();

        public int getCount();
    }

    void deleteAsset(String assetId) throws AssetDataUnavailableException, AssetPermissionException;

    AsyncResult deleteAssets(List<String> assetIds);

    void deleteTemporaryUploadFiles(FileObject asset);

    void expandGroupItem(Asset asset, List<Asset> list);

    boolean localFileExists(FileObject asset);

    AsyncResult fixCreationTime(Asset asset, FileObject checksum);

    /**
     * Stores a batch of files and maps each stored file's object id to its new asset id. A
     * cancelled token may end the batch early.
     */
    Map<Long, String> storeAsset(List<FileToStore> list,
                    CancellationToken cancellationToken,
                    AbstractSyncer.OperationProgressListener operationProgressListener) throws IOException;

    Asset getAsset(String assetId) throws AssetDataUnavailableException, AssetPermissionException;

    List<Asset> getAssetsWithCloudSharedType();

    List<Asset> getFavoriteAssets();

    RawAssetQueryResult getAssets(AssetQuery assetQuery) throws AssetPermissionException;

    Image getThumb(Asset asset, int thumbsize, boolean crop, boolean networkAccess) throws AssetDataUnavailableException;
}
