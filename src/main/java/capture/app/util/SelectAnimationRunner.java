/*
 * Builds AnimatorSets that move a pair of views between pressed, selected and unselected looks.
 * The first view changes its scale and translationZ, and the second view gets the reciprocal
 * scale, so the two target factors multiply to 1. Tap select and deselect use a shared overshoot
 * easing over CLICK_DURATION. The long-press pair uses PRESS_DURATION and RELEASE_DURATION with
 * default easing. Every animator starts from the view's current value, so a new set can take over
 * from one still running without a jump. Callers start the returned set themselves.
 */
package capture.app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Collection;

public class SelectAnimationRunner {
    /**
     * Scale used while a long press is held; its reciprocal, about 1.333, is kept beside it for
     * the second view.
     */
    public static final float PRESSED_SCALEFACTOR = 0.75f;
    public static final float INVERSE_PRESSED_SCALEFACTOR = 1.f / PRESSED_SCALEFACTOR;
    /**
     * Scale for a selected view; its inverse is about 1.176, and 0.85 × 1.176 ≈ 1.
     */
    public static final float SELECTED_SCALEFACTOR = 0.85f;
    public static final float INVERSE_SCALEFACTOR = 1f / SELECTED_SCALEFACTOR;
    public static final float UNSELECTED_SCALEFACTOR = 1f;
    /**
     * A negative Z moves the selected view below its resting depth; deselecting returns it to 0.
     */
    public static final float SELECTED_TRANSLATION = -1.f;
    public static final float UNSELECTED_TRANSLATION = 0.f;
    /**
     * Durations are in milliseconds, as AnimatorSet.setDuration expects.
     */
    public static final int PRESS_DURATION = 150;
    public static final int RELEASE_DURATION = 100;
    public static final int CLICK_DURATION = 350;

    /**
     * Tension fed to the interpolator; a larger value pushes the curve further past its end value
     * before it settles.
     */
    private static final float OVERSHOOT = 5f;

    /**
     * Start values are read from the views when the set is built, not when it starts, so build the
     * set just before starting it.
     */
    public static AnimatorSet getSelectAnimation(View selectedView, View nonScalingView, float sizeMultiplier,
        float tranlationZ) {
        AnimatorSet am = new AnimatorSet();
        // Setting the interpolator on the AnimatorSet applies it to each child. Traced with
        // tension 5: input 0 gives 0, input 0.5 gives (−0.5)²·(6·−0.5+5)+1 = 1.5, and input 1
        // gives 1. A scale from 1 to 0.85 therefore reaches 0.775 halfway before settling.
        am.setInterpolator(createOverShootInterpolator(OVERSHOOT, 1f, 0f));
        am.setDuration(CLICK_DURATION);

        // The capacity of 5 matches the five animators added below.
        Collection<Animator> animatorCollection = new ArrayList<>(5);

        // Scale views being selected
        animatorCollection.add(
            ObjectAnimator.ofFloat(selectedView, "scaleX", selectedView.getScaleX(), sizeMultiplier));
        animatorCollection.add(
            ObjectAnimator.ofFloat(selectedView, "scaleY", selectedView.getScaleY(), sizeMultiplier));
        animatorCollection
            .add(ObjectAnimator.ofFloat(selectedView, "translationZ", selectedView.getTranslationZ(), tranlationZ));

        // Apply the inverse scale to the non-scaling view so it keeps its apparent size
        float inverse = 1 / sizeMultiplier;
        animatorCollection
            .add(ObjectAnimator.ofFloat(nonScalingView, "scaleX", nonScalingView.getScaleX(), inverse));
        animatorCollection
            .add(ObjectAnimator.ofFloat(nonScalingView, "scaleY", nonScalingView.getScaleY(), inverse));

        // playTogether gives all five animators the same timing and easing, so both views move in
        // step.
        am.playTogether(animatorCollection);

        return am;
    }

