/*
 * Binds a location row in the fast scroller. The node key is read as a location and shown, and a
 * click hands the same node to the gallery binder.
 */
package capture.lib.views.photos;

import capture.lib.state.derived.FastScrollerLocationSelector;

public class FastScrollerLocationBinder {
    private final FastScrollerLocationView view;
    private final GalleryBinder galleryBinder;
    private FastScrollerLocationSelector.FastScrollerLocationNode currLocation;

    FastScrollerLocationBinder(FastScrollerLocationView view, GalleryBinder galleryBinder) {
        this.view = view;
        this.galleryBinder = galleryBinder;
    }

    public void bind(FastScrollerLocationSelector.FastScrollerLocationNode location) {
        currLocation = location;
        String text = location.parseKeyToLocation();
        // Unlike the month and year rows, this row caches no text, so the view is updated on every
        // bind.
        view.setText(text);
    }

    public void onClick() {
        galleryBinder.onFastScrollerItemClicked(currLocation);
    }
}
