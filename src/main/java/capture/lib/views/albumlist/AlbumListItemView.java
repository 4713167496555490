/*
 * Row view for one album in the list, holding the setters that AlbumListItemBinder calls to show
 * the name, status, flags and cover image.
 */
package capture.lib.views.albumlist;

import capture.lib.media.Image;

public interface AlbumListItemView {

  void setName(String name);

  void setStatusText(String statusText);

  void setShared(boolean isShared);

  void setPotm(boolean isPotm);

  void setDirty(boolean isDirty);

  void setCoverImage(Image coverImage);

  void setEmptyCoverImage();

}
