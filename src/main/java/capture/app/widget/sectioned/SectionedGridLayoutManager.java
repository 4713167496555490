/*
 * Lays out a sectioned adapter's items as a grid of spanCount equal-width columns separated by
 * separatorThickness, filling one row per chunk for the base layout manager. reset computes each
 * column's left and right edges from the current width and padding, and clears the cached content
 * height. layoutChunkBelow and layoutChunkAbove advance the shared adapterPosition and currentSpan
 * fields that layoutView reads to choose the view and its column. The estimation methods turn
 * positions into pixel distances using the first content view's row height, section item counts
 * and header heights. scrollToPosition snaps to the first column of a row.
 */
package capture.app.widget.sectioned;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.util.MathUtil;

public class SectionedGridLayoutManager extends SectionedLinearLayoutManager {
    private int spanCount;
    private final int separatorThickness;
    private float[] left;
    private float[] right;
    /**
     * currentSpan and adapterPosition are cursors set by a layoutChunk call and read by
     * layoutView; they are meaningful only during that chunk.
     */
    private int currentSpan = 0;
    private int adapterPosition = 0;
    private boolean rtl;
    /**
     * Null means the estimate must be recomputed; reset sets it back to null.
     */
    private Integer contentHeight;
    private SectionFocusedListener sectionFocusedListener;

    public SectionedGridLayoutManager(Context context, RecyclerView recyclerView, int spanCount) {
        super(recyclerView);
        this.spanCount = spanCount;
        separatorThickness = ViewUtil.getPxSize(context, R.dimen.grid_cell_margins);
    }

    public void setSectionFocusedListener(SectionFocusedListener sectionFocusedListener) {
        this.sectionFocusedListener = sectionFocusedListener;
    }

    @Override
    protected void onHeadersUpdated(int adapterPosition) {
        if (sectionFocusedListener != null) {
            int sectionIndex = getAdapter().getSectionForPosition(adapterPosition);
            sectionFocusedListener.onSectionFocused(sectionIndex);
        }
    }

    @Override
    protected void reset() {
        super.reset();

        // With a width of 1000, padding 10 + 10, a separator of 4 and 3 spans, each cell is (1000
        // - 20 - 8) / 3 = 324, giving left = [10, 338, 666] and right = [334, 662, 990].
        float cellWidthWithoutPadding = (getWidth() - getPaddingLeft() - getPaddingRight() - separatorThickness * (spanCount - 1)) / (float) spanCount;
        left = new float[spanCount];
        right = new float[spanCount];
        left[0] = getPaddingLeft();
        right[0] = left[0] + cellWidthWithoutPadding;

        for (int i = 1; i < spanCount; ++i) {
            left[i] = right[i - 1] + separatorThickness;
            right[i] = left[i] + cellWidthWithoutPadding;
        }
        // The layout direction is read only here, so a change takes effect at the next reset.
        rtl = isRtl();
        contentHeight = null;
    }

    @Override
    protected LayoutResult layoutChunkBelow(RecyclerView.Recycler recycler, int adapterPosition, int adapterPositionLimit, int bottomLimit, int top) {
        SectionedIndex adapterIndex = getAdapter().getIndexForAdapterPosition(adapterPosition);

        // No margin above the item with index 0 of a section
        if (adapterIndex.getItemIndex() != 0) {
            top += separatorThickness;
        }

        this.adapterPosition = adapterPosition;
        View lastLayedView = null;
        currentSpan = 0;
        // Places at most spanCount views, one per column from the left, and stops early at the
        // caller's adapterPositionLimit. The position it returns is the next one to lay out.
        while (this.adapterPosition < adapterPositionLimit && currentSpan < spanCount) {
            lastLayedView = layoutView(recycler, top, false);
            ++this.adapterPosition;
            ++currentSpan;
        }
        return new LayoutResult(this.adapterPosition, lastLayedView);
    }

    @Override
    protected LayoutResult layoutChunkAbove(RecyclerView.Recycler recycler, int adapterPositionLimit, int adapterPosition, int topLimit, int bottom) {
        // The separator decision looks at the item just after this chunk.
        SectionedIndex adapterIndex = getAdapter().getIndexForAdapterPosition(adapterPosition + 1);

        // Add margin unless the following item has index -2
        if (adapterIndex.getItemIndex() != -2) {
            bottom -= separatorThickness;
        }

        this.adapterPosition = adapterPosition;
        View lastLayedView = null;
        // Starts at the column of the chunk's last item, counting from adapterPositionLimit, and
        // fills leftward to column 0. With a limit of 10, position 17 and 3 spans, currentSpan is
        // 1, so 17 and 16 are placed and 15 is returned.
        currentSpan = (adapterPosition - adapterPositionLimit) % spanCount;
        while (this.adapterPosition >= adapterPositionLimit && currentSpan >= 0) {
            lastLayedView = layoutView(recycler, bottom, true);
            --this.adapterPosition;
            --currentSpan;
        }
        return new LayoutResult(this.adapterPosition, lastLayedView);
    }

