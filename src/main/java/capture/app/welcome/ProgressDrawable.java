/*
 * Draws a circular progress gauge for a percentage. It has a 270-degree horseshoe band open at the
 * bottom, a thick arc along the band, and either the number or, at 100 or more, a trophy in the
 * middle. The isWidget and isOutline flags choose the colour, which part of the band the arc
 * covers, the text size and suffix, and the trophy style. Outside widget mode, a matrix stretches
 * a slightly inset band of a 24-unit layout over the full bounds first. State is fixed at
 * construction, and draw rebuilds every path each time.
 */
package capture.app.welcome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import capture.app.R;
import capture.app.util.ViewUtil;

public class ProgressDrawable extends Drawable {

    final int progress;
    final boolean isOutline;
    final boolean isWidget;
    final boolean invertProgress;

    final Paint paint;
    final float defaultStrokeWidth;
    final int color;
    final Matrix matrix;
    final Drawable trophy;
    final Drawable trophyBlue;

    public ProgressDrawable(Context context, int progress) {
        this(context, progress, false, false);

    }

    public ProgressDrawable(Context context, int progress, boolean isOutline) {
        this(context, progress, isOutline, false);
    }

    public ProgressDrawable(Context context, int progress, boolean isOutline, boolean isWidget) {
        this.progress = progress;
        this.isOutline = isOutline;
        this.isWidget = isWidget;
        // Set only for non-widget drawables at 100 or more; it flips which part of the band the
        // progress arc covers.
        this.invertProgress = !isWidget && progress >= 100;
        this.paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        defaultStrokeWidth = (float)ViewUtil.getPxFromDp(context, 1);
        // Blue unless this is a non-widget outline, which uses grey.
        color = ContextCompat.getColor(context, isWidget || !isOutline ? R.color.CaptureBlue500 : R.color.CaptureGrey700);
        paint.setColor(color);
        matrix = new Matrix();
        trophy = AppCompatResources.getDrawable(context, R.drawable.cptr_trophy);
        trophyBlue = AppCompatResources.getDrawable(context, R.drawable.cptr_trophy_blue);
    }

