/*
 * Tracks the vertical scroll position of a RecyclerView as an offset between 0 and minus the
 * layout manager's estimated content height, updating it from scroll events and passing each
 * change to listeners through fireOnScroll. Bottom padding comes from two sources, bars and
 * scaling, which are summed into the layout manager's padding. Fast scrolling is allowed only
 * while no placeholder view is set, and a fling only while its projected offset stays in range and
 * the layout manager is not overscrolling.
 */
package capture.app.util.sectioned;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.widget.AbstractScrollable;
import capture.app.widget.FastScrollable;
import capture.app.widget.sectioned.SectionedLayoutManager;
import capture.lib.util.MathUtil;

public class GalleryScrollable extends AbstractScrollable implements FastScrollable {
    private final SectionedLayoutManager layoutManager;
    private int offset;
    private final float density;
    private int bottomPaddingFromBars;
    private int bottomPaddingFromOther;
    private View placeholderView;

    public GalleryScrollable(SectionedLayoutManager layoutManager, RecyclerView recyclerView) {
        this.layoutManager = layoutManager;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The offset is kept at zero or below: max is 0 and min is minus the estimated
                // content height, so dy of 30 from offset -100 gives -130, bounded by both limits.
                offset = MathUtil.clamp(offset - dy, getMinOffsetY(), getMaxOffsetY());
                // Listeners get -dy, matching the sign of offset: scrolling down by 30 reports
                // -30.
                fireOnScroll(-dy);
            }
        });
        // Read once at construction and returned unchanged by getDensity.
        density = recyclerView.getResources().getDisplayMetrics().density;
    }

    public void setPlaceholderView(View placeholderView) {
        this.placeholderView = placeholderView;
    }

    @Override
    public int getOffsetY() {
        return offset;
    }

    @Override
    public int getMaxOffsetY() {
        return 0;
    }

    @Override
    public int getMinOffsetY() {
        return -layoutManager.getEstimatedContentHeight();
    }

    @Override
    public float getDensity() {
        return density;
    }

    @Override
    public void setTopPadding(int padding) {
        // Returns early when the value is unchanged, so setPadding is called only when top padding
        // actually differs.
        if (layoutManager.getPaddingTop() == padding) return;
        layoutManager.setPadding(layoutManager.getPaddingLeft(), padding, layoutManager.getPaddingRight(), layoutManager.getPaddingBottom());
    }

    @Override
    public void setBottomPadding(int padding) {
        // Only the bars' share is stored here; the padding applied is always the sum with the
        // scaling share.
        bottomPaddingFromBars = padding;
        updateActualBottomPadding();
    }

    @Override
    public void setBottomPaddingFromScaling(int invisibleBottomPadding) {
        // The scaling padding goes to the layout manager as invisible padding and also counts
        // toward the visible total: bars 48 plus scaling 20 gives bottom padding 68.
        layoutManager.setInvisiblePaddingBottom(invisibleBottomPadding);
        bottomPaddingFromOther = invisibleBottomPadding;
        updateActualBottomPadding();
    }

    private void updateActualBottomPadding() {
        int total = bottomPaddingFromBars + bottomPaddingFromOther;
        if (total == layoutManager.getPaddingBottom()) return;

        layoutManager.setPadding(
                layoutManager.getPaddingLeft(),
                layoutManager.getPaddingTop(),
                layoutManager.getPaddingRight(),
                total);
    }

    @Override
    public boolean isFastScrollingAllowed(float velocityY) {
        // Projects the offset by adding half the velocity: from offset -500 with velocity -800 it
        // gets -900, which is allowed only if -900 is not below minus the content height.
        int decelerationToFit = (int) (getOffsetY() + velocityY * 0.5f);
        return !(layoutManager.isOverScrolling()) && decelerationToFit >= getMinOffsetY() && decelerationToFit <= getMaxOffsetY();
    }

    @Override
    public boolean isFastScrollingAllowed() {
        // Setting the placeholder back to null allows fast scrolling again.
        return placeholderView == null;
    }
}
