/*
 * Gallery thumbnail view holder that exposes its image and overlay views to a GalleryItemBinder.
 * The binder drives selection icons, scale states, delayed actions and the sync animation through
 * the GalleryItemView callbacks. Raw touches are forwarded to the binder, bind hands a FileObject
 * to it and records the id, and image or icon swaps run with the parent's layout requests
 * suppressed. One scale animation and one sync animation are tracked, so new calls can cancel them
 * or defer to them.
 */
package capture.app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.chromecast.ChromecastManager;
import capture.app.util.SelectAnimationRunner;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.MathUtil;
import capture.lib.util.TimeUtil;
import capture.lib.views.photos.GalleryBinderFactory;
import capture.lib.views.photos.GalleryItemBinder;
import capture.lib.views.photos.GalleryItemView;

public class ImageWithOverlayHolder extends RecyclerView.ViewHolder implements GalleryItemView {

  private final ImageView thumb;
  private final ImageView thumbOverlayAlpha;
  private final ImageView selectOverlay;
  private final ImageView unsyncedOverlay;
  private final ImageView favoriteOverlay;
  private final ImageView castingIndicatorOverlay;
  private final GalleryItemBinder binder;
  protected final LayoutSuppressibleLayout layout;
  private AnimatorSet lastAnimation;
  private AnimatorSet syncedAnimation;
  private Drawable unSelectedIcon, selectedIcon;
  /**
   * Id of the last bound FileObject; 0 until bind is called.
   */
  private long currentId;

