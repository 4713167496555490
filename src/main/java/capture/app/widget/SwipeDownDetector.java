/*
 * Turns a one-finger downward drag into pinch-style scale callbacks, so a scale listener can react
 * to swiping down. ACTION_DOWN records the start point and asks the DownSwipable whether a swipe
 * may begin. Each move then either starts the swipe once the drag passes the slop, or reports the
 * ratio of the current span to the last accepted span. Up or cancel ends an active swipe. All
 * gesture state lives in fields, so one instance must receive the full event stream of a single
 * view in order.
 */
package capture.app.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeDownDetector {
    private final ScaleListener listener;
    private final DownSwipable swipable;
    private final int touchSlop;
    private final float minSpan;

    private boolean canSwipeDown;
    private float downY;
    private float bottomY;
    private float prevSpan;
    private boolean isInDownSwipe;

    SwipeDownDetector(Context context, DownSwipable swipable, ScaleListener listener) {
        this.swipable = swipable;
        this.listener = listener;
        // Twice the platform slop, so a small jitter is not taken as a swipe.
        touchSlop = 2 * ViewConfiguration.get(context).getScaledTouchSlop();
        // 50dp floor for the span, which keeps the scale ratio finite once the finger passes
        // bottomY.
        minSpan = context.getResources().getDisplayMetrics().density * 50;
    }

    public interface DownSwipable {
        boolean canSwipeDown();
    }

    interface ScaleListener {
        boolean onScaleBegin(float focusX, float focusY);

        boolean onScale(float focusX, float focusY, float scale);

        void onScaleEnd();
    }

    public void onTouchEvent(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second finger blocks the swipe unless one is already running.
                if (event.getPointerCount() > 1 && !isInDownSwipe) {
                    canSwipeDown = false;
                } else if (event.getY() == 0) {
                    canSwipeDown = false;
                } else {
                    canSwipeDown = swipable.canSwipeDown();
                }

                downY = event.getY();
                // The span reference is half the view height below the touch, clamped to the
                // view's bottom. With a height of 1000 and downY 300, bottomY is 800; with downY
                // 700 it is clamped to 1000.
                bottomY = Math.min(downY + 0.5f * view.getMeasuredHeight(), view.getMeasuredHeight());
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 && !isInDownSwipe) {
                    canSwipeDown = false;
                }

                if (canSwipeDown) {
                    if (isInDownSwipe) {
                        onSwipe(event);
                    } else {
                        maybeStartSwipe(event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endSwipe();
                break;
        }
    }

    /**
     * The swipe starts only after a downward move of at least touchSlop, and only if the listener
     * accepts onScaleBegin.
     */
    private void maybeStartSwipe(MotionEvent event) {
        float dy = event.getY() - downY;
        if (dy >= touchSlop && !isInDownSwipe) {
            if (listener.onScaleBegin(event.getX(), event.getY())) {
                prevSpan = calcSpan(event.getY());
                isInDownSwipe = true;
            }
        }
    }

    private void onSwipe(MotionEvent event) {
        float dy = event.getY() - downY;
        if (dy < touchSlop) {
            endSwipe();
        }

        float span = calcSpan(event.getY());
        // prevSpan moves only when the listener consumes the step, so a rejected step is folded
        // into the next ratio.
        if (listener.onScale(event.getX(), event.getY(), span / prevSpan)) {
            prevSpan = span;
        }
    }

    /**
     * Span shrinks as the finger moves down. With downY 300 and bottomY 800, y 400 gives 400 and y
     * 500 gives 300, so the reported scale is 0.75. Upward moves are clamped to downY.
     */
    private float calcSpan(float y) {
        return Math.max(minSpan, bottomY - Math.max(downY, y));
    }

    /**
     * Safe to call repeatedly; onScaleEnd fires only once for each started swipe.
     */
    private void endSwipe() {
        if (!isInDownSwipe) {
            return;
        }

        isInDownSwipe = false;
        listener.onScaleEnd();
    }
}
