/*
 * Lays out adapter views in one vertical column and tracks each laid-out view by adapter position.
 * The tracked views back lookups of the first, last, middle and topmost views, the visibility
 * tests and smooth scrolling. layoutChunkBelow stacks a view downward from an offset and returns
 * the next position. layoutChunkAbove places a view ending at an offset and returns the previous
 * position. Tracked views are dropped when recycled or on reset, and after a header update a list
 * of each view's vertical centre and SectionedIndex is rebuilt from them.
 */
package capture.app.widget.sectioned;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.util.overscroller.OverScroller;
import capture.app.widget.SectionedCellPositionData;

public class SectionedLinearLayoutManager extends SectionedLayoutManager {
    public SectionedLinearLayoutManager(RecyclerView rv) {
        this(new OverScroller(rv));
    }

    public SectionedLinearLayoutManager(OverScroller overScroller) {
        super(overScroller);
    }

    public SectionedCellPositionData getSectionedCellPositionData() {
        return data_;
    }

    /**
     * Clears the tracked views and the cell data together with the base state, so no stale
     * position survives a full relayout.
     */
    @Override
    protected void reset() {
        super.reset();
        contentViews_.clear();
        data_.clear();
    }

    @Override
    protected void onHeadersUpdated(int headerOffset) {
        // Rebuilt from scratch on every call. Each entry stores the view's centre: decorated top
        // 100 and height 40 give 120. With no adapter or no tracked views, the data stays empty.
        data_.clear();

        final AbstractSectionedAdapter adapter = getAdapter();
        if(contentViews_.size() > 0 && adapter != null) {
            for(int i = 0; i < contentViews_.size(); i++) {
                final int position = contentViews_.keyAt(i);
                // Keys below -1 are skipped. They sort first in the SparseArray, but -1 itself is
                // still recorded.
                if(position < -1)
                    continue;
                final SectionedIndex index = adapter.getIndexForAdapterPosition(position);
                data_.addCellInfo(new SectionedCellPositionData.CellPositionInfo(
                        getDecoratedTop(contentViews_.valueAt(i)) + getDecoratedMeasuredHeight(contentViews_.valueAt(i)) / 2, index));
            }
        }
    }

    /**
     * Uses attachTop as the left edge and verticalOffset as the top. Returns adapterPosition + 1
     * so the caller keeps filling downward.
     */
    @Override
    protected LayoutResult layoutChunkBelow(RecyclerView.Recycler recycler, int adapterPosition, int anchorAdapterPosition, int attachTop, int verticalOffset) {
        View child = recycler.getViewForPosition(adapterPosition);
        addView(child);
        measureChildWithMargins(child, 0, 0);

        int childHeight = getDecoratedMeasuredHeight(child);

        layoutDecorated(child, attachTop, verticalOffset, attachTop + getDecoratedMeasuredWidth(child), verticalOffset + childHeight);
        // Registration is what lets the position lookups and the recycle hook see this view.
        registerView(adapterPosition, child);

        return new LayoutResult(adapterPosition + 1, child);
    }

    /**
     * Lays out anchorAdapterPosition, not adapterPosition, with its bottom at verticalOffset.
     * Offset 500 and height 80 span 420 to 500. Returns the anchor minus one so filling continues
     * upward.
     */
    @Override
    protected SectionedLayoutManager.LayoutResult layoutChunkAbove(RecyclerView.Recycler recycler, int adapterPosition, int anchorAdapterPosition, int attachTop, int verticalOffset) {
        View child = recycler.getViewForPosition(anchorAdapterPosition);
        addView(child);
        measureChildWithMargins(child, 0, 0);

        layoutDecorated(child, attachTop,
                verticalOffset - getDecoratedMeasuredHeight(child),
                attachTop + getDecoratedMeasuredWidth(child),
                verticalOffset);

        registerView(anchorAdapterPosition, child);

        return new LayoutResult(anchorAdapterPosition - 1, child);
    }

    void registerView(int key, View view) {
        contentViews_.put(key, view);
    }

