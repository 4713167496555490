/*
 * Lays out a vertically scrolling list of sections. Each section starts with an anchor view
 * followed by content, and a header view is placed over its section's anchor, then pinned to the
 * top or pushed up by the next section as the list scrolls. Layout and scrolling both walk adapter
 * positions: anchor and header pairs are placed here, and content is delegated to abstract chunk
 * methods. Afterwards, off-screen views are recycled and updateHeaders repositions every header.
 * Per-section header state and anchor heights persist in sparse arrays across passes, and an
 * OverScroller delegate translates the whole RecyclerView at the list ends, re-placing headers as
 * it does.
 */
package capture.app.widget.sectioned;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.util.overscroller.OverScroller;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

/**
 * A RecyclerView LayoutManager that implements an index-based viewing model
 * with sticky section headers.
 */
public abstract class SectionedLayoutManager<
                      TContentHolder extends RecyclerView.ViewHolder,
                      THeaderHolder extends AbstractSectionedAdapter.HeaderHolder
                  >
                  extends RecyclerView.LayoutManager
                  implements RecyclerSectionDecorator.DecorationScroller, RecyclerView.ChildDrawingOrderCallback {

    /**
     * Cast from whichever adapter the RecyclerView holds, in onAdapterChanged and
     * onAttachedToWindow. It is null until then, which onLayoutChildren and several public methods
     * check before use.
     */
    private AbstractSectionedAdapter<TContentHolder, THeaderHolder> adapter;
    /**
     * Assigned in onAttachedToWindow. The layout, scroll and header code read child layout
     * positions, translation and scale through it.
     */
    private RecyclerView recyclerView;
    /**
     * Header views currently added as children. The header height getters read whichever member
     * iteration yields first, so they take any one header's height as representative. Emptied by
     * reset and trimmed as headers are recycled.
     */
    private final HashSet<View> headerViews = new HashSet<>();
    /**
     * Target set by scrollToPosition. The next initLayoutState lays this position at the top
     * padding and then resets the field to NO_POSITION.
     */
    private int scrollTargetAdapterPosition = RecyclerView.NO_POSITION;
    /**
     * Last HeaderState decided per section by updateHeaders. It is read to find naturally placed
     * headers and to recycle sticky ones, and compared in updateAndNotifyHeaderState so
     * onStickyChanged fires only on transitions.
     */
    private final SparseIntArray headerStateBySection = new SparseIntArray();
    /**
     * Measured header height per section, recorded whenever an anchor and header pair is laid.
     * Anchors take this height so a header exactly covers its anchor, and scrolling up reuses it
     * when placing anchors above. reset does not clear it.
     */
    private final SparseIntArray anchorHeightBySection = new SparseIntArray();
    private final OverScroller overScroller;
    /**
     * Guards onLayoutChildren against re-entry, and tells recycleViewsOutOfBounds to scrap rather
     * than recycle while a layout pass is running.
     */
    private boolean isInLayout;
    /**
     * Adapter position the next layout pass starts from. It is refreshed on detach and when state
     * is saved.
     */
    private int firstVisibleAdapterPosition;
    /**
     * Top padding at the last layout start. getInitialLayoutTop subtracts it from an anchor's top
     * to get the anchor's offset below the padding, so the offset survives a padding change.
     */
    private int previousPaddingTop;
    private SavedState pendingSavedState;
    /**
     * Bottom inset used by getLayoutBottom while the last item is not visible; once it is, the
     * real bottom padding applies instead.
     */
    private int invisiblePaddingBottom;
    /**
     * Child index of the last header found sticky or trailing in updateHeaders, or -1.
     * onGetChildDrawingOrder draws that child last so it covers the others.
     */
    private int elevatedHeaderIndex;

    /**
     * Measurements handed to JumpingSectionedSmoothScroller, taken from the views currently laid
     * out.
     */
    final private JumpingSectionedSmoothScroller.Helper source = new JumpingSectionedSmoothScroller.Helper() {

        @Override
        public int getVisibleHeight() {
            return getHeight();
        }

        @Override
        public int getDistanceInPixelsTo(int adapterPosition) {
            // With nothing to measure from, the distance is 0.
            View topmostVisible = findTopmostVisibleView();
            if (topmostVisible == null) {
                return 0;
            }
            int position = recyclerView.getChildLayoutPosition(topmostVisible);
            int distanceToTop = getDistanceToTopOf(topmostVisible);
            int distance = getEstimatedDistanceInPixelsBetween(position, adapterPosition);
            // The estimate runs from the topmost visible view's position, minus how far that view
            // already sits below the header area. Example: topmost at position 10, 20px below the
            // header, target 14, average height 100 gives 4 * 100 - 20 = 380.
            return distance - distanceToTop;
        }

        @Override
        public int getDistanceToTopOf(View view) {
            // Measured below both the top padding and the header height, so a view sitting right
            // under a sticky header reads 0.
            return getDecoratedTop(view) - getPaddingTop() - getHeaderHeight();
        }
    };

    /**
     * A pixel distance estimate between two positions in the list.
     * @param position1 The position to measure from.
     * @param position2 The position to measure to.
     * @return An estimate of the distance between the two positions in pixels.
     */
    public int getEstimatedDistanceInPixelsBetween(int position1, int position2) {
        // Direction is ignored because of abs. Example: positions 3 and 7 with an average height
        // of 120 give 480. The result is 0 when no children are attached.
        return Math.abs(position2 - position1) * getEstimatedItemHeight();
    }

    /**
     * Integer average of the decorated heights of all attached children, headers and anchors
     * included. Example: heights 100, 150 and 110 give 360 / 3 = 120.
     */
    private int getEstimatedItemHeight() {
        int visibleCount = getChildCount();
        if (visibleCount == 0) {
            return 0; // don't divide by zero =)
        }
        int visibleTotalHeight = 0;
        for (int i = 0; i < visibleCount; i++) {
            View view = getChildAt(i);
            visibleTotalHeight += getDecoratedMeasuredHeight(view);
        }
        return visibleTotalHeight / visibleCount;
    }

    public int getEstimatedContentHeight() {
        return 0;
    }

    public boolean isOverScrolling() {
        return overScroller.isOverScrolling();
    }

    /**
     * Maps the sectioned index to an adapter position and defers to scrollToPosition, which throws
     * on an out-of-range position. Does nothing without an adapter.
     */
    public void scrollToIndex(SectionedIndex index) {
        if (adapter == null) {
            return;
        }
        int position = adapter.getAdapterPosition(index);
        scrollToPosition(position);
    }

    public void setInvisiblePaddingBottom(int paddingBottom) {
        invisiblePaddingBottom = paddingBottom;
    }

    private int getInvisiblePaddingBottom() {
        return invisiblePaddingBottom;
    }

    /**
     * Installs the delegate, so the overscroller can query the visible edges and apply its
     * translation through this manager.
     */
    SectionedLayoutManager(OverScroller overScroller) {
        this.overScroller = overScroller;
        this.overScroller.setDelegate(new SectionedOverScrollDelegate());
    }

    /**
     * Children before elevatedHeaderIndex keep their order, later ones move down one slot, and the
     * elevated header is drawn last. Example: 5 children with index 1 elevated draw as 0, 2, 3, 4,
     * 1. With -1, the order is unchanged.
     */
    @Override
    public int onGetChildDrawingOrder(int childCount, int i) {
        if (elevatedHeaderIndex < 0 || i < elevatedHeaderIndex) {
            return i;
        }
        if (i < childCount - 1) {
            return i + 1;
        }
        return elevatedHeaderIndex;
    }

    /**
     * Called at the end of updateHeaders with the adapter position of the header chosen by
     * getInterestingHeader.
     */
    protected abstract void onHeadersUpdated(int newFirstVisibleAdapterPosition);

    /**
     * Top that getInitialLayoutTop keeps for the first view when a relayout continues from an
     * existing position; defaults to the view's current top.
     */
    protected int getLayoutTopFrom(View anchor) {
        return getDecoratedTop(anchor);
    }

    /**
     * Lays content downward from anchorAdapterPosition, stopping before
     * nextSectionAdapterPosition, the first position after the section. Returns the next position
     * to lay and the view whose bottom the following step starts from.
     */
    protected abstract LayoutResult layoutChunkBelow(RecyclerView.Recycler recycler, int anchorAdapterPosition,
                                                     int nextSectionAdapterPosition, int left, int layoutTop);

    /**
     * Called while scrolling up with the section's first content position and the position to fill
     * upward from. The caller takes the returned position plus one as its new position, and the
     * returned view as the new top view.
     */
    protected abstract LayoutResult layoutChunkAbove(RecyclerView.Recycler recycler, int anchorAdapterPosition,
                                                     int nearestImageAdapterPosition, int left, int layoutBottom);

    /**
     * Edge lookups for content views only; anchors and headers are found separately by
     * findTopmostVisibleView and findBottommostVisibleView.
     */
    protected abstract View findTopmostVisibleContentView();

    protected abstract int getTopmostVisibleContentPosition();

    protected abstract View findBottommostVisibleContentView();

    /**
     * Compared with item count minus one to decide whether the end of the list is on screen.
     */
    protected abstract int getLastAdapterPositionOfContent();

    /**
     * Base for getFirstAdapterPosition, isAtTop and the first-item checks.
     */
    public abstract int getFirstAdapterPositionOfContent();

    /**
     * Called for each content view that recycleViewsOutOfBounds removes, before it is scrapped or
     * recycled.
     */
    protected abstract void beforeViewRecycled(View view);

    public OverScroller getOverScroller() {
        return overScroller;
    }

    /**
     * True only while attached with a right-to-left layout direction.
     */
    protected boolean isRtl() {
        return recyclerView != null && recyclerView.getLayoutDirection() == RecyclerView.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Final, because the scroll paths implement only vertical movement.
     */
    @Override
    public final boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public final boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // A non-sectioned adapter fails this cast; a null adapter leaves the field null, which the
        // layout and scroll paths check.
        adapter = (AbstractSectionedAdapter<TContentHolder, THeaderHolder>) newAdapter;
        removeAllViews(); // Don't recycle, nuke!
        // Header bookkeeping is dropped because the views it refers to were just removed.
        reset();
    }

    protected AbstractSectionedAdapter<TContentHolder, THeaderHolder> getAdapter() {
        return adapter;
    }

    protected RecyclerView getRecyclerView() {
        if (!isAttachedToWindow()) {
            throw new IllegalStateException("SectionedLayoutManager has not been attached to window yet");
        }
        return recyclerView;
    }

    /**
     * Clears only the header set and header states; per-section anchor heights and
     * elevatedHeaderIndex persist.
     */
    protected void reset() {
        headerViews.clear();
        headerStateBySection.clear();
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        recyclerView = view;
        super.onAttachedToWindow(view);
        // Lets onGetChildDrawingOrder lift the elevated header above the other children.
        recyclerView.setChildDrawingOrderCallback(this);
        adapter = (AbstractSectionedAdapter<TContentHolder, THeaderHolder>) view.getAdapter();
        view.setItemViewCacheSize(16);
        // pool sizes per view type
        RecyclerView.RecycledViewPool pool = view.getRecycledViewPool();
        // Caps the recycled pool for each of these three view types; other types keep the pool
        // default.
        pool.setMaxRecycledViews(1000, 8);
        pool.setMaxRecycledViews(1, 8);
        pool.setMaxRecycledViews(2, 32);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Remembers the current first position, so a layout after reattaching starts from it.
        firstVisibleAdapterPosition = getFirstAdapterPosition();
    }

    /**
     * Performs a full layout. initLayoutState picks the start position and top, then scraps every
     * view. The loop walks positions downward until the layout bottom or the item count is
     * reached, and each step's last view bottom becomes the next top. Headers and anchors lay a
     * header and anchor pair; content goes to layoutChunkBelow, bounded by its section's end.
     * Finally, scrollOrPositionHeaders closes any gap under the last view and positions the
     * headers.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (adapter == null || isInLayout) {
            return;
        }
        isInLayout = true;
        int layoutTop = initLayoutState(recycler, state);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int adapterPosition = firstVisibleAdapterPosition;
        while (layoutTop < getLayoutBottom() && adapterPosition < state.getItemCount() && adapterPosition >= 0) {
            int viewType = adapter.getItemViewType(adapterPosition);
            LayoutResult result;
            // A header position is laid through the anchor that follows it.
            if (AbstractSectionedAdapter.isHeaderViewType(viewType)) {
                result = layoutHeaderWithAnchorBelow(recycler, adapterPosition, left, layoutTop, right);
            } else if (AbstractSectionedAdapter.isAnchorViewType(viewType)) {
                result = layoutAnchorWithHeaderBelow(recycler, adapterPosition, left, layoutTop, right);
            } else {
                SectionedIndex index = adapter.getIndexForAdapterPosition(adapterPosition);
                int nearestImageAdapterPosition = adapter.getFirstAdapterPositionAfterSection(index.getSection());
                // Stops when the position is not before the next section's start, so
                // layoutChunkBelow always receives a non-empty range.
                if (adapterPosition >= nearestImageAdapterPosition) {
                    break;
                }
                result = layoutChunkBelow(recycler, adapterPosition, nearestImageAdapterPosition, left, layoutTop);
            }
            layoutTop = getDecoratedBottom(result.getLastView());
            adapterPosition = result.getNextAdapterPosition();
        }
        scrollOrPositionHeaders(recycler);
        isInLayout = false;
    }

    /**
     * Treats the header as the anchor right after it, so both are laid together. Example: header 4
     * lays anchor 5 with its header, and the next position is 6.
     */
    private LayoutResult layoutHeaderWithAnchorBelow(RecyclerView.Recycler recycler, int headerPosition, int left, int layoutTop, int right) {
        return layoutAnchorWithHeaderBelow(recycler, headerPosition+1, left, layoutTop, right);
    }

    /**
     * Finds or creates the section's anchor and header, gives the anchor the header's measured
     * height, and lays both on the same rectangle, so the header starts in its natural place over
     * the anchor. Example: layoutTop 200 and header height 48 put both at 200 to 248, and the next
     * step starts at 248.
     */
    private LayoutResult layoutAnchorWithHeaderBelow(RecyclerView.Recycler recycler, int anchorPosition, int left, int layoutTop, int right) {
        final SectionedIndex index = adapter.getIndexForAdapterPosition(anchorPosition);
        View anchor = maybeCreateAnchorView(recycler, index.getSection());
        View header = maybeCreateHeaderView(recycler, index.getSection());
        int headerHeight = getDecoratedMeasuredHeight(header);
        anchorHeightBySection.put(index.getSection(), headerHeight);
        ViewGroup.LayoutParams params = anchor.getLayoutParams();
        // Changing the layout params keeps later measures of the anchor at this height; this pass
        // already places it with explicit bounds.
        params.height = headerHeight;
        int layoutBottom = layoutTop + headerHeight;
        layoutDecorated(anchor, left, layoutTop, right, layoutBottom);
        layoutDecorated(header, left, layoutTop, right, layoutBottom);
        return new LayoutResult(anchorPosition+1, header);
    }

    /**
     * When the last view ends above the layout bottom and the first position is past 1, content is
     * scrolled down by the gap, filling above, and then recycled. Example: layout bottom 1000 and
     * last bottom 850 give handleScrollingUp(-150). Headers are then positioned in every case.
     */
    private void scrollOrPositionHeaders(RecyclerView.Recycler recycler) {
        View bottomMostVisible = findBottommostVisibleView();
        int displayBottom = bottomMostVisible == null ? 0 : getDecoratedBottom(bottomMostVisible);
        int topOverscroll = getLayoutBottom() - displayBottom;
        if (topOverscroll > 0 && getFirstAdapterPosition() > 1) {
            handleScrollingUp(-topOverscroll, recycler);
            recycleViewsOutOfBounds(recycler);
        }
        updateHeaders(recycler);
    }

    /**
     * Picks the start in priority order. First, a pending scrollToPosition target at the top
     * padding. Next, saved state mapped from its content position. Next, if the stored position is
     * now past the item count, the last item at the top padding. Otherwise, the current first
     * position at its current top. Header state is then cleared and all views scrapped.
     */
    private int initLayoutState(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int layoutTop;
        if (scrollTargetAdapterPosition >= 0) {
            firstVisibleAdapterPosition = scrollTargetAdapterPosition;
            layoutTop = getPaddingTop();
            previousPaddingTop = getPaddingTop();
            scrollTargetAdapterPosition = RecyclerView.NO_POSITION;
        } else if (pendingSavedState != null) {
            SectionedIndex index = adapter.getIndexForContentPosition(pendingSavedState.firstVisibleContentPosition);
            firstVisibleAdapterPosition = adapter.getAdapterPosition(index);
            layoutTop = pendingSavedState.topOfFirstVisible;
            previousPaddingTop = pendingSavedState.previousPaddingTop;
            pendingSavedState = null;
        } else {
            int itemCount = getItemCount();
            if (firstVisibleAdapterPosition >= itemCount) {
                firstVisibleAdapterPosition = itemCount - 1;
                layoutTop = getPaddingTop();
                previousPaddingTop = getPaddingTop();
            } else {
                firstVisibleAdapterPosition = getFirstAdapterPosition();
                layoutTop = getInitialLayoutTop();
                previousPaddingTop = getPaddingTop();
            }
        }
        reset();
        // Must come after getInitialLayoutTop, which reads the current children's positions before
        // they are scrapped for reuse.
        detachAndScrapAttachedViews(recycler);
        if (firstVisibleAdapterPosition > state.getItemCount()) {
            firstVisibleAdapterPosition = state.getItemCount() - 1;
        } else if (firstVisibleAdapterPosition < 1) {
            firstVisibleAdapterPosition = 0;
        }
        return layoutTop;
    }

    /**
     * Gives the top for the first view in a relayout. When not attached, or when the view is
     * absent, this is the top padding. Otherwise the offset is the view's top minus
     * previousPaddingTop. Past position 1, or when scrolled above the padding, getLayoutTopFrom
     * decides. Otherwise the offset is added to the new padding. Example: padding changing from 40
     * to 80 with the view top at 60 gives offset 20 and a top of 100.
     */
    private int getInitialLayoutTop() {
        if (!isAttachedToWindow()) {
            return getPaddingTop();
        }
        View anchor = findViewByPosition(firstVisibleAdapterPosition);
        if (anchor == null) {
            return getPaddingTop();
        }
        final int anchorDisplayLocOnScreen = getDecoratedTop(anchor) - previousPaddingTop;
        if (firstVisibleAdapterPosition > 1 || anchorDisplayLocOnScreen < 0) {
            return getLayoutTopFrom(anchor);
        } else {
            return getPaddingTop() + anchorDisplayLocOnScreen;
        }
    }

    /**
     * Returns 0 while no header exists. Otherwise it returns the section's recorded anchor height,
     * or any header's measured height when none is recorded.
     */
    int getHeaderHeight(int sectionIndex) {
        if (headerViews.isEmpty()) {
            return 0;
        }
        int height = anchorHeightBySection.get(sectionIndex, -1);
        if (height >= 0) {
            return height;
        }
        View firstView = headerViews.iterator().next();
        return getDecoratedMeasuredHeight(firstView);
    }

    public int getActualHeaderHeight() {
        if (headerViews.isEmpty()) {
            return 0;
        }
        View firstView = headerViews.iterator().next();
        // Scaled by the RecyclerView's scaleY and truncated. Example: height 48 at scale 0.5 gives
        // 24.
        return (int) (firstView.getHeight() * recyclerView.getScaleY());
    }

    /**
     * Unscaled laid-out height of any header, or 0 with no headers. The smooth scroll helper
     * subtracts it to measure below the header area.
     */
    public int getHeaderHeight() {
        if (headerViews.isEmpty()) {
            return 0;
        }
        View firstView = headerViews.iterator().next();
        return firstView.getHeight();
    }

    /**
     * Retrieves the value of the first visible view's adapter position.
     * @return The adapter position of the first visible view.
     */
    public int getFirstAdapterPosition() {
        // An empty adapter gives 0.
        if (adapter.getItemCount() == 0) {
            return 0;
        }
        int firstContentPosition = getFirstAdapterPositionOfContent();
        SectionedIndex firstContentIndex = adapter.getIndexForAdapterPosition(firstContentPosition);
        // A content item that is not first in its section is the answer directly; otherwise an
        // earlier anchor or natural header of its section start is preferred.
        if (!SectionedIndex.isUndefined(firstContentIndex) && firstContentIndex.getItemIndex() > 0) {
            return firstContentPosition;
        }

        // look for an anchor or a naturally placed header above the first content item.
        int adapterPosition = firstContentPosition;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int position = recyclerView.getChildLayoutPosition(child);
            int viewType = getItemViewType(child);
            if (!AbstractSectionedAdapter.isContentViewType(viewType)) {
                if (AbstractSectionedAdapter.isHeaderViewType(viewType)) {
                    int section = getSectionForView(child);
                    int headerState = headerStateBySection.get(section, HeaderState.NONE);
                    // Sticky or trailing headers are not at their own place in the list, so only
                    // natural ones count.
                    if (headerState != HeaderState.NATURAL) {
                        continue;
                    }
                }
                if (position >= 0 && position < adapterPosition) {
                    // Positions 0 and 1 return at once; otherwise the scan keeps the smallest
                    // qualifying position below the first content. Example: first content at 12
                    // with item index 0 and an anchor at 11 gives 11.
                    if (position <= 1) {
                        return position;
                    }
                    adapterPosition = position;
                }
            }
        }
        return adapterPosition;
    }

    /**
     * Returns the topmost content view when it is not first in its section. Otherwise it returns
     * the attached anchor with the smallest position below the bar. The result is null only when
     * there is no content view and no anchor beats getTopmostVisibleContentPosition.
     */
    @Nullable
    private View findTopmostVisibleView() {
        View contentOfInterest = findTopmostVisibleContentView();
        int bestPosition = getTopmostVisibleContentPosition();
        if (contentOfInterest != null) {
            SectionedIndex contentIndexOfInterest =
                    adapter.getIndexForAdapterPosition(recyclerView.getChildLayoutPosition(contentOfInterest));
            if (!SectionedIndex.isUndefined(contentIndexOfInterest)
                    && contentIndexOfInterest.getItemIndex() > 0) {
                return contentOfInterest;
            } else {
                // The content starts its section, so its own position becomes the bar that only an
                // anchor above it can beat.
                bestPosition = adapter.getAdapterPosition(contentIndexOfInterest);
            }
        }
        View containerOfInterest = contentOfInterest;
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            if (child != null && AbstractSectionedAdapter.isAnchorViewType(getItemViewType(child)) ) {
                int childPosition = recyclerView.getChildLayoutPosition(child);
                if (childPosition < bestPosition) {
                    containerOfInterest = child;
                    bestPosition = childPosition;
                }
            }
        }
        return containerOfInterest;
    }

    /**
     * An anchor positioned after the bottommost content wins, because a new section's start is
     * then the lowest view.
     */
    @Nullable
    private View findBottommostVisibleView() {
        View contentOfInterest = findBottommostVisibleContentView();
        int bestPosition = contentOfInterest != null ? recyclerView.getChildLayoutPosition(contentOfInterest) : Integer.MIN_VALUE;
        View containerOfInterest = contentOfInterest;
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            if (AbstractSectionedAdapter.isAnchorViewType(getItemViewType(child))) {
                int childPosition = recyclerView.getChildLayoutPosition(child);
                if (childPosition > bestPosition) {
                    containerOfInterest = child;
                    bestPosition = childPosition;
                }
            }
        }
        return containerOfInterest;
    }

    /**
     * Groups visible children by section into headers, anchors and a count of non-header children.
     * For each section from the first with counted children, it clamps the header between its
     * anchor's top and the next anchor's top minus the header height, measured against
     * stickyOffset. Moved headers are relaid and rebound, states are updated and holders notified,
     * and the chosen header goes to onHeadersUpdated.
     */
    private void updateHeaders(RecyclerView.Recycler recycler) {
        if (adapter.getSectionCount() == 0 || getChildCount() == 0) {
            return;
        }
        SparseArray<View> headersBySectionIndex = new SparseArray<>();
        SparseArray<View> anchorsBySectionIndex = new SparseArray<>();
        SparseIntArray contentOverlapsBySectionIndex = new SparseIntArray();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int adapterPosition = recyclerView.getChildLayoutPosition(child);
            int section = adapter.getSectionForPosition(adapterPosition);
            int viewType = getItemViewType(child);
            if (AbstractSectionedAdapter.isHeaderViewType(viewType)) {
                // it's already been laid out, so now we just need to decide whether or not it needs the last minute adjustment.
                headersBySectionIndex.put(section, child);
            } else {
                // A section seen without its header gets a null entry, so a header is created for
                // it below.
                if (headersBySectionIndex.indexOfKey(section) < 0) {
                    headersBySectionIndex.put(section, null);
                }
                // Anchors and content both count toward a section's visible children; header
                // children do not.
                contentOverlapsBySectionIndex.put(section, contentOverlapsBySectionIndex.get(section, 0) + 1);
                if (AbstractSectionedAdapter.isAnchorViewType(viewType)) {
                    anchorsBySectionIndex.put(section, child);
                }
            }
        }
        if (headersBySectionIndex.size() == 0) {
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        // don't let us fall behind the overscroller when it is moving us.
        int translationY = (int) (recyclerView.getTranslationY() / recyclerView.getScaleY());
        // Example: padding 40 and translation 30 at scale 1 give 10, which shows on screen at 40
        // once the translation applies.
        int stickyOffset = getPaddingTop() - translationY;
        elevatedHeaderIndex = -1;
        // skip leading sections without visible content, but keep at least the last one
        int firstHeaderIndex = 0;
        // SparseArray keys iterate in ascending order, so the scan walks sections top to bottom; a
        // zero count means only the header is present.
        while (contentOverlapsBySectionIndex.get(headersBySectionIndex.keyAt(firstHeaderIndex)) == 0
                && firstHeaderIndex < headersBySectionIndex.size() - 1) {
            firstHeaderIndex++;
        }
        for (int i = firstHeaderIndex; i < headersBySectionIndex.size(); i++) {
            int sectionIndex = headersBySectionIndex.keyAt(i);
            View header = headersBySectionIndex.valueAt(i);
            if (header == null) {
                // Created at child index 0 and recorded, so later lookups and recycling see it.
                header = createHeaderView(recycler, sectionIndex);
                headerViews.add(header);
                headersBySectionIndex.put(sectionIndex, header);
            }
            View anchor = anchorsBySectionIndex.get(sectionIndex);
            View nextAnchor = anchorsBySectionIndex.get(sectionIndex + 1);
            int height = getDecoratedMeasuredHeight(header);
            int minTop = Integer.MIN_VALUE; // prevents its top from detaching from above
            if (anchor != null) {
                minTop = getDecoratedTop(anchor);
            }
            int maxTop = Integer.MAX_VALUE; // prevents its bottom from detaching from below
            if (nextAnchor != null) {
                maxTop = getDecoratedTop(nextAnchor);
            }
            maxTop -= height;
            int displayTop;
            int headerState;
            // Example with stickyOffset 0 and height 50: anchor top -200 and next anchor top 30
            // give maxTop -20, so the header trails at -20. With the next anchor at 300, minTop
            // -200 makes it sticky at 0. With the anchor at 100, it is natural at 100.
            if (maxTop < stickyOffset) {
                displayTop = maxTop;
                headerState = HeaderState.TRAILING;
            } else if (minTop < stickyOffset) {
                displayTop = stickyOffset;
                headerState = HeaderState.STICKY;
            } else {
                displayTop = minTop;
                headerState = HeaderState.NATURAL;
            }
            if (headerState == HeaderState.STICKY || headerState == HeaderState.TRAILING) {
                // The loop overwrites this, so only the last sticky or trailing header stays
                // elevated.
                elevatedHeaderIndex = recyclerView.indexOfChild(header);
            }
            THeaderHolder headerHolder = (THeaderHolder) recyclerView.findContainingViewHolder(header);
            // Moved headers are rebound. The first header shown gets the index of the topmost
            // visible content; the others get a section-only index.
            if (getDecoratedTop(header) != displayTop) {
                layoutDecorated(header, left, displayTop, right, displayTop + height);
                SectionedIndex headerIndex =
                        i == firstHeaderIndex ? adapter.getIndexForAdapterPosition(getTopmostVisibleContentPosition())
                                              : new SectionedIndex(sectionIndex);
                getAdapter().refreshHeader(headerHolder, headerIndex);
            }
            updateAndNotifyHeaderState(sectionIndex, header, headerState);
            if (headerHolder != null) {
                // Sent on every pass, with the current translation, even when the header did not
                // move.
                headerHolder.onPositionChanged(displayTop, recyclerView.getTranslationY());
            }
        }
        View headerOfInterest = getInterestingHeader(headersBySectionIndex, contentOverlapsBySectionIndex);
        if (headerOfInterest != null) {
            onHeadersUpdated(recyclerView.getChildLayoutPosition(headerOfInterest));
        }
    }

    /**
     * The top header is chosen when it is alone or natural. Otherwise the last header is chosen
     * when it belongs to the final section. Otherwise the second header is chosen, unless the top
     * header is sticky and its section has more visible children. Example: a sticky top with 5
     * children against 3 keeps the top; a trailing top yields the second.
     */
    private View getInterestingHeader(SparseArray<View> headersBySectionIndex, SparseIntArray contentOverlapsBySectionIndex) {
        View headerOfInterest = null;
        if (headersBySectionIndex.size() != 0) {
            int topSectionIndex = headersBySectionIndex.keyAt(0);
            View topHeader = headersBySectionIndex.valueAt(0);
            headerOfInterest = topHeader;
            int topHeaderState = headerStateBySection.get(topSectionIndex, HeaderState.NONE);
            if (headersBySectionIndex.size() == 1 || topHeaderState == HeaderState.NATURAL) {
                headerOfInterest = topHeader;
            } else if (headersBySectionIndex.keyAt(headersBySectionIndex.size() - 1) == adapter.getSectionCount() - 1) {
                headerOfInterest = headersBySectionIndex.valueAt(headersBySectionIndex.size() - 1);
            } else {
                int topCount = contentOverlapsBySectionIndex.get(topSectionIndex);
                int secondTopCount = contentOverlapsBySectionIndex.get(headersBySectionIndex.keyAt(1));
                if (topHeaderState != HeaderState.STICKY || topCount <= secondTopCount) {
                    headerOfInterest = headersBySectionIndex.valueAt(1);
                }
            }

        }
        return headerOfInterest;
    }

    private int getSectionForView(View view) {
        int adapterPosition = recyclerView.getChildLayoutPosition(view);
        return adapter.getSectionForPosition(adapterPosition);
    }

    /**
     * Reuses the section's header child if present, otherwise creates one; either way it is
     * recorded in headerViews.
     */
    private View maybeCreateHeaderView(RecyclerView.Recycler recycler, int sectionIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = recyclerView.getChildLayoutPosition(child);
            if (AbstractSectionedAdapter.isHeaderViewType(getItemViewType(child))
                    && adapter.getSectionForPosition(position) == sectionIndex) {
                headerViews.add(child);
                return child;
            }
        }
        View header = createHeaderView(recycler, sectionIndex);
        headerViews.add(header);
        return header;
    }

    private View createHeaderView(RecyclerView.Recycler recycler, int sectionIndex) {
        // The adapter maps item index -2 of a section to that section's header position.
        SectionedIndex headerIndex = new SectionedIndex(sectionIndex, -2);
        int headerAdapterPosition = adapter.getAdapterPosition(headerIndex);
        View header = recycler.getViewForPosition(headerAdapterPosition);
        // Added at child index 0, which the default drawing order draws first; then measured with
        // no space used.
        addView(header, 0);
        measureChildWithMargins(header, 0, 0);
        return header;
    }

    /**
     * Reuses the section's anchor child if present. Anchors are not tracked in headerViews.
     */
    private View maybeCreateAnchorView(RecyclerView.Recycler recycler, int sectionIndex) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = recyclerView.getChildLayoutPosition(child);
            if (AbstractSectionedAdapter.isAnchorViewType(getItemViewType(child))
                    && adapter.getSectionForPosition(position) == sectionIndex) {
                return child;
            }
        }
        return createAnchorView(recycler, sectionIndex);
    }

    private View createAnchorView(RecyclerView.Recycler recycler, int sectionIndex) {
        // The adapter maps item index -1 of a section to that section's anchor position.
        SectionedIndex headerIndex = new SectionedIndex(sectionIndex, -1);
        int headerAdapterPosition = adapter.getAdapterPosition(headerIndex);
        View header = recycler.getViewForPosition(headerAdapterPosition);
        addView(header, 0);
        measureChildWithMargins(header, 0, 0);
        return header;
    }

    /**
     * Walks children from the last index to the first. Content outside the layout area is removed
     * after beforeViewRecycled; visible content marks its section. A header is removed when it is
     * out of bounds or sticky, unless visible content of its section was met earlier in the walk.
     * Removal is deferred so child indices stay stable during the loop.
     */
    private void recycleViewsOutOfBounds(RecyclerView.Recycler recycler) {
        int displayBottom = getLayoutBottom();
        int childCount = getChildCount();
        Set<View> toRemove = new HashSet<>();
        Set<Integer> visibleSections = new HashSet<>();
        for (int i = childCount - 1; i >= 0; i--) {
            View view = getChildAt(i);
            if (view == null) {
                continue;
            }
            int adapterPosition = recyclerView.getChildLayoutPosition(view);
            final SectionedIndex index = adapter.getIndexForAdapterPosition(adapterPosition);
            if (index.isHeader()) {
                int section = index.getSection();
                if (visibleSections.contains(section)) {
                    continue;
                }
                if (outOfBounds(view, displayBottom) || headerStateBySection.get(section, HeaderState.NONE) == HeaderState.STICKY) {
                    toRemove.add(view);
                    headerViews.remove(view);
                    headerStateBySection.delete(section);
                }
            } else {
                if (outOfBounds(view, displayBottom)) {
                    toRemove.add(view);
                    beforeViewRecycled(view);
                } else {
                    visibleSections.add(index.getSection());
                }
            }
        }
        for (View view : toRemove) {
            if (isInLayout) {
                // Inside a layout pass views are scrapped, so the pass can reuse them.
                detachAndScrapView(view, recycler);
            } else {
                removeAndRecycleView(view, recycler);
            }
        }
    }

    /**
     * The view's translation is included. A view is out when its bottom is at or above the top
     * padding, or its top is at or below layoutBottom. Example: padding 40 and bottom 40 counts as
     * out.
     */
    private boolean outOfBounds(View view, int layoutBottom) {
        float translationY = view.getTranslationY();
        float bottom = getDecoratedBottom(view) + translationY;
        float top = getDecoratedTop(view) + translationY;
        return bottom <= getPaddingTop() || top >= layoutBottom;
    }

    /**
     * Stores the new state. onStickyChanged(true) fires when moving from NONE or NATURAL to STICKY
     * or TRAILING; onStickyChanged(false) fires when moving from STICKY or TRAILING to NATURAL.
     * Moves between STICKY and TRAILING notify nothing.
     */
    private void updateAndNotifyHeaderState(int section, View header, @HeaderState int newState) {
        int currentState = headerStateBySection.get(section, HeaderState.NONE);
        if (currentState != newState) {
            headerStateBySection.put(section, newState);
            boolean wasTopmostNatural = (currentState == HeaderState.NATURAL || currentState == HeaderState.NONE);
            boolean shouldActivate = (newState == HeaderState.STICKY || newState == HeaderState.TRAILING);
            if (wasTopmostNatural == shouldActivate) {
                RecyclerView.ViewHolder vh = recyclerView.findContainingViewHolder(header);
                if (vh != null) {
                    ((THeaderHolder) vh).onStickyChanged(shouldActivate);
                }
            }
        }
    }

    /**
     * dy passes through the overscroller first, and its returned delta drives the scroll: negative
     * scrolls up, otherwise down. The delegate gets this recycler so translation changes can
     * re-place headers. Returns the distance the content moved.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        ((SectionedOverScrollDelegate) overScroller.getDelegate()).setRecycler(recycler);
        int delta = overScroller.handleOverScroll(dy);
        int distance;
        if (willScrollUp(delta)) {
            distance = handleScrollingUp(delta, recycler);
        } else {
            distance = handleScrollingDown(delta, recycler, state);
        }
        recycleViewsOutOfBounds(recycler);
        updateHeaders(recycler);
        return distance;
    }

    private static boolean willScrollUp(int dy) {
        return dy < 0;
    }

    /**
     * dy is negative here. Each pass shifts children down by the smaller of what remains and how
     * far the top view sits above the top padding, then adds the view above if more is needed.
     * Example: dy -100 with the top view 30 above the padding shifts 30 and leaves -70 to fill.
     */
    private int handleScrollingUp(int dy, RecyclerView.Recycler recycler) {
        int distance = 0;
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        View anchor = findTopmostVisibleView();
        if (anchor == null) {
            return 0;
        }
        int adapterPosition = recyclerView.getChildLayoutPosition(anchor);
        while (distance > dy) {
            int remainder = distance - dy;
            int remainder2 = -(getDecoratedTop(anchor) - getPaddingTop());
            // Zero when the top view is already at or below the padding, so the pass only adds
            // views above.
            remainder2 = Math.max(remainder2, 0);
            int scrollBy = Math.min(remainder, remainder2);
            distance -= scrollBy;
            offsetChildrenVertical(scrollBy);
            if (adapterPosition > 0 && distance > dy) {
                int prevImageAdapterPosition = adapterPosition - 1;
                int prevImageViewType = adapter.getItemViewType(prevImageAdapterPosition);
                // Headers are laid with their anchors, so the walk steps over the header to the
                // last item of the previous section.
                if (AbstractSectionedAdapter.isHeaderViewType(prevImageViewType)) {
                    // just shifted our first visible from a header to anchor
                    if (prevImageAdapterPosition == 0) {
                        // no header/anchor above us. we're done here.
                        return distance;
                    }
                    // find the image above the anchor above the header (if there is one)
                    adapterPosition = prevImageAdapterPosition - 1;
                    prevImageViewType = adapter.getItemViewType(adapterPosition);
                    // if the image immediately above the header is also a header, then we should stop.
                    if (AbstractSectionedAdapter.isHeaderViewType(prevImageViewType)) {
                        return distance;
                    }
                } else {
                    adapterPosition = prevImageAdapterPosition;
                }
                final SectionedIndex imageIndex = adapter.getIndexForAdapterPosition(adapterPosition);
                // An anchor goes directly above the current top view at its recorded section
                // height.
                if (AbstractSectionedAdapter.isAnchorViewType(prevImageViewType)) {
                    View prevAnchor = maybeCreateAnchorView(recycler, imageIndex.getSection());
                    int anchorHeight = getDecoratedMeasuredHeight(prevAnchor);
                    anchorHeight = anchorHeightBySection.get(imageIndex.getSection(), anchorHeight);
                    int layoutTop = getDecoratedTop(anchor);
                    layoutDecorated(prevAnchor, left, layoutTop-anchorHeight, right, layoutTop);
                    adapterPosition--;
                    anchor = prevAnchor;
                } else {
                    // Adapter position of the section's first content item, which bounds the
                    // upward chunk.
                    int anchorIndex = adapter.getAdapterPosition(new SectionedIndex(imageIndex.getSection(), 0));
                    int layoutBottom = getDecoratedTop(anchor);
                    LayoutResult result = layoutChunkAbove(recycler, anchorIndex, adapterPosition, left, layoutBottom);
                    // shift the one to the right
                    adapterPosition = result.getNextAdapterPosition()+1;
                    anchor = result.getLastView();
                }
            } else {
                break;
            }
        }
        return distance;
    }

    /**
     * dy is positive here. Each pass shifts children up by the smaller of what remains and how far
     * the bottom view extends past the layout bottom, then lays the next position beneath. The
     * walk ends at the item count, or at a content position not before its section's end.
     */
    private int handleScrollingDown(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int distance = 0;
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        View anchor = findBottommostVisibleContentView();
        if (anchor == null) {
            return 0;
        }
        int adapterPosition = recyclerView.getChildLayoutPosition(anchor) + 1;
        int bottom = getDecoratedBottom(anchor);
        while (distance < dy) {
            int remainder = dy - distance;
            int remainder2 = bottom - getLayoutBottom();
            remainder2 = Math.max(remainder2, 0);
            // Negated to move content up. Example: dy 100 with the bottom at 1050 against a layout
            // bottom of 1000 gives -50 and a distance of 50.
            int scrollBy = -Math.min(remainder, remainder2);
            distance -= scrollBy;
            offsetChildrenVertical(scrollBy);
            bottom += scrollBy;
            if (adapterPosition < state.getItemCount() && distance <= dy) {
                int viewType = adapter.getItemViewType(adapterPosition);
                LayoutResult result;
                final SectionedIndex imageIndex = adapter.getIndexForAdapterPosition(adapterPosition);
                if (AbstractSectionedAdapter.isHeaderViewType(viewType)) {
                    result = layoutHeaderWithAnchorBelow(recycler, adapterPosition, left, bottom, right);
                } else if (AbstractSectionedAdapter.isAnchorViewType(viewType)) {
                    result = layoutAnchorWithHeaderBelow(recycler, adapterPosition, left, bottom, right);
                } else {
                    int imageAdapterPosition =
                            adapter.getFirstAdapterPositionAfterSection(imageIndex.getSection());
                    if (adapterPosition >= imageAdapterPosition) {
                        break;
                    }
                    result = layoutChunkBelow(recycler, adapterPosition, imageAdapterPosition, left, getDecoratedBottom(anchor));
                }
                adapterPosition = result.getNextAdapterPosition();
                anchor = result.getLastView();
                bottom = getDecoratedBottom(anchor);
            } else {
                break;
            }
        }
        return distance;
    }

    private int getLayoutBottom() {
        // Uses the real bottom padding once the last item is visible, and the invisible inset
        // otherwise.
        return recyclerView.getMeasuredHeight()
                - (isLastItemVisible() ? getPaddingBottom() : getInvisiblePaddingBottom());
    }

    @Override
    public void scrollToPosition(int adapterPosition) {
        // Throws for positions outside the item count rather than clamping.
        if (adapterPosition < 0 || adapterPosition >= getItemCount()) {
            throw new IndexOutOfBoundsException("adapter position out of range, position="
                    + adapterPosition + ", itemCount=" + getItemCount());
        }
        scrollTargetAdapterPosition = adapterPosition;
        // Dropped so the target, not the restored state, wins in initLayoutState.
        pendingSavedState = null;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (adapter == null || state.getItemCount() == 0) {
            return;
        }
        SectionedIndex index = adapter.getIndexForAdapterPosition(position);
        if (SectionedIndex.isUndefined(index)) {
            return;
        }
        // A header target scrolls to the anchor that follows it.
        if (index.isHeader()) {
            position++;
        }
        if (position < 0 || position >= state.getItemCount()) {
            throw new IndexOutOfBoundsException("adapter position out of range, position="
                    + position + ", itemCount=" + state.getItemCount());
        }
        pendingSavedState = null;
        int firstVisibleAdapterPosition = getFirstAdapterPosition();
        RecyclerView.SmoothScroller smoothScroller =
                new JumpingSectionedSmoothScroller(recyclerView.getContext(), source, firstVisibleAdapterPosition, position);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Without an adapter, the stored adapter position is saved unconverted.
        int firstVisible = firstVisibleAdapterPosition;
        // with an adapter, take our latest first position
        if (adapter != null) {
            firstVisible = firstVisibleAdapterPosition = getFirstAdapterPosition();
            SectionedIndex index = adapter.getIndexForAdapterPosition(firstVisible);
            // Stored as a content position, which initLayoutState maps back through
            // getIndexForContentPosition.
            firstVisible = adapter.getContentPosition(index);
        }
        SavedState state = new SavedState();
        state.firstVisibleContentPosition = firstVisible;
        state.topOfFirstVisible = getInitialLayoutTop();
        state.previousPaddingTop = previousPaddingTop;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        super.onRestoreInstanceState(parcelable);
        if (parcelable instanceof SavedState) {
            // Applied by the next initLayoutState, which the requested layout triggers.
            pendingSavedState = (SavedState) parcelable;
            requestLayout();
        }
    }

    private boolean isLastItemVisible() {
        return adapter != null && (getLastAdapterPositionOfContent() == adapter.getItemCount()-1);
    }

    private boolean isFirstItemVisible() {
        // The first content on screen must be the adapter's first content position.
        return adapter != null && (getFirstAdapterPositionOfContent() == adapter.whichIsFirstAdapterPositionOfContent());
    }

    public boolean isAtTop() {
        int firstTrueTopPosition = getFirstAdapterPositionOfContent();
        if (adapter == null || firstTrueTopPosition != adapter.whichIsFirstAdapterPositionOfContent()) {
            return false;
        }
        View topItem = findViewByPosition(firstTrueTopPosition);
        // At the top when the first content sits exactly at section 0's header height.
        return topItem != null && getDecoratedTop(topItem) == getHeaderHeight(0);
    }

    /**
     * Sets the padding of the RecyclerView, shifting the content and overscroll to compensate.
     *
     * @param paddingStart left padding
     * @param paddingTop top padding
     * @param paddingEnd right padding
     * @param paddingBottom bottom padding
     */
    public void setPadding(int paddingStart, int paddingTop, int paddingEnd, int paddingBottom) {
        if (recyclerView == null) {
            return;
        }
        // While overscrolling at the start, only the overscroll absorbs the top padding change.
        // Otherwise a bottom padding change moves children and overscroll together at the end.
        // When only the last item is visible, it moves children alone. Example: bottom padding
        // going from 100 to 60 gives offset 40, moving children down 40.
        if (overScroller.isOverScrollingStart()) {
            int offset = getPaddingTop() - paddingTop;
            overScroller.adjustOverscroll(offset);
        } else {
            int offset = getPaddingBottom() - paddingBottom;
            if (overScroller.isOverScrollingEnd()) {
                recyclerView.offsetChildrenVertical(offset);
                overScroller.adjustOverscroll(offset);
            } else if (isLastItemVisible() && !isFirstItemVisible()) {
                recyclerView.offsetChildrenVertical(offset);
            }
        }
        recyclerView.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
    }

    /**
     * Three ints, written and read in the same order.
     */
    private static class SavedState implements Parcelable {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int firstVisibleContentPosition;
        int topOfFirstVisible;
        int previousPaddingTop;

        SavedState() {
        }

        SavedState(Parcel parcel) {
            firstVisibleContentPosition = parcel.readInt();
            topOfFirstVisible = parcel.readInt();
            previousPaddingTop = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(firstVisibleContentPosition);
            parcel.writeInt(topOfFirstVisible);
            parcel.writeInt(previousPaddingTop);
        }
    }

    /**
     * Result of a layout step: the next adapter position to lay and the view whose edge the
     * following step continues from.
     */
    static class LayoutResult {
        private final int nextAdapterPosition;
        private final View lastView;

        LayoutResult(int nextAdapterPosition, View lastView) {
            this.nextAdapterPosition = nextAdapterPosition;
            this.lastView = lastView;
        }

        int getNextAdapterPosition() {
            return nextAdapterPosition;
        }

        View getLastView() {
            return lastView;
        }
    }

    /**
     * Gives the overscroller the list's edge measurements and lets it translate the RecyclerView.
     */
    private class SectionedOverScrollDelegate implements OverScroller.Delegate {
        private int previousTranslation;
        private RecyclerView.Recycler recycler;

        @Override
        public int getDistanceToTopOfFirstVisible() {
            // Negative once the topmost view is above the top padding.
            return getDecoratedTop(findTopmostVisibleView()) - getPaddingTop();
        }

        @Override
        public int getDistanceToBottomOfLastVisible() {
            // Positive while the bottommost content extends past the visible bottom.
            return getDecoratedBottom(findBottommostVisibleContentView()) - (getHeight() - getPaddingBottom());
        }

        @Override
        public boolean isFirstItemVisible() {
            // The list start is on screen when the topmost view is at position 1.
            return recyclerView.getChildLayoutPosition(findTopmostVisibleView()) == 1;
        }

        @Override
        public boolean isLastItemVisible() {
            return getLastAdapterPositionOfContent() == adapter.getItemCount()-1;
        }

        @Override
        public boolean maybeApplyTranslation(int translation) {
            // Recorded for getLastTranslation. Headers are then re-placed, because stickyOffset
            // depends on the translation.
            previousTranslation = translation;
            recyclerView.setTranslationY(translation);
            updateHeaders(recycler);
            return true;
        }

        @Override
        public int getLastTranslation() {
            return previousTranslation;
        }

        void setRecycler(RecyclerView.Recycler recycler) {
            this.recycler = recycler;
        }
    }

    /**
     * NONE is the default for sections without a recorded state. NATURAL headers sit on their
     * anchor, STICKY ones are pinned at the top offset, and TRAILING ones are pushed up by the
     * next section.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({HeaderState.NONE, HeaderState.NATURAL, HeaderState.STICKY, HeaderState.TRAILING})
    private @interface HeaderState {
        int NONE = 0;
        int NATURAL = 1;
        int STICKY = 2;
        int TRAILING = 3;
    }
}
