/*
 * An image view clipped to a region whose lower edge is a curve, dipping from
 * edgeIntersectionHeight at both sides to curveBottomHeight in the middle. The two heights come
 * from XML attributes. update() recomputes the view's translation and the clip path after each
 * layout, image change, scroll or overscroll call, and onDraw clips to that path. A touch that
 * lifts below the curve is turned into a cancel, so the clipped-away area does not register
 * clicks.
 */
package capture.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import capture.app.R;

public class CurvedImageView extends AppCompatImageView {
    private float edgeIntersectionHeight;
    private float curveBottomHeight;
    private float percentageScrolled;
    private float overScrollDistance;
    private float parallaxHeight;
    private Path maskPath;

    public CurvedImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public CurvedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CurvedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CurvedImageView, defStyle, 0);
        // Both heights default to 0 when the attributes are absent.
        edgeIntersectionHeight = a.getDimension(R.styleable.CurvedImageView_edgeIntersectionAtHeight, 0f);
        curveBottomHeight = a.getDimension(R.styleable.CurvedImageView_curveBottomAtHeight, 0f);
        a.recycle();

        super.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Runs before layout, when the width is still 0; onLayout rebuilds the path at the real
        // size.
        update();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        update();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        canvas.clipPath(maskPath);
        super.onDraw(canvas);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        update();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        update();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // An ACTION_UP below the curve is replaced by a cancelled copy, so pressed state is
        // cleared without a click; returning true marks the event consumed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                !withinBounds(event.getX(), event.getY())) {
            MotionEvent eventWithInvalidLocation = MotionEvent.obtain(event);
            eventWithInvalidLocation.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(eventWithInvalidLocation);
            return true;
        }

        return super.dispatchTouchEvent(event);
    }


    private boolean withinBounds(float x, float y) {
        // Assume X, Y is within view already

        // If y is lower than the bottom of the curve, return false
        if (y > curveBottomHeight) {
            return false;
        }

        // If y is above the edge intersection, return true
        if (y < edgeIntersectionHeight) {
            return true;
        }

        // If the point is on the right hand side of the image,
        // mirror it to make it easier to find the y intersection
        if (x >= getWidth() / 2f) {
            x = getWidth() - x;
        }

        // Measured from here, the curve starts at y 0 at the side and reaches its deepest value at
        // the middle.
        y -= edgeIntersectionHeight;

        Point startPoint = new Point(0, 0);
        int dataPoints = 8;
        // The curve is approximated by 8 straight segments. The first sampled point at or past x
        // gives the segment, and linear interpolation gives the curve's y there; the point counts
        // as inside while it lies above that y.
        for (int i = 1; i <= dataPoints; i++) {

            Point endPoint = bezierPointFor((float)i / dataPoints);
            if (endPoint.x >= x) {
                float lineY = startPoint.y + ((x - startPoint.x) / (float)(endPoint.x - startPoint.x)) * (endPoint.y - startPoint.y);
                return lineY > y;
            }
            startPoint = endPoint;
        }
        return false;
    }

    /**
     * Calculate a point on the left half of the curve based on a percentage along it
     *
     * @param percentage 0 represents the left hand side of the curve,
     *                   1 represents the lowest point in the middle of the image
     */
    private Point bezierPointFor(float percentage) {
        // At percentage 1 this gives (width / 2, curveBottomHeight − edgeIntersectionHeight), the
        // deepest point of the dip.
        float coordinateHeight = curveBottomHeight - edgeIntersectionHeight;
        float coordinateWidth = getWidth();

        float percentageSquared = percentage * percentage;
        float percentageCubed = percentageSquared * percentage;

        // Expanded cubic bezier with control points (0, 0), (2/16 w, 4/5 h), (5/16 w, h), (8/16 w, h)
        float xPosition = percentage * coordinateWidth * 6f / 16f +
                percentageSquared * coordinateWidth * 3f / 16f -
                coordinateWidth * percentageCubed * 1f / 16f;

        float yPosition = percentage * coordinateHeight * 12f / 5f -
                percentageSquared * coordinateHeight * 9f / 5f +
                percentageCubed * coordinateHeight * 2f / 5f;

        return new Point((int)xPosition, (int)yPosition);
    }

    private void updatePath() {
        float width = getWidth();

        float coordinateHeight = curveBottomHeight - edgeIntersectionHeight;

        // Scroll up and apply overscroll
        float translateY = edgeIntersectionHeight + overScrollDistance - percentageScrolled * parallaxHeight;
        float scale = overScrollDistance == 0f ? 1f
                : edgeIntersectionHeight / (edgeIntersectionHeight + overScrollDistance);

        // These are a percentage of width
        float[] xPoints = new float[] {
                16f / 16f * width,
                14f / 16f * width,
                11f / 16f * width,
                8f / 16f * width,
                5f / 16f * width,
                2f / 16f * width,
                0f * width
        };
        float[] yPoints = new float[] {
                0f,
                4f * coordinateHeight / 5f,
                coordinateHeight,
                coordinateHeight,
                coordinateHeight,
                4f * coordinateHeight / 5f,
                0f,
        };

        for (int i = 0; i < xPoints.length; i++) {
            yPoints[i] = (yPoints[i] * scale) + translateY;
        }

        // The path starts at the implicit (0, 0) and runs across the top, down the right side and
        // along both curve halves; close returns up the left side, so only the area above the
        // curve is kept.
        maskPath = new Path();
        maskPath.lineTo(width, 0f);
        maskPath.lineTo(xPoints[0], yPoints[0]);
        maskPath.cubicTo(
                xPoints[1], yPoints[1],
                xPoints[2], yPoints[2],
                xPoints[3], yPoints[3]
        );
        maskPath.cubicTo(
                xPoints[4], yPoints[4],
                xPoints[5], yPoints[5],
                xPoints[6], yPoints[6]
        );
        maskPath.close();
    }

    public void onScroll(float scrolledPercentage) {
        overScrollDistance = 0f;
        // parallaxHeight is the height below the curve's deepest point. With height 500 and bottom
        // 300, scrolling 0.5 moves the view down 100 px and the curve up 100 px inside it, so the
        // curve keeps its place on screen.
        parallaxHeight = getHeight() - curveBottomHeight;
        percentageScrolled = scrolledPercentage;
        update();
    }

    public void onOverScroll(float distance) {
        overScrollDistance = distance;
        percentageScrolled = 0;
        update();
    }

    private void update() {
        // Overscroll moves the view by only a third of the distance, while updatePath lowers the
        // curve by the full distance.
        setTranslationY((percentageScrolled * parallaxHeight) + (overScrollDistance / 3f));
        updatePath();
        invalidate();
    }

}
