/*
 * Fades a fixed group of views in and out together, tracking one shared visible flag. The
 * constructor derives that flag from the views' starting visibility and aligns their alpha to it.
 * The animated path fades alpha with an AnimatorSet and switches views to GONE only when a
 * fade-out ends. The immediate path applies the final state at once. Both paths notify listeners
 * before and after the change, with a flag telling which path was taken.
 */
package capture.app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;

public class ViewVisibilityAnimator {
  private final View[] views;
  private boolean isVisible = true;
  private AnimatorSet animator = new AnimatorSet();
  private ArrayList<VisibilityChangeListener> listeners = new ArrayList<>();

  /**
   * GONE counts as hidden and anything else counts as shown. The views must all agree or
   * construction fails. Alpha is set to 0 or 1 so that later fades start from a matching value.
   */
  public ViewVisibilityAnimator(View ... views) {
    if (views == null || views.length == 0) throw new IllegalArgumentException("missing argument");
    this.views = views;
    int visibleCount = 0;
    for (View view : views) {
      if (view.getVisibility() == View.GONE) {
        view.setAlpha(0f);
      } else {
        ++visibleCount;
        view.setAlpha(1f);
      }
    }
    if (visibleCount == 0) {
      isVisible = false;
    } else if (visibleCount != views.length) {
      throw new IllegalArgumentException("Views must start with same visibility");
    } else {
      isVisible = true;
    }
  }

  /**
   * The flag flips before animating, so repeated calls with the same value during a fade are
   * ignored.
   */
  public void setVisibility(boolean val) {
    if (isVisible == val) return;
    isVisible = val;
    animateToAlpha(val ? 1f : 0f);
  }

  public boolean isVisible() {
    return isVisible;
  }

  public void setVisibility(boolean val, boolean immediate) {
    if (immediate) {
      setVisibilityImmediately(val);
    } else {
      setVisibility(val);
    }
  }

  public void setVisibilityImmediately(boolean val) {
    if (isVisible == val) return;
    isVisible = val;
    notifyVisibilityWillChange(val, true);
    for (View view : views) {
      view.setAlpha(isVisible ? 1f : 0f);
      view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
    notifyVisibilityChanged(isVisible, true);
  }

  public void addVisibilityChangeListener(VisibilityChangeListener listener) {
    listeners.add(listener);
  }

  /**
   * Has an effect only while the group is shown. It also forces each view VISIBLE so that a
   * partial alpha can be seen.
   */
  public void setAlpha(float alpha) {
    if (isVisible) {
      for (View view : views) {
        view.setAlpha(alpha);
        view.setVisibility(View.VISIBLE);
      }
    }
  }

  private void animateToAlpha(float alpha) {
    // Cancelling fires the old set's end callback, which may hide the views and notify listeners
    // before the loop below makes them visible again.
    if (animator != null) animator.cancel();
    ArrayList<Animator> anims = new ArrayList<>();
    float totalChange = 0f;
    for (View view : views) {
      float change = Math.abs(view.getAlpha() - alpha);
      // A view already at the target is skipped, and when the target is 0 it is made GONE
      // immediately.
      if (change < 0.001f) {
        if (alpha < 0.001f) setViewGone(view);
        continue;
      }
      if (alpha > 0) view.setVisibility(View.VISIBLE);
      totalChange += change;
      anims.add(ObjectAnimator.ofFloat(view, "alpha", alpha));
    }
    if (anims.isEmpty()) return;
    (animator = new AnimatorSet()).setDuration((long) (50 + 150 * totalChange / anims.size()));
    final boolean setGone = alpha < 0.001f;
    animator.playTogether(anims.toArray(new Animator[0]));
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // At the end of a fade-out, every view in the group is made GONE, not just the ones that
        // were animated.
        if (setGone) setViewGone();
        animator = null;
        notifyVisibilityChanged(!setGone, false);
      }
    });
    notifyVisibilityWillChange(!setGone, false);
    animator.start();
  }

  private void notifyVisibilityWillChange(boolean isVisible, boolean isImmediate) {
    for (VisibilityChangeListener listener : listeners) {
      listener.onVisibilityWillChange(isVisible, isImmediate);
    }
  }

  private void notifyVisibilityChanged(boolean isVisible, boolean isImmediate) {
    for (VisibilityChangeListener listener : listeners) {
      listener.onVisibilityChanged(isVisible, isImmediate);
    }
  }

  private static void setViewGone(View view) {
    view.setAlpha(0f);
    view.setVisibility(View.GONE);
  }

  private void setViewGone() {
    for (View view : views) setViewGone(view);
  }

  public interface VisibilityChangeListener {
    void onVisibilityWillChange(boolean isVisible, boolean isImmediate);

    void onVisibilityChanged(boolean isVisible, boolean isImmediate);
  }
}