  public ImageWithOverlayHolder(View view, final GalleryBinderFactory binderFactory) {
    super(view);
    layout = (LayoutSuppressibleLayout) view;
    thumb = view.findViewById(R.id.thumb);
    thumbOverlayAlpha = view.findViewById(R.id.thumb_overlay_alpha);
    selectOverlay = view.findViewById(R.id.thumb_overlay_select);
    unsyncedOverlay = view.findViewById(R.id.thumb_overlay_top_left);
    favoriteOverlay = view.findViewById(R.id.thumb_overlay_bottom_left);
    castingIndicatorOverlay = view.findViewById(R.id.thumb_casting_indicator);

    final Context context = itemView.getContext();
    unSelectedIcon = ViewUtil.getDrawable(context, R.drawable.thumb_unselected);
    selectedIcon = ViewUtil.getDrawable(context, R.drawable.material_checked_circle);

    // Returning true consumes every event, so the item view's own click handling never sees them
    // and the binder alone interprets press, release and cancel. The listener reads binder at
    // event time, after the constructor has assigned it.
    itemView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            binder.onPressed();
            break;
          case MotionEvent.ACTION_UP:
            binder.onReleased();
            break;
          case MotionEvent.ACTION_CANCEL:
            binder.onCanceled();
            break;
        }
        return true;
      }
    });
    // Created last, from this holder, so the binder receives a fully initialized view.
    binder = binderFactory.createItemBinder(this);
  }

  public long getId() {
    return currentId;
  }

  public void bind(final FileObject fileObject) {
    binder.bind(fileObject);
    currentId = fileObject.getId();
    // Compared against the id being cast, so only that thumbnail shows the casting indicator.
    long castFileId = ChromecastManager.getSharedInstance().getCastFileId();
    if (castFileId == currentId) {
      ViewUtil.setVisible(castingIndicatorOverlay, true);
    } else {
      ViewUtil.setVisible(castingIndicatorOverlay, false);
    }
  }

  @Override
  public void setImage(final Image image) {
    // Swapping the drawable can ask the parent to re-layout; suppressing layout around the swap
    // drops that request, and re-enabling does not replay it.
    layout.suppressLayout(true);
    ViewUtil.setImage(thumb, image);
    layout.suppressLayout(false);
  }

  public void clearImage() {
    thumb.setImageBitmap(null);
  }

  @Override
  public void setSelectionOverlayVisible(boolean visible) {
    ViewUtil.setVisible(selectOverlay, visible);
  }

  @Override
  public void setSelectionOverlayChecked(boolean checked) {
    layout.suppressLayout(true);
    if (checked) {
      selectOverlay.setImageDrawable(selectedIcon);
    } else {
      selectOverlay.setImageDrawable(unSelectedIcon);
    }
    layout.suppressLayout(false);
  }

  @Override
  public void animateToState(int state, boolean instant) {
    if (instant) {
      setScale(state);
    } else {
      runScaleAnimation(state);
    }
  }

  /**
   * Applies a state without animation; states outside 1 to 4 are ignored. When the item shrinks,
   * the select overlay grows by the inverse so its on-screen size stays the same, e.g. 0.85 × (1 /
   * 0.85) = 1.
   */
  private void setScale(int state) {
    float scale = 1;
    float overlayScale = 1;
    switch (state) {
      case 4:
        scale = 1;
        overlayScale = 1;
        break;
      case 2:
        scale = 1;
        overlayScale = 1;
        break;
      case 3:
        scale = 0.85f;
        overlayScale = 1 / 0.85f;
        break;
      case 1:
        scale = 0.75f;
        overlayScale = 1 / 0.75f;
        break;
      default:
        return;
    }

    itemView.setScaleX(scale);
    itemView.setScaleY(scale);
    selectOverlay.setScaleX(overlayScale);
    selectOverlay.setScaleY(overlayScale);
    // State 3 also drops one unit in z, so it draws beneath siblings left at 0.
    itemView.setTranslationZ(state == 3 ? -1 : 0);
  }

  /**
   * Takes the same states as setScale, each mapped to its SelectAnimationRunner set; other values
   * start nothing.
   */
  private void runScaleAnimation(int state) {
    switch (state) {
      case 4:
        runAnimation(SelectAnimationRunner.getDeselectAnimation(itemView, selectOverlay));
        break;
      case 2:
        runAnimation(SelectAnimationRunner.getLongPressLetGoAnimation(itemView, selectOverlay));
        break;
      case 3:
        runAnimation(SelectAnimationRunner.getSelectAnimation(itemView, selectOverlay));
        break;
      case 1:
        runAnimation(SelectAnimationRunner.getLongPressSelectAnimation(itemView, selectOverlay));
        break;
    }
  }

  private void runAnimation(final AnimatorSet animation) {
    // A still-running set is canceled first, so only the newest set animates the item.
    if (lastAnimation != null && lastAnimation.isRunning()) {
      lastAnimation.cancel();
    }
    animation.start();
    lastAnimation = animation;
  }

  @Override
  public void runDelayedAction(Runnable task, double delayS) {
    //Don't do any popping while casting to a TV
    if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
      return;
    }
    itemView.postDelayed(task, TimeUtil.timeInMillis(delayS));
  }

  @Override
  public void cancelDelayedAction(Runnable task) {
    // Only removes pending posts of this same Runnable instance.
    itemView.removeCallbacks(task);
  }

  @Override
  public void setAccessibilityIdentifier(String identifier) {
    thumb.setContentDescription(identifier);
  }

  @Override
  public void setOverlayAccessibilityIdentifier(String identifier) {
    selectOverlay.setContentDescription(identifier);
  }

  @Override
  public void doSyncedAnimation() {
    setAlphaOverlayVisible(true);
    setUnsyncedOverlayVisible(true);
    // Over 500 ms the alpha overlay slides right by its full width while the unsynced badge fades
    // out; the set's listener hides both at the end.
    final ValueAnimator plainAnimator = ValueAnimator.ofFloat(0, 1).setDuration(500);
    plainAnimator.addUpdateListener(animation -> {
      float val = (float) animation.getAnimatedValue();

      thumbOverlayAlpha.setTranslationX(thumbOverlayAlpha.getWidth() * val);
      unsyncedOverlay.setAlpha(1 - val);
    });

    syncedAnimation = new AnimatorSet();
    syncedAnimation.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        setAlphaOverlayVisible(false);
        setUnsyncedOverlayVisible(false);
      }
    });
    syncedAnimation.setInterpolator(new EaseInOutInterpolator());
    syncedAnimation.play(plainAnimator);
    syncedAnimation.start();
  }

  @Override
  public void setAlphaOverlayVisible(boolean visible) {
    if (visible) {
      // If the animation is running, set the values back to their defaults.
      if (syncedAnimation != null && syncedAnimation.isRunning()) {
        syncedAnimation.cancel();
      }
      thumbOverlayAlpha.setTranslationX(0);
    } else if (syncedAnimation != null && syncedAnimation.isRunning()) {
      // Don't honor the visible=false call if the animator is running
      return;
    }
    ViewUtil.setVisible(thumbOverlayAlpha, visible);
  }

  @Override
  public void setUnsyncedOverlayVisible(boolean visible) {
    if (visible) {
      // The sync animation leaves alpha at 0, so showing restores it to 1; hiding is ignored while
      // that animation runs.
      unsyncedOverlay.setAlpha(1f);
    } else if (syncedAnimation != null && syncedAnimation.isRunning()) {
      return;
    }
    ViewUtil.setVisible(unsyncedOverlay, visible);
  }

  @Override
  public void setFavoriteOverlayVisible(boolean visible) {
    ViewUtil.setVisible(favoriteOverlay, visible);
  }

  public void onPinched() {
    binder.onPinched();
  }

  /**
   * Adapts MathUtil.easeInOutInterpolate to Android's Interpolator for the sync animation.
   */
  private static class EaseInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float v) {
      return MathUtil.easeInOutInterpolate(v);
    }
  }
}
