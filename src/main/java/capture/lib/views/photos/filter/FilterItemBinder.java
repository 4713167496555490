/*
 * Binds one FilterItem to a FilterItemView and forwards clicks to a Delegate. bind diffs the new
 * item against the previously bound one and touches only a changed name, count, icon or active
 * state. A new face UUID goes to a FaceBinder. A new location sample UUID is first resolved to a
 * file id through the delegate, then loaded through an ImageBinder when the async result arrives.
 */
package capture.lib.views.photos.filter;

import capture.lib.logger.Logger;
import capture.lib.media.FaceBinder;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.services.TimelineService;
import capture.lib.util.async.AsyncResult;

import com.google.common.base.Objects;

import java.util.UUID;

public class FilterItemBinder {
    public interface Delegate {
        AsyncResult<Long> getFileIdFromUUID(UUID uuid);
        void onFilterItemClicked(FilterItem item);

    }

    private final FilterItemView view;
    private final Delegate delegate;
    private final ImageBinder locationImageBinder;
    private final FaceBinder faceBinder;
    private FilterItem boundItem;

    FilterItemBinder(FilterItemView view, Delegate delegate, ImageFetcher imageFetcher,
                     TimelineService timelineService) {
        this.view = view;
        this.delegate = delegate;

        locationImageBinder = ImageBinder.from(imageFetcher, view,
            (imageView, image) -> ((ImageBinder.ImageView) imageView).setImage(image));
        faceBinder = new FaceBinder(view, timelineService);
    }

    public void onClicked() {
        // Passes the last bound item, which is null if bind has not run yet.
        delegate.onFilterItemClicked(boundItem);
    }

    public void bind(FilterItem item) {
        boolean initial = boundItem == null;
        FilterItem prev = boundItem;
        boundItem = item;

        if (initial || !Objects.equal(prev.name, item.name)) view.setName(item.name);
        if (initial || prev.count != item.count) view.setCount(item.count);
        if (initial || prev.assetType != item.assetType) view.setIcon(item.assetType);
        if (initial || prev.active != item.active) view.setActive(item.active);

        // Items without a sample UUID skip the lookup and leave the location image binder
        // untouched.
        if (item.locationSampleId != null && (initial || !Objects.equal(prev.locationSampleId, item.locationSampleId))) {
            delegate.getFileIdFromUUID(item.locationSampleId)
                .setCallback((fileId, error) -> onLocationFileIdResult(item, fileId, error));
        }

        if (item.centerFaceId != null && (initial || !Objects.equal(prev.centerFaceId, item.centerFaceId))) {
            faceBinder.bindFace(item.centerFaceId);
        }
    }

    private void onLocationFileIdResult(FilterItem item, Long fileId, Throwable error) {
        // Drops a lookup that finishes after another item was bound, so a slow reply cannot
        // overwrite the newer item's image; the check is by identity, not equality.
        if (boundItem != item) return;

        if (error != null) {
            Logger.exception(error, "error converting location file UUID");
            locationImageBinder.bindImage(null);
        } else {
            locationImageBinder.bindImage(fileId.longValue(), 1);
        }
    }

}
