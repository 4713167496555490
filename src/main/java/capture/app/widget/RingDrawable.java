/*
 * Draws an endlessly looping ring animation. Each draw turns the elapsed time into a fraction of
 * the cycle. It grows an outer circle, then an inner circle that the even-odd fill cuts out, and
 * fades the alpha. It then invalidates itself so the next frame follows. The two animation types
 * differ only in cycle length and timing constants.
 */
package capture.app.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;

import capture.lib.util.MathUtil;

public class RingDrawable extends Drawable {

	public enum AnimationType {
		LogoutAnimation,
		CloudAnimation
	}

	private int intrinsicWidth = 100, intrinsicHeight = 100;
	private final long totalAnimationTime;
	private long startAnimTime;
	private final float alphaCutOff;
	private final float innerProgressLimitConstant, alphaCorrection;
	private Path ringPath = new Path();
	private AccelerateDecelerateInterpolator easeInEaseOut = new AccelerateDecelerateInterpolator();

	private Paint paint = new Paint();


	public RingDrawable(AnimationType type) {

		switch (type) {
		case LogoutAnimation:
			// Cycle length in milliseconds of uptime, as measured by getAnimTime.
			totalAnimationTime = 1100; // larger = slower
			alphaCutOff = 0.55f;
			alphaCorrection = 0f;
			innerProgressLimitConstant = 0.80f;
			break;
		case CloudAnimation:
			totalAnimationTime = 1750;
			// A cutoff of -1 gives a fade slope of 1/(1-(-1)) = 0.5.
			alphaCutOff = -1f;
			alphaCorrection = 0.15f;
			innerProgressLimitConstant = 1.2f;
			break;
		default:
			throw new RuntimeException("Unknown drawable ring animation type!");
		}

		paint.setColor(0xfffafafa);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		// With even-odd filling, the inner circle punches a hole in the outer one, leaving a ring.
		ringPath.setFillType(Path.FillType.EVEN_ODD);
	}

	@Override
	public void draw(Canvas canvas) {

		// Geometry is laid out in 100x100 intrinsic units and scaled uniformly by the bounds'
		// height only.
		float scale = (float) getBounds().height() / intrinsicHeight;
		canvas.save();
		canvas.scale(scale, scale);
		// Stays within 0 to 1 because getAnimTime wraps once the cycle length is passed.
		float animPerc = (float) getAnimTime() / totalAnimationTime;


		ringPath.reset();
		float outerRadPerc = getOuterProgress(animPerc);
		ringPath.addCircle(intrinsicWidth * 0.5f, intrinsicHeight * 0.5f, intrinsicWidth * 0.49f * outerRadPerc, Path.Direction.CW);

		float innerRadPerc = getInnerProgress(animPerc);
		ringPath.addCircle(intrinsicWidth * 0.5f, intrinsicHeight * 0.5f, intrinsicWidth * 0.47f * innerRadPerc, Path.Direction.CW);


		int alpha = getAlpha(animPerc);
		paint.setAlpha(alpha);
		canvas.drawPath(ringPath, paint);
		canvas.restore();

		Callback callback = getCallback();
		if (callback != null) {
			// Invalidating from inside draw schedules the next frame, which keeps the animation
			// running.
			callback.invalidateDrawable(this);
		}
	}

	private float getOuterProgress(float animPerc) {
		// The outer circle reaches full size at animPerc 1/1.8, about 0.56.
		float outerAnimPerc = MathUtil.clamp((animPerc * 1.8f), 0f, 1f);
		return easeInEaseOut.getInterpolation(outerAnimPerc);
	}

	private float getInnerProgress(float animPerc) {
		// For LogoutAnimation the inner circle starts at 0.8/1.8 ≈ 0.44 and fills at 1.0. For
		// CloudAnimation it starts at ≈ 0.67 and only reaches 0.6 of its size at the end of the
		// cycle.
		float innerAnimPerc = MathUtil.clamp((animPerc * 1.8f) - innerProgressLimitConstant, 0f, 1f);
		return easeInEaseOut.getInterpolation(innerAnimPerc);
	}

	private int getAlpha(float animPerc) {


		float yDecAend
			= 1f / (1f - alphaCutOff);
		// Linear fade of 255*((1-animPerc)/(1-alphaCutOff) - alphaCorrection). For LogoutAnimation
		// it stays fully opaque until 0.55, then hits 0 at 1. For CloudAnimation it starts at
		// alpha 89 and hits 0 at 0.7.
		float fadeControl
			= yDecAend * -animPerc
			+ yDecAend
			- alphaCorrection;

		return MathUtil.clamp((int) (fadeControl * 255f), 0, 255);

	}

	private long getAnimTime() {

		long now = SystemClock.uptimeMillis();
		long timeSinceStart = now - startAnimTime;

		// Since startAnimTime starts at 0, the first draw normally restarts the cycle. An
		// overshoot restarts at 0 rather than carrying the remainder.
		if (timeSinceStart > totalAnimationTime) {
			startAnimTime = now;
			return 0;
		}
		return timeSinceStart;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public void setAlpha(int i) {

	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {

	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