    private View layoutView(RecyclerView.Recycler recycler, int insertAt, boolean atBottom) {
        View child = recycler.getViewForPosition(adapterPosition);
        addView(child);
        int spanIndex;
        // In right-to-left layouts the column is mirrored: with 3 spans, currentSpan 0 maps to
        // column 2.
        if (rtl) {
            spanIndex = spanCount - currentSpan - 1;
        } else {
            spanIndex = currentSpan;
        }
        ((RecyclerView.LayoutParams) child.getLayoutParams()).width = (int) (right[spanIndex] - left[spanIndex]);
        measureChildWithMargins(child, 0, 0);
        int h = getDecoratedMeasuredHeight(child);
        // When atBottom is true, insertAt is the bottom edge and the view grows upward.
        int top = atBottom ? insertAt - h : insertAt;
        int bottom = !atBottom ? insertAt + h : insertAt;

        layoutDecorated(child, (int) (0.5f + left[spanIndex]), top, (int) (0.5f + right[spanIndex]), bottom);

        registerView(adapterPosition, child);

        return child;
    }

    public int getItemHeight() {
        View result = findViewByPosition(getFirstAdapterPositionOfContent());

        if (result == null)
            return 0;

        // Row height in pixels, including one separator and scaled by the view's scaleY; 0 when
        // the first content view is not attached.
        return (int) ((getDecoratedMeasuredHeight(result) + separatorThickness + 0.0f) * getRecyclerView().getScaleY());
    }

    public int getSeparatorThickness() {
        return separatorThickness;
    }

    /**
     * Takes content positions, swapped if needed so that from is not after to. Within one section
     * the result is the row difference: with 3 spans, items 2 and 10 are rows 0 and 3, giving 3
     * row heights. Across sections it adds the rest of from's section and the next header minus
     * one row, then every whole section and header in between, then to's rows up to and including
     * its own.
     */
    public int getEstimatedDistanceInPixelsBetweenContentPosition(int contentFrom, int contentTo) {
        if (contentFrom == contentTo)
            return 0;

        if (contentFrom > contentTo) {
            int temp = contentFrom;
            contentFrom = contentTo;
            contentTo = temp;
        }

        AbstractSectionedAdapter adapter = getAdapter();

        if (adapter.getItemCount() == 0)
            return 0;

        View result = findViewByPosition(getFirstAdapterPositionOfContent());

        if (result == null)
            return 0;

        int rowHeight = getDecoratedMeasuredHeight(result) + separatorThickness;

        SectionedIndex sectionedIndexOfFrom = adapter.getIndexForContentPosition(contentFrom);
        SectionedIndex sectionedIndexOfTo = adapter.getIndexForContentPosition(contentTo);

        if (sectionedIndexOfFrom.getSection() == sectionedIndexOfTo.getSection()) {
            int fromRow = sectionedIndexOfFrom.getItemIndex() / spanCount;
            int toRow = sectionedIndexOfTo.getItemIndex() / spanCount;
            return (toRow - fromRow) * rowHeight;
        }

        int fromRow = sectionedIndexOfFrom.getItemIndex() / spanCount;
        int totalHeight = adapter.getSectionItemCount(sectionedIndexOfFrom.getSection());
        // Ceiling division: 7 items in 3 spans gives 6 / 3 + 1 = 3 rows; 0 items gives 1 row,
        // because -1 / 3 is 0 in Java.
        totalHeight = (totalHeight - 1) / spanCount + 1;
        totalHeight = (totalHeight - fromRow) * rowHeight;
        totalHeight += (getHeaderHeight(sectionedIndexOfFrom.getSection() + 1) - rowHeight);

        for (int i = sectionedIndexOfFrom.getSection() + 1; i < sectionedIndexOfTo.getSection(); ++i) {
            totalHeight = getHeightOfItems(rowHeight, totalHeight, adapter.getSectionItemCount(i));
            totalHeight += getHeaderHeight(i);
        }

        totalHeight += (sectionedIndexOfTo.getItemIndex() / spanCount + 1) * rowHeight;

        return totalHeight;
    }

