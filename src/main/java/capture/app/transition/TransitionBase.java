package capture.app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.transition.Visibility;
import android.util.AttributeSet;
import android.view.View;

import capture.app.R;
import capture.app.util.ViewUtil;

import java.util.HashMap;

/**
 * Common features for custom transitions in the app
 */
public class TransitionBase extends Visibility {
    /**
     * Maps a view to the first animator added for it, blocking other animators on that view until
     * it ends or is cancelled.
     */
    private HashMap<View, Animator> customAnimators = new HashMap<>();

    /**
     * Whether the direction is "enter" (when false "exit" is assumed)
     */
    protected boolean isDirectionEnter;

    public TransitionBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme theme = context.getTheme();

        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.TransitionBase, 0, 0);
        try {
            int direction = ta.getInt(R.styleable.TransitionBase_direction, 0);
            // A direction attribute of 0, or no attribute at all, means enter; any other value
            // means exit.
            isDirectionEnter = direction == 0;
        } finally {
            ta.recycle();
        }
    }

    /**
     * Checks whether this view is not null and has not been registered with custom animators
     */
    protected boolean shouldAddCustomAnimators(View view) {
        return view != null && !customAnimators.containsKey(view);
    }

    protected void addCustomAnimators(AnimatorSet.Builder builder, final View view,
                                              Animator... animators) {
        // Nothing is registered for an empty list, so the view stays free for later animators.
        if (animators == null || animators.length == 0) {
            return;
        }

        for (Animator animator : animators) {
            builder.with(animator);
        }

        // Only the first animator is tracked; its end or cancel frees the view for later animators
        // even while the others run.
        customAnimators.put(view, animators[0]);

        animators[0].addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                customAnimators.remove(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                customAnimators.remove(view);
            }
        });
    }

    /**
     * Resolves whether or not we are laying out in RTL mode and ensures that
     * the view has been updated to the current layout direction.
     */
    protected static boolean getAndEnsureRtl(View view) {
        boolean rtl = ViewUtil.isRtl(view.getContext());

        // Only the RTL case is forced; an RTL view in a non-RTL context is left unchanged.
        if (rtl && view.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return rtl;
    }
}
