/*
 * Drives a pinch-to-shrink interaction. Gestures arrive through the PinchListener methods, and
 * each pinch is forwarded to PinchScaleHandler, which turns a scale into the Pinchable's transform
 * and alpha, the delegate's alpha, and the parent's elevation. On release the controller animates
 * either back to full size (enter) or down to the minimum pinch scale (exit), reporting each phase
 * to the delegate. The delegate supplies the Pinchable and the small and large bounds, re-read
 * when the Pinchable instance changes or when updatePinchBounds is called. A single shared
 * animator and the isTrackingPinch flag keep animations and gestures from overlapping.
 */
package capture.app.widget.pinch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import capture.lib.util.MathUtil;

/**
 * Generic controller that can be used to implement pinchable behavior in a view.
 */

public class PinchController implements PinchListener {
    /**
     * Delegate that is the provider and receiver of events to a pinch controller.
     */
    public interface PinchDelegate extends Fader {
        /**
         * Polled by update(); returning a different instance resets the scale handler's geometry
         * and gesture scale.
         */
        Pinchable getPinchable();
        Rect getSmallBoundsOnScreen();
        Rect getLargeBoundsOnScreen();
        /**
         * Checked in onScaleBegin; returning false makes the whole gesture be ignored.
         */
        boolean isPinchAllowed();

        void show();
        void hide();
        /**
         * Called when the pinch gesture has ended.
         * @param completes true when the exit transition runs, false otherwise.
         */
        void onPinchEnd(final boolean completes);

        void onEnterTransitionStarted();
        void onEnterTransitionEnded();

        void onExitTransitionStarted();
        void onExitTransitionEnded();

        void onPinchBegin();

        void onPinchableClicked();
    }

    public interface Fader {
        void setAlpha(final float alpha);
    }

    private final PinchDelegate delegate;
    private final PinchScaleHandler scaleHandler;

    /**
     * Set only when onScaleBegin accepts a gesture and cleared in onScaleEnd; onPinch and
     * onScaleEnd do nothing while it is false.
     */
    private boolean isTrackingPinch;
    /**
     * Compared by identity in update() to decide whether the bounds must be recomputed.
     */
    private Pinchable pinchable;
    /**
     * The most recently started animation. Starting a new one replaces this reference without
     * cancelling the old one, except in onScaleEnd.
     */
    private ValueAnimator animator;
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so the controller must be
     * created on a thread that has one, such as the main thread.
     */
    private Handler handler;

