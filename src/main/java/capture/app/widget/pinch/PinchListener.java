package capture.app.widget.pinch;

import android.view.View;

/**
 * Receives pinch gestures and clicks from a Pinchable.
 */
public interface PinchListener extends View.OnClickListener {
    /**
     * @return true when a scale is allowed, false otherwise
     */
    boolean onScaleBegin();
    void onScaleEnd();
    void onPinch(final float scale, final float focusX, final float focusY);
    void onClick(final View view);
}
