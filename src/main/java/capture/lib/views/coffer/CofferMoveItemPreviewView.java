/*
 * Screen operations the preview binder calls: leave the preview and start video playback.
 */
package capture.lib.views.coffer;

import capture.lib.media.ImageBinder;

public interface CofferMoveItemPreviewView extends ImageBinder.ImageView {

	void navigateUp();
	void playVideo();
}
