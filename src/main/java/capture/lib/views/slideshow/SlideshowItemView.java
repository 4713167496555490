package capture.lib.views.slideshow;

import capture.lib.media.ImageBinder;

/**
 * This is the base type for all photo items displayed in the slideshow.
 */
public interface SlideshowItemView extends ImageBinder.ImageView {
  /**
   * Also the error callback used by SlideshowItemBinder's image binder.
   */
  void showErrorMessage(String errorMessage);

  interface Video extends SlideshowItemView {}

  interface LivePhoto extends SlideshowItemView {}

  /**
   * Burst views let the binder highlight the selected frame.
   */
  interface BurstPhoto extends SlideshowItemView {
    void selectBurstPhotoItem(int position);
  }
}
