/*
 * Supplies a view's on-screen bounds for an event time by filling the Rect passed in.
 */
package capture.app.widget.pinch;

import android.graphics.Rect;

public interface PinchBoundsSource {
    void getBoundsOnScreen(final Rect bounds, final long eventTime);
}
