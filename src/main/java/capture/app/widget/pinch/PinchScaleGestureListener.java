package capture.app.widget.pinch;

import android.view.ScaleGestureDetector;

/**
 * Scale gesture listener that always accepts the start of a scale gesture.
 */
public class PinchScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    /**
     * Scale factor to settle on; the detector's current scale factor by default.
     */
    protected float getSettlingScaleFactor(final ScaleGestureDetector detector) {
        // Subclasses may override to settle on a different factor.
        return detector.getScaleFactor();
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        return true;
    }
}
