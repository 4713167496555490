package capture.app.me;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * CropLayerView is a custom View that draws a dark layer with a transparent
 * circle in its center, the same size as itself. The square around that circle
 * is available through {@link #getSmallestSquareContainingCircle()}.
 */
public class CropLayerView extends LinearLayout {

	public CropLayerView(Context context)
	{
		super(context);
	}

	public CropLayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CropLayerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CropLayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private Bitmap bitmap;
	private float radiusInPixels = 200;

	public void setRadiusInPixels(float radiusInPixels)
	{
		this.radiusInPixels = radiusInPixels;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (bitmap == null)
		{
			createWindowFrame(); // we are creating a black frame
		}
		// Drawn after super.dispatchDraw so the overlay covers the children rather than sitting
		// beneath them.
		canvas.drawBitmap(bitmap, 0, 0, null); // now we draw the bitmap to the canvas
	}

	/**
	 * Builds a full-size overlay once per layout: black at alpha 200 of 255, then a circle of
	 * radiusInPixels punched out at the center. SRC_OUT with a transparent source leaves the
	 * destination only where the source is absent, so the circle's pixels end up fully clear.
	 */
	protected void createWindowFrame()
	{
		bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas osCanvas = new Canvas(bitmap);
		RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setAlpha(200);
		osCanvas.drawRect(outerRectangle, paint);

		paint.setColor(Color.TRANSPARENT);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		osCanvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radiusInPixels, paint);
	}

	/**
	 * Matches the circle drawn in createWindowFrame, truncated to whole pixels. Example: a
	 * 1080x1920 view with radius 200 gives (340, 760, 740, 1160).
	 */
	public Rect getSmallestSquareContainingCircle()
	{
		int radius = (int) radiusInPixels;
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;

		return new Rect(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// A new size invalidates the cached overlay; dispatchDraw rebuilds it lazily at the
		// current width and height.
		bitmap = null;
	}

	@Override
	public boolean isInEditMode()
	{
		// Always reporting edit mode is kept as it stands; callers of isInEditMode on this view
		// get true at runtime too.
		return true;
	}
}