    @Override
    public View findViewByPosition(int contentPosition) {
        // Tracked views are returned without asking the base class.
        View v = contentViews_.get(contentPosition);
        if(v != null)
            return v;
        try {
            RecyclerView rv = getRecyclerView();
            // While RecyclerView is computing layout, this returns null and posts the base lookup
            // to the main looper. An IllegalStateException from this check is swallowed, and the
            // direct base lookup follows.
            if(rv != null && rv.isComputingLayout()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    super.findViewByPosition(contentPosition);
                });
                return null;
            }
        } catch(IllegalStateException ignore) {
        }
        return super.findViewByPosition(contentPosition);
    }

    @Override
    protected void beforeViewRecycled(View view) {
        final RecyclerView rv = getRecyclerView();
        // Removal only works if the child's layout position equals the key it was registered
        // under.
        final int position = rv.getChildLayoutPosition(view);
        contentViews_.remove(position);
    }

    @Override
    public int getFirstAdapterPositionOfContent() {
        // SparseArray keeps keys sorted, so index 0 holds the lowest position and the last index
        // the highest. -1 means nothing is tracked.
        if(contentViews_.size() <= 0)
            return -1;
        return contentViews_.keyAt(0);
    }

    @Override
    protected int getLastAdapterPositionOfContent() {
        if(contentViews_.size() <= 0)
            return -1;
        return contentViews_.keyAt(contentViews_.size()-1);
    }

    public int getMiddleAdapterPositionOfContent() {
        if(contentViews_.size() <= 0)
            return -1;
        // Takes the key at index size/2: with 5 tracked views that is the third, and with 4 also
        // the third.
        return contentViews_.keyAt(contentViews_.size()/2);
    }

    @Override
    protected View findTopmostVisibleContentView() {
        final int paddingTop = getPaddingTop();
        for(int i = 0; i < contentViews_.size(); ++i) {
            View v = contentViews_.valueAt(i);
            // The first view in position order whose bottom lies below the top padding, that is,
            // not fully scrolled above the content area.
            if(getDecoratedBottom(v) > paddingTop)
                return v;
        }
        return null;
    }

    @Override
    protected int getTopmostVisibleContentPosition() {
        final int paddingTop = getPaddingTop();
        for(int i = 0; i < contentViews_.size(); ++i) {
            View v = contentViews_.valueAt(i);
            if(getDecoratedBottom(v) > paddingTop)
                return contentViews_.keyAt(i);
        }
        return -1;
    }

    @Override
    protected View findBottommostVisibleContentView() {
        // The highest tracked position, whether or not that view is inside the visible area.
        final int lastAdapterPosition = getLastAdapterPositionOfContent();
        if(lastAdapterPosition < 0)
            return null;
        return findViewByPosition(lastAdapterPosition);
    }

    public View findTopmostCompletelyVisibleView() {
        final int paddingTop = getPaddingTop();
        for(int i = 0; i < contentViews_.size(); ++i) {
            View v = contentViews_.valueAt(i);
            // Only the top edge is checked, so a view whose bottom runs past the bottom edge still
            // qualifies.
            if(getDecoratedTop(v) >= paddingTop) {
                return v;
            }
        }
        return null;
    }

    public SectionedIndex getFirstCompletelyVisibleIndex() {
        if(contentViews_.size() <= 0)
            return new SectionedIndex();

        final int paddingTop = getPaddingTop();
        for(int i = 0; i < contentViews_.size(); ++i) {
            View v = contentViews_.valueAt(i);
            if(getDecoratedTop(v) >= paddingTop)
                return getAdapter().getIndexForAdapterPosition(contentViews_.keyAt(i));
        }
        // Falls back to the lowest tracked position when no view's top is inside the padding.
        return getAdapter().getIndexForAdapterPosition(getFirstAdapterPositionOfContent());
    }

    public SectionedIndex getMiddleVisibleIndex() {
        return getAdapter().getIndexForAdapterPosition(getMiddleAdapterPositionOfContent());
    }

    private int getVisibleViewsTotalHeight() {
        int result = 0;
        for(int i = 0; i < contentViews_.size(); i++) {
            View v = contentViews_.valueAt(i);
            // Sums measured heights without decorations, unlike the decorated sizes used in
            // layout.
            result += v.getMeasuredHeight();
        }
        return result;
    }

    @Override
    public void ensureVisible(SectionedIndex index) {
        // Example with positions 10 to 20 tracked: for target 15, if view 14's top is at or below
        // the topmost fully visible view, nothing scrolls. If view 14 is cut off above, the target
        // becomes 14 so the preceding row is shown as well. For target 10, position 9 is
        // untracked, so the scroll goes to 9. A target past the last tracked position keeps its
        // value.
        int position = getAdapter().getAdapterPosition(index);
        final int firstCellAdapterPosition = getFirstAdapterPositionOfContent();
        final int lastCellAdapterPosition = getLastAdapterPositionOfContent();

        if(position - 1 >= firstCellAdapterPosition) {
            final View viewAbovePosition = findViewByPosition(position - 1);
            final View topmostCompletelyVisibleView = findTopmostCompletelyVisibleView();
            if (viewAbovePosition == null
                    || (topmostCompletelyVisibleView != null
                        && viewAbovePosition.getTop() >= topmostCompletelyVisibleView.getTop())) {
                if (position <= lastCellAdapterPosition) {
                    // The item is already on screen, so no scrolling is needed.
                    return;
                }
            } else {
                position--;
            }
        } else {
            position--;
        }

        scrollToTarget(position);
    }

    private void scrollToTarget(int targetPosition) {
        RecyclerView.SmoothScroller linearSmoothScroller = new LinearSmoothScroller(getRecyclerView().getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Only the sign matters here: positive when the target lies past the last tracked
                // position (scroll down), otherwise up.
                int result = targetPosition - getLastAdapterPositionOfContent();
                return new PointF(0, result);
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Scrolls longer than all tracked views together take half the base time. Shorter
                // ones take ten times the base time, so nearby targets move slowly.
                if(dx > getVisibleViewsTotalHeight()) {
                    return super.calculateTimeForScrolling(dx) / 2;
                }
                else {
                    return super.calculateTimeForScrolling(dx) * 10;
                }
            }
        };
        // A fresh scroller has no target, so the requested position is set before starting.
        if(linearSmoothScroller.getTargetPosition() != targetPosition)
            linearSmoothScroller.setTargetPosition(targetPosition);
        startSmoothScroll(linearSmoothScroller);
    }

    public boolean isTopVisible(int position) {
        final View v = contentViews_.get(position);
        if(v != null) {
            return isWithinVisibleRange(getDecoratedTop(v));
        }
        return false;
    }

    public boolean isBottomVisible(int position) {
        final View v = contentViews_.get(position);
        if(v != null) {
            return isWithinVisibleRange(getDecoratedBottom(v));
        }
        return false;
    }

    public boolean isAtAllVisible(int position) {
        final View v = contentViews_.get(position);
        if(v != null) {
            final int screenBottom = getHeight() - getPaddingBottom();
            // Strict overlap test: with height 1000 and no bottom padding, a view whose top is at
            // 1000 is not visible.
            boolean isAtBottomVisible = getDecoratedTop(v) < screenBottom
                    && getDecoratedBottom(v) > getPaddingTop();
            return isAtBottomVisible;
        }
        return false;
    }

    private boolean isWithinVisibleRange(int top) {
        // Both ends are inclusive: an edge exactly on the padding line counts as visible.
        return top >= getPaddingTop() && top <= getHeight() - getPaddingBottom();
    }

    public int[] getVisiblePositions() {
        // Positions come out in ascending order, matching the SparseArray key order.
        final int[] result = new int[contentViews_.size()];
        for(int i = 0; i < contentViews_.size(); i++)
            result[i] = contentViews_.keyAt(i);
        return result;
    }

    /**
     * Laid-out views keyed by adapter position. Filled by the layout methods and emptied by
     * recycling and reset.
     */
    private final SparseArray<View> contentViews_ = new SparseArray<>();

    /**
     * Filled only in onHeadersUpdated and cleared on reset.
     */
    private final SectionedCellPositionData data_ = new SectionedCellPositionData();
}
