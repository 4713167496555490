package no.zenvefen.android.safestorage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomPanImageView extends ImageView {

	private static final String TAG = "ZoomPanView";
	private Matrix mSavedMatrix = new Matrix();
	private Matrix mLastOkMatrix = new Matrix();
	private Matrix mStartMatrix;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	private float oldDist = 1f;
	private final static int DOUBLE_TAP_WAIT = 400; // Wait time between taps in
													// milliseconds
	private final static int DOUBLE_TAP_SCALE = 3; // Scale factor on double tap
	private final static int ZOOM_MAX_BOUND = 4096; // Ignore zoom beyond this

	public ZoomPanImageView(Context context) {
		super(context);
	}

	long downEventStamps[] = { 0, 1000 };

	public void cleanValues() {
		mode = NONE;
		mSavedMatrix = new Matrix();
		mStart = new PointF();
		mMid = new PointF();
		oldDist = 1f;
	}

	// Register the event time of a down click
	private void registerEvent(int action_event) {
		// Only a first finger going down while idle counts, so a second pointer in a pinch does
		// not shift the tap history.
		if (action_event == MotionEvent.ACTION_DOWN && mode == NONE) {
			downEventStamps[0] = downEventStamps[1];
			downEventStamps[1] = System.currentTimeMillis();
		}
	}

	private boolean doubletap(MotionEvent event) {
		// Compares against the previous down event, not the current one. The initial {0, 1000}
		// stamps make sure the first tap is never taken as a double tap.
		return System.currentTimeMillis() - downEventStamps[0] < DOUBLE_TAP_WAIT;
	}

	private boolean outOfLeftRightBounds(RectF newRect) {
		return (newRect.right < getWidth() || newRect.left > 0);
	}

	// Check if a rectangle is within the bounds (for zooming in or out)
	private boolean checkZoomRect(RectF newRect) {
		// Rejects zooms past 4096 px in either dimension, and zooms out where the image becomes
		// smaller than the view in both dimensions. Shrinking in just one dimension is allowed.
		if (newRect.right - newRect.left > ZOOM_MAX_BOUND
				|| newRect.bottom - newRect.top > ZOOM_MAX_BOUND)
			return false;
		else if (newRect.right - newRect.left < getWidth()
				&& newRect.bottom - newRect.top < getHeight())
			return false;

		return true;
	}

	// Based on two ranges and two bounds, return a scalar to move the ranges
	// inside the bounds.
	private float moveDiff(float min, float max, float minBound, float maxBound) {
		float diff = 0;
		// If the range is shorter than the bound, it is centred. For example, an image 200 tall at
		// top 50 in an 800 view gives (800-200)/2 - 50 = 250. Otherwise the nearer gap at an edge
		// is closed. minBound is never read, so the lower bound is assumed to be 0.
		if (max - min < maxBound) {
			float midBound = maxBound - (max - min);
			float midRect = midBound / 2;
			diff = midRect - min;
		} else if (max < maxBound) { // The far edge is inside the view, so align it with the bound
			diff = maxBound - max;
		} else if (min > 0) {
			diff = -min;
		}
		return diff;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Matrix currentMatrix = getImageMatrix();
		Matrix currentMatrixBackup = new Matrix(currentMatrix);
		// Captured on the first touch only, and kept through cleanValues, to serve as the unzoomed
		// reference for double taps.
		if (mStartMatrix == null) // First time zoompan has been used since
									// imageview was created
			mStartMatrix = new Matrix(currentMatrix);

		int action_event = event.getAction() & MotionEvent.ACTION_MASK;
		registerEvent(action_event);

		// Handle touch events here...
		switch (action_event) {
		case MotionEvent.ACTION_DOWN:
			mSavedMatrix.set(currentMatrix);
			mStart.set(event.getX(), event.getY());
			Log.d(TAG, "mode=DRAG");
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// For calculation of current zoom level.
			oldDist = spacing(event);
			Log.d(TAG, "oldDist=" + oldDist);

			// In ZOOM mode, the original matrix must be saved.
			if (oldDist > 10f) {
				mSavedMatrix.set(currentMatrix);
				midPoint(mMid, event);
				mode = ZOOM;
				Log.d(TAG, "mode=ZOOM");
			}
			return false;
		// Re-centres the last accepted matrix after a pinch. There is no break here, on purpose:
		// control falls through into ACTION_UP, which ends the gesture and applies mLastOkMatrix.
		case MotionEvent.ACTION_POINTER_UP: 

			// Move the image back inside the view after zooming
			Log.i(TAG, "Clean up after zoom");
			Drawable finalDrawable = getDrawable();
			if (finalDrawable != null) {
				RectF wrongos = new RectF(finalDrawable.copyBounds());
				mLastOkMatrix.mapRect(wrongos);

				float diffY = moveDiff(wrongos.top, wrongos.bottom, 0,
						getHeight());
				float diffX = moveDiff(wrongos.left, wrongos.right, 0,
						getWidth());

				mLastOkMatrix.postTranslate(diffX, diffY);
			}
		case MotionEvent.ACTION_UP:
			mode = NONE;
			Log.d(TAG, "mode=NONE");
			Log.d(TAG, "new matrix is " + currentMatrix.toShortString());

			if (doubletap(event)) {
				// Zoom in only if the image is at its starting position
				if (mStartMatrix.equals(currentMatrix)) {
					Log.d(TAG, "Double tap zoom in");
					if (getDrawable() != null) {
						currentMatrix.postScale(DOUBLE_TAP_SCALE,
								DOUBLE_TAP_SCALE, event.getRawX(),
								event.getRawY());
						mLastOkMatrix.set(currentMatrix);
					}
				} else {
					Log.d(TAG, "Double tap zoom out");
					mLastOkMatrix = new Matrix(mStartMatrix);
				}
			}
			// Some gestures leave the imageview in an improper state, so
			// restore the last good matrix.
			Log.i(TAG, "Setting matrix to last ok"
					+ mLastOkMatrix.toShortString());
			// Whatever happened during moves, the view always ends a gesture showing
			// mLastOkMatrix, so rejected zoom steps leave no trace.
			setImageMatrix(mLastOkMatrix); 
			invalidate();

			break;
		case MotionEvent.ACTION_MOVE:
			/*
			 * Logic
			 * Both DRAG and ZOOM moves needs to be restricted so it doesn't
			 * just disappear. DRAG is clamped vertically and denied when out
			 * of horizontal bounds. ZOOM is denied beyond the zoom bounds.
			 */
			if (mode == DRAG) { // Drag logic
				Drawable d = getDrawable();
				if (d == null)
					return false;

				RectF before = new RectF(d.getBounds());
				RectF after = new RectF();

				currentMatrix.set(mSavedMatrix);

				currentMatrix.mapRect(after, before);
				float y = event.getY() - mStart.y;
				// The vertical offset is clamped to between -after.top and height-after.bottom, so
				// neither image edge can pass inside the view.
				if (after.bottom - after.top <= getHeight())
					y = 0; // Image fits vertically, so don't move it vertically
				else {
					// This scalar is to make sure we are within the vertical bounds
					// Otherwise the image might disappear entirely.
					float ymax = -after.top;
					float ymin = getHeight() - after.bottom;

					if (y < ymin)
						y = ymin;
					else if (y > ymax)
						y = ymax;
				}

				currentMatrix.postTranslate(event.getX() - mStart.x, y);
				currentMatrix.mapRect(after, before);
				Log.d(TAG, after.toString());
				// Horizontal drags are not clamped but rejected outright: the previous matrix is
				// restored whenever an edge would come inside the view.
				if (outOfLeftRightBounds(after)) {
					// Keep the old matrix and return false
					setImageMatrix(currentMatrixBackup); 
					invalidate();
					Log.d(TAG, "DRAG denied");
					return false;
				}
				mLastOkMatrix.set(currentMatrix);
				Log.d(TAG, "Setting lastOkmatrix to "
						+ currentMatrix.toShortString());

			} else if (mode == ZOOM) { // Zoom logic
				float newDist = spacing(event);
				Log.d(TAG, "newDist=" + newDist);
				if (newDist > 10f) {

					Drawable d = getDrawable();
					if (d == null)
						return false;
					RectF before = new RectF(d.getBounds());
					// Reset matrix
					currentMatrix.set(mSavedMatrix);
					// Scale image
					float scale = (newDist / oldDist);
					currentMatrix.postScale(scale, scale, mMid.x, mMid.y); 

					currentMatrix.mapRect(before);

					Log.d(TAG, "After transform " + before.toString());

					if (!checkZoomRect(before)) {
						Log.d(TAG, "ZOOM denied");
					} else {
						Log.i(TAG, "Setting lastOkmatrix to "
								+ currentMatrix.toShortString());
						mLastOkMatrix.set(currentMatrix);
						setScaleType(ScaleType.MATRIX);
					}
				}
			} else if (mode == NONE) {
				return false;
			}
			Log.d(TAG, "Changing imageview (mode = " + mode + ")");

			setImageMatrix(currentMatrix);
			invalidate();
			return true; // indicate event was handled
		}

		return false;
	}

	// Determine the space between the first two fingers
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
