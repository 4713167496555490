/*
 * An image view for user avatars, which also produces circular avatar bitmaps sized to its own
 * layout parameters. setUserIconImage swaps the image while relayout requests are blocked.
 * createViewAdaptedImageFactory takes the current width and height from the layout parameters. It
 * hands them to a factory that draws a cropped photo, an initials badge or an overflow-count badge
 * at that size.
 */
package capture.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import capture.app.R;
import capture.app.libimpl.AndroidImage;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.views.misc.UserIconView;

public class UserIcon extends AppCompatImageView implements UserIconView {

	/**
	 * Set only during setUserIconImage, so requestLayout calls made while the image changes are
	 * ignored.
	 */
	private boolean suppressLayout;

	public UserIcon(Context context) {
		super(context);
	}

	public UserIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserIcon(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void requestLayout() {
		if (!suppressLayout) {
			super.requestLayout();
		}
	}

	@Override
	public void setUserIconImage(Image image) {
		// The finally block clears the flag even if setting the image throws, so later layout
		// requests are not lost.
		suppressLayout = true;
		try {
			ViewUtil.setImage(this, image);
		} finally {
			suppressLayout = false;
		}
	}

	@Override
	public ImageFactory createViewAdaptedImageFactory() {
		// The width and height are given straight to Bitmap.createBitmap, so they must be fixed
		// positive pixel sizes, not MATCH_PARENT or WRAP_CONTENT.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		return new ImageFactoryImpl(getContext(), getResources(), layoutParams.width, layoutParams.height);
	}

	@Override
	public void setUserIconContentDescription(String contentDescription) {
		setContentDescription(contentDescription);
	}

	/**
	 * Draws into a new ARGB_8888 bitmap of the size captured at creation. The circle radius comes
	 * from the width alone, so a non-square size gives a circle sized by the width.
	 */
	private static class ImageFactoryImpl implements ImageFactory {

		private final Context context;
		private final Resources resources;
		private final int width;
		private final int height;

		ImageFactoryImpl(Context context, Resources resources, int width, int height) {
			this.context = context;
			this.resources = resources;
			this.width = width;
			this.height = height;
		}

		@Nullable
		@Override
		public Image createCircularProfileImage(Image sourceImage) {
			if (sourceImage == null) {
				return null;
			}

			// The Image must wrap an android Bitmap for this cast to succeed.
			android.graphics.Bitmap sourceBitmap = (android.graphics.Bitmap) sourceImage.getNativeObject();
			android.graphics.Bitmap destination = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
			android.graphics.Canvas destinationCanvas = new android.graphics.Canvas(destination);
			destinationCanvas.drawARGB(0, 0, 0, 0);

			final android.graphics.Paint paint = new android.graphics.Paint();

			final android.graphics.Rect originalRect = new android.graphics.Rect(0, 0, sourceImage.getWidth(), sourceImage.getHeight());
			final android.graphics.Rect destinationRect = new android.graphics.Rect(0, 0, width, height);

			paint.setAntiAlias(true);
			destinationCanvas.drawARGB(0, 0, 0, 0);

			paint.setColor(Color.BLACK);

			// The black circle acts only as a mask; its colour does not show in the result.
			destinationCanvas.drawCircle(width / 2.0f, height / 2.0f, width / 2.0f, paint);

			// SRC_IN keeps source pixels only where the circle is already opaque, which crops the
			// photo to a circle.
			paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
			// The whole source is scaled into the whole destination, so a non-square photo is
			// stretched rather than cropped.
			destinationCanvas.drawBitmap(sourceBitmap, originalRect, destinationRect, paint);

			return new AndroidImage(destination);
		}

		@Nullable
		@Override
		public Image createCircularInitialsImage(String initials, String colorstring) {
			float iconSize = resources.getDimensionPixelSize(R.dimen.user_icon_width);
			// The font and stroke sizes are given for the standard icon width, so they scale with
			// this size. With a dimension of 40px and a width of 80, the scale is 2, and a 2px
			// stroke becomes 4px.
			float scaleFactor = width / iconSize;
			float strokeWidth = resources.getDimensionPixelSize(R.dimen.user_icon_stroke_width) * scaleFactor;
			float textSize = resources.getDimensionPixelSize(R.dimen.user_icon_initials_font_size) * scaleFactor;
			// The stroke is centred on the path, so half its width lies outside the radius. With a
			// width of 80 and a stroke of 4, the radius is 38 and the outer edge reaches exactly
			// 40.
			float radius = (width - strokeWidth) / 2;
			int color = ViewUtil.getColorFromString(colorstring);

			android.graphics.Bitmap destination = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
			android.graphics.Canvas destinationCanvas = new android.graphics.Canvas(destination);
			destinationCanvas.drawARGB(0, 0, 0, 0);

			android.graphics.Paint paint = new android.graphics.Paint();
			paint.setAntiAlias(true);
			paint.setStyle(android.graphics.Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			// A white fill is drawn first and the coloured ring after it, so the ring sits on top
			// of the fill's edge.
			destinationCanvas.drawCircle(width / 2f, height / 2f, radius, paint);

			paint.setStyle(android.graphics.Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(color);
			destinationCanvas.drawCircle(width / 2f, height / 2f, radius, paint);

			android.graphics.Paint textPaint = new android.graphics.Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(textSize);
			textPaint.setColor(color);

			android.graphics.Rect textBounds = new android.graphics.Rect();
			textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
			// The text bounds are measured from the baseline origin, so subtracting their exact
			// centre from the bitmap centre centres the glyphs visually.
			float x = width / 2f - textBounds.exactCenterX();
			float y = height / 2f - textBounds.exactCenterY();
			destinationCanvas.drawText(initials, x, y, textPaint);

			return new AndroidImage(destination);
		}

		@Nullable
		@Override
		public Image createCircularOverflowCountImage(String overflowCountStringRep) {
			float iconSize = resources.getDimensionPixelSize(R.dimen.user_icon_width);
			float scaleFactor = width / iconSize;
			float textSize = resources.getDimensionPixelSize(R.dimen.user_icon_overflow_count_font_size) * scaleFactor;

			android.graphics.Bitmap destination = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
			android.graphics.Canvas destinationCanvas = new android.graphics.Canvas(destination);
			destinationCanvas.drawARGB(0, 0, 0, 0);

			android.graphics.Paint paint = new android.graphics.Paint();
			paint.setAntiAlias(true);
			paint.setColor(ContextCompat.getColor(context, R.color.CaptureGrey900Transparent50));
			paint.setStyle(android.graphics.Paint.Style.FILL);
			// Inset by one pixel so the anti-aliased edge is not clipped by the bitmap border.
			destinationCanvas.drawCircle(width / 2f, height / 2f, width / 2f - 1f, paint);

			android.graphics.Paint textPaint = new android.graphics.Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(textSize);
			textPaint.setColor(Color.WHITE);

			android.graphics.Rect textBounds = new android.graphics.Rect();
			textPaint.getTextBounds(overflowCountStringRep, 0, overflowCountStringRep.length(), textBounds);
			float x = width / 2f - textBounds.exactCenterX();
			float y = height / 2f - textBounds.exactCenterY();
			destinationCanvas.drawText(overflowCountStringRep, x, y, textPaint);

			return new AndroidImage(destination);
		}
	}
}