    /**
     * Same shape as getSelectAnimation; with the defaults passed below, it returns both views to
     * scale 1 and translationZ 0.
     */
    public static AnimatorSet getDeselectAnimation(View selectedView, View nonScalingView, float sizeMultiplier,
        float translation) {
        AnimatorSet am = new AnimatorSet();
        am.setInterpolator(createOverShootInterpolator(OVERSHOOT, 1f, 0f));
        am.setDuration(CLICK_DURATION);

        Collection<Animator> animatorCollection = new ArrayList<>(5);

        animatorCollection.add(
            ObjectAnimator.ofFloat(selectedView, "scaleX", selectedView.getScaleX(), sizeMultiplier));
        animatorCollection.add(
            ObjectAnimator.ofFloat(selectedView, "scaleY", selectedView.getScaleY(), sizeMultiplier));

        animatorCollection
            .add(ObjectAnimator.ofFloat(selectedView, "translationZ", selectedView.getTranslationZ(), translation));

        float inverseScaleFactor = 1 / sizeMultiplier;
        animatorCollection
            .add(ObjectAnimator.ofFloat(nonScalingView, "scaleX", nonScalingView.getScaleX(), inverseScaleFactor));
        animatorCollection
            .add(ObjectAnimator.ofFloat(nonScalingView, "scaleY", nonScalingView.getScaleY(), inverseScaleFactor));
        am.playTogether(animatorCollection);

        return am;
    }

    /**
     * Tap-select defaults are scale 0.85 and translationZ −1, and the second view goes to about
     * 1.176.
     */
    public static AnimatorSet getSelectAnimation(View selectedView, View nonScalingView) {
        return getSelectAnimation(selectedView, nonScalingView, SELECTED_SCALEFACTOR, SELECTED_TRANSLATION);
    }

    public static AnimatorSet getDeselectAnimation(View selectedView, View nonScalingView) {
        return getDeselectAnimation(selectedView, nonScalingView, UNSELECTED_SCALEFACTOR, UNSELECTED_TRANSLATION);
    }

    /**
     * No interpolator is set, so each ObjectAnimator keeps the platform's default easing and
     * nothing overshoots; the views end at 0.75 and about 1.333.
     */
    public static AnimatorSet getLongPressSelectAnimation(View selectedView, View nonScalingView) {
        AnimatorSet am = new AnimatorSet();
        am.setDuration(PRESS_DURATION);
        Collection<Animator> animatorCollection = new ArrayList<>(5);
        animatorCollection
            .add(ObjectAnimator.ofFloat(selectedView, "scaleX", selectedView.getScaleX(), PRESSED_SCALEFACTOR));
        animatorCollection
            .add(ObjectAnimator.ofFloat(selectedView, "scaleY", selectedView.getScaleY(), PRESSED_SCALEFACTOR));
        animatorCollection
            .add(ObjectAnimator.ofFloat(selectedView, "translationZ", selectedView.getTranslationZ(), -1f));
        animatorCollection
            .add(ObjectAnimator.ofFloat(nonScalingView, "scaleX", nonScalingView.getScaleX(), INVERSE_PRESSED_SCALEFACTOR));
        animatorCollection
            .add(ObjectAnimator.ofFloat(nonScalingView, "scaleY", nonScalingView.getScaleY(), INVERSE_PRESSED_SCALEFACTOR));

        am.playTogether(animatorCollection);

        return am;
    }

    /**
     * Moves from the pressed look to the selected one: 0.75→0.85 on the first view and about
     * 1.333→1.176 on the second, with translationZ held at −1.
     */
    public static AnimatorSet getLongPressLetGoAnimation(View selectedView, View nonScalingView) {
        AnimatorSet am = new AnimatorSet();
        am.setDuration(RELEASE_DURATION);
        Collection<Animator> animatorCollection = new ArrayList<>(5);
        animatorCollection
            .add(ObjectAnimator.ofFloat(selectedView, "scaleX", selectedView.getScaleX(), SELECTED_SCALEFACTOR));
        animatorCollection
            .add(ObjectAnimator.ofFloat(selectedView, "scaleY", selectedView.getScaleY(), SELECTED_SCALEFACTOR));
        animatorCollection
            .add(ObjectAnimator.ofFloat(selectedView, "translationZ", selectedView.getTranslationZ(), -1f));
        animatorCollection.add(
            ObjectAnimator.ofFloat(nonScalingView, "scaleX", nonScalingView.getScaleX(), INVERSE_SCALEFACTOR));
        animatorCollection.add(
            ObjectAnimator.ofFloat(nonScalingView, "scaleY", nonScalingView.getScaleY(), INVERSE_SCALEFACTOR));

        am.playTogether(animatorCollection);
        return am;
    }

    /**
     * Maps the input to x = input·extraTension + parabolaTension − 1, then returns
     * x²·((tension+1)·x + tension) + 1. With extraTension 1 and parabolaTension 0, the curve is 0
     * at input 0 and 1 at input 1, for any tension, and rises above 1 in between.
     */
    public static Interpolator createOverShootInterpolator(final float tension, final float extraTension,
        final float parabolaTension) {
        return input -> {
            input = input * extraTension + parabolaTension - 1;
            return (input * input * ((tension + 1) * input + tension) + 1);
        };
    }
}
