/*
 * ViewPager that turns vertical drags into its horizontal paging by remapping each touch event's
 * coordinates before the base class sees them; overscroll effects are switched off.
 */
package capture.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(@NonNull final Context context) {
        super(context);

        init();
    }

    public VerticalViewPager(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(final MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        // Y is mapped onto the X range and X onto the Y range, scaled by 1.5. Example: in a 1000 x
        // 2000 view, a touch at (500, 1000) becomes (750, about 666.7).
        float newX = ev.getY() / height * 1.5f * width;
        float newY = ev.getX() / width * height / 1.5f;

        ev.setLocation(newX, newY);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        final boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Running the swap a second time restores the original coordinates, so the event goes on
        // to the children unchanged after the interception check.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
