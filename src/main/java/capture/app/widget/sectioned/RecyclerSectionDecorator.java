/*
 * Draws a thin vertical line down the left edge of a RecyclerView, with a white dot and a smaller
 * blue dot on top of it that mark the selected sectioned index. The dot's y comes from the
 * SectionedCellPositionData given to setSectionedCellPositionData. setPositionY maps a drag
 * position onto the cell above it and reports it to the DotMoveListener, while setTarget animates
 * the dot from the previous selection to a new one. preSelectionIndex and preOffset record where
 * the dot last rested and are the start point of the next animation. While an animator runs,
 * onDrawOver paints from the animated fields; otherwise it recomputes the position from the data.
 */
package capture.app.widget.sectioned;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Region;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.widget.DotMoveListener;
import capture.app.widget.SectionedCellPositionData;

import java.util.ArrayList;

public class RecyclerSectionDecorator extends RecyclerView.ItemDecoration implements SectionDecorator {

	/**
	 * The blue inner circle is half the white circle's radius, e.g. a dotRadius of 20 gives a blue
	 * circle of radius 10.
	 */
	private static final float INNER_RADIUS_RATIO = 0.5f;

    /**
     * Band sizes are raw pixels, not scaled by density; the top bands are measured from the bottom
     * of the header and the bottom bands from the view's bottom minus dotRadius.
     */
    private static final int TOP_SPEED1_REGION = 70;
    private static final int TOP_SPEED2_REGION = 35;
    private static final int BOTTOM_SPEED1_REGION = 70;
    private static final int BOTTOM_SPEED2_REGION = 35;
    private static final int SCROLL_SPEED1 = 10;
    private static final int SCROLL_SPEED2 = 30;

    private final Paint bluePaint = new Paint();
	private final Paint whitePaint = new Paint();
    private final Paint shadowPaint = new Paint();

	private final int dotRadius;
    private int aniDotRadius;
    /**
     * Shared by the animator and the drawing code: each animation frame writes x and y here, and
     * an idle onDrawOver replaces it with the freshly computed point.
     */
    private Point circlePosition;
	private final RecyclerView decoratedView;
	private SectionedCellPositionData data;
	private final DecorationScroller scrollSource;

	/**
	 * These names only key the values inside the ValueAnimator and are read back with
	 * getAnimatedValue; no object property is set through them.
	 */
	private final static String PROPERTY_X = "circlePositionX";
	private final static String PROPERTY_Y = "circlePositionY";
	private final static String PROPERTY_RADIUS = "circleRadius";

	private ValueAnimator animator;

	private final float density;
    private final int fastScrollerHeaderHeight;

    /**
     * offset of the dot from the position of the selected index
     */
    private int preOffset;
    private SectionedIndex preSelectionIndex = new SectionedIndex();
    private SectionedIndex currentSelectionIndex = new SectionedIndex();

    private final boolean ensureVisible = true;

    private final DotMoveListener dotMoveListener;

	public RecyclerSectionDecorator(RecyclerView decoratedView, DecorationScroller scrollSource, DotMoveListener dotMoveListener) {
        this.density = decoratedView.getContext().getResources().getDisplayMetrics().density;
		this.whitePaint.setColor(0xFFFFFFFF);
		this.bluePaint.setColor(0xFF07B0E9);
        this.shadowPaint.setColor(0x13777777);
		this.decoratedView = decoratedView;
		this.scrollSource = scrollSource;
		// Stays at (-1, -1) until the first idle draw or animation frame sets it.
		this.circlePosition = new Point(-1, -1);
		this.dotRadius = (int) decoratedView.getContext().getResources().getDimension(R.dimen.fast_scroller_dot_indicator_radius);
        this.aniDotRadius = this.dotRadius;

        this.fastScrollerHeaderHeight = (int) decoratedView.getResources().getDimension(R.dimen.fast_scroller_header_height);

        this.preOffset = 0;
        this.dotMoveListener = dotMoveListener;
	}

    private void clipOnTopHeader(Canvas c) {
        //Don't paint on top of the sticky header
        c.clipRect(0, 0, dotRadius * 2, fastScrollerHeaderHeight, Region.Op.DIFFERENCE);
    }

    @Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(c, parent, state);
        // A line one density unit wide, centred on x = dotRadius like the dot, spanning the full
        // canvas height under the items; with density 2 and dotRadius 20 it covers x 19 to 21.
        c.drawRect(dotRadius - 0.5f * density, 0, dotRadius + 0.5f * density, c.getHeight(), shadowPaint);

	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDrawOver(c, parent, state);
        // Clipping comes before both branches, so a dot in the header band, 2 * dotRadius wide, is
        // hidden whether it is animated or idle.
        clipOnTopHeader(c);

