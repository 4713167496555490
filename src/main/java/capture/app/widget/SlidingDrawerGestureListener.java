package capture.app.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ImagesUtil;
import capture.app.util.ViewUtil;
import capture.app.widget.sectioned.BaseSelectionGalleryAdapter;
import capture.app.widget.sectioned.RecyclerSectionDecorator;
import capture.lib.util.MathUtil;
import capture.lib.views.photos.GalleryBinder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles sliding-in / out of the fast scroller via touch, and pinch gestures on the main view.
 */
public class SlidingDrawerGestureListener extends RecyclerView.OnScrollListener implements GestureDetector.OnGestureListener {

  private static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
  private static final TimeInterpolator accelerateInterpolator = new AccelerateInterpolator();

  /**
   * Signed horizontal drag total for the current gesture; reset on each down event and after it
   * crosses the threshold.
   */
  float accumX;
  private final float SCROLL_THRESHOLD_X;
  private final RecyclerView mainView;
  private final RecyclerView drawerView;
  private final FastScrollable fastScrollable;
  private final BarController barController;
  private final Button uploadStatusView;

  enum SlideState { CLOSED, OPEN }
  private final BaseSelectionGalleryAdapter galleryAdapter;

  private boolean isRtl;
  private static final String TAG = "FastScrollGesture";

  private float velocityThresholdY;
  /**
   * Starts at Integer.MIN_VALUE so the constructor's setSlideAmount(0) never matches the
   * early-return check and always runs the first layout update.
   */
  private int slide = Integer.MIN_VALUE, slideGoal, extraHeight;
  private float extraVelocity;
  private float accumHalfDistance;
  private float scrollThresholdX;
  private Animator animator;
  private final GalleryBinder binder;
  private final RecyclerSectionDecorator decorator;
  private int fastScrollerDotRadius;
  private boolean shouldShowBarsOnScrollIdle, isHidingFastScroller;
  private final Context context;
  private boolean pinchEnabled, interceptMultiTouch, interceptUp;
  private StatePinchable pinchable;
  private ScaleGestureDetector scaleGestureDetector;
  private boolean isLongPressDown;
  private final GestureDetector fastScrollerGestureDetector;
  private Rect outRect = new Rect();
  private int[] location = new int[2];
  private Timer scrollingTimer;
  private float previousYPosition;

