/*
 * A vertical list that lays out adapter views itself, scrolls them by one offset, mTop, and lets
 * the user drag past either end with a slowed, logarithmic overscroll that springs back. Touches
 * are intercepted once a drag passes a small slop. Releasing starts a Fling that every layout pass
 * advances, and onDraw keeps requesting layouts until the fling finishes, so layout, draw and
 * animation run as one loop. Each layout adds views at edges that came into view, positions all
 * children from mTop and the content offsets, drops children scrolled out, and reports position
 * and state to listeners. Attached and cached views are kept in per-view-type stacks for reuse,
 * and adapter changes are applied on a later layout once no drag is in progress.
 */
package no.zenvefen.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class OverscrollListView extends AdapterView<Adapter> {
    private static final String TAG = "OverscrollListView";
    private static final String RECYCLE_VIEWS_TAG = "RecycleViews";
    /**
     * Distance in pixels that shapes the overscroll damping curve: 125 dip times the density, so
     * 250 px at density 2.
     */
    private int standardOverscrollDistance;
    private Adapter mAdapter;
    private OnScrollListener mOnScrollListener;
    private OnScrollStateListener mOnScrollStateListener;
    /**
     * Adapter positions of the first and last attached children; both are 0 after a reset.
     */
    private int firstVisiblePosition = 0;
    private int lastVisiblePosition = 0;
    /**
     * Content offset of the first attached child's top, that is, the summed heights of the
     * positions above it. It grows as top children are dropped and shrinks as children are
     * prepended.
     */
    private int listTopOffset = 0;
    /**
     * Content offset of the last attached child's bottom; together with listTopOffset it brackets
     * the attached children in content coordinates.
     */
    private int lastChildBottomOffset = 0;
    /**
     * Raw scroll offset: 0 at rest at the top, negative when scrolled down, positive while dragged
     * past the top. getTunedTop derives the damped value that is actually drawn.
     */
    private int mTop;
    /**
     * Last scroll distance passed to the scroll listener; the -1 start makes the first
     * positionItems report even a 0 offset.
     */
    private int mNotifiedTop = -1;
    /**
     * Down-event position plus the mTop at that moment, so drags move the list relative to where
     * the gesture began.
     */
    private TouchEventHelper mStartTouchPosition;
    VelocityTracker velocityTracker;
    /**
     * Slop in raw pixels that a drag must exceed before scrolling starts and touches stop reaching
     * the children.
     */
    private int mMinScrollDistance = 10;
    private static final int TOUCH_MODE_DORMANT = 0;
    private static final int TOUCH_MODE_SCROLLING = 1;
    /**
     * Stays DORMANT until a move passes the slop; SCROLLING makes the view intercept touches and
     * lets a release start a fling.
     */
    int touchMode = TOUCH_MODE_DORMANT;
    private ScrollState mScrollState = ScrollState.IDLE;
    private float mDensity;
    /**
     * Set by the data observer; the reload runs on the next layout that finds no drag in progress.
     */
    private boolean mReloadOnNextLayout;
    /**
     * Seconds of the spring's undamped phase. Half of it is the rise time of the sine, and the
     * damped phase length is scaled from it.
     */
    private static final float UNDAMPENED_BOUNCE_TIME = 0.25f;

    private static final int DEFAULT_STANDARD_OVERSCROLL_DISTANCE_DIP = 125;
    
    // Tests
    int testCount;
    boolean mTestStarted;
    float testVelocity;
    /**
     * Number of tick intervals held in mTickIntervalRingBuffer; the median and the stutter counts
     * are taken once it fills.
     */
    static final int RING_BUFFER_SIZE = 500;
    int mTickCount;
    int mDrawCount;
    int mLayoutCount;
    int mRequestLayoutCount;
    int mStutterCount50;
    int mStutterCount100;
    int mStutterCountFps30;
    int mStutterCountFps15;
    long mLastTickTime;
    int mRingBufferIndex;
    /**
     * 0 means no summary has been made yet; logTestResult and recordTickInterval use that to
     * decide whether to build it.
     */
    int mMedianTickInterval;

    /**
     * Converts the default overscroll distance from dip to pixels. The density is also kept, for
     * the fling friction and the bounce timing.
     */
    public OverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.mDensity = dm.density;
        this.standardOverscrollDistance = (int) (DEFAULT_STANDARD_OVERSCROLL_DISTANCE_DIP * dm.density);
        // onDraw drives the fling, so it must run even without a background.
        setWillNotDraw(false);
    }

    /**
     * No selection support: there is never a selected view, and setSelection ignores its argument.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int p) {
    }

    public void setOnScrollListener(OnScrollListener osl) {
        mOnScrollListener = osl;
    }

    public void setOnScrollStateListener(OnScrollStateListener listener) {
        mOnScrollStateListener = listener;
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return lastVisiblePosition;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != adapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }
            mAdapter = adapter;
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(mObserver);
            }
            // Old children, cached views and positions come from the previous adapter, so they
            // are dropped at once and the list starts again from position 0.
            removeAllViewsInLayout();
            resetRecycleStacks();
            mReloadOnNextLayout = false;
            resetState();
            requestLayout();
        }
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    public int getStandardOverscrollDistance() {
        return standardOverscrollDistance;
    }

    public void setStandardOverscrollDistance(int standardOverscrollDistance) {
        this.standardOverscrollDistance = standardOverscrollDistance;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The idea:
        // If touch continues below mMinScrollDistance, then onTouchEvent
        // won't be called, and clicks will reach the contained list items
        // so that the list items respond to the clicks.
        // When a scroll motion starts onTouchEvent will be called so all
        // touches are handled by this view. Do that by returning true from
        // onInterceptTouchEvent while scrolling, and otherwise leave the
        // decision to the superclass.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A down event while testCount is 3 resets it, starts the frame-timing bench and
            // consumes the gesture instead of tracking a touch.
            if (testCount == 3) { // start FPS bench
                testCount = 0;
                startFpsTest();
                return true;
            }
            touchMode = TOUCH_MODE_DORMANT;
            // Snapshot of the finger and mTop; onMove measures drags from here.
            mStartTouchPosition = new TouchEventHelper(ev.getX(), ev.getY(), mTop);
            // The tracker lives for one gesture and is recycled on up or cancel; onMove does
            // nothing while it is null.
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(ev);
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            touchMode = TOUCH_MODE_DORMANT;
            velocityTracker.recycle();
            velocityTracker = null;
            break;
        case MotionEvent.ACTION_MOVE:
            // Once onMove has switched to scrolling, returning true takes the rest of the gesture
            // away from the children and routes it to onTouchEvent.
            onMove(ev);
            if (touchMode == TOUCH_MODE_SCROLLING) {
                return true;
            }
            break;
        default:
            break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // canBeRemoved always answers true, so any previous fling is dropped as soon as a touch
        // event reaches onTouchEvent.
        if (fling != null && fling.canBeRemoved()) {
            fling = null;
        }

        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
            // The tracker is null when the gesture already ended through onInterceptTouchEvent, so
            // there is nothing to fling.
            if (velocityTracker == null) {
                touchMode = TOUCH_MODE_DORMANT;
                break;
            }
            velocityTracker.addMovement(ev);
            // Velocity in pixels per second. It is positive when the finger moves down, which also
            // increases mTop, so the fling's sign matches the drag.
            velocityTracker.computeCurrentVelocity(1000);
            float velocityY = VelocityTrackerCompat.getYVelocity(velocityTracker, ev.getActionIndex());
            velocityTracker.recycle();
            velocityTracker = null;
            // Only a drag that passed the slop becomes a fling; a tap leaves the list where it is.
            if (touchMode == TOUCH_MODE_SCROLLING) {
                fling = new Fling(velocityY, AnimationUtils.currentAnimationTimeMillis());
                requestLayout();
            }
            touchMode = TOUCH_MODE_DORMANT;
            break;

        case MotionEvent.ACTION_MOVE:
            // Moves are applied the same way as in onInterceptTouchEvent; the case then falls
            // through to default.
            onMove(ev);

        default:
            break;
        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Derives mTop from the start snapshot. For example, a down at y=500 with mTop=-300 and the
     * finger now at y=440 gives a distance of 60 and mTop=-360. Before the slop is passed mTop is
     * left alone; after that the whole distance, slop included, is applied. Each move requests a
     * layout, which positions the children.
     */
    void onMove(MotionEvent ev) {
        if (velocityTracker != null) {
            TouchEventHelper current = new TouchEventHelper(ev.getX(), ev.getY(), mTop);
            float scrolledDistance = mStartTouchPosition.getY() - current.getY();

            boolean scrolled = scrolledDistance > mMinScrollDistance || scrolledDistance < -mMinScrollDistance;

            if (touchMode == TOUCH_MODE_SCROLLING || scrolled) {
                mTop = mStartTouchPosition.getScrollTop() - (int) scrolledDistance;
                touchMode = TOUCH_MODE_SCROLLING;
            }

            velocityTracker.addMovement(ev);
            requestLayout();
        }
    }

    /**
     * Puts the list back at the top with no attached-range bookkeeping; callers clear the children
     * and stacks themselves.
     */
    void resetState() {
        firstVisiblePosition = 0;
        lastVisiblePosition = 0;
        listTopOffset = 0;
        lastChildBottomOffset = 0;
        mTop = 0;
        mNotifiedTop = -1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout passes count as frame ticks for the bench.
        recordTickInterval(AnimationUtils.currentAnimationTimeMillis());
        if (mAdapter == null) {
            return;
        }

        // A size change drops every child and cached view and restarts the list at position 0,
        // scrolled to the top.
        if (changed) {
            removeAllViewsInLayout();
            resetRecycleStacks();
            mReloadOnNextLayout = false;
            resetState();
        }

        // Advance a running fling
        if (fling != null) {
            // Each layout pass advances the fling by the time since the previous pass; onDraw
            // requests the next pass.
            mTop = fling.getUpdatedTopPosition(mTop);
        }

        // A pending reload is deferred while a drag is active; until the finger lifts, the
        // ordinary update below runs with the existing children.
        if (mReloadOnNextLayout && touchMode == TOUCH_MODE_DORMANT) {
            doReloadData();
            invalidate();
        } else {
            // No children means a fresh start from position 0; otherwise only the edges are
            // extended.
            if (getChildCount() == 0) {
                fillList();
            } else {
                updateList();
            }
            // Children are positioned before hidden ones are removed, because removeHiddenViews
            // tests their new top and bottom.
            positionItems();
            removeHiddenViews();
            invalidate();
        }
    }

    /**
     * Rebuilds the attached children from new adapter data while keeping the first child's
     * on-screen top where it was. All current children go to the recycled stacks and come back as
     * convert views. The positions are refilled until the view height is passed, then the content
     * offsets and mTop are recomputed so that positionItems puts the first child at the same top.
     */
    private void doReloadData() {
        mReloadOnNextLayout = false;
        if (getChildCount() == 0) {
            resetState();
            fillList();
            positionItems();
            return;
        }

        // When the data shrank past the old last position, the window slides up by the shortage,
        // but not below position 0. For example, first=5, last=12 and count=10 give min(5, 3)=3,
        // so the new first position is 2.
        int catchUpCount = Math.min(firstVisiblePosition,
                lastVisiblePosition - mAdapter.getCount() + 1);
        if (catchUpCount > 0) { // List shrunk. Try to fill at bottom.
            firstVisiblePosition -= catchUpCount;
        }
        int firstTop = getChildAt(0).getTop();
        int currentTop = firstTop;

        Log.d(TAG, "befor mTop=" + mTop + " firstTop=" + firstTop + " listTopOffset=" + listTopOffset
                + " lcbo=" + lastChildBottomOffset);
        removeAllViewsInLayout();
        // Views move from the active stacks to the recycled ones so popConvertView can hand them
        // back for the new positions.
        recycleAllViews();
        int position = firstVisiblePosition;
        lastVisiblePosition = firstVisiblePosition;

        boolean filledScreen = false;
        int maxBottom = getHeight();
        while (position < mAdapter.getCount() && !filledScreen) {
            int viewType = mAdapter.getItemViewType(position);
            View child = mAdapter.getView(position, popConvertView(viewType), this);
            int childHeight = addViewToLayout(false, child, viewType);

            int childWidth = child.getMeasuredWidth();
            int left = (getWidth() - childWidth) / 2;
            child.layout(left, currentTop, left + childWidth, currentTop + childHeight);
            currentTop = currentTop + childHeight;

            if (currentTop > maxBottom) {
                filledScreen = true;
            }
            position++;
            if (!filledScreen) {
                lastVisiblePosition++;
            }
        }

        // Heights above the first position are estimated per view type by getChildHeightAtPos, so
        // this offset is only as exact as that estimate.
        listTopOffset = getAccumulativeHeightBefore(firstVisiblePosition);
        lastChildBottomOffset = listTopOffset + currentTop - firstTop;
        // Chosen so that the padded top plus listTopOffset equals firstTop again when
        // positionItems runs without overscroll damping.
        mTop = firstTop - listTopOffset - getPaddingTop();
        Log.d(TAG, "after mTop=" + mTop + " firstTop=" + firstTop + " listTopOffset=" + listTopOffset
                + " lcbo=" + lastChildBottomOffset);
        
        Log.d(TAG, "doReloadData lvp=" + lastVisiblePosition);
        // The bottom limit depends on the new lastVisiblePosition and lastChildBottomOffset, so it
        // is recomputed last.
        updateTopLimit();
    }

    /**
     * Sums the estimated heights of positions 0 to position-1, giving 0 for position 0. The cost
     * grows with the position, and it may inflate views for types not yet seen.
     */
    int getAccumulativeHeightBefore(int position) {
        int accumulativeHeight = 0;
        while (--position >= 0) {
            accumulativeHeight += getChildHeightAtPos(position);
        }
        return accumulativeHeight;
    }

    /**
     * Estimates a position's height from any view of the same type, as if such rows share a
     * height. It tries an attached view's laid-out height first, then a cached view's measured
     * height, and only then a fresh view from the adapter. measure(0, 0) passes UNSPECIFIED for
     * both sizes, and the fresh view is kept in the recycled stack for reuse.
     */
    int getChildHeightAtPos(int position) {
        int viewType = mAdapter.getItemViewType(position);
        LinkedList<View> viewStack = getViewStack(viewType);
        if (viewStack.size() > 0) {
            return viewStack.getLast().getHeight();
        }
        
        LinkedList<View> recycledStack = getRecycledStack(viewType);
        if (recycledStack.size() > 0) {
            return recycledStack.getLast().getMeasuredHeight();
        }
        
        View v = mAdapter.getView(position, null, this);
        v.measure(0, 0);
        int height = v.getMeasuredHeight();
        recycleView(viewType, v);
        return height;
    }

    /**
     * Detaches children that scrolled fully out of view, moves them to the recycled stacks, and
     * updates the position range and content offsets to match. At least one child is always kept,
     * so updateList always has an anchor to extend from.
     */
    private void removeHiddenViews() {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }

        boolean isFirstVisibleViewFound = false;

        while (childCount > 1 && !isFirstVisibleViewFound) {
            View child = getChildAt(0);
            // A child leaves the top only when its bottom is above 0. Its height then moves into
            // listTopOffset so the following children keep their content offsets.
            if (child.getBottom() < 0) {
                int childHeight = child.getHeight();
                listTopOffset += childHeight;
                removeViewInLayout(child);
                recycleView(mAdapter.getItemViewType(firstVisiblePosition), child);
                childCount--;
                firstVisiblePosition++;
            } else {
                isFirstVisibleViewFound = true;
            }
        }

        // With one child left, the range stays as it was and no bottom trimming is done.
        if (childCount > 1) {
            lastVisiblePosition = firstVisiblePosition + childCount - 1;
        } else {
            return;
        }

        boolean isLastVisibleViewFound = false;
        int h;
        View v;
        // The loop stops at index 1, so the first child survives even if it also lies below the
        // bottom.
        for (int i = childCount - 1; i > 0 && !isLastVisibleViewFound; i--) {
            v = getChildAt(i);
            // A child leaves the bottom only when its top is below the view height;
            // lastChildBottomOffset shrinks by its height.
            if (v.getTop() > getHeight()) {
                h = v.getHeight();
                lastChildBottomOffset -= h;
                removeViewInLayout(v);
                recycleView(mAdapter.getItemViewType(lastVisiblePosition), v);
                childCount--;
                lastVisiblePosition--;
            } else {
                isLastVisibleViewFound = true;
            }
        }
    }

    /**
     * Only marks the data as stale; the rebuild happens in onLayout through doReloadData.
     */
    private void reloadData() {
        mReloadOnNextLayout = true;
        requestLayout();
    }

    /*
     * Append views at the bottom.
     */
    private void fillList() {
        // Starts at position 0 with no convert views and stops after the first child whose running
        // bottom passes the padded height, so one partly hidden child is attached past the edge.
        // lastVisiblePosition ends as the index of the last attached child; for example, three
        // items that all fit leave it at 2.
        int position = 0;
        boolean filledScreen = false;
        int bottom = 0;
        int maxBottom = getHeight() - getPaddingTop() - getPaddingBottom();

        while (position < mAdapter.getCount() && !filledScreen) {
            View child = mAdapter.getView(position, null, this);
            int viewType = mAdapter.getItemViewType(position);
            int childHeight = addViewToLayout(false, child, viewType);
            bottom += childHeight;

            if (bottom > maxBottom) {
                filledScreen = true;
            }
            position++;
            if (!filledScreen && position < mAdapter.getCount()) {
                lastVisiblePosition++;
            }
        }
        Log.d(TAG, "fillList lvp=" + lastVisiblePosition);
        // Heights summed from position 0 give the content offset of the last child's bottom, while
        // listTopOffset stays 0.
        lastChildBottomOffset = bottom;
        updateTopLimit();
    }

    /*
     * Prepend/append views as needed, depending on scroll position.
     */
    private void updateList() {
        int childHeight;
        View child;

        // Screen position of the first child's top. While it is below 0 there is a gap above, so
        // earlier positions are prepended until it reaches or passes 0.
        int visibleTopEdge = getPaddedTunedTop() + listTopOffset;
        // Prepend views at the top if needed.
        while (firstVisiblePosition > 0 // View available
                && visibleTopEdge > 0) { // Scrolled down in list
            firstVisiblePosition--;
            int viewType = mAdapter.getItemViewType(firstVisiblePosition);
            View convertView = popConvertView(viewType);
            child = mAdapter.getView(firstVisiblePosition, convertView, this);
            childHeight = addViewToLayout(true, child, viewType);
            visibleTopEdge -= childHeight;
            // listTopOffset shrinks with each prepended child so the content offsets stay
            // consistent.
            listTopOffset -= childHeight;
        }

        // Screen position of the last child's bottom; while it is at or above the view height,
        // later positions are appended.
        int visibleBottomEdge = getPaddedTunedTop() + lastChildBottomOffset;
        // Append views at the bottom of area is visible.
        while (lastVisiblePosition + 1 < mAdapter.getCount() // View available
                && visibleBottomEdge <= getHeight()) { // Gap at bottom
            lastVisiblePosition++;
            int viewType = mAdapter.getItemViewType(lastVisiblePosition);
            View convertView = popConvertView(viewType);
            child = mAdapter.getView(lastVisiblePosition, convertView, this);
            childHeight = addViewToLayout(false, child, viewType);
            visibleBottomEdge += childHeight;
            lastChildBottomOffset += childHeight;
            // Each append can reveal the final position, which is what turns on the bottom limit.
            updateTopLimit();
        }
    }

    /**
     * Attaches the child at index 0 for a prepend or at the end for an append, records it in the
     * active stack for its type, and returns its height. A child that already has a measured
     * height, such as a reused convert view, keeps it. Only a height of 0 triggers a measure with
     * the view's exact width and an unspecified height (spec 0). Missing layout params default to
     * wrap_content.
     */
    private int addViewToLayout(boolean atHead, View child, int viewType) {
        int width = getWidth();
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        child.setDrawingCacheEnabled(true);
        // The final true adds the child without requesting another layout from inside this layout
        // pass.
        addViewInLayout(child, atHead ? 0 : -1, lp, true);
        registerView(viewType, child);

        int childHeight = child.getMeasuredHeight();
        if (childHeight == 0) {
            int sameWidthFlag = MeasureSpec.EXACTLY | width;
            child.measure(sameWidthFlag, 0);
            childHeight = child.getMeasuredHeight();
        }
        return childHeight;
    }

    /**
     * Stacks the children from the padded, damped top plus listTopOffset, centring each
     * horizontally. It then reports the scroll to the listeners and derives the scroll state.
     */
    private void positionItems() {
        int top = getPaddedTunedTop() + listTopOffset;
        int overscrollAtTop = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int left = (getWidth() - childWidth) / 2;
            child.layout(left, top, left + childWidth, top + childHeight);
            // When the final item is attached and ends above the bottom while scrolled down, the
            // gap below it is the bottom overscroll. A running fling then switches to a bottom
            // bounce sized by how far mTop is past mTopLimit.
            if (i == getChildCount() - 1 &&
                    child.getBottom() < getHeight() && // Ends before bottom
                    mTop < 0 && //                       Scrolled past the top
                    lastVisiblePosition + 1 >= mAdapter.getCount()) { // Last item in the list
                overscrollAtTop = getHeight() - child.getBottom();
                if (fling != null) {
                    fling.setBottomOverflowAmount(mTopLimit - mTop);
                }
            }
            top += childHeight;
        }

        // A positive damped top means overscroll at the top; it is reported as a negative value,
        // while a bottom gap is reported as positive.
        int scrollDistance = getTunedTop();
        if (scrollDistance > 0) {
            overscrollAtTop = -scrollDistance;
        }

        // Listeners hear only changed offsets. scrollY is the damped top negated, so it is
        // positive when scrolled down.
        if (mNotifiedTop != scrollDistance) {
            mNotifiedTop = scrollDistance;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(this, -scrollDistance, overscrollAtTop);
            }
        }

        // A live fling sets FLING or BOUNCE and returns early; a finished fling falls through to
        // the touch-based states.
        if (fling != null) {
            switch (fling.getStatus()) {
            case Fling.STATUS_SCROLLING:
                setScrollState(ScrollState.FLING);
                return;
            case Fling.STATUS_BOUNCE_BOTTOM:
            case Fling.STATUS_BOUNCE_TOP:
                setScrollState(ScrollState.BOUNCE);
                return;
            }
        }

        if (overscrollAtTop != 0) {
            setScrollState(ScrollState.OVERSCROLL);
        } else if (touchMode == TOUCH_MODE_SCROLLING) {
            setScrollState(ScrollState.TOUCH);
        } else {
            setScrollState(ScrollState.IDLE);
        }
    }

    /**
     * Notifies the state listener only when the state actually changes.
     */
    private void setScrollState(ScrollState newScrollState) {
        if (newScrollState != mScrollState) {
            mScrollState = newScrollState;
            if (mOnScrollStateListener != null) {
                mOnScrollStateListener.onScrollStateChanged(this, mScrollState);
            }
        }
    }

    /*
     * log curve, negative x not supported
     */
    private int slowedScroll(int x) {
        // Returns d·ln(1 + x/d), with d the standard overscroll distance, which rises with slope 1
        // near 0 and then flattens. With d=250, x=250 gives 173 and x=500 gives 274.
        return (int) (standardOverscrollDistance * Math.log(1.0 + (double) x / standardOverscrollDistance));
    }

    /**
     * Lowest mTop at which the last item's bottom still reaches the view bottom. It is
     * Integer.MIN_VALUE while the last item isn't attached, so no bottom bound applies then.
     */
    private int mTopLimit;

    private void updateTopLimit() {
        if (lastVisiblePosition + 1 >= mAdapter.getCount()) { // Last view in list
            // For example, a height of 800, content of 1200 and padding 0 give -400. Content
            // shorter than the view gives 0, so the list cannot scroll down at all.
            mTopLimit = Math.min(0, getHeight() - lastChildBottomOffset - getPaddingTop());
        } else {
            mTopLimit = Integer.MIN_VALUE;
        }
    }

    /**
     * Maps the raw mTop to the drawn offset. Past the top, the whole value is damped. At the end
     * of the list, the gap below the last child, capped by how far the list is scrolled, is damped
     * and the difference added back, pulling the content down: with d=250 a 250 px gap becomes 173
     * px, so 77 is added to mTop. Elsewhere mTop is used as is.
     */
    private int getTunedTop() {
        if (mTop > 0) { // Top overscroll
            return slowedScroll(mTop);
        } else if (mTop < 0 && lastVisiblePosition >= mAdapter.getCount() - 1) { // At end of list
            int bottom = mTop + lastChildBottomOffset + getPaddingTop(); // Position of bottom
            int undecorated = Math.min(-mTop, getHeight() - bottom); // Amount with permitted scroll
            if (undecorated > 0) { // Bottom overscroll
                int slowed = slowedScroll(undecorated); // Slowed amount
                int slowedDecrement = undecorated - slowed;
                return mTop + slowedDecrement;
            }
        }
        return mTop;
    }

    private int getPaddedTunedTop() {
        return getTunedTop() + getPaddingTop();
    }

    /**
     * Layout request wrapped as a Runnable so it can be posted; each run counts toward the bench's
     * request total.
     */
    Runnable immediateRequest = new Runnable() {
        @Override
        public void run() {
            mRequestLayoutCount++;
            requestLayout();
        }
    };

    /**
     * The running fling, advanced in onLayout and cleared when onTouchEvent receives the next
     * touch.
     */
    Fling fling;

    /**
     * Requesting a layout from draw makes each frame schedule the next layout pass, which advances
     * the fling and invalidates again, until the fling reports finished.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDrawCount++;
        // Let the animation rip as fast as possible
        if (fling != null && fling.getStatus() != Fling.STATUS_FINISHED) {
            mRequestLayoutCount++;
            requestLayout();
        }
    }

    /**
     * Constant deceleration in dip per second squared, converted with the density when each fling
     * is created.
     */
    private static final float FLING_FRICTION_DECELERATION_DIP = 250.0f;

    /*
     * Frame timing statistics collected during the fps test.
     */

    void makeTickSummary() {
        // Sorting moves the zeros of unused slots to the front, so the median index skips them and
        // adds half of mRingBufferIndex; on a full buffer (index 500) this gives -1 + 250 = 249.
        // Only intervals above the median are then checked for stutter. The sort leaves the buffer
        // in sorted order.
        int filledSize = RING_BUFFER_SIZE - mRingBufferIndex - 1;
        Arrays.sort(mTickIntervalRingBuffer);
        int i = filledSize + (mRingBufferIndex / 2); // Index of the median value
        mMedianTickInterval = mTickIntervalRingBuffer[i];
        for (i++; i < RING_BUFFER_SIZE; i++) { // Check the upper part only
            countStutter(mTickIntervalRingBuffer[i]);
        }
    }

    /**
     * Zeros from unused slots are ignored. Absolute thresholds sit at 66 and 33 ms, roughly 15 and
     * 30 frames per second; relative ones at 2 and 1.5 times the median. With a median of 16, an
     * interval of 40 counts as both 100% and 50% longer, and one of 30 only as 50% longer.
     */
    void countStutter(int interval) {
        if (interval == 0) {
            return;
        }
        if (interval > 66) {
            mStutterCountFps15++;
        } else if (interval > 33) {
            mStutterCountFps30++;
        }
        if (interval > mMedianTickInterval * 2) {
            mStutterCount100++;
            mStutterCount50++;
        } else if (interval > mMedianTickInterval * 3 / 2) {
            mStutterCount50++;
        }
    }

    /**
     * Builds the summary first if the buffer never filled, then logs the counters and the raw
     * buffer, ten values per line.
     */
    void logTestResult() {
        if (mMedianTickInterval == 0) {
            makeTickSummary();
        }
        Log.d(TAG, "tickCount = " + mTickCount);
        Log.d(TAG, "medianTickInterval = " + mMedianTickInterval);
        Log.d(TAG, "Stutter 50% longer = " + mStutterCount50);
        Log.d(TAG, "Stutter 100% longer = " + mStutterCount100);
        Log.d(TAG, "Stutter less than 30 fps = " + mStutterCountFps30);
        Log.d(TAG, "Stutter less than 15 fps = " + mStutterCountFps15);
        Log.d(TAG, "Layout requests = " + mRequestLayoutCount);
        Log.d(TAG, "Layouts = " + mLayoutCount);
        Log.d(TAG, "Draws = " + mDrawCount);
        StringBuilder fff = new StringBuilder();
        for (int i = 0; i < RING_BUFFER_SIZE; i++) {
            fff.append(" " + mTickIntervalRingBuffer[i]);
            if (i % 10 == 9) {
                Log.d(TAG, fff.toString());
                fff.setLength(0);
            }
        }
    }

    /*
     * Record the time elapsed since the previous tick
     */
    void recordTickInterval(long tick) {
        // Calls are ignored unless the bench has started; the first tick only sets the baseline.
        if (!mTestStarted) {
            return;
        }
        mLayoutCount++;
        if (mLastTickTime == 0) {
            mLastTickTime = tick;
            return;
        }
        mTickCount++;
        int tickInterval = (int)(tick - mLastTickTime);
        mTickIntervalRingBuffer[mRingBufferIndex] = tickInterval;
        mLastTickTime = tick;
        mRingBufferIndex++;
        // On the first wrap the whole buffer is summarised; after that, only the interval that
        // completes each further pass is classified.
        if (mRingBufferIndex >= RING_BUFFER_SIZE) { //          Evaluate array
            if (mMedianTickInterval == 0) { //                  First eval
                makeTickSummary();
            } else {
                countStutter(tickInterval);
            }
            mRingBufferIndex = 0;
        }
    }

    /**
     * Seconds in which the fling velocity halves, before friction is applied on top.
     */
    private static final double FLING_VELOCITY_HALF_TIME = 0.5;

    /*
     * Decelerating fling: velocity halves every FLING_VELOCITY_HALF_TIME
     * seconds, with friction on top. Overflow past the list edges bounces back.
     */
    public class Fling {
        public static final int STATUS_SCROLLING = 0;
        public static final int STATUS_FINISHED = 1;
        public static final int STATUS_BOUNCE_TOP = 2;
        public static final int STATUS_BOUNCE_BOTTOM = 3;
        /**
         * Starts as SCROLLING unless the constructor finds the list already past an edge.
         */
        private int status = STATUS_SCROLLING;
        private float velocity;
        private long lastAnimTime;
        private float mFrictionDeceleration;
        /**
         * Pixels past the edge during a bounce.
         */
        private int overflowAmount = 0;
        private int distanceTravelled = 0;
        
        private long bounceStartTime;
        private BounceCurve bounceCurve;

        /**
         * A release past the top or below mTopLimit ignores the velocity and eases back from the
         * current overflow over the damped time; otherwise the fling scrolls with the given
         * velocity.
         */
        public Fling(float velocty, long now) {
            velocity = velocty;
            lastAnimTime = now;
            mFrictionDeceleration = FLING_FRICTION_DECELERATION_DIP * mDensity;
            
            if (mTop > 0) { // Top overscroll
                status = Fling.STATUS_BOUNCE_TOP;
                bounceStartTime = now;
                overflowAmount = mTop;
                bounceCurve = new EasedDecelerateCurve(mTop);
            } else if (mTop < mTopLimit) {
                status = STATUS_BOUNCE_BOTTOM;
                bounceStartTime = now;
                overflowAmount = mTopLimit - mTop;
                bounceCurve = new EasedDecelerateCurve(overflowAmount);
            }
        }

        public int getStatus() {
            return status;
        }

        /**
         * Back-dates the bounce to when the edge was crossed, assuming constant velocity. For
         * example, 40 px past the edge at 2000 px/s gives 20 ms before now, so the spring curve
         * starts part of the way in.
         */
        long calcBounceStartTime(int overflowAmount, float lastVelocity,
                long now) {
            float dt = (float) overflowAmount / lastVelocity;
            return (long) (now - dt * 1000f);
        }

        /*
         * Advances the fling and returns the new top position.
         */
        public int getUpdatedTopPosition(int top) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            float dt;
            switch (getStatus()) {
            case Fling.STATUS_SCROLLING:
                float lastVelocity = velocity;
                distanceTravelled = getDistanceTravelled(now);
                top = top + distanceTravelled;
                // Below 5 px/s the fling is marked finished, though this step's distance is still
                // applied.
                if (Math.abs(velocity) < 5) {
                    status = Fling.STATUS_FINISHED;
                }
                if (top > 0) { // Overshoot top edge
                    bounceStartTime = calcBounceStartTime(top, lastVelocity, now);
                    // The spring gets 0.7 of the velocity less 700, floored at 0, and half of that
                    // as its start speed. For example, 3000 px/s gives 1400, so the curve starts
                    // at 700 px/s.
                    lastVelocity = Math.max(0, lastVelocity * SPRING_FRICTION_FACTOR - SPRING_FRICTION_SUBTRACT);
                    bounceCurve = new SpringBounceCurve(lastVelocity * 0.5f);

                    dt = (now - bounceStartTime) / 1000f;
                    top = (int) bounceCurve.valueAt(dt);
                    
                    status = Fling.STATUS_BOUNCE_TOP;
                    overflowAmount = top;
                }
                lastAnimTime = now;
                break;

            case Fling.STATUS_BOUNCE_TOP:
                dt = (now - bounceStartTime) / 1000f;
                top = (int) bounceCurve.valueAt(dt);
                overflowAmount = top;
                // The bounce ends when the curve returns to 0; both curves give exactly 0 once
                // dampenedTime has passed.
                if (top <= 0) {
                    status = Fling.STATUS_FINISHED;
                }
                    break;

            case Fling.STATUS_BOUNCE_BOTTOM:
                dt = (now - bounceStartTime) / 1000f;
                // A bottom bounce measures the curve downward from mTopLimit and ends once the
                // overflow is 0.
                top = mTopLimit - (int) bounceCurve.valueAt(dt);
                overflowAmount = mTopLimit - top;
                if (overflowAmount <= 0) {
                    status = Fling.STATUS_FINISHED;
                }
                break;
            default:
                break;
            }

            return top;
        }

        public int getOverflowAmount() {
            return overflowAmount;
        }

        /**
         * The distance uses the velocity at the start of the step, and steps shorter than 14 ms
         * count as 14. The velocity then halves per half-time and loses friction toward 0,
         * stopping at 0 if friction would flip its sign. For example, at density 2, 2000 px/s over
         * 16 ms moves 32 px, decays to about 1956 and, after 8 px/s of friction, to about 1948.
         */
        private int getDistanceTravelled(long now) {
            long dt = now - lastAnimTime;
            dt = dt < 14 ? 14 : dt;
            double velocityHalfFactor = (float) dt / 1000f / FLING_VELOCITY_HALF_TIME;
            float fdt = (float) dt / 1000f;
            float distance = velocity * fdt;
            velocity *= Math.pow(0.5, velocityHalfFactor);
            float deceleratedVelocity;
            if (velocity > 0.0f) {
                deceleratedVelocity = velocity - mFrictionDeceleration * fdt;
            } else {
                deceleratedVelocity = velocity + mFrictionDeceleration * fdt;
            }

            if (velocity * deceleratedVelocity < 0) { // Change sign means stop
                velocity = 0.0f;
            } else {
                velocity = deceleratedVelocity;
            }
            return (int) distance;
        }

        /**
         * Always true, so onTouchEvent clears the fling on the next touch event.
         */
        public boolean canBeRemoved() {
            return true;
        }

        /**
         * Called from positionItems on each layout while the list ends above the bottom; only the
         * first call switches to a bottom bounce, and later ones are ignored. The velocity is
         * negated because scrolling toward the end makes it negative, and the spring is built the
         * same way as for the top edge.
         */
        public void setBottomOverflowAmount(int amount) {
            if (getStatus() != Fling.STATUS_BOUNCE_BOTTOM) {
                overflowAmount = amount;
                float currentVel = -velocity;
                bounceStartTime = calcBounceStartTime(overflowAmount, currentVel,
                        AnimationUtils.currentAnimationTimeMillis());
                currentVel = Math.max(0, currentVel * SPRING_FRICTION_FACTOR - SPRING_FRICTION_SUBTRACT);
                bounceCurve = new SpringBounceCurve(currentVel * 0.5f);
                status = Fling.STATUS_BOUNCE_BOTTOM;
            }
        }
    }

    /**
     * Snapshot of a touch point and the scroll top at that moment.
     */
    public class TouchEventHelper {
        private float x;
        private float y;
        private int scrollTop;
        
        public TouchEventHelper(float x, float y, int scrollTop) {
            this.x = x;
            this.y = y;
            this.scrollTop = scrollTop;
        }

        public float getY() {
            return y;
        }

        public float getX() {
            return x;
        }
        
        public int getScrollTop() {
            return scrollTop;
        }
    }

    /**
     * scrollY is the damped scroll offset, positive when scrolled down. yFromTop is the
     * overscroll: negative past the top, the gap size past the bottom, and otherwise 0.
     */
    public interface OnScrollListener {
        public void onScroll(OverscrollListView listView, int scrollY, int yFromTop);
    }

    /**
     * Called only when the state changes; positionItems chooses each state.
     */
    public interface OnScrollStateListener {
        void onScrollStateChanged(OverscrollListView listView, ScrollState newState);
    }

    public static enum ScrollState {
        IDLE, TOUCH, OVERSCROLL, FLING, BOUNCE, SMOOTH,
    };

    /**
     * Created lazily by drawAndRotateChild and reused between calls.
     */
    Camera mCamera;
    Matrix mMatrix;
    Paint mPaint;

    /**
     * Draws a child's bitmap tilted about the X axis through its centre. The camera pushes it back
     * by depth, rotates it, and brings half the depth forward again. The matrix then moves the
     * centre to the origin for the projection and back to left and top plus
     * pitchCompensationDistance. Opacity falls by 2 per degree, so 45 degrees gives 165.
     */
    private void drawAndRotateChild(Canvas canvas, View child, float centerY, int centerX,
            int left, float top, Bitmap bitmap, float rotation, float depth,
            float pitchCompensationDistance) {
        canvas.save();

        if (mCamera == null) {
            mCamera = new Camera();
        }
        mCamera.save();
        mCamera.translate(0, 0, depth);
        mCamera.rotateX(rotation);

        // Project back to original place to avoid clipping.
        mCamera.translate(0, 0, -depth + depth / 2.0f);

        if (mMatrix == null) {
            mMatrix = new Matrix();
        }
        mCamera.getMatrix(mMatrix);
        mCamera.restore();

        mMatrix.preTranslate(-centerX, -centerY);
        mMatrix.postTranslate(left + centerX, top + centerY + pitchCompensationDistance);
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
        }
        mPaint.setAlpha(255 - (int) (2.0f * Math.abs(rotation)));
        canvas.drawBitmap(bitmap, mMatrix, mPaint);
    }

    /**
     * Per view type, the views now attached, newest at the head.
     */
    ArrayList<LinkedList<View>> mViewStacks = new ArrayList<LinkedList<View>>();
    /**
     * Per view type, the detached views available as convert views, newest at the head.
     */
    ArrayList<LinkedList<View>> mRecycledStacks = new ArrayList<LinkedList<View>>();

    /**
     * @return the stack of views for the given view type.
     */
    LinkedList<View> getViewStack(int viewType) {
        // Grows the list on demand so any non-negative view type has a stack.
        while (viewType >= mViewStacks.size()) {
            mViewStacks.add(new LinkedList<View>());
        }
        return mViewStacks.get(viewType);
    }

    LinkedList<View> getRecycledStack(int viewType) {
        while (viewType >= mRecycledStacks.size()) {
            mRecycledStacks.add(new LinkedList<View>());
        }
        return mRecycledStacks.get(viewType);
    }

    /**
     * Get a recycled view, or null if none is cached for the view type.
     */
    View popConvertView(int viewType) {
        LinkedList<View> recycledView = getRecycledStack(viewType);
        // Takes the most recently recycled view of the type.
        return recycledView.isEmpty() ? null : recycledView.pop();
    }

    /**
     * Register view, it will be on the top of the stack it belongs to.
     */
    void registerView(int viewType, View view) {
        LinkedList<View> viewStack = getViewStack(viewType);
        viewStack.push(view);
    }

    /**
     * Move the view from its view stack to the recycled stack.
     */
    void recycleView(int viewType, View view) {
        LinkedList<View> viewStack = getViewStack(viewType);
        // Removal from the active stack is by identity and does nothing if the view isn't there.
        viewStack.remove(view);
        LinkedList<View> recycledViewStack = getRecycledStack(viewType);
        recycledViewStack.push(view);
    }

    /**
     * Called when reloading data, which shouldn't happen too often.
     */
    void recycleAllViews() {
        // Moves every attached view of each type into its cache. The caller removes the children
        // themselves, as doReloadData does first.
        for (int viewType = 0; viewType < mViewStacks.size(); viewType++) {
            LinkedList<View> viewstack = mViewStacks.get(viewType);
            LinkedList<View> recycledViewStack = getRecycledStack(viewType);
            recycledViewStack.addAll(viewstack);
            viewstack.clear();
        }
    }

    /**
     * Called when the view changes size and all cached views are dropped.
     */
    void resetRecycleStacks() {
        // Drops both stacks for every known type, so no old view is reused; used when the adapter
        // or the size changes.
        for (int viewType = 0; viewType < mViewStacks.size(); viewType++) {
            LinkedList<View> viewstack = mViewStacks.get(viewType);
            LinkedList<View> recycledViewStack = getRecycledStack(viewType);
            recycledViewStack.clear();
            viewstack.clear();
        }
    }

    /**
     * A data change schedules a reload on the next layout instead of rebuilding at once.
     */
    DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            OverscrollListView.this.reloadData();
        }
    };

    void startPreTest() {
        // Two warm-up flings through postFlingV2, without turning on tick recording.
        postFlingV2(1000);
    }

    void startFpsTest() {
        // Turns on tick recording and starts the ten-fling sequence after one second.
        Log.d(TAG, "starting fps test");
        mTestStarted = true;
        postFling(1000);
    }

    /*
     * Record ticks at a fixed rate without flinging, then report the results.
     */
    void postDummy(long wait) {
        // Records ticks every 14 ms without any fling, as a baseline, until testCount passes 1500,
        // then logs. recordTickInterval only records once mTestStarted is set.
        testCount++;
        Runnable repeat = new Runnable() {
            @Override
            public void run() {
                testCount++;
                if (testCount > 1500) {
                    logTestResult();
                } else {
                    recordTickInterval(AnimationUtils.currentAnimationTimeMillis());
                    postDelayed(this, 14);
                }
            }
        };
        postDelayed(repeat, wait);
    }

    /**
     * Tick intervals in milliseconds, filled from index 0 and wrapped at RING_BUFFER_SIZE.
     */
    int mTickIntervalRingBuffer[] = new int[RING_BUFFER_SIZE];

    /*
     * Run a series of test flings and report the overall results.
     */
    void postFling(long wait) {
        // testCount picks the velocity for each run: runs 1–3 use -5000, runs 4–6 use 5000, runs
        // 7–8 use -6000 and runs 9–10 use 6000. The 11th call logs the results instead.
        testCount++;
        testVelocity = -5000f;
        if (testCount > 10) {
            logTestResult();
            return;
        } 
        if (testCount > 8) {
            testVelocity = 6000f;
        } else if (testCount > 6) {
            testVelocity = -6000f;
        } else if (testCount > 3) {
            testVelocity = 5000f;
        }
        Runnable restart = new Runnable() {
            @Override
            public void run() {
                // The counters restart with the first fling, so layouts before it don't count.
                if (testCount == 1) {
                    mLayoutCount = 0;
                    mRequestLayoutCount = 0;
                    mDrawCount = 0;
                }
                if (getWidth() > getHeight()) {
                    testVelocity *= 0.5f;
                }
                // Test velocities are in dip per second and are scaled to pixels here, after the
                // halving applied when the view is wider than tall.
                fling = new Fling(testVelocity * mDensity, AnimationUtils.currentAnimationTimeMillis());
                requestLayout();
                // The listener chains the runs: when the list goes idle, it posts the next fling
                // and clears the listener, replacing any listener set through
                // setOnScrollStateListener.
                final OnScrollStateListener listener = new OnScrollStateListener() {
                    @Override
                    public void onScrollStateChanged(OverscrollListView listView,
                            ScrollState scrollState) {
                        if (scrollState == ScrollState.IDLE) {
                            postFling(0);
                            setOnScrollStateListener(null);
                        }
                    }
                };
                setOnScrollStateListener(listener);
            }
        };
        postDelayed(restart, wait);
    }

    /*
     * Two test flings, one in each direction.
     */
    void postFlingV2(long wait) {
        // Run 1 flings at -6000 dip/s and run 2 at 6000; the third call ends the series without
        // logging.
        testCount++;
        testVelocity = -6000f;
        if (testCount == 3) {
            return;
        } else if (testCount == 2) {
            testVelocity = 6000f;
        }
        Runnable restart = new Runnable() {
            @Override
            public void run() {
                if (testCount == 1) {
                    mLayoutCount = 0;
                    mRequestLayoutCount = 0;
                    mDrawCount = 0;
                }
                if (getWidth() > getHeight()) {
                    testVelocity *= 0.5f;
                }
                fling = new Fling(testVelocity * mDensity, AnimationUtils.currentAnimationTimeMillis());
                requestLayout();
                final OnScrollStateListener listener = new OnScrollStateListener() {
                    @Override
                    public void onScrollStateChanged(OverscrollListView listView,
                            ScrollState scrollState) {
                        if (scrollState == ScrollState.IDLE) {
                            postFlingV2(0);
                            setOnScrollStateListener(null);
                        }
                    }
                };
                setOnScrollStateListener(listener);
            }
        };
        postDelayed(restart, wait);
    }

    private static final float SPRING_FRICTION_FACTOR = 0.7F;
    private static final float SPRING_FRICTION_SUBTRACT = 700.0f;

    /**
     * Offset past the edge over time for a bounce that starts at the edge with a given speed. A
     * sine with omega 4π rises to its peak at 1/8 s, half of UNDAMPENED_BOUNCE_TIME, and from
     * there an eased cosine-squared fall brings it to 0 over dampenedTime.
     */
    class SpringBounceCurve implements BounceCurve {
        float omega;
        float amplitude;
        float dampenedTime;

        SpringBounceCurve(float initialVelocity) {
            // 12.566371 = 4 pi
            omega = 2 * (float) Math.PI * 2;
            // An amplitude of v/omega makes the sine's initial slope equal the start speed, so 700
            // px/s gives about 55.7 px.
            amplitude = initialVelocity / omega;
            // Larger bounces return more slowly: dampenedTime is 0.2 s for a zero amplitude and
            // about 0.29 s for 100 dip.
            dampenedTime = (0.8F + (float) (100.0 * Math.log(1f + amplitude / mDensity / 100f)) / 200.0f)
                    * UNDAMPENED_BOUNCE_TIME;
        }

        @Override
        public float valueAt(float time) {
            float result = 0.0f;

            if (time > UNDAMPENED_BOUNCE_TIME * 0.5f) {
                time -= UNDAMPENED_BOUNCE_TIME * 0.5f;

                // Approaching 0 at dampenedTime
                if (time > dampenedTime) {
                    result = 0.0f;
                } else {
                    float factor = (float) (0.5 * (Math.cos(Math.PI * time / dampenedTime) + 1));
                    result = factor * factor * amplitude;
                }
            } else {
                result = (float) (amplitude * Math.sin(omega * time));
            }
            return result;
        }
    }

    /**
     * Starts at the full amplitude and falls to 0 along a cosine-squared ease over dampenedTime,
     * with zero slope at both ends. Used when a release happens while the list is already past an
     * edge.
     */
    class EasedDecelerateCurve implements BounceCurve {
        float amplitude;
        float dampenedTime;

        EasedDecelerateCurve(float initialAmplitude) {
            amplitude = initialAmplitude;
            dampenedTime = (0.8F + (float) (100.0 * Math.log(1f + amplitude / mDensity / 100f)) / 200.0f)
                    * UNDAMPENED_BOUNCE_TIME;
        }
        
        @Override
        public float valueAt(float time) {
            float result;
            if (time > dampenedTime) {
                result = 0.0f;
            } else {
                float factor = (float) (0.5 * (Math.cos(Math.PI * time / dampenedTime) + 1));
                result = factor * factor * amplitude;
            }
            return result;
        }
    };

    /**
     * Distance past the edge at a time in seconds since the bounce began.
     */
    interface BounceCurve {
        float valueAt(float time);
    }
}
