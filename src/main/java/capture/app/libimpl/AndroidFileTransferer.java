/*
 * Supplies the base syncer's transferer with a java.io.File and a size for either a device asset
 * or a locally stored file object.
 */
package capture.app.libimpl;

import android.content.Context;
import android.net.Uri;

import capture.app.util.ImagesUtil;
import capture.lib.AssetStore;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.sync.AbstractSyncer;
import capture.lib.sync.BaseFileTransferer;
import capture.lib.util.Pair;
import capture.lib.util.async.CancellationToken;

import java.io.File;

public class AndroidFileTransferer extends BaseFileTransferer
{
    private final Context context;

    AndroidFileTransferer(AbstractSyncer.Delegate syncer, Context context)
    {
        super(syncer);

        this.context = context;
    }

    @Override
    protected Pair<File, Long> getAssetAsFile(FileObject fileObject, long maxFileSize, CancellationToken cancellationToken) throws AssetStore.AssetDataUnavailableException
    {
        // Asset files are resolved through their content URI; the size handed back is maxFileSize,
        // not the file's own length.
        Uri assetUri = AndroidAsset.getUri(fileObject.assetId);
        return Pair.makePair(ImagesUtil.getFileFromAssetUri(assetUri, context.getContentResolver()), maxFileSize);
    }

    @Override
    protected Pair<File, Long> getLocalFileAsFile(FileObject fileObject, long size, long maxFileSize, CancellationToken cancellationToken)
    {
        // Local files come from the object's own path, resolved with the delegate's file cleaner,
        // and keep the size given by the caller.
        return Pair.makePair(fileObject.getLocalFilePath(delegate.getFileCleaner()), size);
    }
}
