/*
 * Lets a RecyclerView select a range of items by dragging, and scrolls the list while the finger
 * is held near its top or bottom edge. Nothing happens until setIsActive(true);
 * onInterceptTouchEvent then claims the gesture and measures the edge bands, and onTouchEvent
 * feeds each move into range tracking and auto-scroll. startPosition is fixed by the first cell
 * touched and endPosition follows the finger, with every change reported through onSelectListener.
 * While the finger sits in an edge band, a frame callback scrolls a clamped amount per frame and
 * re-checks the cell under the last recorded point. Lifting or cancelling calls reset and then
 * onSelectEnd.
 */
package capture.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {
    /**
     * Height of each edge band in dp; it is converted to pixels in onInterceptTouchEvent.
     */
    private static final int AUTO_SCROLL_AREA = 100;
    /**
     * Milliseconds between repeats of scrollRunnable.
     */
    private static final int DELAY = 25;
    /**
     * Lowest start index that is reported when hasCellPositionOffset is set.
     */
    private static final int INDEX_OFFSET = 6;
    /**
     * Largest number of pixels a single scrollBy step may move the list.
     */
    private static final int MAX_SCROLL_DISTANCE = 16;
    /**
     * Divisor that turns the depth into an edge band into a per-step scroll distance.
     */
    private static final int SCROLL_FACTOR = 3;

    private final Handler autoScrollHandler = new Handler(Looper.getMainLooper());
    /**
     * True only for the no-argument constructor; it turns on the INDEX_OFFSET filter in
     * notifySelectRangeChange.
     */
    private final boolean hasCellPositionOffset;
    private boolean isActive;
    private boolean inTopSpot;
    private boolean inBottomSpot;
    /**
     * Last pointer position inside an edge band; Float.MIN_VALUE means none is recorded, and
     * scrollBy then skips re-checking the range.
     */
    private float lastX;
    private float lastY;
    /**
     * Anchor adapter position of the drag; -1 until the first cell is hit.
     */
    private int startPosition = -1;
    private int endPosition;
    /**
     * Signed pixels per scroll step: negative scrolls up, positive scrolls down.
     */
    private int scrollDistance;
    private RecyclerView recyclerView;
    private int mTopBound;
    private int mBottomBound;
    private OverScroller scroller;
    private onSelectListener selectListener;
    private int topMargin = 0;

    /**
     * onSelectChange always gets start <= end, both adapter positions, whichever way the finger
     * moved.
     */
    public interface onSelectListener {
        void onSelectChange(int start, int end);
        void onSelectEnd();
    }

    public DragSelectTouchListener() {
        hasCellPositionOffset = true;
        // reset leaves the listener inactive until setIsActive(true) is called.
        reset();
    }

    public DragSelectTouchListener(int topMargin) {
        hasCellPositionOffset = false;
        this.topMargin = topMargin;
        reset();
    }

    public void setSelectListener(onSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {
        // requireNonNull throws if the RecyclerView has no adapter attached.
        if (!isActive || Objects.requireNonNull(rv.getAdapter()).getItemCount() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // There's no active range yet, so the first index has not been selected yet.
            if (endPosition == -1) {
                reset();
                return false;
            } else {
                // reset also sets isActive to false, so onTouchEvent ignores further events until
                // setIsActive(true) is called again.
                reset();
            }
        }
        // Kept for the scroll callbacks, which run outside any touch event.
        recyclerView = rv;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The edge band is given in dp. For example, 100 dp at density 3.0 gives a 300 px band at
        // the top and bottom of the list.
        float autoScrollArea = AUTO_SCROLL_AREA * metrics.density;
        // Bounds are measured against the RecyclerView's own height, matching the y that
        // onTouchEvent supplies in RecyclerView coordinates.
        mTopBound = (int) autoScrollArea;
        // Example: a 2000 px tall list with a 300 px band gives mBottomBound = 1700.
        mBottomBound = (int) (rv.getHeight() - autoScrollArea);
        // Claiming the stream routes the following moves to onTouchEvent.
        return true;
    }

    public void startAutoScroll() {
        if (recyclerView != null) {
            initScroller(recyclerView.getContext());
            // Restarting only once the scroller has finished stops repeated calls from stacking
            // frame callbacks.
            if (scroller.isFinished()) {
                recyclerView.removeCallbacks(scrollRun);
                // The scroller only acts as a clock: 5000 px over 100000 ms keeps
                // computeScrollOffset true for about 100 s. The distance actually scrolled comes
                // from scrollDistance.
                scroller.startScroll(0, scroller.getCurrY(), 0, 5000, 100000);
                recyclerView.postOnAnimation(scrollRun);
            }
        }
    }

    private void initScroller(Context context) {
        if (scroller == null) {
            scroller = new OverScroller(context, new LinearInterpolator());
        }
    }

    private final Runnable scrollRun = new Runnable() {
        @Override
        public void run() {
            // The loop ends once the scroller finishes or stopAutoScroll aborts it.
            if (scroller != null && scroller.computeScrollOffset()) {
                scrollBy(scrollDistance);
                recyclerView.postOnAnimation(scrollRun);
            }
        }
    };

    public void stopAutoScroll() {
        if (scroller != null && !scroller.isFinished()) {
            recyclerView.removeCallbacks(scrollRun);
            scroller.abortAnimation();
        }
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {
        if (!isActive) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Inside an edge band the range is refreshed by scrollBy after each step instead.
                if (!inTopSpot && !inBottomSpot) {
                    updateSelectedRange(rv, event);
                }
                processAutoScroll(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                reset();
                // selectListener is called here without a null check, so it must be set before any
                // gesture ends.
                selectListener.onSelectEnd();
                break;
        }
    }

    private void updateSelectedRange(RecyclerView rv, MotionEvent event) {
        updateSelectedRange(rv, event.getX(), event.getY());
    }

    private void updateSelectedRange(RecyclerView rv, float x, float y) {
        View child = rv.findChildViewUnder(x, y);
        if (child == null) return;
        int adapterPosition = rv.getChildAdapterPosition(child);
        // The first cell under the finger becomes the fixed anchor of the range.
        if (startPosition == -1) {
            startPosition = adapterPosition;
        }
        // User hasn't dragged into a new cell yet.
        if (adapterPosition == RecyclerView.NO_POSITION || endPosition == adapterPosition) return;

        endPosition = adapterPosition;
        notifySelectRangeChange();
    }

    private void processAutoScroll(MotionEvent event) {
        int position = (int) event.getY();

        if (position < mTopBound) {
            // top spot
            lastX = event.getX();
            lastY = event.getY();
            // Example: mTopBound 300, y 120 gives -(180)/3 = -60, which scrollBy clamps to -16.
            scrollDistance = -(mTopBound - position) / SCROLL_FACTOR;
            // Only the first move into the band starts scrolling; later moves only update the
            // distance and position.
            if (!inTopSpot) {
                inTopSpot = true;
                startAutoScroll();
            }
        } else if (position > mBottomBound) {
            // bottom spot
            lastX = event.getX();
            lastY = event.getY();
            // Example: mBottomBound 1700, y 1900 gives 200/3 = 66 by integer division.
            scrollDistance = (position - mBottomBound) / SCROLL_FACTOR;
            if (!inBottomSpot) {
                inBottomSpot = true;
                startAutoScroll();
            }
        } else {
            inBottomSpot = false;
            inTopSpot = false;
            // Clearing the position stops a pending scroll step from re-selecting at a stale
            // point.
            lastX = Float.MIN_VALUE;
            lastY = Float.MIN_VALUE;
            stopAutoScroll();
        }
    }

    private void notifySelectRangeChange() {
        if (selectListener != null) {
            if (startPosition == -1 || endPosition == -1) return;
            int start = Math.min(startPosition, endPosition);
            // Example: anchor 10 dragged up to 3 gives start 3, end 10.
            int end = Math.max(startPosition, endPosition);

            // With the offset filter on, a start of 3 is below 6, so that change is not reported.
            if (start >= INDEX_OFFSET || !hasCellPositionOffset)
            selectListener.onSelectChange(start, end);
        }
    }

    private void reset() {
        setIsActive(false);
        startPosition = -1;
        endPosition = -1;
        // Cancels any pending scrollRunnable as well as the scroller-driven loop.
        autoScrollHandler.removeCallbacks(scrollRunnable);
        inTopSpot = false;
        inBottomSpot = false;
        lastX = Float.MIN_VALUE;
        lastY = Float.MIN_VALUE;
        stopAutoScroll();
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    /**
     * Handler-driven scroll loop that repeats every DELAY ms and stops by itself once neither edge
     * flag is set.
     */
    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!inTopSpot && !inBottomSpot) return;
            scrollBy(scrollDistance);
            autoScrollHandler.postDelayed(this, DELAY);
        }
    };

    private void scrollBy(int diff) {
        // No scroll while the list sits below topMargin and the last point is within 100 dp of its
        // top.
        if (recyclerView.getY() > topMargin && lastY < ViewUtil.getPxFromDp(recyclerView.getContext(), 100)) {
            diff = 0;
        } else if (diff > 0) {
            // getY is added before capping. At y 0, a diff of 66 becomes min(66, 16) = 16.
            diff = Math.min((int) recyclerView.getY() + diff, MAX_SCROLL_DISTANCE);
        } else {
            diff = Math.max(diff, -MAX_SCROLL_DISTANCE);
        }
        recyclerView.scrollBy(0, diff);
        // after scrolling more items will be in scope, so update selected range again
        if (lastX != Float.MIN_VALUE && lastY != Float.MIN_VALUE)
            updateSelectedRange(recyclerView, lastX, lastY);
    }

    /**
     * Must be called with true to start a drag selection, since every reset clears it.
     */
    public void setIsActive(boolean active) {
        this.isActive = active;
    }
}
