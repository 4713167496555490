/*
 * Callback taking the index of a burst photo to select.
 */
package capture.lib.views.slideshow;

public interface BurstPhotoListener {
  void selectItem(int position);
}