    public PinchController(final PinchDelegate delegate,
                           final DisplayMetrics displayMetrics,
                           final View touchInterceptor,
                           final View parentView) {
        this.delegate = delegate;
        this.handler = new Handler();

        // 12 dp while at rest and 2 dp while pinched small; at a density of 2 these become 24 px
        // and 4 px.
        float originalElevation =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 12f, displayMetrics);
        float pinchedElevation =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 2f, displayMetrics);

        scaleHandler = new PinchScaleHandler(touchInterceptor, parentView,
                originalElevation, pinchedElevation);
    }

    /**
     * Retries every 50 ms with no limit while the delegate has no Pinchable, keeping it hidden
     * meanwhile. Once one exists, it is shown at the alpha for the minimum scale and grows from
     * the small scale to 1.
     */
    public void animateEnter() {
        update();
        final Pinchable pinchable = this.pinchable;
        if (pinchable == null) {
            delegate.hide();
            // Hack - wait for view to become pinchable
            handler.postDelayed(this::animateEnter, 50);
            return;
        }

        delegate.show();
        scaleHandler.applyAlpha(scaleHandler.getMinPinchScale(), pinchable, delegate);

        // Showing and the alpha are still applied even when an animation is already running.
        if (isAlreadyAnimating()) {
            // We needed the pinchable to start an animation, which we now have.
            return;
        }

        delegate.onEnterTransitionStarted();

        runEnterAnimator(scaleHandler.getSmallScale());
    }

    /**
     * Returns true only when the gesture scale is already below the minimum, so there is nothing
     * to animate; otherwise returns false whether an animation was started or one was already
     * running.
     */
    public boolean animateExit() {
        if (scaleHandler.getMinPinchScale() > scaleHandler.getGesturePinchScale()) {
            // Already below the minimum pinch scale
            return true;
        }

        update();

        if (isAlreadyAnimating()) {
            return false;
        }

        delegate.onExitTransitionStarted();

        // A velocity of 0 makes runExitAnimator fall back to its -0.01 floor.
        runExitAnimator(0);
        return false;
    }

    private void update() {
        final Pinchable newPinchable = delegate.getPinchable();
        if (newPinchable == pinchable) {
            return;
        }

        this.pinchable = newPinchable;

        Rect smallBoundsOnScreen = delegate.getSmallBoundsOnScreen();
        Rect largeBoundsOnScreen = delegate.getLargeBoundsOnScreen();

        scaleHandler.update(pinchable, smallBoundsOnScreen, largeBoundsOnScreen);
    }

    /**
     *  Should be used whenever the large bounds change.
     */
    public void updatePinchBounds() {
        // Nothing to recompute until update() has cached a Pinchable.
        if (pinchable == null || delegate == null) {
            return;
        }

        final Rect smallBoundsOnScreen = delegate.getSmallBoundsOnScreen();
        final Rect largeBoundsOnScreen = delegate.getLargeBoundsOnScreen();
        scaleHandler.update(pinchable, smallBoundsOnScreen, largeBoundsOnScreen);
    }

    private boolean isAlreadyAnimating() {
        return animator != null && animator.isRunning();
    }

    private void runEnterAnimator(final float startScale) {
        // The duration shrinks as the start nears full size. Example: a start of 0.3 gives 1100 *
        // 0.7 = 770, clamped to 200 ms; 0.9 gives 110 ms.
        final int duration = MathUtil.clamp(((int) (1100 * (1f - startScale))), 75, 200);
        animator = ValueAnimator.ofFloat(startScale, 1f);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(
                animation -> {
                    final float value = (float) animation.getAnimatedValue();
                    scaleHandler.applyAlpha(value, pinchable, delegate);
                    scaleHandler.applyScale(value, pinchable);
                    scaleHandler.applyElevation(value);
                });
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Re-reads the delegate first; if the Pinchable changed meanwhile, the
                        // handler is reset before the final state is applied.
                        update();
                        scaleHandler.applyAlpha(1f, pinchable, delegate);
                        scaleHandler.applyScale(1f, pinchable);
                        scaleHandler.applyElevation(1f);
                        // Marks the gesture as back at full size, so a later animateExit or
                        // onScaleEnd starts from 1.
                        scaleHandler.setGestureScale(1f);

                        final Pinchable currenPinchable = pinchable;
                        if (currenPinchable != null) currenPinchable.cancelPinch();
                        delegate.onEnterTransitionEnded();
                    }
                });
        animator.setDuration(duration);
        animator.start();
    }

    private void runExitAnimator(final float velocity) {
        // Velocity is capped at -0.01, so zero or positive velocities still give a finite,
        // positive duration below.
        final float startScale = Math.min(velocity, -0.01f);

        final float startPinchScale = scaleHandler.getMinPinchScale();
        final float maxScale = scaleHandler.getGesturePinchScale();
        final float ds = Math.min(startPinchScale - maxScale, -0.01f);
        // Example: minimum 0.5, gesture 0.8, velocity 0 gives 1000 * -0.3 / -0.01 = 30000, clamped
        // to 200 ms; a velocity of -3 gives 100 ms.
        final int duration = MathUtil.clamp(((int) (1000 * ds / startScale)), 75, 200);

        // Animates from the current gesture scale down to the minimum; the gesture scale itself is
        // not updated while this runs.
        animator = ValueAnimator.ofFloat(maxScale, startPinchScale);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(
                animation -> {
                    final float value = (float) animation.getAnimatedValue();
                    scaleHandler.applyAlpha(value, pinchable, delegate);
                    scaleHandler.applyScale(value, pinchable);
                    scaleHandler.applyElevation(value);
                });
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        scaleHandler.applyAlpha(startPinchScale, pinchable, delegate);
                        scaleHandler.applyScale(startPinchScale, pinchable);
                        scaleHandler.applyElevation(startPinchScale);
                        delegate.onExitTransitionEnded();
                    }
                });
        animator.setDuration(duration);
        animator.start();
    }


    /**
     * When the handler reports a scale below its elevation threshold, the controller only reports
     * the exit as ended. Otherwise the handler has snapped back to full size, and onScaleEnd runs,
     * doing nothing unless a gesture is being tracked.
     */
    public void forceFinish() {
        if (!scaleHandler.forceFinish(pinchable, delegate)) {
            onScaleEnd();
        } else {
            delegate.onExitTransitionEnded();
        }
    }

    @Override
    public boolean onScaleBegin() {
        if (!delegate.isPinchAllowed()) {
            return false;
        }

        // Starts the velocity tracker before update(); update() resets the gesture scale only if
        // the Pinchable changed.
        scaleHandler.onScaleBegin();

        delegate.onPinchBegin();

        isTrackingPinch = true;
        update();

        return true;
    }

    @Override
    public void onScaleEnd() {
        if (!isTrackingPinch) {
            return;
        }

        isTrackingPinch = false;
        // Null when no velocity tracker was running.
        final Float velocity = scaleHandler.onScaleEnd();
        boolean completed = true;

        // The gesture never shrank below 1, so onPinchEnd(false) is reported and no animation
        // runs.
        if (scaleHandler.getGesturePinchScale() >= 1) { // no zooming at all
            delegate.onPinchEnd(!completed);
            return;
        }

        if (pinchable != null) {
            pinchable.cancelPinch();
        }

        // Without a velocity the gesture always completes; with one, willComplete projects whether
        // it ends below 0.8.
        if (velocity != null && !scaleHandler.willComplete(velocity)) {
            completed = false;
        }

        if (isAlreadyAnimating()) {
            // Cancelling also runs the old animator's onAnimationEnd listener before the new
            // animation is started.
            animator.cancel();
        }

        if (completed) {
            // The velocity is the change of scale per second, negative while shrinking.
            runExitAnimator(velocity == null ? 0 : velocity);
        } else {
            runEnterAnimator(scaleHandler.getGesturePinchScale());
        }

        delegate.onPinchEnd(completed);
    }

    @Override
    public void onPinch(final float scale, final float focusX, final float focusY) {
        if (!isTrackingPinch) {
            return;
        }

        scaleHandler.applyPinch(scale, focusX, focusY, pinchable, delegate);
    }

    @Override
    public void onClick(final View view) {
        // Clicks are passed straight to the delegate, whatever the pinch state.
        delegate.onPinchableClicked();
    }
}