    public void draw(@NonNull Canvas canvas) {
        int width = getBounds().width();
        int height = getBounds().height();

        if (!isWidget) {
            RectF viewport = new RectF(0, height * 0.5f/24f, width, height - height*1f/24f);
            RectF vector = new RectF(0, 0, width, height);
            // This must run on every draw because the outline-trophy branch overwrites this shared
            // matrix, and setRectToRect replaces it whole. In widget mode the matrix stays
            // identity.
            matrix.setRectToRect(viewport, vector, Matrix.ScaleToFit.FILL);
        }

        canvas.save();
        canvas.concat(matrix);

        // The centre sits half a unit below the middle of the 24-unit grid. r1 is the outer
        // radius, r2 lies an eighth of the width inside it, and r3 runs midway along the band.
        float cx = width*12f/24f;
        float cy = height*12.5f/24f;

        float r1 = width*0.5f - 1;
        float r2 = r1 - width/8f;
        float r3 = (r1 + r2) * 0.5f;

        Path circleBg = new Path();
        // The outer arc goes clockwise 270 degrees from 135 (lower left), over the top, to 45
        // (lower right). The inner arc then runs back, so closing outlines a horseshoe open at the
        // bottom.
        circleBg.addArc(cx-r1, cy-r1, cx+r1, cy+r1, 135, 270);
        circleBg.arcTo(cx-r2, cy-r2, cx+r2, cy+r2, 45, -270, false);
        circleBg.close();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(defaultStrokeWidth);
        canvas.drawPath(circleBg, paint);

        // Maps the percentage onto the 270-degree band at 2.7 degrees per point: progress 40 gives
        // 6*40*45 = 10800, then 108 degrees.
        float midAngle = 6 * progress * 45/100f;
        float startAngle = 135;
        float endAngle = midAngle;
        // Here the arc covers the remainder: for progress 40 it starts at 243 and sweeps 162,
        // ending at 405, which is 45. This holds for non-outline below 100 and outline at 100 or
        // more, where at exactly 100 the sweep is 0.
        if (!isWidget && isOutline == invertProgress) {
            startAngle = 135 + midAngle;
            endAngle = 270 - midAngle;
        }
        Path progressArc = new Path();
        progressArc.addArc(cx-r3, cy-r3, cx+r3, cy+r3, startAngle, endAngle);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is as wide as the band and runs along r3, so it fills the band between r2 and
        // r1.
        paint.setStrokeWidth(r1 - r2);
        canvas.drawPath(progressArc, paint);

        if (progress < 100) {
            String text = progress + (isWidget ? "%" : "");
            paint.setTextSize(height * (isWidget ? 0.23f : 0.4f));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            // The baseline drops by 0.44 of the text size so the digits sit near the vertical
            // middle; only the widget appends a percent sign.
            canvas.drawText(text, width * 0.5f, height * 0.5f + paint.getTextSize() * 0.44f, paint);
        } else {
            if (isWidget) {
                int w = Math.round(width * 0.36f);
                int h = Math.round(height * 0.36f);
                // Centres a box 36% of the bounds: with width 100, w is 36 and x1 is
                // Math.round(31.5) = 32, so it spans 32 to 68.
                int x1 = Math.round((width - w - 1) * 0.5f);
                int y1 = Math.round((height - h - 1) * 0.5f);
                trophy.setBounds(x1, y1, x1 + w, y1 + h);
                trophy.draw(canvas);
            } else if (isOutline) {
                // Trophy outline in a 32x32 coordinate space
                Path trophy = new Path();
                trophy.moveTo(5.27f, 0.5f);
                trophy.lineTo(26.7f, 0.5f);
                trophy.lineTo(26.7F, 3.47F);
                trophy.lineTo(26.7F, 3.47F);
                trophy.cubicTo(30.4F, 4.43F, 32.7F, 8.21F, 31.8F, 12.0F);
                trophy.cubicTo(31.0F, 15.5F, 27.7F, 17.8F, 24.3F, 17.4F);
                trophy.cubicTo(22.7F, 19.4F, 20.4F, 20.7F, 17.8F, 21.2F);
                trophy.lineTo(17.8F, 24.6F);
                trophy.lineTo(18.1F, 24.6F);
                trophy.cubicTo(19.7F, 24.6F, 21.1F, 25.9F, 21.1F, 27.6F);
                trophy.lineTo(22.5F, 27.6F);
                trophy.cubicTo(23.2F, 27.6F, 23.8F, 28.1F, 23.8F, 28.9F);
                trophy.lineTo(23.8F, 30.7F);
                trophy.cubicTo(23.8F, 31.4F, 23.2F, 32.0F, 22.5F, 32.0F);
                trophy.lineTo(9.47F, 32.0F);
                trophy.cubicTo(8.77F, 32.0F, 8.19F, 31.4F, 8.19F, 30.7F);
                trophy.lineTo(8.19F, 28.9F);
                trophy.cubicTo(8.19F, 28.1F, 8.77F, 27.6F, 9.47F, 27.6F);
                trophy.lineTo(10.9F, 27.6F);
                trophy.cubicTo(10.9F, 25.9F, 12.2F, 24.6F, 13.9F, 24.6F);
                trophy.lineTo(14.2F, 24.6F);
                trophy.lineTo(14.2F, 21.2F);
                trophy.cubicTo(11.6F, 20.7F, 9.32F, 19.4F, 7.72F, 17.4F);
                trophy.cubicTo(4.28F, 17.8F, 1.02F, 15.5F, 0.192F, 12.0F);
                trophy.cubicTo(-0.695F, 8.21F, 1.57F, 4.43F, 5.27F, 3.47F);
                trophy.lineTo(5.27F, 0.5F);
                trophy.close();
                trophy.moveTo(5.27F, 0.5F);
                trophy.lineTo(5.27F, 10.9F);
                trophy.lineTo(5.28F, 10.9F);
                trophy.cubicTo(5.56F, 16.6F, 10.2F, 21.1F, 16.0F, 21.1F);
                trophy.cubicTo(21.7F, 21.1F, 26.4F, 16.6F, 26.7F, 10.9F);
                trophy.lineTo(26.7F, 10.9F);
                trophy.lineTo(26.7F, 0.5F);
                trophy.lineTo(5.27F, 0.5F);
                trophy.close();

                int dx2 = Math.round(width * 0.30f);
                int dy2 = Math.round(height * 0.05f);
                // Maps the 32x32 path into a box inset by 30% of the width on each side and pushed
                // down by 5% of the height: for 100x100 bounds that is (30, 35, 70, 75).
                matrix.setRectToRect(new RectF(0, 0, 32, 32),
                        new RectF(dx2, dx2 + dy2, width - dx2, (height - dx2) + dy2),
                    Matrix.ScaleToFit.FILL);
                // Replaces the viewport concat made earlier, keeping any transform the canvas
                // already had.
                canvas.restore();
                canvas.save();
                canvas.concat(matrix);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(defaultStrokeWidth);
                canvas.drawPath(trophy, paint);
            } else {

                int dx2 = Math.round(width * 0.30f);
                int dy2 = Math.round(height * 0.05f);
                // Same box as the outline trophy, but drawn inside the stretched viewport space,
                // since the matrix is not replaced here.
                trophyBlue.setBounds(dx2, dx2 + dy2, width - dx2, (height - dx2) + dy2);
                trophyBlue.draw(canvas);
            }
        }
        // Balances the save made before the first concat, or the one made for the outline trophy.
        canvas.restore();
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
