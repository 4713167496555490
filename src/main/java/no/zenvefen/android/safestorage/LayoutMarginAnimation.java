package no.zenvefen.android.safestorage;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Visibility animation that increases or decreases a margin of the
 * animated view, depending on whether it is opening or closing.
 * 
 */
public class LayoutMarginAnimation extends Animation implements Animation.AnimationListener {
	/**
	 * The direction constants and the type constants share the values 0 and 1. setMargin compares
	 * the animation type against TOP_TO_BOTTOM/BOTTOM_TO_TOP, so PUSH acts as 0 and UNCOVER as 1.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "LayoutMarginAnimation";
	public static final int TOP_TO_BOTTOM = 0;
	public static final int BOTTOM_TO_TOP = 1;
	public static final int RIGHT_TO_LEFT = 2;
	public static final int LEFT_TO_RIGHT = 3;
	public static final int PUSH = 0;
	public static final int UNCOVER = 1;

	/** View to animate */
	private View mAnimatedView;

	/** Layout parameters for the view */
	private LinearLayout.LayoutParams mViewLayoutParams;

	/** Margin at the start of the animation */
	private int mMarginStart;

	/** Margin at the end of the animation */
	private int mMarginEnd;

	/** Is this a show or hide animation */
	private boolean mOpen;

	/** Hint in case of view bounds not known at construction */
	private int mNewMarginBound = 0;

	/** Opening direction */
	private int mOpenDirection;

	private int mAnimationType;

	/**
	 * Constructor
	 * 
	 * @param view
	 *            The view to animate.
	 * @param duration
	 *            The duration in mills of the animation.
	 * @param open
	 *            If true the animation opens else it closes.
	 */
	public LayoutMarginAnimation(View view, int duration, boolean open,
			int openDirection, int animationType) {
		// Set duration
		setDuration(duration);

		// Save view reference
		mAnimatedView = view;

		// Get layout parameters
		mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

		// Set open indicator
		mOpen = open;

		// Get display
		WindowManager wm = (WindowManager) view.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		// The screen size is only a first estimate of the distance to travel. setMarginBound
		// replaces it with the view's real size once the view is laid out.
		Display display = wm.getDefaultDisplay();

		// Set the view bounds
		if (openDirection == TOP_TO_BOTTOM || openDirection == BOTTOM_TO_TOP)
			setMarginHint(display.getHeight());
		else
			setMarginHint(display.getWidth());

		// Set opening direction
		mOpenDirection = openDirection;
		mAnimationType = animationType;

		// The view is shown at its starting margin before animating, so an opening view begins
		// fully off-screen, e.g. topMargin -800 on an 800px-tall display.
		setMarginBound();
		setMargin(mMarginStart);

		view.setVisibility(View.VISIBLE);
		setAnimationListener(this);
	}

	/**
	 * Method for setting the view bounds when the view is not yet drawn
	 * 
	 * @param margin
	 */
	public void setMarginHint(int margin) {
		// Opening slides from -margin to 0; closing slides from 0 to -margin.
		if (mOpen) {
			mMarginStart = -margin;
			mMarginEnd = 0;
		} else {
			mMarginStart = 0;
			mMarginEnd = -margin;
		}
	}

	/**
	 * Static method for retrieving an expanding animation.
	 * 
	 * @param view
	 *            The view to animate.
	 * @param duration
	 *            The duration in mills of the animation
	 * @return The animation.
	 */
	public static LayoutMarginAnimation getOpenAnimation(View view,
			int duration, int openDirection, int animationType) {
		return new LayoutMarginAnimation(view, duration, true, openDirection,
				animationType);
	}

	/**
	 * Static method for retrieving an contracting animation.
	 * 
	 * @param view
	 *            The view to animate.
	 * @param duration
	 *            The duration in mills of the animation
	 * @return The animation.
	 */
	public static LayoutMarginAnimation getCloseAnimation(View view,
			int duration, int openDirection, int animationType) {
		return new LayoutMarginAnimation(view, duration, false, openDirection,
				animationType);
	}

	/**
	 * Lazy method for setting the appropriate margins for the bounds of the
	 * animation. Nothing will happen if the margins has already been set, or
	 * the view bounds are not yet known. In this case the animation starting
	 * bound was set in the constructor.
	 */
	private void setMarginBound() {
		// Just in case...
		if (mNewMarginBound == 0) {
			// Get margins
			if (mOpenDirection == TOP_TO_BOTTOM
					|| mOpenDirection == BOTTOM_TO_TOP)
				mNewMarginBound = mAnimatedView.getHeight();
			else
				mNewMarginBound = mAnimatedView.getWidth();

			// A size of 0 means the view is not laid out yet. The hint stays in place and the
			// check is repeated on every frame until a size is known.
			if (mNewMarginBound != 0) {
				// Take margins into account on the side opposite of the view
				// opening direction
				if (mOpen) {
					// Only the off-screen end is replaced; the 0 end stays fixed.
					mMarginStart = -mNewMarginBound;
				} else {
					mMarginEnd = -mNewMarginBound;
				}
				Log.i(TAG, "New margin is " + mNewMarginBound);
			}
		}
	}

	/**
	 * Helper method for setting the appropriate margins.
	 * 
	 * @param newMargin
	 *            The value of the margin
	 */
	private void setMargin(int newMargin) {
		// The margin that moves depends on both the type and the direction. Combinations not
		// listed here change no margin but still request a layout.
		if ((mAnimationType == TOP_TO_BOTTOM && mOpenDirection == TOP_TO_BOTTOM) ||
				(mAnimationType == BOTTOM_TO_TOP && mOpenDirection == BOTTOM_TO_TOP)) {
			mViewLayoutParams.topMargin = newMargin;
		} else if ((mAnimationType == BOTTOM_TO_TOP && mOpenDirection == TOP_TO_BOTTOM) ||
				(mAnimationType == TOP_TO_BOTTOM && mOpenDirection == BOTTOM_TO_TOP)) { 
			mViewLayoutParams.bottomMargin = newMargin;
		} else if ((mAnimationType == TOP_TO_BOTTOM && mOpenDirection == LEFT_TO_RIGHT) ||
				(mAnimationType == BOTTOM_TO_TOP && mOpenDirection == RIGHT_TO_LEFT)) { 
			mViewLayoutParams.leftMargin = newMargin;
		} else if ((mAnimationType == BOTTOM_TO_TOP && mOpenDirection == LEFT_TO_RIGHT) ||
				(mAnimationType == TOP_TO_BOTTOM && mOpenDirection == RIGHT_TO_LEFT)) { 
			mViewLayoutParams.rightMargin = newMargin;
		}
		mAnimatedView.requestLayout();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		setMarginBound();
		// Linear interpolation, e.g. start -300, end 0, time 0.5 gives -150. The int cast
		// truncates toward zero.
		int value = mMarginStart
				+ (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
		setMargin(value);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	/**
	 * Sets the exact end margin, since the last frame may stop short. A negative end means the
	 * view closed, so it is removed from layout.
	 */
	public void onAnimationEnd(Animation arg0) {
		// Fix the margins
		setMargin(mMarginEnd);

		if (mMarginEnd < 0) {
			mAnimatedView.setVisibility(View.GONE);
			Log.i(TAG, "Animated to GONE");
		} else {
			Log.i(TAG, "Remain visible");
		}
	}

	public void onAnimationRepeat(Animation arg0) {
	}

	public void onAnimationStart(Animation arg0) {
	}
}
