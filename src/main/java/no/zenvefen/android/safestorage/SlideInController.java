/*
 * Slides a panel in from the left or right on a horizontal fling, and out again on the opposite
 * fling or on a touch. The owner forwards touch events through onDispatchedTouchEvent to a
 * GestureDetector, whose onFling chooses between openView and closeView. Opening makes the show
 * view visible and translates the slide view in over 300 ms. Closing translates it out and hides
 * the show view only when that animation ends, through this class's animation listener.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlideInController implements GestureDetector.OnGestureListener, View.OnTouchListener, Animation.AnimationListener {
	private static final String TAG = "SlideInController";

    private Context mContext;
    private GestureDetector mDetector;
    
    static final int CLOSE = 2;
    static final int OPEN = 1;
    // 0 slides the view in from the left, 1 from the right
    private int mSlideDirection = 0;

    private boolean mIsOpen = false;
    
    /**
     * Thresholds in pixels, from the dp constants times screen density: at density 2 a fling needs
     * more than 1200 px/s and more than 120 px of horizontal distance.
     */
    int mVelocityThreshold = 0;
    static final int VELOCITY_THRESHOLD = 600;
    int mDistanceThreshold = 0;
    static final int DISTANCE_THRESHOLD = 60;

    
    private View mShowView;
    private View mSlideView;
    private boolean mBlockTouchEvents;
    private SlideOpenListener mSlideOpenListener;

    /**
     * The show view starts hidden and gets this controller as its touch listener.
     */
    public SlideInController(Context context, View showView, View slideView, int slideDirection, boolean blockTouchEvents) {
        mContext = context;

        mDetector = new GestureDetector(mContext, this);
        
        mSlideDirection = slideDirection;
        
        mShowView = showView;
        mSlideView = slideView;
        mBlockTouchEvents = blockTouchEvents;
        
        showView.setVisibility(View.INVISIBLE);
        showView.setOnTouchListener(this);

        final float density = context.getResources().getDisplayMetrics().density;
        
        Log.v(TAG, "Device density is " + density);

        mVelocityThreshold = (int) (VELOCITY_THRESHOLD * density);
        Log.v(TAG, "mVelocityThreshold is " + mVelocityThreshold);

        mDistanceThreshold = (int) (DISTANCE_THRESHOLD * density);
        Log.v(TAG, "mDistanceThreshold is " + mDistanceThreshold);  
    }

    public boolean onDispatchedTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    public boolean onDown(MotionEvent p1) {
        return false;
    }

    /**
     * A running animation counts as open, so a panel still sliding out is treated as open until
     * its close animation ends.
     */
    public boolean isOpen() {
        return mIsOpen || (mSlideView.getAnimation()!=null && !mSlideView.getAnimation().hasEnded());
    }
    
	private int getSlideWidth() {
		return mSlideView.getMeasuredWidth();
	}
	
	private int getSlideDuration() {
		return 300;
	}

	public void setSlideOpenListener(SlideOpenListener l) {
		mSlideOpenListener = l;
	}
	
    public void openView() {
		if (!mIsOpen) {
			if (mSlideOpenListener!=null) mSlideOpenListener.slideOpened();
			mIsOpen = true;
			mShowView.setVisibility(View.VISIBLE);
			
			mSlideView.clearAnimation();
			float x;
			// The animation starts one panel width off screen, on the side chosen by
			// mSlideDirection, and ends at rest. It uses the measured width, so the panel has to
			// have been measured first.
			if (mSlideDirection==0) {
				x = - getSlideWidth();
			} else {
				x = getSlideWidth();
			}
			
			Animation anim = new TranslateAnimation(x, 0, 0, 0);
			anim.setDuration(getSlideDuration());
			mSlideView.startAnimation(anim);
		}
    	
    }

    public void closeView() {
		if (mIsOpen) {
			mIsOpen = false;
			
			float x;
			mSlideView.clearAnimation();
			if (mSlideDirection==0) {
				x = - getSlideWidth();
			} else {
				x = getSlideWidth();
			}
			
			// Moves the panel back to the off-screen side; the listener set here hides the show
			// view in onAnimationEnd.
			Animation anim = new TranslateAnimation(0, x, 0, 0);
			anim.setDuration(getSlideDuration());
			
			mSlideView.startAnimation(anim);
			anim.setAnimationListener(this);
		}
    }


    /**
     * Accepts only a fast, nearly horizontal fling. The angle from the start point is atan(dy/dx)
     * in degrees, taken as absolute, and more than 20 degrees rejects the fling. For dx 100 and dy
     * 30 the angle is about 16.7, so the fling passes; dy 50 gives about 26.6 and fails. A zero dx
     * leaves the angle at 0.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

    	Log.d(TAG, "---onFling---" + velocityX + " " + velocityY);
        boolean ret = false;

        if (e1 != null && e2 != null) {

            final float diffX = e2.getX() - e1.getX();
            final float diffY = e2.getY() - e1.getY();
               
            double slideDegree = 0;
            
            if (diffX!=0) {
            	double rads = Math.atan(diffY/diffX);
                slideDegree = (rads / Math.PI) * 180;
                
                // Correct the degrees
                if (slideDegree > 90) { 
                	slideDegree -= 180; 
                } else if (slideDegree < -90) { 
                	slideDegree += 180; 
                }

                slideDegree =  Math.abs(slideDegree);
            }

            int slide = 0;
            
            // For a panel on the right, a fast leftward fling opens it, and a fast rightward fling
            // travelling more than the distance threshold closes it; a panel on the left mirrors
            // this.
            if (mSlideDirection == 1) {
            	if (velocityX < -mVelocityThreshold && diffX<mDistanceThreshold) {
            		slide = OPEN;
            	} else if (velocityX > mVelocityThreshold && diffX>mDistanceThreshold){
            		slide = CLOSE;
            	}
            } else if (mSlideDirection == 0){
            	if (velocityX < -mVelocityThreshold && diffX<mDistanceThreshold) {
            		slide = CLOSE;
            	} else if (velocityX > mVelocityThreshold && diffX>mDistanceThreshold){
            		slide = OPEN;
            	}
            }
    		if (slide!=0) {
        		Log.d(TAG, "slide degrees " + slideDegree);
    			if (slideDegree > 20) {
    				slide = 0; 
            	}
    		}
    		
    		Log.d(TAG, "slide = " + (slide==OPEN?"OPEN":"CLOSE"));
    		// Only a fling that actually changes the state is consumed.
    		if (isOpen()) {
    			if (slide==CLOSE) {
    				closeView();
    				ret = true;
    			}
    		} else {
    			if (slide==OPEN) {
    				openView();
    				ret = true;
    			}
    		}
    	
        }
        
        return ret;
    }

	public void onLongPress(MotionEvent arg0) {
	}

	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * With blocking on, a touch on the show view while the panel is open closes it. The return
	 * re-reads isOpen: closeView has just started the out animation, which still counts as open,
	 * so this touch is consumed too.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Close the sliding view
		if (mBlockTouchEvents && isOpen()) {
			closeView();
		}
		// Swallow the event
		return mBlockTouchEvents && isOpen();
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Only closeView installs this listener. The mIsOpen check keeps the show view visible if the
	 * panel was reopened in the meantime.
	 */
	public void onAnimationEnd(Animation animation) {
		if (!mIsOpen) mShowView.setVisibility(View.INVISIBLE);
	}

	public void onAnimationRepeat(Animation animation) {		
	}
}