		if (this.animator != null && this.animator.isRunning()) {
			c.drawCircle(this.circlePosition.x, this.circlePosition.y, this.aniDotRadius, whitePaint);
			c.drawCircle(this.circlePosition.x, this.circlePosition.y, this.aniDotRadius * INNER_RADIUS_RATIO, bluePaint);
		} else {

			final Point p = this.getCircleYAt(this.currentSelectionIndex);
            this.circlePosition = p;

			// preOffset is added so the dot stays where a drag or an offset animation left it,
			// rather than snapping to the cell's y.
			c.drawCircle(p.x, p.y + this.preOffset, this.dotRadius, whitePaint);
			c.drawCircle(p.x, p.y + this.preOffset, this.dotRadius * INNER_RADIUS_RATIO, bluePaint);
		}
	}


    /**
     * Searches the position data for an exact match and returns (dotRadius, that cell's y). An
     * index not in the data is placed two radii above the top if it sorts before the first listed
     * index, or otherwise two radii below the view's bottom, so the dot is drawn off screen; null
     * or empty data also gives the spot above the top.
     */
    private Point getCircleYAt(SectionedIndex index) {
        if (this.data != null && this.data.size() != 0) {
            int size = this.data.size();
            for (int i = 0; i < size; i++) {
                SectionedCellPositionData.CellPositionInfo cellPosition = this.data.getPositionData().get(i);
                SectionedIndex targetIndex = cellPosition.getIndex();
                if (targetIndex.equals(index)) {
                    return new Point(this.dotRadius, cellPosition.getYPosition());
                }
            }
            if (index.compareTo(this.data.getFirstSectionedIndex()) < 0) {
                return new Point(this.dotRadius, -this.dotRadius * 2);
            } else {
                return new Point(this.dotRadius, this.decoratedView.getHeight() + (this.dotRadius * 2));
            }
        } else {
            return new Point(this.dotRadius, -this.dotRadius * 2);
        }
    }

    /**
     * scrolls the fast scroller when the dot is dragged close to the top or bottom edge
     */
    private void mayMoveToRegionTriggersScroll(int positionY) {
        // scroll speed2 at the bottom
        if (positionY > decoratedView.getHeight() - BOTTOM_SPEED2_REGION - dotRadius) {
            // The narrow bands are tested first so that the faster speed wins. With a height of
            // 1000, a dotRadius of 20 and a header of 100: y > 945 gives 30, y > 910 gives 10, y <
            // 135 gives -30 and y < 170 gives -10.
            dotMoveListener.scrollFastScrollerAtSpeed(SCROLL_SPEED2);
            return;
        }

        // scroll speed1 at the bottom
        if (positionY > decoratedView.getHeight() - BOTTOM_SPEED1_REGION - dotRadius) {
            dotMoveListener.scrollFastScrollerAtSpeed(SCROLL_SPEED1);
            return;
        }

        // scroll speed2 at the top
        if (positionY - fastScrollerHeaderHeight < TOP_SPEED2_REGION) {
            dotMoveListener.scrollFastScrollerAtSpeed(-SCROLL_SPEED2);
            return;
        }

        // scroll speed1 at the top
        if (positionY - fastScrollerHeaderHeight < TOP_SPEED1_REGION) {
            dotMoveListener.scrollFastScrollerAtSpeed(-SCROLL_SPEED1);
            return;
        }
    }
	
	/**
	 * moves the dot to the given y position and selects the cell above it
	 */
	public void setPositionY(int positionY) {
		// With no data there is no cell to select, so the call is ignored.
		if (this.data == null || this.data.size() == 0) return;

        // Clamps the dot so it stays below the header by at least its radius.
        if (positionY < dotRadius + fastScrollerHeaderHeight) {
            positionY = dotRadius + fastScrollerHeaderHeight;
        }

        mayMoveToRegionTriggersScroll(positionY);

		int size = this.data.size();

        for (int i = 0; i < size; i++) {

            // Selects the cell before the first cell whose y lies below positionY. With cells at
            // 100, 300 and 500, a positionY of 350 matches i = 2, selects the cell at 300 and sets
            // preOffset to 50. If no later cell lies below positionY, the selection is not
            // changed.
            if (this.data.getPositionData().get(i).getYPosition() > positionY && i > 0) {
                SectionedCellPositionData.CellPositionInfo cellPositionInfo =  this.data.getPositionData().get(i - 1);
                preOffset = positionY - cellPositionInfo.getYPosition();
                this.currentSelectionIndex = cellPositionInfo.getIndex();
                // Setting both indexes makes the next setTarget animation start from this cell
                // plus preOffset.
                this.preSelectionIndex = cellPositionInfo.getIndex();
                this.decoratedView.invalidate();
                if (dotMoveListener != null) {
                    dotMoveListener.dotMovedToIndexPath(this.currentSelectionIndex, preOffset);
                }
                break;
            }
        }
	}

	/**
	 * animates the dot to the given index
	 */
	public void setTarget(SectionedIndex target) {

        if (preSelectionIndex == null) return;

		this.currentSelectionIndex = target;
		
		// The new animation starts from preSelectionIndex plus preOffset, not from wherever the
		// cancelled one had reached.
		if (this.animator != null && this.animator.isRunning()) this.animator.cancel();

        ArrayList<PropertyValuesHolder> pvhs = new ArrayList<>();
        Point pDst = getCircleYAt(this.currentSelectionIndex);
        Point pSrc = getCircleYAt(this.preSelectionIndex);

        pvhs.add(PropertyValuesHolder.ofInt(PROPERTY_X, pSrc.x, pDst.x));
        pvhs.add(PropertyValuesHolder.ofInt(PROPERTY_Y, pSrc.y + this.preOffset, pDst.y));
        // Three keyframes shrink the dot to 70 percent halfway through, then restore it; a radius
        // of 20 goes 20, 14, 20.
        pvhs.add(PropertyValuesHolder.ofInt(PROPERTY_RADIUS, dotRadius, (int)(dotRadius*0.7), dotRadius));

        this.animator = new ValueAnimator();
        this.animator.setValues(pvhs.toArray(new PropertyValuesHolder[pvhs.size()]));

		this.animator.setDuration(600);
		this.animator.setInterpolator(new AccelerateDecelerateInterpolator());

		this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

                circlePosition.x = (int) animation.getAnimatedValue(PROPERTY_X);
                circlePosition.y = (int) animation.getAnimatedValue(PROPERTY_Y);
                aniDotRadius = (int) animation.getAnimatedValue(PROPERTY_RADIUS);
                decoratedView.invalidate();
			}
		});
		this.animator.start();

        // The new rest state is the target with no offset, so the idle draw after the animation
        // lands exactly on the cell's y.
        this.preOffset = 0;
		this.preSelectionIndex = target;

	}

    /**
     * animates the dot to the given index, shifted by offset
     */
    public void setTarget(SectionedIndex target, int offset) {

        // This variant animates only x and y over 100 ms; it does not animate the radius, so while
        // it runs the dot is drawn with aniDotRadius as the last setTarget(target) animation left
        // it.
        this.currentSelectionIndex = target;

        if (this.animator != null && this.animator.isRunning()) this.animator.cancel();

        ArrayList<PropertyValuesHolder> pvhs = new ArrayList<>();

        Point pDst = getCircleYAt(this.currentSelectionIndex);
        Point pSrc = getCircleYAt(this.preSelectionIndex);

        pvhs.add(PropertyValuesHolder.ofInt(PROPERTY_X, pSrc.x, pDst.x));
        pvhs.add(PropertyValuesHolder.ofInt(PROPERTY_Y, pSrc.y + this.preOffset, pDst.y + offset));

        this.animator = new ValueAnimator();
        this.animator.setValues(pvhs.toArray(new PropertyValuesHolder[pvhs.size()]));

        this.animator.setDuration(100);
        this.animator.setInterpolator(new AccelerateDecelerateInterpolator());

        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                circlePosition.x = (int)animation.getAnimatedValue(PROPERTY_X);
                circlePosition.y = (int)animation.getAnimatedValue(PROPERTY_Y);
                decoratedView.invalidate();
            }
        });
        this.animator.start();

        this.preSelectionIndex = target;
        // The offset is kept so that the idle draw and the next animation both start at the target
        // cell's y plus offset.
        this.preOffset = offset;

    }

    @Override
    public void onDecorate(Canvas c, int itemHeight, int width, int height, int idx, int alpha) {

    }

	public void disableAutoScrolling() {
	}

	public void enableAutoScrolling() {
	}

	/**
	 * scrolls so that the current selection is visible
	 */
	public void updateToCurrentSelection() {
        // Only asks scrollSource to bring the index into view; the dot follows on the next draw
        // from the updated position data.
        if (this.currentSelectionIndex != null) {
            this.scrollSource.ensureVisible(this.currentSelectionIndex);
        }
	}
	
	/**
	 * The dot's distance from the selected cell's y, as set by the last drag or offset animation.
	 */
	public double getOffset() {
        return this.preOffset;
    }

    /**
     * Does not invalidate; the new data is used from the next draw.
     */
    public void setSectionedCellPositionData(SectionedCellPositionData p) {
        this.data = p;
	}

	/**
	 * Callback that scrolls the list so that the given index is shown.
	 */
	public interface DecorationScroller {
		void ensureVisible(SectionedIndex sectionedIndex);
	}
}
