/*
 * Draws a small round completion badge from a fraction fixed at construction. At 0 or less it is
 * an outlined circle. Between 0 and 1 it adds a pie wedge, and at 1 or more it is a filled circle
 * with a white checkmark. A new instance is needed to show a new fraction.
 */
package capture.app.welcome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import capture.app.R;
import capture.app.util.ViewUtil;

public class CompletionDrawable extends Drawable {

    final double completion;
    final Paint paint;
    final int color;
    /**
     * Created only when completion is at least 1 and null otherwise; draw uses it only under that
     * same condition.
     */
    final Paint checkmarkPaint;

    public CompletionDrawable(Context context, double completion) {
        this.completion = completion;
        this.paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ViewUtil.getPxFromDp(context, 1));
        color = ContextCompat.getColor(context, R.color.CaptureBlue500);
        paint.setColor(color);

        if (completion >= 1) {
            this.checkmarkPaint = new Paint();
            checkmarkPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            checkmarkPaint.setStyle(Paint.Style.STROKE);
            checkmarkPaint.setStrokeWidth(ViewUtil.getPxFromDp(context, 2));
            // -1 is the ARGB int 0xFFFFFFFF, opaque white, so the checkmark stands out on the
            // filled circle.
            checkmarkPaint.setColor(-1);
        } else {
            checkmarkPaint = null;
        }
    }

    public double getCompletion() {
        return completion;
    }

    @Override
    public void draw(Canvas canvas) {
        float x = getBounds().width() - 1;
        float y = getBounds().height() - 1;
        // The style is reset on each draw because the wedge step below leaves the shared paint on
        // FILL, which would fill the ring on the next redraw.
        paint.setStyle(completion < 1 ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
        canvas.drawOval(1, 1, x - 1, y - 1, paint);
        if (completion > 0 && completion < 1) {
            float cx = x * 0.5f;
            float cy = y * 0.5f;
            float radius = cx - 1;
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            Path path = new Path();
            // Angles run clockwise from 3 o'clock, so 90 starts at the bottom; completion 0.25
            // sweeps 90 degrees to the left edge. Joining to the centre and closing makes a pie
            // wedge.
            path.addArc(oval, 90f, (float) (360.0 * completion));
            path.lineTo(cx, cy);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        }
        if (completion >= 1) {
            Path path = new Path();
            // The checkmark points lie on a 24-unit grid over the bounds: with 25x25 bounds x and
            // y are 24, giving (6,12), (11,17), (17,6).
            path.moveTo(x * 6f/24f, y*12f/24f);
            path.lineTo(x * 11f/24f, y*17f/24f);
            path.lineTo(x * 17f/24f, y*6f/24f);
            canvas.drawPath(path, checkmarkPaint);
        }
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
