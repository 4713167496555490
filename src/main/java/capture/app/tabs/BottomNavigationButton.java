/*
 * Draws one tab button with stacked active and inactive icons, a text label and two alternative
 * badge views, inflated from a layout and styled from XML attributes. Activation is modelled as a
 * progress value from 0 (inactive) to 1 (active): setActivated either animates towards it with a
 * ValueAnimator or snaps straight to the end state. While inactive, the icons sit a little lower
 * and the label is scaled down. Badge calls act on whichever badge view setBadgeType last chose,
 * so the type is set before the label, visibility and background.
 */
package capture.app.tabs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import capture.app.R;
import capture.app.util.ViewUtil;

/**
 * A representation of a single button on the bottom navigation tab bar
 * including a label, an active/inactive Icon and a badge
 */

public class BottomNavigationButton extends FrameLayout {

    private int animationDuration;
    private static final FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();
    private int activeTextColor;
    private int inactiveTextColor;
    /**
     * The inactive label is drawn at 1 minus this, about 0.857 of full size.
     */
    private static final float inactiveTitleScaleDecrease = 0.14285713F;

    private ValueAnimator animator;
    private final ImageView activeIconView;
    private final ImageView inactiveIconView;
    private final TextView labelView;
    /**
     * Not final because setBadgeType switches it between the two badge views.
     */
    private TextView badgeView;
    /**
     * Pixels the icons are shifted down while inactive.
     */
    private int inactiveIconOffset;

    public BottomNavigationButton(Context context) {
        this(context, null);
    }

    public BottomNavigationButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.bottom_navigaton_button, this, true);

        activeIconView = findViewById(R.id.active_icon);
        inactiveIconView = findViewById(R.id.inactive_icon);
        labelView = findViewById(R.id.label);
        badgeView = findViewById(R.id.badge);

        TypedArray typedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BottomNavigationButton,
                defStyle, 0);
        // Falls back to -1 when the attribute is missing.
        activeIconView.setImageResource(typedAttributes.getResourceId(R.styleable.BottomNavigationButton_activeIcon, -1));

        inactiveIconView.setImageResource(typedAttributes.getResourceId(R.styleable.BottomNavigationButton_inactiveIcon, -1));
        labelView.setText(typedAttributes.getString(R.styleable.BottomNavigationButton_label));
        // Only the standard badge is hidden here; the simplified badge keeps its layout
        // visibility.
        badgeView.setVisibility(View.GONE);

        // Converts 2 dp to pixels for the current density.
        inactiveIconOffset = ViewUtil.getPxFromDp(getContext(), 2);
        animationDuration = getResources().getInteger(R.integer.tab_switch_duration);
        activeTextColor = ContextCompat.getColor(labelView.getContext(), R.color.CaptureBlue500);
        inactiveTextColor = ContextCompat.getColor(labelView.getContext(), R.color.CaptureGrey700);

        // Every button starts inactive without animation; the binder selects one later.
        setActivated(false, false);
    }

    public void setIcon(Drawable inactive, Drawable active) {
        inactiveIconView.setImageDrawable(inactive);
        activeIconView.setImageDrawable(active);
    }

    /**
     * The newly chosen view keeps its previous visibility until setBadgeVisible is called.
     */
    public void setBadgeType(boolean filled) {
        TextView previousBadgeView = badgeView;
        if(filled) {
            // Swaps which view later calls affect. The previously chosen badge view is hidden
            // when the type changes.
            badgeView = findViewById(R.id.badge_simplified);
        } else {
            badgeView = findViewById(R.id.badge);
        }
        if (previousBadgeView != badgeView) {
            previousBadgeView.setVisibility(GONE);
        }
    }

    public void setBadgeVisible(boolean visible) {
        badgeView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBadgeLabel(String label) {
        badgeView.setText(label);
    }

    public void setBadgeColorDrawable(Drawable drawable) {
        badgeView.setBackground(drawable);
    }

    void setActivationListener(final BottomNavigationButton.ActivationListener listener, final int tab) {
        // Each click reports the fixed tab number given here.
        setOnClickListener(view -> listener.onActivated(tab));
    }

    public void setActivated(final boolean activated, boolean animated){

        // The label colour switches at once; only the icons and the label scale animate.
        labelView.setTextColor(activated ? activeTextColor : inactiveTextColor);            // Sets textcolor depending on activation

        // Enable animation
        if(animated) {
            animateChange(activated);
        } else {
            applyEndState(activated);
        }
    }

    private ValueAnimator animateChange(final boolean activated) {

        float start = activated ? 0f : 1f;
        final float end = activated ? 1f : 0f;

        // If already animating, cancel and read out the animator's current value
        if(animator != null && animator.isRunning()) {
            animator.cancel();
            // Continues from where the running animation stopped, e.g. an activation cancelled at
            // 0.4 followed by a deactivation runs from 0.4 to 0 instead of jumping to 1.
            start = (float) animator.getAnimatedValue();
        }

        animator = ValueAnimator.ofFloat(start, end).setDuration(animationDuration);

        animator.addUpdateListener(valueAnimator -> applyTransitionalState((float) valueAnimator.getAnimatedValue()));

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Sets the label scale that matches the start value, small when activating and
                // full size when deactivating.
                applyStartState(activated);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
               // Snaps to the exact end values so interpolation rounding leaves nothing behind.
               applyEndState(activated);
            }
        });

        animator.setInterpolator(interpolator);
        animator.start();

        return animator;
    }

    private void applyStartState(boolean activated) {
        final float scale = activated ? (1f - inactiveTitleScaleDecrease) : 1f;
        labelView.setScaleX(scale);
        labelView.setScaleY(scale);
    }

    private void applyTransitionalState(float t){
        // Inverts the progress so t measures how inactive the button is. Example: progress 0.25
        // gives t 0.75, icons shifted 0.75 times the offset, active alpha 0.25, inactive alpha
        // 0.75 and label scale about 0.893.
        t = 1.0f - t;

        activeIconView.setTranslationY(inactiveIconOffset * t);
        inactiveIconView.setTranslationY(inactiveIconOffset * t);
        activeIconView.setAlpha(1f - t);
        inactiveIconView.setAlpha(t);
        final float scale = 1f - inactiveTitleScaleDecrease * t;
        labelView.setScaleX(scale);
        labelView.setScaleY(scale);
    }

    private void applyEndState(boolean activated) {
        // Matches applyTransitionalState at progress 1 when activated and 0 when not.
        activeIconView.setTranslationY(activated ? 0 : inactiveIconOffset);
        inactiveIconView.setTranslationY(activated ? 0 : inactiveIconOffset);
        activeIconView.setAlpha(activated ? 1.0f : 0f);
        inactiveIconView.setAlpha(activated ? 0f : 1.0f);
        final float scale = activated ? 1f : (1f - inactiveTitleScaleDecrease);
        labelView.setScaleX(scale);
        labelView.setScaleY(scale);
    }

    interface ActivationListener {
        void onActivated(int tab);
    }

}
