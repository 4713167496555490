/*
 * A ViewPager whose swiping can be switched off, and which passes each touch event it handles to a
 * list of extra GestureDetectors before its own paging logic runs. When swipeLocked is set, both
 * touch paths return false and horizontal scrolling is reported as impossible. An
 * IllegalArgumentException thrown while handling a touch is logged, and the event is reported as
 * consumed.
 */
package capture.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import capture.lib.logger.Logger;

import java.util.ArrayList;

public class LockableViewPager extends ViewPager {
  boolean                     swipeLocked;
  ArrayList<GestureDetector> gestureDetectors;

  public LockableViewPager(final Context context) {
    super(context);
    swipeLocked = false;
    gestureDetectors = new ArrayList<>();
  }

  public LockableViewPager(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    swipeLocked = false;
    gestureDetectors = new ArrayList<>();
  }

  public void addGestureDetector(GestureDetector gestureDetector) {
    gestureDetectors.add(gestureDetector);
  }

  public boolean getSwipeLocked() {
    return swipeLocked;
  }

  public void setSwipeLocked(boolean swipeLocked) {
    this.swipeLocked = swipeLocked;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // Returning before the detectors run means they receive no events while the pager is locked.
    if (this.swipeLocked)
      return false;
    try {
      // A detector can receive the same event twice, once through onInterceptTouchEvent and once
      // here.
      for (GestureDetector gestureDetector : gestureDetectors) {
        gestureDetector.onTouchEvent(event);
      }
      return super.onTouchEvent(event);
    }
    catch (IllegalArgumentException e) {
      // Consume the event after a pointer error
      Logger.error("Native error in ViewPager.onTouch: " +e.getMessage());
      return true;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent event) {
    if (this.swipeLocked)
      return false;
    try {
      for (GestureDetector gestureDetector : gestureDetectors) {
        gestureDetector.onTouchEvent(event);
      }
      return super.onInterceptTouchEvent(event);
    }
    catch (IllegalArgumentException e) {
      // Consume the event after a pointer error
      Logger.error("Native error in ViewPager.onTouch: " +e.getMessage());
      return true;
    }
  }

  @Override
  public boolean canScrollHorizontally(int direction) {
    // Reporting no horizontal scroll while locked tells parent and child views that this pager
    // won't take sideways drags.
    if (this.swipeLocked)
      return false;
    return super.canScrollHorizontally(direction);
  }
}
