/*
 * Transition that animates a view's elevation between the value captured before a scene change and
 * the value captured after it. Both capture callbacks store the elevation under one key.
 * createAnimator builds a float animator that writes each frame's value back onto the end view.
 */
package capture.app.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ElevationTransition extends Transition {

    private static final String PROPNAME_ELEVATION = "ELEVATION";

    public ElevationTransition() {
    }

    public ElevationTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    private void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;

        // Stored as a Float so createAnimator can read it back by casting.
        Float elevation = view.getElevation();
        transitionValues.values.put(PROPNAME_ELEVATION, elevation);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // A view that only appears or only disappears has no elevation pair to animate, so no
        // animator is made.
        if (startValues == null || endValues == null) {
            return null;
        }

        Float startElevation = (Float) startValues.values.get(PROPNAME_ELEVATION);
        Float endElevation = (Float) endValues.values.get(PROPNAME_ELEVATION);

        // The animator drives the view of the end scene.
        View view = endValues.view;

        // The values unbox here; both are present because each capture stores the key.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startElevation, endElevation);
        valueAnimator.addUpdateListener(animation -> {
            float elevationChange = (float) animation.getAnimatedValue();
            view.setElevation(elevationChange);
        });

        return valueAnimator;
    }
}
