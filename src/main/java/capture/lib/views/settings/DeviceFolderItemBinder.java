/*
 * Keeps one device-folder row view in step with a DeviceFolderItem. bind remembers the item and
 * pushes only fields that differ from the previous one, loading the cover image through an
 * ImageBinder built from the delegate's fetcher at construction. Clicks go to the delegate
 * together with the bound item.
 */
package capture.lib.views.settings;

import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;

import com.google.common.base.Objects;

public class DeviceFolderItemBinder {
    public interface Delegate {
        ImageFetcher getImageFetcher();
        boolean onFolderItemClicked(DeviceFolderItem item);
    }

    private final DeviceFolderItemView view;
    private final ImageBinder imageBinder;
    private Delegate delegate;

    private DeviceFolderItem boundItem;

    DeviceFolderItemBinder(DeviceFolderItemView view, Delegate delegate) {
        this.view = view;
        this.delegate = delegate;

        imageBinder = ImageBinder.from(delegate.getImageFetcher(), view,
                (v, image) -> v.setImage(image));
    }

    public void onClicked() {
        // When the delegate returns false, the row is forced back to checked. Before the first
        // bind, the delegate receives null.
        if (!delegate.onFolderItemClicked(boundItem)) {
            view.setChecked(true);
        }
    }

    /**
     * canBeDisabled and the id are never pushed to the view.
     */
    public void bind(DeviceFolderItem item) {
        boolean isInitialBind = (boundItem == null);
        DeviceFolderItem oldItem = boundItem;
        boundItem = item;

        if (isInitialBind || !Objects.equal(oldItem.name, item.name)) {
            view.setName(item.name);
        }
        if (isInitialBind || !Objects.equal(oldItem.path, item.path)) {
            view.setPath(item.path);
        }
        if (isInitialBind || oldItem.photoCount != item.photoCount) {
            view.setPhotoCount(item.photoCount);
        }
        if (isInitialBind || !Objects.equal(oldItem.checked, item.checked)) {
            view.setChecked(item.checked);
        }
        if (isInitialBind || !Objects.equal(oldItem.coverPhotoId, item.coverPhotoId)) {
            imageBinder.bindImage(item.coverPhotoId, 1);
        }
    }
}
