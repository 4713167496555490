/*
 * Preview screen view: an image target that can also navigate up and play video.
 */
package capture.lib.views.settings;

import capture.lib.media.ImageBinder;

public interface FreeUpSpaceItemPreviewView extends ImageBinder.ImageView {
  void navigateUp();

  void playVideo();
}
