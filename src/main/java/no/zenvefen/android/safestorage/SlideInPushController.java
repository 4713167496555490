package no.zenvefen.android.safestorage;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlideInPushController implements GestureDetector.OnGestureListener, View.OnTouchListener
{

    private static final String TAG = "SlideInPushController";
    // Slide actions detected from a fling
    /**
     * The fling should open the view
     */
    static final int                  OPEN                  = 1;
    /**
     * The fling should close the view
     */
    static final int                  CLOSE                 = 2;
    /**
     * Minimum velocity the drawer must be slid (in dp per second) for it to be considered a swipe.
     */
    static final int                  VELOCITY_THRESHOLD    = 600;  // dp / s
    /**
     * Minimum distance the drawer must be slid (in dp) for it to be considered a swipe.
     */
    static final int                  DISTANCE_THRESHOLD    = 60;   // dp


    private GestureDetector           mDetector;
    // Direction of animation
    private int                       mSlideDirection       = 0;

    private boolean                   mIsOpen               = false;

    // View to be translated on the screen
    private View                      mShowView;
    private View                      mSlideView;
    private Context                   mContext;
    private View                      mBlockerView;
    private SlideOpenListener         mSlideOpenListener;

    int                               mVelocityThreshold    = 0;
    int                               mDistanceThreshold    = 0;


    public SlideInPushController(Context context, View showView, View slideView, ViewGroup blockView, int slideDirection, boolean blockTouchEvents)
    {
        mContext = context;
        mDetector = new GestureDetector(mContext, this);
        mSlideDirection = slideDirection;
        mShowView = showView;
        mSlideView = slideView;
        // The pushed view starts hidden and is only made visible in openView().
        mShowView.setVisibility(View.INVISIBLE);

        // The blocker fills blockView and catches touches outside the slid-in view, so a tap there
        // closes the view through onTouch().
        if (blockTouchEvents)
        {
            mBlockerView = new FrameLayout(context);
            blockView.addView(mBlockerView);
            mBlockerView.getLayoutParams().width = FrameLayout.LayoutParams.FILL_PARENT;
            mBlockerView.getLayoutParams().height = FrameLayout.LayoutParams.FILL_PARENT;
            mBlockerView.setVisibility(View.GONE);
            mBlockerView.setOnTouchListener(this);
        }

        // Compute thresholds for triggering VELOCITY and DISTANCE based on screen density
        final float density = context.getResources().getDisplayMetrics().density;
        Log.v(TAG, "Device density is " + density);
        // Thresholds are scaled to pixels because GestureDetector reports velocity in pixels per
        // second; at density 2.0 this gives 1200 px/s and 120 px.
        mVelocityThreshold = (int) (VELOCITY_THRESHOLD * density);
        Log.v(TAG, "mVelocityThreshold is " + mVelocityThreshold);
        mDistanceThreshold = (int) (DISTANCE_THRESHOLD * density);
        Log.v(TAG, "mDistanceThreshold is " + mDistanceThreshold);

    }


    /**
     * This method must be called from the main
     * {@link Activity#dispatchTouchEvent(MotionEvent)} for the slider view to work properly
     */
    public boolean onDispatchedTouchEvent(MotionEvent ev)
    {
        return mDetector.onTouchEvent(ev);
    }


    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning false from onDown is allowed because this detector receives every event
        // through onDispatchedTouchEvent(), not through a view that needs the down event claimed.
        return false;
    }


    /**
     * @return true if the view is fully open or it is in the process of opening, false otherwise
     */
    public boolean isOpen()
    {
        // A running animation counts as open, so a close request arriving mid-animation is still
        // acted on.
        return mIsOpen || (mSlideView.getAnimation() != null && !mSlideView.getAnimation().hasEnded());
    }


    private int getSlideWidth()
    {
        return mSlideView.getMeasuredWidth();
    }


    private int getSlideDuration()
    {
        return 300;
    }


    public void setSlideOpenListener(SlideOpenListener listener)
    {
        this.mSlideOpenListener = listener;
    }


    public void openView()
    {
        // Repeated calls while already open do nothing and do not notify the listener again.
        if (!mIsOpen)
        {
            if (mSlideOpenListener != null)
            {
                // The listener runs before any state or visibility changes, matching its contract
                // of firing just before sliding starts.
                mSlideOpenListener.slideOpened();
            }
            mIsOpen = true;
            mShowView.setVisibility(View.VISIBLE);
            if (mBlockerView != null)
            {
                mBlockerView.setVisibility(View.VISIBLE);
            }
            // Clearing first keeps a running close animation from fighting the new open animation.
            mSlideView.clearAnimation();
            LayoutMarginAnimation openAnimation = LayoutMarginAnimation.getOpenAnimation(mShowView, getSlideDuration(), mSlideDirection, 0);
            mSlideView.startAnimation(openAnimation);
        }
    }


    public void closeView()
    {
        if (mIsOpen)
        {
            mIsOpen = false;
            if (mBlockerView != null)
            {
                // The blocker is set INVISIBLE here but GONE at construction; either way it no
                // longer receives touches.
                mBlockerView.setVisibility(View.INVISIBLE);
            }
            mSlideView.clearAnimation();
            // The animation is built from mShowView but started on mSlideView; mShowView stays
            // VISIBLE after closing.
            LayoutMarginAnimation closeAnimation = LayoutMarginAnimation.getCloseAnimation(mShowView, getSlideDuration(), mSlideDirection, 0);
            mSlideView.startAnimation(closeAnimation);
        }
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        Log.d(TAG, "---onFling---" + velocityX + " " + velocityY);
        if (e1 == null || e2 == null)
        {
            Log.e(TAG, "onFling called with e1=" + e1 + " and e2=" + e2);
            return false;
        }

        int slide = 0;
        // difference between the end and starting x and y coordinate of the
        // motion (scroll, fling)
        float diffX = e2.getX() - e1.getX();
        float diffY = e2.getY() - e1.getY();

        // calculate the degrees if the move is diagonal
        double slide_degrees = 0;
        if (diffX != 0)
        {
            // Angle from the horizontal, folded into 0..90 degrees; for example diffX = 100 and
            // diffY = 36 give about 20 degrees. When diffX is 0 the angle stays 0, so a purely
            // vertical fling is not rejected by the angle test.
            slide_degrees = Math.atan(diffY / diffX) / Math.PI * 180;
            if (slide_degrees > 90)
            {
                slide_degrees -= 180;
            }
            else if (slide_degrees < -90)
            {
                slide_degrees += 180;
            }
            slide_degrees = Math.abs(slide_degrees);
        }

        // Left to right direction
        if (mSlideDirection == 3)
        {
            // Directions 3 and 2 are the only ones handled; any other mSlideDirection leaves slide
            // at 0, so a fling never opens or closes the view.
            if ((velocityX > mVelocityThreshold) && (diffX > mDistanceThreshold))
            {
                slide = OPEN;
            }
            else if (velocityX < -mVelocityThreshold && (diffX < mDistanceThreshold))
            {
                slide = CLOSE;
            }
        }
        // Right to left direction
        else if (mSlideDirection == 2)
        {
            if (velocityX < -mVelocityThreshold && (diffX < mDistanceThreshold))
            {
                slide = OPEN;
            }
            else if (velocityX > mVelocityThreshold && (diffX > mDistanceThreshold))
            {
                slide = CLOSE;
            }
        }

        // If scroll diagonal but not with enough degrees then nullify a
        // scroll
        if (slide != 0)
        {
            Log.d(TAG, "slide degrees " + slide_degrees);
            // A fling steeper than 20 degrees from horizontal is cancelled even when it passes
            // both thresholds.
            if (slide_degrees > 20)
            {
                slide = 0;
            }
        }

        // Logs "CLOSE" when slide is 0 as well, since every value other than OPEN prints that way.
        Log.d(TAG, "slide = " + (slide == OPEN ? "OPEN" : "CLOSE"));

        // isOpen() is also true while an animation is still running, so a close fling can reverse
        // a view that is halfway open.
        if (isOpen())
        {
            if (slide == CLOSE)
            {
                closeView();
                return true;
            }
        }
        else
        // slideView is closed
        {
            if (slide == OPEN)
            {
                openView();
                return true;
            }
        }
        return false;
    }


    @Override
    public void onLongPress(MotionEvent e)
    {
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }


    @Override
    public void onShowPress(MotionEvent e)
    {
    }


    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (isOpen())
        {
            closeView();
            // Consumes the touch so it does not reach the views under the blocker while closing.
            return true;
        }
        return false;
    }


}
