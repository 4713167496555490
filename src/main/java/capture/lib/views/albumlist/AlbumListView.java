/*
 * Screen view for the album list. It receives the sorted row props through setItems and toggles
 * the list, the placeholders and the no-search-result message. It also shows the add-album and
 * sort tooltips and navigates to album editing or to buying more storage.
 */
package capture.lib.views.albumlist;

import capture.lib.views.misc.NavigatableView;

import java.util.List;

public interface AlbumListView extends NavigatableView {

  void openAlbumInEditMode(long albumId);

  void scrollToPosition(int pos);

  void setAlbumsListVisible(boolean visible);

  void setItems(List<AlbumListItemBinder.ViewProps> items);

  void rebindItems();

  void setEmptyPlaceholderVisible(boolean visible);

  void setReadOnlyPlaceholderVisible(boolean visible);

  void setPlaceholderText(String PlaceholderText);

  void setNoSearchResultVisible(boolean noSearchResultVisible, String textToSearch);

  boolean isAddNewAlbumTooltipOn();

  void showAddNewAlbumTooltip(double y);

  boolean isSortAlbumsTooltipOn();

  void showSortAlbumsTooltip(double y);

  void setAddNewAlbumButtonEnabled(boolean isEnabled);

  void goToBuyMoreStorage();

}
