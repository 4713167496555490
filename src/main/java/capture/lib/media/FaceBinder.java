/*
 * Shows the thumbnail for one face ID at a time on an image view, clearing it first and binding
 * the timeline service's result when it arrives. Results that come back after another face has
 * been bound are dropped, and a failed fetch leaves the view empty.
 */
package capture.lib.media;

import capture.lib.logger.Logger;
import capture.lib.services.TimelineService;
import capture.lib.util.ExceptionUtil;

import java.util.UUID;

public class FaceBinder {
    private final ImageBinder.ImageView imageView;
    private final TimelineService timelineService;

    private UUID boundFace;

    public FaceBinder(ImageBinder.ImageView imageView, TimelineService timelineService) {
        this.imageView = imageView;
        this.timelineService = timelineService;
    }

    public void bindFace(UUID faceId) {
        // Compares by reference, so only the same UUID instance skips the refetch; an equal but
        // distinct UUID starts a new fetch.
        if (boundFace == faceId)
            return;

        boundFace = faceId;

        imageView.setImage(null);

        timelineService.getThumbForFace(faceId).setCallback((img, e) -> {
            // ignore results for a face that is no longer bound
            if (boundFace != faceId)
                return;
            if (e != null) {
                // Intermittent network failures still clear the image but are not logged.
                if (!ExceptionUtil.isIntermittentNetworkFailure(e)) {
                    Logger.exception(e, "Failed to bind face");
                }
                imageView.setImage(null);
                return;
            }
            imageView.setImage(img);
        });
    }
}
