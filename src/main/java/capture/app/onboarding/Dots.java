/*
 * Draws a row of three anti-aliased circles centred in the view and tints each one by how far it
 * is from a fractional active position. init loads the colours and sizes from resources. onLayout
 * places the dots when the bounds change, and onDraw reads those positions, so drawing relies on a
 * layout pass having run first. setActivePosition stores a new position and requests a redraw.
 */
package capture.app.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.util.MathUtil;

public class Dots extends View {

    int activeColor;
    int inactiveColor;

    Paint dotPaint;
    float dotDeltaX;
    float dotRadius;
    float dotY;

    float[] dotX;
    private float activePosition;

    public Dots(Context context) {
        super(context);

        init();
    }

    public Dots(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public Dots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public Dots(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        activeColor = ContextCompat.getColor(getContext(), R.color.CaptureBlue500);
        inactiveColor = ContextCompat.getColor(getContext(), R.color.CaptureGrey300);

        // The diameter resource is halved to get the radius, and dotDeltaX is the distance from
        // one dot's centre to the next.
        dotRadius = getResources().getDimensionPixelSize(R.dimen.tutorial_pager_dot_diameter)  / 2f;
        dotDeltaX = getResources().getDimensionPixelSize(R.dimen.tutorial_pager_dot_delta_x);

        dotPaint = new Paint();
        dotPaint.setColor(inactiveColor);
        dotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        dotX = new float[3];
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {

            dotY = (b - t) * 0.5f;

            float centerX = (r - l) * 0.5f;
            // centerDot is the middle index, which is 1 for three dots, so the dots sit evenly
            // around centerX; with width 300 and spacing 20 they land at 130, 150 and 170.
            float centerDot = (dotX.length - 1) * 0.5f;

            for (int i = 0; i < dotX.length; i++) {
                dotX[i] = centerX + (i - centerDot) * dotDeltaX;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < dotX.length; i++) {
            // This is the dot's distance from the active position, used as the blend factor
            // between the two colours; for example, activePosition 0.5 gives factors 0.5, 0.5 and
            // 1.5. The one shared paint is recoloured before each circle is drawn.
            float colorFactor = Math.abs(activePosition - i);
            dotPaint.setColor(ViewUtil.interpolateColor(colorFactor, activeColor, inactiveColor));
            canvas.drawCircle(dotX[i], dotY, dotRadius, dotPaint);
        }
    }

    public void setActivePosition(float activePosition) {
        // The redraw is skipped when MathUtil.equals reports the value unchanged.
        if (MathUtil.equals(this.activePosition, activePosition)) {
            return;
        }
        this.activePosition = activePosition;
        this.invalidate();
    }
}
