package no.zenvefen.android.safestorage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An extension of the base ListView to allow setting views on each side of the
 * main child view. These side views can be swiped in and out and trigger click
 * events when tapped while swiped out.
 */
public class SwipeActionListView extends ListView {
    /**
     * Default amount of leeway in dip that the swipes will snap to the min/max positions
     */
    public final static int DEFAULT_LEEWAY_DIP = 40;

    /**
     * Upper limit on the swipe threshold, which is otherwise derived from the view width
     */
    private final static int MAX_SWIPE_THRESHOLD_DIP = 70;

    private final static String TAG = "SwipeActionListView";

    /**
     * Adapter position of the row under the last ACTION_DOWN, or INVALID_POSITION once the gesture
     * ends or is cancelled.
     */
    private int mDownPosition;

    /**
     * Row hit by the last ACTION_DOWN; cleared on up or cancel. Header and footer views are not
     * SwipeListItems, so a down on them sets nothing here.
     */
    private SwipeListItem mDownView;

    /**
     * The one row swiped at least a quarter of the way out. Swiping another row that far animates
     * this one back to 0, so at most one row stays open.
     */
    private SwipeListItem mActiveSwipe;

    /** The generic list adapter to request view data from */
    private ListAdapter mListAdapter;

    /** True if we're currently swiping/dragging an item */
    private boolean mSwiping;

    /** True if we've started scrolling up/down */
    private boolean mScrolling;

    /** The touch slop for detecting swipes and scrolls */
    private int mSlop;

    /** The threshold size for a swipe to complete, with respect to the view's width */
    private int mSwipeThreshold;

    /** The left-most view factories to request view data from */
    private ArrayList<ViewFactory> mLeftFactories = new ArrayList<ViewFactory>();

    /** The right-most view factories to request view data from */
    private ArrayList<ViewFactory> mRightFactories = new ArrayList<ViewFactory>();

    /**
     * Raw screen coordinates of the down event, so deltas stay valid while the list scrolls under
     * the finger.
     */
    private float mDownX;

    private float mDownY;

    /**
     * Swipe offset the row already had at ACTION_DOWN; a drag adds to it, so grabbing an open row
     * continues from where it sits.
     */
    private float mDownDeltaX;

    /** The velocity tracker for detecting swipes */
    private VelocityTracker mVelocityTracker;

    /**
     * Duration in ms for swipe and removal animations, taken from the platform short animation
     * time.
     */
    private long mAnimationTime;

    private ArrayList<SwipeListener> mSwipeListeners = new ArrayList<SwipeActionListView.SwipeListener>();

    /**
     * One dip in pixels, placed between the row and each side view and between side views.
     */
    private float mHorizontalGap;

    /**
     * Overdrag allowance in dip; mLeeway holds the same value in pixels and both change together
     * in setLeewayDip.
     */
    private float mLeewayDip;

    private float mLeeway;

    /**
     * True while removeAnimated runs, so only one row collapses at a time.
     */
    private boolean mDismissing;

    /**
     * Construct a new instance of the SwipeActionListView with the given
     * context. 
     * @param context
     */
    public SwipeActionListView(android.content.Context context) {
        super(context);
        initSwipe();
    }

    public SwipeActionListView(android.content.Context context,
            android.util.AttributeSet attrs) {
        super(context, attrs);
        initSwipe();
    }

    public SwipeActionListView(android.content.Context context,
            android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSwipe();
    }

    /**
     * Add a new view to the end of the list of ones shown when swiping in from
     * the left
     * 
     * @param factory
     *            The view factory to ask for views
     */
    public void addLeftView(ViewFactory factory) {
        mLeftFactories.add(factory);
    }

    /**
     * Add a new view to the end of the list of ones shown when swiping in from
     * the right
     * 
     * @param factory
     *            The view factory to ask for views
     */
    public void addRightView(ViewFactory factory) {
        mRightFactories.add(factory);
    }

    public void addSwipeListener(SwipeListener l) {
        mSwipeListeners.add(l);
    }

    public void removeSwipeListener(SwipeListener l) {
        mSwipeListeners.remove(l);
    }

    public float getLeewayDip() {
        return mLeewayDip;
    }