    @Override
    public int getEstimatedDistanceInPixelsBetween(int contentFrom, int contentTo) {
        if (contentFrom == contentTo)
            return 0;

        AbstractSectionedAdapter adapter = getAdapter();

        if (adapter.getItemCount() == 0)
            return 0;

        View result = findViewByPosition(getFirstAdapterPositionOfContent());

        if (result == null)
            return 0;

        int rowHeight = getDecoratedMeasuredHeight(result) + separatorThickness;

        SectionedIndex sectionedIndexOfFrom = adapter.getIndexForAdapterPosition(contentFrom);
        SectionedIndex sectionedIndexOfTo = adapter.getIndexForAdapterPosition(contentTo);

        int totalHeight = 0;

        // Going forward from an item in mid-section, the rows left in that section are counted
        // first, and the count continues from the next section's header (item index -1). The loop
        // then adds whole sections, including to's section, each with its header.
        if (contentFrom < contentTo) {
            if (sectionedIndexOfFrom.getItemIndex() > 0) {
                totalHeight = getHeightOfItems(rowHeight, 0, adapter.getSectionItemCount(sectionedIndexOfFrom.getSection()) - sectionedIndexOfFrom.getItemIndex());
                sectionedIndexOfFrom = new SectionedIndex(sectionedIndexOfFrom.getSection() + 1, -1);
            }
            if (sectionedIndexOfFrom.getSection() != sectionedIndexOfTo.getSection() || sectionedIndexOfFrom.getItemIndex() >= 0) {
                for (int i = sectionedIndexOfFrom.getSection(); i <= sectionedIndexOfTo.getSection(); ++i) {
                    totalHeight = getHeightOfItems(rowHeight, totalHeight, adapter.getSectionItemCount(i));
                    totalHeight += getHeaderHeight(i);
                }
            } else {
                totalHeight += getHeaderHeight(sectionedIndexOfFrom.getSection());
            }
        } else {
            // Going backward, the rows before from in its section are counted, then each earlier
            // section down to and including to's, each with its header.
            if (sectionedIndexOfFrom.getItemIndex() > 0) {
                totalHeight = getHeightOfItems(rowHeight, 0, sectionedIndexOfFrom.getItemIndex());
            }
            if (sectionedIndexOfFrom.getSection() != sectionedIndexOfTo.getSection() || sectionedIndexOfTo.getItemIndex() >= 0) {
                for (int i = sectionedIndexOfFrom.getSection() - 1; i >= sectionedIndexOfTo.getSection(); --i) {
                    totalHeight = getHeightOfItems(rowHeight, totalHeight, adapter.getSectionItemCount(i));
                    totalHeight += getHeaderHeight(i);
                }
            } else {
                totalHeight += getHeaderHeight(sectionedIndexOfFrom.getSection());
            }
        }

        return totalHeight;
    }

    /**
     * Adds the section's rows to the running total using the same ceiling division as above.
     */
    private int getHeightOfItems(int rowHeight, int totalHeight, int numberOfItems) {
        return totalHeight + ((numberOfItems - 1) / spanCount + 1) * rowHeight;
    }

    @Override
    public int getEstimatedContentHeight() {
        if (contentHeight == null) {
            // Distance from position 1 to the last item. It is cached until the next
            // reset.
            contentHeight = getEstimatedDistanceInPixelsBetween(1, getItemCount() - 1);
        }

        return contentHeight;
    }

    public void setSpanCount(int numColumns) {
        this.spanCount = numColumns;
        // reset recomputes the column edges for the new count.
        reset();
    }

    public int getSpanCount() {
        return spanCount;
    }

    @Override
    public void scrollToPosition(int position) {
        // Clamps out-of-range positions to the first or last item.
        position = MathUtil.clamp(position, 0, getItemCount() - 1);
        SectionedIndex sectionedIndex = getAdapter().getIndexForAdapterPosition(position);
        scrollTo(position, sectionedIndex);
    }

    private void scrollTo(int position, SectionedIndex sectionedIndex) {
        if (sectionedIndex.isInvalid())
            return;
        // Moves back to the row's first item: item index 7 with 3 spans shifts the position back
        // by 1. Headers have a negative index, which is clamped to 0 so they do not shift.
        position -= Math.max(0, sectionedIndex.getItemIndex()) % spanCount;
        super.scrollToPosition(position);
    }

    @Override
    protected int getLayoutTopFrom(View view) {
        int top = super.getLayoutTopFrom(view);

        if (view == null) {
            return top;
        }

        int viewPosition = getRecyclerView().getChildLayoutPosition(view);
        SectionedIndex sectionedIndex = getAdapter().getIndexForAdapterPosition(viewPosition);
        // Items below a section's first row get the separator that layoutChunkBelow adds above
        // their row, so the top is moved up to include it.
        if (sectionedIndex.getItemIndex() >= spanCount) {
            top -= separatorThickness;
        }

        return top;
    }
}
