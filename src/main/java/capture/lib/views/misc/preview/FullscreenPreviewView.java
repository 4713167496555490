/*
 * Callbacks FullscreenPreviewBinder uses to show images, play video, and exit.
 */
package capture.lib.views.misc.preview;

import capture.lib.media.Image;

public interface FullscreenPreviewView {
  void setImage(Image image);

  void playVideo();

  void navigateUp();
}