  public SlidingDrawerGestureListener(FastScrollable fastScrollable, StatePinchable pinchable, RecyclerView mainView, RecyclerView drawerView,
                                      BarController barController, Button uploadStatusView, BaseSelectionGalleryAdapter galleryAdapter,
                                      GalleryBinder binder, RecyclerSectionDecorator decorator) {
    this.fastScrollable = fastScrollable;
    this.mainView = mainView;
    this.drawerView = drawerView;
    this.barController = barController;
    this.uploadStatusView = uploadStatusView;
    this.galleryAdapter = galleryAdapter;
    fastScrollerDotRadius = (int) (mainView.getContext().getResources().getDimension(R.dimen.fast_scroller_dot_indicator_radius));
    this.binder = binder;
    this.decorator = decorator;
    scrollingTimer = null;

    context = mainView.getContext();

    float dimen = context.getResources().getDisplayMetrics().density;
    // All thresholds scale with screen density, so a 2.0 density device needs 7600 px/s vertical
    // velocity and a 80 px horizontal drag.
    velocityThresholdY = dimen * 3800;
    accumHalfDistance = dimen * 10;
    SCROLL_THRESHOLD_X = dimen * 40;
    // Kept separate from SCROLL_THRESHOLD_X so disableManualOpen can raise it to Float.MAX_VALUE
    // and later restore it.
    scrollThresholdX = SCROLL_THRESHOLD_X;
    mainView.addOnLayoutChangeListener(layoutFixer);
    mainView.addOnScrollListener(this);
    isRtl = ViewUtil.isRtl(context);
    // Called by hand with zero old bounds so the size check sees a change and margins, pivots and
    // scales are set before the first real layout pass.
    layoutFixer.onLayoutChange(mainView,  mainView.getLeft(), mainView.getTop(), mainView.getRight(), mainView.getBottom(), 0, 0, 0, 0);
    // Must follow the layout call above; it clamps to getMaxSlide() and hides the drawer because
    // slide becomes 0.
    setSlideAmount(0);

    if (pinchable != null) {
      this.pinchable = pinchable;
      scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    isLongPressDown = false;

    // Only fed events that land inside an open drawer; a long press there starts decorator
    // position tracking.
    fastScrollerGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

      @Override public boolean onDown(MotionEvent e) {
        return false;
      }

      @Override public void onShowPress(MotionEvent e) {

      }

      @Override public boolean onSingleTapUp(MotionEvent e) {
        return false;
      }

      @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
      }

      @Override public void onLongPress(MotionEvent e) {

        isLongPressDown = true;
        // The cast truncates toward zero, so 12.9 becomes 12.
        decorator.setPositionY((int)e.getY());
        hideSoftKeyBar(true);

        vibrate();

        // User is touching the drawer. Prevent hiding it.
        preventHidingFastScroller();
      }

      @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
      }
    });
  }

  private void vibrate() {
    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    if (v != null && v.hasVibrator()) {
      v.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE));
    }
  }

  private void hideSoftKeyBar(boolean shouldHide){
    if(shouldHide){
      ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    } else {
      ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
  }

  /**
   * Checks if a point lies inside the bounds of a view when all coordinates are with respect to the screen
   *
   * @param view The view
   * @param screenX The x-position in screen coordinates
   * @param screenY The y-position in screen coordinates
   * @return true if the view is 'touched' when {@code (screenX, screenY)} is touched, false otherwise
   */
  private boolean inViewInBounds(View view, int screenX, int screenY){
    view.getDrawingRect(outRect);
    view.getLocationOnScreen(location);
    outRect.offset(location[0], location[1]);
    return outRect.contains(screenX, screenY);
  }

  /**
   * Checks if a motion event is in the fast scroller
   *
   * @param e A motion event on the screen
   * @return true if {@code e} is happening in the area where the fast scroller is exposed
   */
  private boolean isEventInFastScroller(MotionEvent e) {
    // Compares raw screen coordinates of the event against the drawer's screen bounds.
    return isOpen() && inViewInBounds(drawerView, (int)e.getRawX(), (int)e.getRawY());
  }

  public boolean onTouchEvent(MotionEvent e) {

    if (scaleGestureDetector != null) {
      // Every event goes to the scale detector first so pinches are seen even when the drawer
      // handles the touch.
      scaleGestureDetector.onTouchEvent(e);
    }

    if (fastScrollerGestureDetector != null && isEventInFastScroller(e)) {
      fastScrollerGestureDetector.onTouchEvent(e);
    }

    final int pointerCount = e.getPointerCount();
    // Kept for the timer task, which runs later and reads the latest Y rather than this event's.
    previousYPosition = e.getY();

    switch (e.getAction()) {

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:

        if (isLongPressDown) {
          isLongPressDown = false;
          if (scrollingTimer != null) {
            scrollingTimer.cancel();
            scrollingTimer = null;
          }
          hideSoftKeyBar(false);
          if (isOpen()) {
            decorator.setPositionY((int) e.getY());
            vibrate();
          }
        }
        // Consumes the up event if a drawer animation or pinch fired during this gesture, so the
        // main view does not also treat it as a tap.
        return interceptUp || interceptMultiTouch && pointerCount == 1;

      case MotionEvent.ACTION_MOVE:

        // Each move replaces the timer; the new one updates the decorator every 50 ms from the
        // last Y until ACTION_UP cancels it.
        if (isLongPressDown) {
          if (scrollingTimer != null) {
            scrollingTimer.cancel();
            scrollingTimer = null;
          }
          scrollingTimer = new Timer();
          scrollingTimer.schedule(new TimerTask() {
            @Override public void run() {

              ((Activity)context).runOnUiThread(new Runnable() {
                @Override public void run() {

                  // update positions of decorator with the help of the timer.
                  decorator.setPositionY((int) previousYPosition);
                }
              });
            }
          }, 0, 50);
          return true;
        }

        return false;

      default:

        // Consumes pointer-down and similar events only while a pinch is in progress with more
        // than one finger.
        return interceptMultiTouch && pointerCount > 1;
    }
  }

  private void setFastScrollerWidth(int width) {

    ViewGroup.LayoutParams lp = drawerView.getLayoutParams();
    lp.width = width;
    drawerView.setLayoutParams(lp);
    ((ViewManager)drawerView.getParent()).updateViewLayout(drawerView, lp);
  }

  /**
   * Returns the fully open drawer width and resizes the drawer to it when the measured width
   * differs; with no binder the measured width is used as is.
   */
  private int getMaxSlide() {

    int width = drawerView.getMeasuredWidth();

    if (binder == null) {
      return width;
    }

    if (binder.hasNoDisplayTrips()) {
      int expectedWidth = (int) drawerView.getResources().getDimension(R.dimen.basic_fast_scroller_width);
      if (width != expectedWidth) {
        setFastScrollerWidth(expectedWidth);
      }
      return expectedWidth;

    } else {
      int expectedWidth = (int) drawerView.getResources().getDimension(R.dimen.fast_scroller_full_width);
      if (width != expectedWidth) {
        setFastScrollerWidth(expectedWidth);
      }
      return expectedWidth;
    }
  }

  public int getSlideAmount() {
    return slide;
  }

  /**
   * Kept because ObjectAnimator finds this setter by reflection through the "slideAmount" property
   * name.
   */
  @Keep
  public void setSlideAmount(int s) {

    // Skips work during animation frames that repeat a value.
    if (s == slide) {
      return;
    }

    int maxSlide = getMaxSlide();
    // Out-of-range values from callers or animator overshoot are clamped to the range 0..maxSlide.
    slide = MathUtil.clamp(s, 0, maxSlide);
    updateScalesAndPadding(maxSlide);
  }

  public void refreshDrawerWidth() {
    int maxSlide = getMaxSlide();
    // Animates only when the target width changed and the drawer is showing; a hidden drawer picks
    // up the width at the next open.
    if (maxSlide != drawerView.getMeasuredWidth() && drawerView.getVisibility() != View.INVISIBLE) {
      animateToSlide(maxSlide);
    }
  }

  public void disableManualOpen(boolean disable) {
    if (disable)
      scrollThresholdX = Float.MAX_VALUE;
    else
      scrollThresholdX = SCROLL_THRESHOLD_X;
  }

  /**
   * Updates all properties related to the current drawer slide amount. Called every time it changes.
   *
   * @param maxSlide the fully opened drawer width
   */
  private void updateScalesAndPadding(int maxSlide) {
    int fastScrollableHeight = ((View)mainView.getParent()).getMeasuredHeight();
    int mainViewHeight = mainView.getMeasuredHeight();

    final float mainViewScale = getScaleForSlide(slide);
    final float drawerViewScale = getFastScrollerScaleForSlide(mainViewScale);

    extraHeight = mainViewHeight - fastScrollableHeight;
    // Fraction of the drawer that is open, 0..1; guards against dividing by zero when the drawer
    // has no width.
    float remainderFraction = maxSlide == 0 ? 0f : ((float) slide) / maxSlide;

    fastScrollable.setBottomPaddingFromScaling(
        /* (sh-fh)s - (sd)C */
        (int)(mainViewScale*extraHeight - slide*getCorrectionFactorForBottomPaddingWithScaling()));
    barController.setBarsHiddenFactorAndMainScale(remainderFraction, mainViewScale);
    mainView.setScaleX(mainViewScale);
    mainView.setScaleY(mainViewScale);

   if (uploadStatusView != null) {
      uploadStatusView.setPivotX(uploadStatusView.getWidth());
      uploadStatusView.setPivotY(0);
      uploadStatusView.setScaleX(mainViewScale);
      uploadStatusView.setScaleY(mainViewScale);
    }

    // INVISIBLE rather than GONE keeps the drawer measured, so getMaxSlide still reads a width
    // while closed.
    drawerView.setVisibility(slide > 0 ? View.VISIBLE : View.INVISIBLE);
    float fastScrollerX = maxSlide - slide;
    // Slides in from the trailing edge: when closed the offset is the full width, when fully open
    // it is 0; the sign is flipped for RTL.
    drawerView.setTranslationX(isRtl ? -fastScrollerX : +fastScrollerX);
    drawerView.setScaleX(drawerViewScale);
    drawerView.setScaleY(drawerViewScale);
  }

  private float getScaleForSlide(int slide) {
    float scaleBase = mainView.getMeasuredWidth();
    // if gallery main view is empty (scale invalid), just return 1
    return scaleBase < .001f ? 1f : Math.min(1f, (scaleBase - slide + (fastScrollerDotRadius)) / scaleBase);
  }

  private float getFastScrollerScaleForSlide(float mainViewScale) {
    // Divides by the scale at zero slide so the drawer is scaled up only to undo that overlap,
    // never below 1.
    return Math.max(1f, mainViewScale / getScaleForSlide(0));
  }

  /**
   * Linear correction, based on the drawer width in dp, that is subtracted from the
   * bottom padding for every pixel of slide.
   *
   * @return  the adjustment amount (denoted by C)
   */
  private float getCorrectionFactorForBottomPaddingWithScaling() {
    // Example: a 130 dp drawer gives 130 * 0.00769 - 0.3, about 0.70 px removed per pixel of
    // slide.
    return ViewUtil.getDpFromPx(context, getMaxSlide()) * 0.00769f - 0.3f;
  }

  private boolean isOpen() {
    // Uses the animation goal, not the current slide, so a drawer still sliding open already
    // counts as open.
    return slideGoal != 0;
  }

  /**
   * Initiates an animation between the current and given drawer-slide positions.
   *
   * @param slide the target slide amount
   * @return false if the given slide is already the animation goal, true otherwise
   */
  private boolean animateToSlide(int slide) {

    // Avoids restarting an animation that is already heading to the same target.
    if (slideGoal == slide) {
      return false;
    }
    slideGoal = slide;

    if (animator != null && animator.isRunning()) {
      animator.cancel();
    }
    // Animates from the current slideAmount read by getSlideAmount, so a cancelled animation
    // continues smoothly from its midpoint.
    animator = ObjectAnimator.ofInt(this, "slideAmount", new int[]{ slideGoal });
    // Closing speeds up as it goes and opening slows down as it arrives.
    animator.setInterpolator(slide == 0 ? accelerateInterpolator : decelerateInterpolator);
    animator.start();
    return true;
  }

  /**
   * Drag horizontally to open or close the drawer (mirrored if rtl).
   *
   * @param e1 the down event that started the scroll
   * @param e2 the current move event
   * @param distanceX horizontal distance scrolled since the last call
   * @param distanceY vertical distance scrolled since the last call
   * @return always false
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

    // If user is actively scrolling the drawer, don't have it auto-hide AT ALL
    if (isHidingFastScroller) {
      cancelHideFastScroller();
    }

    float diffX = Math.abs(distanceY)-Math.abs(distanceX);

    if (diffX > 0) {
      // while scrolling vertically, take a little off the top of the accum X value
      accumX /= (1 + diffX/accumHalfDistance);

    } else {
      accumX = accumulate(accumX, distanceX);
    }

    if (Math.abs(accumX) > scrollThresholdX) {
      // In LTR a leftward drag (positive distanceX, so positive accumX) opens the drawer; RTL
      // mirrors this.
      boolean userRequestingToOpen = (accumX < 0) == isRtl;
      animateDrawer(userRequestingToOpen);
      if (userRequestingToOpen) {
        if (slide == 0) {
          galleryAdapter.onFastscrollerShownChanged(true, false);
        }
      } else {
        // The adapter is told only on real transitions, so it is skipped when the drawer is
        // already open or closed.
        if(slide == getMaxSlide()) {
          galleryAdapter.onFastscrollerShownChanged(false, false);
        }
      }
      // Reset accumX so we don't repeatedly animate when opening an already-open
      // or closing an already-closed drawer.
      accumX = 0f;
    }

    return false;
  }

  private boolean animateDrawer(boolean open) {
    return animateDrawer(open ? SlideState.OPEN : SlideState.CLOSED);
  }

  /**
   * Animates the fast scroller to the given open/closed state.
   *
   * @param destState The destination state (closed or open)
   * @return true if the drawer was not already open / closed
   */
  private boolean animateDrawer(SlideState destState) {

    // Intercept the up event that ends the current gesture
    interceptUp = true;

    // Fast scrolling not allowed: keep the drawer closed
    if(!fastScrollable.isFastScrollingAllowed()) {
      animateToSlide(0);
      return false;
    }

    switch (destState) {
      case CLOSED:
        return animateToSlide(0);
      case OPEN:
        boolean didOpen = animateToSlide(getMaxSlide());
        // Don't hide the drawer once the scroll goes idle.
        shouldShowBarsOnScrollIdle = false;
        return didOpen;
      default:
        return false;
    }
  }

  private void onPinchIn() {
    interceptUp = true;
    if (pinchable.canPinchIn()) {
      pinchable.pinchIn();
    } else {
      animateDrawer(true);
    }
  }

  private void onPinchOut(float x, float y) {
    interceptUp = true;
    if (isOpen()) {
      animateDrawer(false);
    } else if (pinchable.canPinchOut()) {
      pinchable.pinchOut(x, y);
    }
  }

  /**
   * User flings vertically and fast enough. Open the drawer if fast scrolling is allowed.
   *
   * @param e1 the down event that started the fling
   * @param e2 the move event that triggered the fling
   * @param velocityX horizontal velocity in pixels per second
   * @param velocityY vertical velocity in pixels per second
   * @return always false
   */
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

    float absX = Math.abs(velocityX), absY = Math.abs(velocityY);

    // Only mainly vertical flings above the density-scaled threshold open the drawer, and only if
    // the scrollable allows fast scrolling at that velocity.
    if (absY > absX && absY > velocityThresholdY && allowFastScrollOnFling(velocityY)) {

      if (animateToSlide(getFlingSlide())) {
        // Velocity above the threshold lengthens the auto-hide delay by 1 ms per 50 px/s.
        extraVelocity = absY-velocityThresholdY;
        shouldShowBarsOnScrollIdle = true;
        galleryAdapter.onFastscrollerShownChanged(true, true);
      }

    } else {
      // A slower fling clears the leftover extra so a later hide uses the base delay.
      extraVelocity = 0;
    }

    return false;
  }

  private boolean allowFastScrollOnFling(float velocity) {
    return fastScrollable.isFastScrollingAllowed(velocity);
  }

  private int getFlingSlide() {
    return getMaxSlide();
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // Each new gesture starts with no horizontal total and does not consume the up event.
    accumX = 0;
    interceptUp = false;
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {

  }

  @Override
  public void onShowPress(MotionEvent e) {

  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);
  }

  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    // Auto-hide is scheduled only after a fling opened the drawer; manual opening clears the flag
    // so the drawer stays open.
    if (newState == RecyclerView.SCROLL_STATE_IDLE && shouldShowBarsOnScrollIdle) {
      hideFastScroller();
    }
  }

  private void hideFastScroller() {
    isHidingFastScroller = true;
    // Example: 5000 px/s of extra velocity gives 1450 + 100 = 1550 ms.
    long delay = HIDE_FASTSCROLLER_DELAY + (long)(extraVelocity/50f);
    mainView.postDelayed(fastScrollerHider, delay);
  }

  private void cancelHideFastScroller() {
    isHidingFastScroller = false;
    mainView.removeCallbacks(fastScrollerHider);
  }

  public void hideFastScrollerImmediate() {
    if (isHidingFastScroller) {
      cancelHideFastScroller();
    }
    animateToSlide(0);
  }

  /**
   * The user is actively scrolling the fastscroller with the draggable handle. Keep the drawer
   * open and prevent hiding it.
   */
  public void onFastScrollerScrolledByUser() {
    shouldShowBarsOnScrollIdle = false;
    cancelHideFastScroller();
    animateDrawer(true);
  }

  /**
   * Keeps the fast scroller open and cancels any pending hide.
   */
  public void preventHidingFastScroller() {
    shouldShowBarsOnScrollIdle = false;
    cancelHideFastScroller();
    animateDrawer(true);
  }

  private final View.OnLayoutChangeListener layoutFixer = new View.OnLayoutChangeListener() {
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

      // Only size changes matter; a move with the same width and height is ignored.
      if ((right-left) == (oldRight-oldLeft) && (bottom-top) == (oldBottom-oldTop)) {
        return;
      }

      float mainViewWidth = mainView.getMeasuredWidth();

      int maxSlide = getMaxSlide();
      float drawerWidth = maxSlide;

      int fastScrollableHeight = ((ViewGroup)mainView.getParent()).getHeight();
      // Extra height added so that, once scaled down to make room for the drawer, the main view
      // still fills the parent height. Example: parent 1000, width 1080, drawer 216 gives 1000/0.8
      // - 1000 = 250.
      extraHeight = (int)(fastScrollableHeight / ((mainViewWidth-drawerWidth) / mainViewWidth) - fastScrollableHeight + .5f);
      final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

      // main photo recycler margin adjustment: pull it up by 1dp
      lp.topMargin = -(int) ImagesUtil.dp2px(mainView.getContext(), 1);

      lp.bottomMargin = -extraHeight;
      mainView.setLayoutParams(lp);
      mainView.requestLayout();
      // Pivot at the leading top corner so scaling shrinks the view away from the drawer side.
      mainView.setPivotX(isRtl ? mainViewWidth : 0);
      mainView.setPivotY(0);
      drawerView.setPivotX(isRtl ? drawerWidth : 0);
      drawerView.setPivotY(0);
      updateScalesAndPadding(maxSlide);

      // main view data refresh
      mainView.postDelayed(() -> {
        RecyclerView.Adapter a = mainView.getAdapter();
        if (a != null)
          a.notifyItemRangeChanged(0, a.getItemCount());
      }, 50);
    }
  };

  private final Runnable fastScrollerHider = new Runnable() {
    @Override
    public void run() {
      animateToSlide(0);
      if (binder != null) {
        binder.onFastScrollerShownChanged(false, true);
      }
      isHidingFastScroller = false;
    }
  };

  /**
   * Adds {@code addVal} to the accumulated value, restarting from {@code addVal} when the direction flips.
   */
  private static float accumulate(float oldAccum, float addVal) {
    // if accum-direction is opposite the new direction, start over from the new value
    return (addVal > .001f && oldAccum < -.001f) || (addVal < -.001f && oldAccum > .001f)
            ? addVal
            : oldAccum+addVal;
  }

  private static final int HIDE_FASTSCROLLER_DELAY = 1450;

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    /**
     * One pinch must change the span by more than 25% in either direction, below 0.8 or above
     * 1.25.
     */
    float limit = 1.25f;

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      pinchEnabled = true;
      return super.onScaleBegin(detector);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

      if (!pinchEnabled) {
        return false; // pinch has already fired in this gesture
      }

      float scale = detector.getScaleFactor();
      interceptMultiTouch = true;

      if (scale < 1f/limit) {
        onPinchIn();
        pinchEnabled = false;

      } else if(scale > limit) {
        onPinchOut(detector.getFocusX(), detector.getFocusY());
        pinchEnabled = false;
      }
      // Returning false keeps the detector measuring from the gesture's starting span, so the
      // factor builds up until it passes the limit.
      return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      interceptMultiTouch = false;
      pinchEnabled = false;
    }
  }
}
