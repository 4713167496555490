/*
 * A RecyclerView smooth scroller that accelerates for about one visible height, jumps most of a
 * long distance at once, and then decelerates onto the target. The Helper supplies pixel distances
 * and the visible height. Each seek step moves currentState from accelerating to jumping to
 * decelerating, and onTargetFound ends with an eased scroll that brings the target view's top into
 * place.
 */
package capture.app.widget.sectioned;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

public class JumpingSectionedSmoothScroller extends RecyclerView.SmoothScroller {

    private static final float MILLIS_PER_INCH = 25f;
    private static final int MAX_DURATION = 500;
    private static final int MIN_DURATION = 50;

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACCELERATING = 1;
    private static final int STATE_JUMPING = 2;
    private static final int STATE_DECELERATING = 3;

    private final Helper source;
    private final float millisPerPixel;
    /**
     * Taken from the visible height once, at construction.
     */
    private final int accelerationDistance;
    private final int targetPosition;
    private final int jumpTargetPosition;
    private final int direction;
    private int scrolled;
    private int scrollTarget;
    /**
     * Set only in the constructor and cleared after the jump, and onStart does not reset it, so
     * each instance jumps at most once.
     */
    private boolean shouldJump;
    private int currentState;
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    public JumpingSectionedSmoothScroller(Context context, Helper source, int position, int targetPosition) {
        this.source = source;
        // At 480 dpi this gives 25 / 480, about 0.052 ms per pixel.
        this.millisPerPixel = MILLIS_PER_INCH / context.getResources().getDisplayMetrics().densityDpi;
        this.targetPosition = targetPosition;
        accelerationDistance = source.getVisibleHeight();

        float distanceToTarget = source.getDistanceInPixelsTo(targetPosition);
        // A jump is planned only when the target lies more than two visible heights away.
        shouldJump = distanceToTarget > accelerationDistance * 2;
        if (shouldJump && distanceToTarget > 0) {
            // The jump lands about one visible height short of the target. For example, from 0 to
            // 100 with a 1000 px view and 5000 px to go, the factor is 1 - 0.2 = 0.8, giving
            // position 80.
            jumpTargetPosition = (int) (position + (targetPosition - position) * (1f - accelerationDistance / distanceToTarget));
        } else {
            jumpTargetPosition = -1;
        }
        direction = Integer.signum(targetPosition - position);
    }

    @Override protected void onStart() {
        currentState = scrollTarget = 0;
        scrolled = 0;
    }

    @Override protected void onStop() {
        currentState = scrollTarget = 0;
        scrolled = 0;
    }

    @Override protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, Action action) {
        // With no children there is nothing to measure, so the scroll stops.
        if (getChildCount() == 0) {
            stop();
            return;
        }
        scrolled += dy;
        // Overshoots the remaining distance by 20% so the scroll keeps going until onTargetFound
        // takes over.
        int distance = (int) (1.2f * source.getDistanceInPixelsTo(targetPosition));
        if (shouldAccelerate(dy)) {
            // The accelerating leg is capped at one visible height.
            distance = distance > accelerationDistance ? accelerationDistance : distance;
            scrolled = 0;
            scrollTarget = distance * direction;
            currentState = STATE_ACCELERATING;
            action.update(0, scrollTarget, getDuration(scrollTarget), accelerateInterpolator);
        } else if (shouldJump()) {
            currentState = STATE_JUMPING;
            shouldJump = false;
            scrolled = 0;
            // The jump fires once half of the accelerating leg has been scrolled.
            action.jumpTo(jumpTargetPosition);
        } else if (shouldDecelerate()) {
            scrolled = 0;
            scrollTarget = distance * direction;
            currentState = STATE_DECELERATING;
            action.update(0, scrollTarget, getDuration(scrollTarget), decelerateInterpolator);
        }
    }

    @Override protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
        int dy = source.getDistanceToTopOf(targetView);
        action.update(0, dy, getDuration(dy), decelerateInterpolator);
    }

    private int getDuration(int distance) {
        // Clamped to 50–500 ms. For example, 1000 px at 480 dpi gives 0.0521 * 1000 / 0.3356,
        // about 155 ms.
        return (int) Math.min(Math.max(MIN_DURATION, millisPerPixel * Math.abs(distance) / 0.3356), MAX_DURATION);
    }

    private boolean shouldAccelerate(int distance) {
        // Acceleration starts on a step with no movement, unless the scroller is already
        // accelerating.
        return currentState != STATE_ACCELERATING && distance == 0;
    }

    private boolean shouldDecelerate() {
        // Deceleration waits until any planned jump is done and half the current leg has been
        // scrolled.
        return currentState != STATE_DECELERATING && !shouldJump &&
                Math.abs(scrolled) >= Math.abs(scrollTarget) / 2;
    }

    private boolean shouldJump() {
        return currentState == STATE_ACCELERATING && shouldJump &&
                Math.abs(scrolled) >= Math.abs(scrollTarget) / 2;
    }

    public static abstract class Helper {

        public abstract int getDistanceInPixelsTo(int position);

        public abstract int getDistanceToTopOf(View view);

        public abstract int getVisibleHeight();

    }

}
