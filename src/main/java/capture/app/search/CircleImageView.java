/*
 * Clips the image to the largest circle centred in the view. onSizeChanged rebuilds a circular
 * path from the new width and height, and onDraw applies that clip before the superclass draws, so
 * nothing outside the circle is painted.
 */
package capture.app.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A [AppCompatImageView] with a circular, rather than rectangular, clip line
 */
public class CircleImageView extends AppCompatImageView {

    /**
     * Replaced on each size change; until the first one it is an empty path.
     */
    Path clipArea = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(clipArea);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipArea = new Path();
        // make it a circle
        float radius = Math.min(w, h) * 0.5f;
        // The radius is half the shorter side, so for a 200x100 view the circle is centred at
        // (100, 50) with radius 50 and touches the top and bottom edges.
        clipArea.addCircle(w * 0.5f, h * 0.5f, radius, Path.Direction.CW);
    }
}
