/*
 * Gallery view that moves one photo per fling instead of scrolling freely, and reports confirmed
 * single taps to a registered OnTapListener. Touch events go first to the selected photo's view,
 * and reach the gallery only if that view does not consume them. The last event seen is kept so
 * that a long press is honoured only while the finger has not moved sideways.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/** 
 * Notifies the tap listener when a photo is tapped (single tap).
 * Selects next/previous photo when the user scrolls left/right.
 */
public class OneStopGallery extends Gallery implements GestureDetector.OnDoubleTapListener {
	private static final String TAG = "OneStopGallery";
	
	private MotionEvent mLastMotionEvent;
	private OnTapListener mTapListener;
	
	public static abstract class OnTapListener {
		public abstract void onTap();		
	}
	public OneStopGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTapListener(OnTapListener listener) {
		mTapListener = listener;
	}
	
	/**
	 * True when the finger ended to the right of where it started, which onFling maps to the
	 * previous item.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		if (e1 == null || e2 == null) return false;
		
		Log.d(TAG,"velocityX = "+velocityX);
		
		// Replaying the fling as a d-pad key press makes the gallery step exactly one item,
		// whatever the velocity.
		onKeyDown(isScrollingLeft(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);

		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean toReturn = false;
		
		if (event == null) return false;
		
		mLastMotionEvent = event;
			
		View selectedView = getSelectedView();
		if (selectedView != null && selectedView.onTouchEvent(event)) {
			toReturn = true;
		} else {
			toReturn = super.onTouchEvent(event);
		}
	
		return toReturn;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		Log.d(TAG,"onLongPress: ("+e.getX()+", "+e.getY()+") ("+mLastMotionEvent.getX()+", "+mLastMotionEvent.getY()+")");
		
		// Any horizontal change between the press and the most recent touch event drops the long
		// press.
		if (e.getX() != mLastMotionEvent.getX())
			return;
		
		super.onLongPress(e);
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (mTapListener != null) {
			mTapListener.onTap();
			return true;
		}
		
		return false;
	}
}
