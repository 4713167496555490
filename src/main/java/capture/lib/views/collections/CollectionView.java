/*
 * Operations a presenter calls on a screen showing a photo collection: setting items as ViewProps,
 * header, theme color, select mode and selection label, and opening a slideshow, a share of the
 * selection or an album picker.
 */
package capture.lib.views.collections;

import capture.lib.util.async.AsyncResult;

import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * View interface for a collection of photos.
 */
public interface CollectionView {
    void updateItems();

    void setItems(List<CollectionItemBinder.ViewProps> items);

    void setHeader(String title);

    void openSlideshowAtId(long id);

    void setThemeColor(int themeColor);

    void startMultiSelection();

    void endMultiSelection();

    void shareSelection(ImmutableSet selection);

    void showAlbumListDialog(List<Long> albumObjects, AsyncResult outputResult);

    void onSelectionCountChanged(String labelText);

    void setSelectMode(boolean isSelectMode);
}
