/*
 * Describes the display and navigation calls InstantsBinder drives from its update runnable and
 * tap handlers. Each setter is called only when its value changed from the last applied snapshot,
 * or on the binder's first update.
 */
package capture.lib.views.photos;

import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.SparseArray;
import capture.lib.util.async.Consumer;

public interface InstantsView {
  void setTitle(String title);
  void setSubtitle(String subtitle);
  void setPhoto(Image image);
  void setPhotoDate(String photoDate);
  void setPhotos(SparseArray<FileObject> photos);
  void showFavoriteButton(boolean isVisible);
  void enableFavoriteButton(boolean isEnabled);
  void enableShareButton(boolean isEnabled);
  void updateFavoriteButton(boolean isFavorite);
  void setPlaybackDuration(int durationMs);
  /**
   * Called with the current index on every play-state change, and again when a new photo starts
   * while playing.
   */
  void progress(int currentIdx, boolean isPlaying);
  void close();
  void showTutorial();
  void shareMultiplePhotos(long currPhotoId, SparseArray<FileObject> photos);
  void performNavigation(Consumer navHandler);
  void copyScoreInfoToClipboard(String scoreInfo);
}
