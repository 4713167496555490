/*
 * Extends the drill transition for activity content: besides sliding and fading the given view, it
 * slides the toolbar_foreground container a quarter of the distance and fades the
 * container_toolbar view with a sharper curve. Each extra view is registered through the base
 * class, so a view whose earlier custom animator has not ended or been cancelled gets no second
 * one.
 */
package capture.app.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import capture.app.R;

/**
 * Animator for activity transitions.
 */
public class ActivityDrillTransition extends DrillTransition {

  private static final String TAG = "ActivityDrillTransition";

  public ActivityDrillTransition(Context context,
                                 AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected Animator createDrillAnimator(@NonNull ViewGroup sceneRoot,
                                         final @NonNull View view,
                                         boolean appearing) {
    boolean rtl = getAndEnsureRtl(view);

    // Same sign rule as the parent: for example a left-to-right layout with an exit direction
    // gives rtl == isDirectionEnter, so sign is -1.
    float sign = rtl == isDirectionEnter ? -1 : 1;

    float startingDx = sign * this.translation;
    // With a translation of 100 the main view travels 100 and the foreground container only 25,
    // giving a parallax offset.
    float contentStartingDx = sign * (this.translation / 4);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setDuration(getDuration());

    float startingAlpha = appearing ? 0.0f : 1.0f;
    float endingAlpha = appearing ? 1.0f : 0.0f;

    BaseInterpolator interpolator;
    BaseInterpolator toolbarInterpolator;
    if (appearing) {
      interpolator = new DecelerateInterpolator();
      // A factor of 3 makes the toolbar fade steeper than the default curve: quick at first when
      // appearing, quick at the end when disappearing.
      toolbarInterpolator = new DecelerateInterpolator(3f);
    } else {
      interpolator = new AccelerateInterpolator();
      toolbarInterpolator = new AccelerateInterpolator(3f);
    }

    float translationDx = appearing ? startingDx : 0;
    float endingTranslationDx = appearing ? 0 : startingDx;

    Animator xMovement = ObjectAnimator.ofFloat(
            view, "translationX", translationDx, endingTranslationDx);
    xMovement.setInterpolator(interpolator);

    AnimatorSet.Builder builder = animatorSet.play(xMovement).with(
            ObjectAnimator.ofFloat(view, "alpha", startingAlpha, endingAlpha));

    View container = sceneRoot.findViewById(R.id.toolbar_foreground);
    if (shouldAddCustomAnimators(container)) {
      // Reuses the two locals for the container's shorter travel; the main view's animator already
      // holds its own values.
      translationDx = appearing ? contentStartingDx : 0;
      endingTranslationDx = appearing ? 0 : contentStartingDx;
      addCustomAnimators(
          builder,
          container,
          ObjectAnimator.ofFloat(container, "translationX", translationDx, endingTranslationDx),
          ObjectAnimator.ofFloat(container, "alpha", startingAlpha, endingAlpha));
    }

    View toolbar = sceneRoot.findViewById(R.id.container_toolbar);
    if (shouldAddCustomAnimators(toolbar)) {
      Animator toolbarAlphaChange =
          ObjectAnimator.ofFloat(toolbar, "alpha", startingAlpha, endingAlpha);
      toolbarAlphaChange.setInterpolator(toolbarInterpolator);
      addCustomAnimators(builder, toolbar, toolbarAlphaChange);
    }

    return animatorSet;
  }
}
