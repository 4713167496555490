/*
 * Lists the operations a gallery screen exposes: entering and leaving multi-selection, previewing
 * or opening an image by id, scrolling to an index with an offset, refreshing items, and setting
 * grouping, fast scroller and per-year trip data.
 */
package capture.lib.views.photos;

import capture.lib.util.SparseArray;
import capture.lib.state.derived.FastScrollerLocationSelector;
import capture.lib.state.derived.FileGrouping;

import java.util.List;

public interface GalleryView {
    void startMultiSelection();

    void endMultiSelection();

    void previewImageWithId(long photoId);

    void openImageWithId(long photoId);

    void scrollToIndex(int index, int offset, boolean b);

    void showFastscrollerHideButton(boolean b);

    void refreshItems();

    void setGalleryGroups(FileGrouping.Grouping groups, int selectedGroup);

    void hideFastscroller();

    void setFastScrollerRootNode(FastScrollerLocationSelector.FastScrollerLocationNode rootNode);

    void setTripListsByYearIndex(List<SparseArray> tripsList);
}
