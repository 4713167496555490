/*
 * A selectable gallery that returns the chosen files to the calling activity as content URIs. The
 * constructor takes the object and asset stores from the service provider and creates a binder.
 * The binder holds the selection and drives both the gallery and the fast-scroller adapters.
 * Attaching the view to a window starts the binder's updates and detaching stops them. On done,
 * selected ids are looked up as FileObjects, turned into URIs by CaptureFileProvider and placed on
 * a result intent.
 */
package capture.app.selectmedia;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import capture.app.App;
import capture.app.R;
import capture.lib.AssetStore;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.Selector;
import capture.lib.util.SparseArray;
import capture.lib.views.photos.SelectExternalView;
import capture.lib.views.photos.SelectMediaBinder;

import java.util.ArrayList;
import java.util.List;

class SelectExternalMediaView extends BaseSelectMediaView implements SelectExternalView {
    private final boolean allowsMultipleSelection;
    private final ObjectStore objectStore;
    private final AssetStore assetStore;
    private final SelectMediaBinder binder;

    public SelectExternalMediaView(Context context, Selector fileIds, Selector groupFileIds, boolean allowMultiple) {
        super(context, allowMultiple);
        allowsMultipleSelection = allowMultiple;
        ServiceProvider serviceProvider = App.getServiceProvider(this);
        objectStore = serviceProvider.getObjectStore();
        assetStore = serviceProvider.getAssetStore();
        // The binder must exist before it is handed to the adapters on the following lines.
        binder = serviceProvider.createSelectionToolbarBinder(this, fileIds, groupFileIds, allowMultiple);
        this.galleryAdapter.setBinder(binder.galleryBinder);
        this.fastScrollerAdapter.setBinderFactory(binder.galleryBinder);

        // When only one item may be chosen, the selection toolbar is hidden.
        if (!allowMultiple) {
            findViewById(R.id.toolbar).setVisibility(GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the stop call on detach, so the binder only receives updates while the view
        // is attached.
        binder.startListeningForUpdates();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        binder.stopListeningForUpdates();
    }

    @Override
    public void onToolbarDone() {
        binder.onToolbarDone();
        Activity activity = getActivity();
        // Without a hosting activity there is nowhere to deliver a result, so nothing is returned.
        if (activity == null) return;
        List<Uri> selection = getUrisForSelection();
        // This also covers a selection in which every id failed to resolve to a URI; the caller
        // then gets RESULT_CANCELED.
        if (selection.isEmpty()) {
            Logger.debug("no URIs selected");
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return;
        }

        for (Uri uri : selection) {
            Logger.debug("selected URI: " + uri);
        }

        Intent result = new Intent();
        // The flag grants the receiving activity read access to the returned URIs.
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!allowsMultipleSelection) {
            // In single-selection mode only the first URI is returned, as the intent's data.
            result.setData(selection.get(0));
        } else {
            // The first URI creates the ClipData, labelled "Paths" with an empty MIME type list,
            // and later URIs are appended. The selection is non-empty here, so clipData is set
            // before setClipData.
            ClipData clipData = null;
            for (Uri uri : selection) {
                if (clipData == null) {
                    clipData = new ClipData("Paths", new String[]{}, new ClipData.Item(uri));
                } else {
                    clipData.addItem(new ClipData.Item(uri));
                }
            }
            result.setClipData(clipData);
        }
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * Ids whose file or URI cannot be obtained are logged and skipped, so the list can be shorter
     * than the selection.
     */
    private List<Uri> getUrisForSelection() {
        List<Long> selection = binder.getSelection();
        List<Uri> uris = new ArrayList<>();
        for (long id : selection) {
            Uri uri = uriForFile(id);
            if (uri == null) {
                Logger.error("error getting uri for file: " + id);
                continue;
            }
            uris.add(uri);
        }
        return uris;
    }

    private Uri uriForFile(long fileId) {
        FileObject file = getFile(fileId);
        return file == null ? null : CaptureFileProvider.uriForFile(assetStore, file);
    }

    @Nullable
    private FileObject getFile(long fileId) {
        try {
            // Any exception while reading the async value, including a failed cast, is logged and
            // turned into null.
            return (FileObject) objectStore.getObjectAsync(fileId).getValue();
        } catch (Exception e) {
            Logger.exception(e, "error while getting file object: " + fileId);
            return null;
        }
    }

    /**
     * These SelectExternalView callbacks have no effect in the picker.
     */
    @Override
    public void hideFastscroller() {
        // nothing to do
    }

    @Override
    public void showFastscrollerHideButton(boolean show) {
        // nothing to do
    }

    @Override
    public void setTripListsByYearIndex(List<SparseArray> listsByYearIndex) {
        // nothing to do
    }
}
