/*
 * Binds a year header row in the fast scroller. The node key becomes a year, the gallery binder
 * titles it, and the title goes to the view only when it has changed.
 */
package capture.lib.views.photos;

import capture.lib.state.derived.FastScrollerLocationSelector;
import capture.lib.state.derived.FileGrouping;

import com.google.common.base.Objects;

public class FastScrollerHeaderBinder {
    private final FastScrollerHeaderView view;
    private final GalleryBinder galleryBinder;
    private String currText;

    FastScrollerHeaderBinder(FastScrollerHeaderView view, GalleryBinder galleryBinder) {
        this.view = view;
        this.galleryBinder = galleryBinder;
    }

    public void bind(FastScrollerLocationSelector.FastScrollerLocationNode node) {
        int key = node.parseKeyToInt();
        int year = FileGrouping.getYearFromKey(key);
        String text = galleryBinder.getFastScrollerYearTitle(year);

        // The cached text means that binding the row again with the same year does not call
        // setText again.
        if (!Objects.equal(text, currText)) {
            view.setText(text);
            currText = text;
        }
    }
}
