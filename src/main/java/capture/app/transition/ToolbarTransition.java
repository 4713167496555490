/*
 * Fades the toolbar in or out and, when the start navigation button is present and not already
 * being animated, rotates its icon by 135 degrees in a direction chosen from the layout direction
 * and the enter/exit direction. The doRipple flag, set through CanRipple, also flashes the
 * navigation button's pressed state as the animator is built.
 */
package capture.app.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import capture.app.R;

/**
 * Animations for transitioning the toolbar.
 */
public class ToolbarTransition extends TransitionBase implements CanRipple {
    public boolean doRipple;

    public ToolbarTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDoRipple(boolean doRipple) {
        this.doRipple = doRipple;
    }

    @Override
    public Animator onAppear(@NonNull ViewGroup sceneRoot,
                             @NonNull View view,
                             @NonNull TransitionValues startValues,
                             @NonNull TransitionValues endValues) {
        // onAppear passes true as the exiting flag, which gives alpha 0 to 1 and a rotation from
        // the tilted angle back to 0; onDisappear passes false for the reverse.
        return createExitAnimator(sceneRoot, view, true);
    }

    @Override
    public Animator onDisappear(@NonNull ViewGroup sceneRoot,
                                @NonNull View view,
                                @NonNull TransitionValues startValues,
                                @NonNull TransitionValues endValues) {
        return createExitAnimator(sceneRoot, view, false);
    }

    private Animator createExitAnimator(@NonNull ViewGroup sceneRoot,
                                        @NonNull View view,
                                        boolean exiting) {
        boolean rtl = getAndEnsureRtl(view);

        AnimatorSet animatorSet = new AnimatorSet();

        float startingAlpha = exiting ? 0.0f : 1.0f;
        float endingAlpha = exiting ? 1.0f : 0.0f;

        AnimatorSet.Builder builder =
                animatorSet.play(ObjectAnimator.ofFloat(view, "alpha", startingAlpha, endingAlpha));

        View navigationView = view.findViewById(R.id.toolbar_button_start);
        if (navigationView != null && doRipple) {
            navigationView.setPressed(true);
            navigationView.setPressed(false);
        }

        if (shouldAddCustomAnimators(navigationView)) {
            // For example an LTR layout with an exit direction gives isDirectionEnter == rtl, so
            // the icon turns through 135 degrees, while an LTR enter uses -135.
            float navItemRotation = isDirectionEnter == rtl ? 135 : -135f;

            /* Rotate the navigation icon */
            float startingRotation = exiting ? navItemRotation : 0f;
            float endingRotation = exiting ? 0f : navItemRotation;

            addCustomAnimators(
                    builder,
                    navigationView,
                    ObjectAnimator.ofFloat(navigationView, "rotation", startingRotation, endingRotation)
            );
        }
        return animatorSet;
    }
}
