/*
 * A smooth scroller that ignores snapPreference and scrolls until the target view's centre meets
 * the centre of the box.
 */
package capture.app.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class CenterSmoothScroller extends LinearSmoothScroller {

    public CenterSmoothScroller(Context context) {
        super(context);
    }

    @Override
    public int calculateDtToFit(int viewStart,
                                int viewEnd,
                                int boxStart,
                                int boxEnd,
                                int snapPreference) {
        // With a box from 0 to 1000 and a view from 1200 to 1400, the result is 500 - 1300 = -800.
        // Halves are rounded down by integer division.
        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
    }
}
