/*
 * Slides and fades a view horizontally as it appears or disappears, with the travel distance read
 * from XML attributes at construction and the horizontal sign chosen from the layout direction and
 * the enter/exit direction. onAppear and onDisappear both funnel into createDrillAnimator, which
 * subclasses override, and the doRipple flag set through CanRipple makes animator creation also
 * flash the pressed state of a ripple toolbar found in the scene.
 */
package capture.app.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import capture.app.R;

/**
 * Animator that does a subtle drill down.
 */
public class DrillTransition extends TransitionBase implements CanRipple {

    private static final String TAG = "DrillTransition";

    /**
     * Toolbar ID on which the ripple will be applied
     */
    private static final int ID_RIPPLE_REFERENCE = R.id.toolbar_transition_ripple;

    /**
     * Travel distance for the translation animation.
     */
    protected float translation;

    /**
     * Whether or not to ripple
     */
    protected boolean doRipple;

    public DrillTransition(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme theme = context.getTheme();

        TypedArray ta = theme.obtainStyledAttributes(
                attrs,
                R.styleable.DrillTransition,
                0,
                0);
        try {
            // An absent attribute yields 0, so any non-positive value falls back to the
            // drill_content_translation dimension.
            translation = ta.getDimension(R.styleable.DrillTransition_translation, 0);
            if (translation <= 0) {
                translation = context.getResources().getDimension(
                        R.dimen.drill_content_translation);
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if a lookup throws.
            ta.recycle();
        }
    }

    @Override
    public void setDoRipple(boolean doRipple) {
        this.doRipple = doRipple;
    }

    @Override
    public Animator onAppear(@NonNull ViewGroup sceneRoot,
                             @NonNull final View view,
                             @NonNull TransitionValues startValues,
                             @NonNull TransitionValues endValues) {
        return createDrillAnimator(sceneRoot, view, true);
    }

    @Override
    public Animator onDisappear(@NonNull ViewGroup sceneRoot,
                                @NonNull final View view,
                                @NonNull TransitionValues startValues,
                                @NonNull TransitionValues endValues) {
        return createDrillAnimator(sceneRoot, view, false);
    }

    protected Animator createDrillAnimator(@NonNull ViewGroup sceneRoot,
                                           @NonNull final View view,
                                           boolean appearing) {
        boolean rtl = getAndEnsureRtl(view);

        // Sign is -1 when the RTL flag equals isDirectionEnter: an LTR enter gives +1 and an RTL
        // enter gives -1, mirroring the motion for right-to-left layouts.
        float sign = rtl == isDirectionEnter ? -1 : 1;

        float startingDx = sign * translation;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(getDuration());

        float startingAlpha = appearing ? 0.0f : 1.0f;
        float endingAlpha = appearing ? 1.0f : 0.0f;

        BaseInterpolator interpolator;
        if (appearing) {
            interpolator = new DecelerateInterpolator();
        } else {
            interpolator = new AccelerateInterpolator();
        }

        // Appearing runs from startingDx to 0 and disappearing from 0 to startingDx, so the view
        // sits at its laid-out position whenever it is fully visible.
        float translationDx = appearing ? startingDx : 0;
        float endingTranslationDx = appearing ? 0 : startingDx;

        Animator xMovement = ObjectAnimator.ofFloat(
                view, "translationX", translationDx, endingTranslationDx);
        xMovement.setInterpolator(interpolator);

        animatorSet.play(xMovement).with(
                ObjectAnimator.ofFloat(view, "alpha", startingAlpha, endingAlpha));

        // Toggling pressed on then off triggers the ripple at the moment the animator is built,
        // not when it starts playing.
        if (doRipple) {
            View rippleToolbar = sceneRoot.findViewById(ID_RIPPLE_REFERENCE);
            if (rippleToolbar != null && doRipple) {
                rippleToolbar.setPressed(true);
                rippleToolbar.setPressed(false);
            }
        }

        return animatorSet;
    }
}