    public void setLeewayDip(float leewayDip) {
        mLeewayDip = leewayDip;
        // Kept in pixels because drag clamping compares it with pixel swipe offsets.
        mLeeway = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLeewayDip, getResources().getDisplayMetrics());
    }

    /**
     * Unswipe the active swipe, if any
     * @param animated True if we want to use animations if possible
     */
    public void cancelSwipe(boolean animated) {
        if (mActiveSwipe != null) {
            mActiveSwipe.setSwipe(0, animated);
        }
    }

    protected void fireWillSwipe(int position, float from, float to) {
        for (SwipeListener l : mSwipeListeners) {
            l.willSwipe(position, from, to);
        }
    }

    protected void fireDidSwipe(int position, float from, float to) {
        for (SwipeListener l : mSwipeListeners) {
            l.didSwipe(position, from, to);
        }
    }

    /**
     * Initialize all swipe-related settings
     */
    private void initSwipe() {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        mSlop = vc.getScaledTouchSlop();
        // Starting threshold until onSizeChanged has a width to work from.
        mSwipeThreshold = mSlop * 3;
        mAnimationTime = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mHorizontalGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        setLeewayDip(DEFAULT_LEEWAY_DIP);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int maxThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_SWIPE_THRESHOLD_DIP, getResources().getDisplayMetrics());
        // Averages a third of the width with three slops, capped at 70dip. Example: width 1080px,
        // slop 24px gives (360 + 72) / 2 = 216, then capped by 70dip (about 210px at density 3).
        mSwipeThreshold = Math.min(maxThreshold, (getWidth() / 3 + mSlop * 3) / 2);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Handles all swipe drags and clicks in the view. Uses the children's hit
     * rectangles to decide which view the current pointer is over, to start
     * the swiping.
     * <p>
     * Once we've set into swiping, clicks don't trigger the onClickListeners
     * unless the conditions are right. The same applies to touch events that
     * would normally trigger the buttons pressed states and such.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            // Find the child view that we are also colliding with our down event
            Rect hitRect = new Rect();
            int childCount = getChildCount();
            int[] listViewCoords = new int[2];
            getLocationOnScreen(listViewCoords);
            // Raw coordinates minus the list's screen origin give list-local values comparable
            // with the children's hit rectangles.
            int x = (int) ev.getRawX() - listViewCoords[0];
            int y = (int) ev.getRawY() - listViewCoords[1];
            View child;
            for (int i = 0; i < childCount; i++) {
                child = getChildAt(i);
                child.getHitRect(hitRect);
                if (hitRect.contains(x, y) && child instanceof SwipeListItem) {
                    mDownView = (SwipeListItem) child;
                    mDownView.setDownX(x);
                    break;
                }
            }
            
            // If we're over a child view, get ready for swiping/dragging
            if (mDownView != null) {
                // mDownView is not cleared at the start of ACTION_DOWN, so if a down lands between
                // rows, the row from an earlier gesture can still be non-null here.
                mDownDeltaX = mDownView.getSwipe();
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDownPosition = getPositionForView(mDownView);
                
                // The velocity tracker doubles as the marker that a gesture is active; up, move
                // and cancel do nothing without it.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
            }
            return super.onTouchEvent(ev);
        }

        case MotionEvent.ACTION_POINTER_DOWN: {
            /* do nothing */
            break;
        }

        case MotionEvent.ACTION_UP: {
            if (mVelocityTracker != null) {
                float deltaX = ev.getRawX() - mDownX;
                float deltaY = ev.getRawY() - mDownY;
                Delta delta = offAxisDampenedDelta(deltaX, deltaY);

                mVelocityTracker.addMovement(ev);
                // Velocity in pixels per second; the 0.05 factor below projects 50 ms ahead.
                // Example: dx 40, velocity 1200, prior swipe 0 gives posX 100.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                
                // Estimate the view's final position based on the current position and the velocity
                float posX = delta.dx + 0.05f * velocityX + mDownDeltaX;
                
                // Never flip positive/negative directions
                if (delta.dx * posX < 0) {
                    posX = 0;
                }
                
                // Was this a click event?
                boolean possibleClick = !mSwiping && (Math.abs(deltaX) < mSlop) && (Math.abs(deltaY) < mSlop);
                
                // and if we were already in swipe mode, let the view settle on the predicted position
                if (mSwiping) {
                    if (posX > mSwipeThreshold) {
                        mDownView.setSwipe(mDownView.getMaxSwipe(), true);
                    } else if (posX < -mSwipeThreshold) {
                        mDownView.setSwipe(mDownView.getMinSwipe(), true);
                    } else {
                        mDownView.setSwipe(0, true);
                    }
                }
                
                // Recycle the velocity tracker
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownX = 0;
                mDownY = 0;

                mScrolling = false;
                mDownPosition = ListView.INVALID_POSITION;
                
                // Also true when the row was already open with no new swipe, so a tap on an open
                // row goes to the row's click handling instead of the list's item click.
                if (mSwiping || mDownDeltaX != 0) {
                    // Let the site where we started eat this touch event
                    mSwiping = false;
                    if (possibleClick) {
                        mDownView.performClick();
                    }
                    mDownView = null;
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    // The list receives a cancel in place of the up, so it fires no item click and
                    // clears pressed states.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    
                    return true;
                }
                
                mSwiping = false;
                mDownView = null;
            }
            break;
        }

        case MotionEvent.ACTION_CANCEL: {
            if (mVelocityTracker != null) {
                if (mDownView != null) {
                    // cancelled
                    mDownView.setSwipe(0, true);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownX = 0;
                mDownY = 0;
                mDownView = null;
                mDownPosition = ListView.INVALID_POSITION;
                mSwiping = false;
                mScrolling = false;
            }
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            if (mVelocityTracker != null) {
                mVelocityTracker.addMovement(ev);
                float deltaX = ev.getRawX() - mDownX;
                float deltaY = ev.getRawY() - mDownY;
                Delta deltaMod = offAxisDampenedDelta(deltaX, deltaY);
                // Swiping needs 1.5 slops horizontally; once vertical motion beyond one slop marks
                // scrolling, swiping cannot start for the rest of the gesture.
                if (!mScrolling && Math.abs(deltaMod.dx) > mSlop * 1.5f) {
                    mSwiping = true;
                    
                    // Cancel the list view click
                    requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                } else if (Math.abs(deltaMod.dy) > mSlop) {
                    mScrolling = true;
                }
                if (mSwiping) {
                    // Drag updates are not animated, so the row may pass its bounds by mLeeway
                    // before the release snaps it back.
                    mDownView.setSwipe(mDownDeltaX + deltaMod.dx, false);
                    return true;
                }
            }
            break;
        }
        }
        return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean performClick() {
        // mDownView is null outside a gesture, and then there is no row to check. The check
        // only logs; the click still goes through.
        if (mDownView != null && Math.abs(mDownView.getSwipe()) > mSlop) {
            Log.v(TAG, "Denying click");
        }
        return super.performClick();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(null);
        mListAdapter = adapter;
        // Wrap the given adapter so every row gets the swipeable side views
        super.setAdapter(adapter == null ? null : new InnerAdapter());
    }

    private View getViewForPosition(int position) {
        // Convert the adapter position to a child index
        int pos = position - (getFirstVisiblePosition() - getHeaderViewsCount());
        if ((pos >= 0) && (pos < getChildCount())) {
            return getChildAt(pos);
        } else {
            return null;
        }
    }

    public static interface RemoveListener {
        /**
         * Called when the removal animation of a row is done
         */
        public void onDone(View dismissView, int dismissPosition);
    }

    /**
     * Collapse the row at the given position with an animation and then
     * notify the callback
     * 
     * @return False if another removal is already running
     */
    public boolean removeAnimated(final int dismissPosition, final RemoveListener callback) {
        boolean ret;
        if (mDismissing) {
            ret = false;
        } else {
            final View dismissView = getViewForPosition(dismissPosition);
            if (dismissView == null) {
                // Row is off screen, so there is no animation; the callback runs at once with a
                // null view.
                callback.onDone(dismissView, dismissPosition);
                ret = true;
            } else {
                mDismissing = true;
                final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
                final int originalHeight = dismissView.getHeight();
                
                // Animates to 1 instead of 0.
                ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mDismissing = false;
                        callback.onDone(dismissView, dismissPosition);

                        // Reset view presentation
                        dismissView.setAlpha(1f);
                        dismissView.setTranslationX(0);
                        ViewGroup.LayoutParams params = dismissView.getLayoutParams();
                        params.height = originalHeight;
                        dismissView.setLayoutParams(params);
                    }
                });

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        lp.height = (Integer) valueAnimator.getAnimatedValue();
                        dismissView.setLayoutParams(lp);
                    }
                });

                animator.start();
                ret = true;
            }
        }
        return ret;
    }

    private class InnerAdapter implements ListAdapter {
        @Override
        public int getCount() {
            return mListAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mListAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mListAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mListAdapter.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused views are rows this adapter made before. The caller's adapter gets the inner
            // item view to reuse, so it recycles its own views.
            SwipeListItem view = (SwipeListItem) (convertView == null ? new SwipeListItem(getContext()) : convertView);
            View itemView = mListAdapter.getView(position, view.getItemView(), view);
            view.setItemView(itemView);
            view.setTag(itemView.getTag());
            view.setPosition(position);
            // A recycled row may still be swiped from its old position; it always starts closed.
            view.setSwipe(0, false);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return mListAdapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return mListAdapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return mListAdapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mListAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mListAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mListAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            // An open row is reported as disabled, so the list does not treat a tap on it as an
            // item click.
            return (mActiveSwipe != null && mActiveSwipe.getPosition() == position && mActiveSwipe.isSwiped()) ? false
                    : mListAdapter.isEnabled(position);
        }
    }

    static class SwipeViewHolder {
        public View mView;
        public float mWidth;
        public ViewFactory mFactory;

        SwipeViewHolder(View view, float width, ViewFactory factory) {
            mView = view;
            mWidth = width;
            mFactory = factory;
        }
    }

    public class SwipeListItem extends FrameLayout {
        /**
         * True until side views are created for the current position; they are built on the first
         * non-zero swipe, so rows never swiped cost nothing.
         */
        boolean mDirtyViews;
        float mSwipe;
        /**
         * Swipe bounds: mMaxSwipe (≥ 0) is the total width of the left views, mMinSwipe (≤ 0)
         * minus that of the right views, each including a gap per view.
         */
        float mMaxSwipe;
        float mMinSwipe;
        View mItemView;
        int mPosition;
        float mSwipeDownX;

        ArrayList<SwipeViewHolder> mLeftViews = new ArrayList<SwipeViewHolder>();
        ArrayList<SwipeViewHolder> mRightViews = new ArrayList<SwipeViewHolder>();
        /**
         * One recyclable view per factory, reused when the row is rebound to another position.
         */
        HashMap<ViewFactory, View> mConvertViews = new HashMap<SwipeActionListView.ViewFactory, View>();
        DecelerateInterpolator mInterPol = new DecelerateInterpolator(1.0f);

        /**
         * {@inheritDoc}
         */
        public SwipeListItem(Context context) {
            super(context);
        }

        public View getItemView() {
            return mItemView;
        }

        public void setItemView(View itemView) {
            if (mItemView != itemView) {
                if (mItemView != null) {
                    // The new item view is added in setPosition, which InnerAdapter.getView calls
                    // right after this.
                    removeView(mItemView);
                }
                mItemView = itemView;
            }
        }

        private void addViewsFor(int position, ViewFactory factory, ArrayList<SwipeViewHolder> viewList) {
            View convertView = mConvertViews.get(factory);
            View view = factory.getView(position, convertView, this);
            if (view != null) {
                mConvertViews.put(factory, view);
                viewList.add(new SwipeViewHolder(view, factory.getWidth(position), factory));
                addView(view);
            }
        }

        public void setPosition(int position) {
            mPosition = position;
            // All children are dropped and side lists cleared, so stale side views from the old
            // position never show.
            removeAllViews();
            addView(mItemView);
            mLeftViews.clear();
            mRightViews.clear();
            mDirtyViews = true;
            calcMinMax();
        }

        private void calcMinMax() {
            mMinSwipe = 0;
            for (ViewFactory factory : mRightFactories) {
                int vw = factory.getWidth(mPosition);
                // Factories reporting zero or negative width leave the bound unchanged; with no
                // factories on a side, that bound stays 0.
                if (vw > 0) {
                    mMinSwipe -= vw + mHorizontalGap;
                }
            }
            mMaxSwipe = 0;
            for (ViewFactory factory : mLeftFactories) {
                int vw = factory.getWidth(mPosition);
                if (vw > 0) {
                    mMaxSwipe += vw + mHorizontalGap;
                }
            }
        }

        /**
         * @return The data set position of the view
         */
        public int getPosition() {
            return mPosition;
        }

        public void setSwipe(float swipeDistance, boolean animated) {
            // Animating to the current value skips the animation but still sends both events, so
            // listeners always see a will/did pair.
            if (animated && (swipeDistance == mSwipe)) {
                fireWillSwipe(mPosition, mSwipe, mSwipe);
                fireDidSwipe(mPosition, mSwipe, mSwipe);
                return;
            }

            float minSwipe = getMinSwipe();
            float maxSwipe = getMaxSwipe();
            float swipe;
            
            if (animated) {
                // Animated targets clamp hard to the bounds; drags may pass them by up to mLeeway.
                swipe = Math.min(Math.max(swipeDistance, minSwipe), maxSwipe);
            } else {
                swipe = SLUtil.clampWithLeeway(swipeDistance, minSwipe, maxSwipe, mLeeway);
            }
            
            float oldSwipe = mSwipe;
            mSwipe = swipe;
            
            if (mSwipe != 0 && mDirtyViews) {
                for (ViewFactory factory : mLeftFactories) {
                    addViewsFor(mPosition, factory, mLeftViews);
                }
                for (ViewFactory factory : mRightFactories) {
                    addViewsFor(mPosition, factory, mRightViews);
                }
                mDirtyViews = false;
            }

            // Calculate the relative swipe distance
            float relSwipe = 0;
            if (mSwipe > 0 && maxSwipe > 0) {
                // relSwipe runs from 0 to 1 on the swiped side, and alpha falls to 0.4 when fully
                // open.
                relSwipe = mSwipe / maxSwipe;
            } else if (mSwipe < 0 && minSwipe < 0) {
                relSwipe = mSwipe / minSwipe;
            }
            
            // Fade the item view as it's swiped out
            float alpha = 1 - relSwipe * 0.6f;
            
            // Set as active swipe?
            if (relSwipe >= 0.25f) {
                if (mActiveSwipe != this) {
                    if (mActiveSwipe != null) {
                        mActiveSwipe.setSwipe(0, true);
                    }
                    
                    mActiveSwipe = SwipeListItem.this;
                }
            } else if (mActiveSwipe == this) {
                mActiveSwipe = null;
            }

            if (animated) {
                // Events report the shown translation as start, which may differ from mSwipe if an
                // earlier animation is still running.
                final float startSwipe = mItemView.getTranslationX();
                final float endSwipe = mSwipe;

                AnimatorSet animSet = new AnimatorSet();
                AnimatorSet.Builder animBuilder = animSet.play(ObjectAnimator.ofFloat(mItemView, "translationX", mItemView.getTranslationX(), swipe));
                animBuilder.with(ObjectAnimator.ofFloat(mItemView, "alpha", mItemView.getAlpha(), alpha));

                float translation = 0;
                for (SwipeViewHolder holder : mLeftViews) {
                    // Left views stack leftward from the row's left edge: each one sits at swipe
                    // minus the running width plus gaps.
                    translation += holder.mWidth + mHorizontalGap;
                    animBuilder.with(ObjectAnimator.ofFloat(holder.mView, "translationX", holder.mView.getTranslationX(),
                            swipe - translation));
                }

                // Right views start just past the row's right edge and stack rightward.
                translation = mItemView.getWidth() + mHorizontalGap;
                for (SwipeViewHolder holder : mRightViews) {
                    animBuilder.with(ObjectAnimator.ofFloat(holder.mView, "translationX", holder.mView.getTranslationX(),
                            swipe + translation));
                    translation += holder.mWidth + mHorizontalGap;
                }

                animSet.setDuration(mAnimationTime);
                
                // When returning to the rest position from one of the border positions, keep the default interpolator
                if (swipe == 0 && (oldSwipe == mMaxSwipe || oldSwipe == mMinSwipe)) {
                    Log.v(TAG, "Using ease-in-ease-out interpolation");
                } else {
                    animSet.setInterpolator(mInterPol);
                }
                
                fireWillSwipe(mPosition, startSwipe, endSwipe);
                animSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fireDidSwipe(mPosition, startSwipe, endSwipe);
                    }
                });
                
                animSet.start();
            } else {
                mItemView.setTranslationX(swipe);
                mItemView.setAlpha(alpha);
                
                float translation = 0;
                for (SwipeViewHolder holder : mLeftViews) {
                    translation += holder.mWidth + mHorizontalGap;
                    holder.mView.setTranslationX(swipe - translation);
                }

                translation = mItemView.getWidth() + mHorizontalGap;
                for (SwipeViewHolder holder : mRightViews) {
                    holder.mView.setTranslationX(swipe + translation);
                    translation += holder.mWidth + mHorizontalGap;
                }
            }
        }

        public float getSwipe() {
            return mSwipe;
        }
        
        public boolean isSwiped() {
            // Counts as open only past half of the bound on that side.
            return (mSwipe != 0) && ((mSwipe > mMaxSwipe * 0.5f) || (mSwipe < mMinSwipe * 0.5f));
        }

        public float getMaxSwipe() {
            return mMaxSwipe;
        }

        public float getMinSwipe() {
            return mMinSwipe;
        }

        public void setDownX(float x) {
            mSwipeDownX = x;
        }

        @Override
        public boolean performClick() {
            // Check if a side view was clicked or just the row
            float viewX = mSwipeDownX - mSwipe;
            if (viewX >= 0) {
                // No left views clicked
                viewX -= mItemView.getWidth();
                if (viewX <= 0) {
                    // The row itself was clicked, swipe it back in
                    setSwipe(0, true);
                    return true;
                } else {
                    for (SwipeViewHolder holder : mRightViews) {
                        viewX -= holder.mWidth;
                        if (viewX <= 0) {
                            // Perform view click
                            if (holder.mFactory.onClick(mPosition, mListAdapter.getItem(mPosition))) {
                                setSwipe(0, true);
                            }
                            return true;
                        }
                    }
                }
            } else {
                for (SwipeViewHolder holder : mLeftViews) {
                    viewX += holder.mWidth;
                    if (viewX >= 0) {
                        // Perform view click
                        if (holder.mFactory.onClick(mPosition, mListAdapter.getItem(mPosition))) {
                            setSwipe(0, true);
                        }
                        return true;
                    }
                }
            }
            return super.performClick();
        }
    }

    public interface SwipeListener {
        void willSwipe(int position, float from, float to);
        void didSwipe(int position, float from, float to);
    }
    
    public interface ViewFactory {
        /**
         * Set up a new view that may have been created or reused at a new position
         * @param position The data set position of the view
         * @param convertView The local view that may be reused
         * @return The view to use
         */
        View getView(int position, View convertView, ViewGroup parent);
        
        /**
         * Supply the width of the view in pixels
         * @param position The data set position of the view
         * @return The view width in units of pixels
         */
        int getWidth(int position);
        
        /**
         * Called when the view is clicked while the row is swiped to show these
         * extra view
         * 
         * @param dataSetPosition The data set position of the view
         * @param itemObject The data set object for the item view
         * @return True to execute a swipe-in animation
         */
        boolean onClick(int dataSetPosition, Object itemObject);
    }
    
    public static class Delta {
        public float dx;
        public float dy;
        
        public Delta() {
        }
        
        public Delta(float dx, float dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }
    
    /**
     * Take the input event delta and dampen it in the direction orthogonal to
     * the view's offset
     * 
     * @param delta The input delta to dampen
     * @return The scaled delta vector
     */
    public static Delta offAxisDampenedDelta(Delta delta) {
        return offAxisDampenedDelta(delta.dx, delta.dy);
    }
    /**
     * Take the input event delta and dampen it in the direction orthogonal to
     * the view's offset
     * 
     * @param dx Delta X
     * @param dy Delta Y
     * @return The scaled delta vector
     */
    public static Delta offAxisDampenedDelta(float dx, float dy) {
        Delta delta;
        
        // dx 0 is handled here to avoid dividing by zero; the movement passes through unchanged.
        if (dx == 0) {
            delta = new Delta(dx, dy);
        } else {
            // Dampen away from the line y = x
            double angle = Math.atan(dy / dx);
            double yfactor = Math.sin(angle);
            yfactor *= yfactor;
            double xfactor = Math.cos(angle);
            xfactor *= xfactor;
            
            delta = new Delta((float) (dx * xfactor), (float) (dy * yfactor));
        }
        
        return delta;
    }
}
