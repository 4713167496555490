/*
 * Callback for drawing a decoration onto a canvas using the given layout measurements.
 */
package capture.app.widget.sectioned;

import android.graphics.Canvas;

@FunctionalInterface
public interface SectionDecorator {
    void onDecorate(Canvas c, int canvasWidth, int backgroundTopMargin, int indicatorLeftMargin, int indicatorWidth, int indicatorHeight);
}
