/*
 * Holds the geometry of a pinch and turns a scale value into visual state. update() derives, from
 * the Pinchable's unpinched aspect ratio and the small and large bounds, the small scale, the
 * center offset between the two bounds, the minimum scale and the elevation threshold. applyScale,
 * applyAlpha and applyElevation each map a scale to the Pinchable's transform, the alpha values
 * and the parent's elevation. They work through the progress t = (scale - min) / (1 - min).
 * applyPinch also records finger drift and feeds each scale to a VelocityTracker as an X position,
 * so onScaleEnd yields a scale velocity. PinchController reads gestureScale to choose between
 * completing and restoring.
 */
package capture.app.widget.pinch;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import capture.lib.logger.Logger;
import capture.lib.util.MathUtil;

class PinchScaleHandler {
    private final View parentView;
    private final View touchInterceptor;

    /**
     * Never above 0.7, so there is always some range to pinch through.
     */
    private float minPinchScale;
    /**
     * Two thirds of the way from the minimum to 1. Example: a minimum of 0.4 gives 0.4 + 0.6 *
     * 0.66 = 0.796.
     */
    private float elevationThresholdScale;
    private long scaleBeginUptimeMillis;
    private VelocityTracker velocityTracker;
    private float originalElevation;
    private float pinchedElevation;

    private float smallScale;
    private float smallOffsetX, smallOffsetY;
    /**
     * Point at the beginning of the gesture, useful for using scale factor instead of x,y delta
     * for new location.
     */
    private float startFocusX, startFocusY;

    /**
     * Translation that would be applied to the view if the view were not constrained to
     * remain on screen.
     */
    private float unconstrainedOffsetX, unconstrainedOffsetY;

    private float offsetX, offsetY;
    /**
     * 1 means unpinched; update() resets it to 1.
     */
    private float gestureScale = 1;
    private float smallAspectRatio;

    /**
     * This constructor leaves both elevations at 0, which makes applyElevation do nothing.
     */
    PinchScaleHandler(View touchInterceptor, View parentView) {
        this.touchInterceptor = touchInterceptor;
        this.parentView = parentView;
    }

    PinchScaleHandler(View touchInterceptor, View parentView, float originalElevation,
                      float pinchedElevation) {
        this.touchInterceptor = touchInterceptor;
        this.parentView = parentView;
        this.originalElevation = originalElevation;
        this.pinchedElevation = pinchedElevation;
    }

    void update(final Pinchable pinchable, final Rect smallBoundsOnScreen, final Rect largeBoundsOnScreen) {
        gestureScale = 1f;

        resetOffset();

        float largeWidth = largeBoundsOnScreen.width();
        float largeHeight = largeBoundsOnScreen.height();

        // Example: a small center at (100, 200) and a large center at (540, 960) give an offset of
        // (-440, -760).
        smallOffsetX = smallBoundsOnScreen.exactCenterX() - largeBoundsOnScreen.exactCenterX();
        smallOffsetY = smallBoundsOnScreen.exactCenterY() - largeBoundsOnScreen.exactCenterY();
        smallAspectRatio = smallBoundsOnScreen.width() / ((float) smallBoundsOnScreen.height());
        // A null Pinchable gives an aspect ratio of 0.
        float unpinchedAspectRatio = getAspectRatio(pinchable);

        // Find smalls scale that we want the view taking up to be bounded by smallSize.
        if (largeWidth / largeHeight < unpinchedAspectRatio) {
            // largeSize is taller
            if (unpinchedAspectRatio < smallAspectRatio) {
                // smallSize is taller
                smallScale = smallBoundsOnScreen.width() / largeWidth;
            } else {
                // The content fills the large width, so its height is largeWidth / ratio, and that
                // height is scaled to the small height. Example: large 1000 x 2000, content ratio
                // 1, small 100 x 200 gives 200 / 1000 = 0.2.
                smallScale = smallBoundsOnScreen.height() / (largeWidth / unpinchedAspectRatio);
            }
        } else {
            if (unpinchedAspectRatio > smallAspectRatio) {
                // smallSize is wider
                smallScale = smallBoundsOnScreen.height() / largeHeight;
            } else {
                // The content fills the large height, so its width is largeHeight * ratio, and
                // that width is scaled to the small width.
                smallScale = smallBoundsOnScreen.width() / (largeHeight * unpinchedAspectRatio);
            }
        }
        minPinchScale = Math.min(0.7f, smallScale);
        elevationThresholdScale = minPinchScale + (1f - minPinchScale) * 0.66f;
    }

    void applyPinch(float scale, float focusX, float focusY, Pinchable pinchable, PinchController.Fader fader) {
        // Scales below the minimum are raised to it, so the view never shrinks past that point.
        scale = Math.max(scale, minPinchScale);

        updateUnconstrainedOffset(scale, focusX, focusY);
        applyScale(scale, pinchable);
        applyAlpha(scale, pinchable, fader);
        applyElevation(scale);

        setGestureScale(scale);
        // Without onScaleBegin there is no tracker, so no velocity is recorded.
        if (velocityTracker == null) {
            return;
        }
        // The scale is passed as the event's X coordinate, so getXVelocity later gives the scale
        // change per second.
        MotionEvent ev = MotionEvent.obtain(scaleBeginUptimeMillis, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_MOVE, scale, 0, 0);
        velocityTracker.addMovement(ev);
    }

    private void resetOffset() {
        // -1 marks that no focus has been recorded yet.
        startFocusX = -1;
        startFocusY = -1;

        unconstrainedOffsetX = 0;
        unconstrainedOffsetY = 0;
    }

    private void updateUnconstrainedOffset(float scale, float focusX, float focusY) {
        // At full scale or above, finger drift is discarded.
        if (scale >= 1) {
            resetOffset();
            return;
        }

        // The first pinch frame records the focus; later frames measure drift from it.
        if (startFocusX < 0) {
            // First time pinching this camera - initialize start positions
            startFocusX = focusX;
            startFocusY = focusY;

            unconstrainedOffsetX = 0;
            unconstrainedOffsetY = 0;
        } else {
            unconstrainedOffsetX = focusX - startFocusX;
            unconstrainedOffsetY = focusY - startFocusY;
        }
    }

    void applyScale(float scale, Pinchable pinchable) {
        // Example: a minimum of 0.4 and a scale of 0.7 give t = 0.3 / 0.6 = 0.5.
        float t = getScaleProgress(scale);
        constrainOffsetForScaleProgress(t);

        float pinchedAspectRatio = calcAspectRatio(t, getAspectRatio(pinchable));

        // For scales at or above the minimum this can only happen when smallScale is above 0.7;
        // the scale is then replaced by a value interpolated between smallScale and 1 by t.
        if (scale < smallScale) {
            scale = MathUtil.interpolate(t, smallScale, 1);
        }

        if (pinchable != null) {
            pinchable.applyPinch(scale, offsetX, offsetY, pinchedAspectRatio);
        }
    }

    void applyAlpha(float scale, Pinchable pinchable, PinchController.Fader fader) {
        // The background fades as the scale drops from 0.98 to min(0.97, threshold). Example: with
        // a threshold of 0.796, a scale of 0.888 gives t = 0.5 and an alpha of 0.5.
        float bgAlpha = calcAlpha(scale, 0.98f, Math.min(0.97f, elevationThresholdScale));
        fader.setAlpha(bgAlpha);

        if (pinchable != null) {
            // The Pinchable fades only over the bottom 5% of the range. Example: a minimum of 0.4
            // starts the fade at 0.43 and reaches 0 at 0.4.
            float startFadeScale = minPinchScale + (1 - minPinchScale) * 0.05f;
            float viewAlpha = calcAlpha(scale, startFadeScale, minPinchScale);
            pinchable.setAlpha(viewAlpha);
        }
    }

    private float calcAlpha(float currentScale, float startFadeScale, float endFadeScale) {
        final float t =
                MathUtil.clamp(
                        (startFadeScale - currentScale) / (startFadeScale - endFadeScale), 0f, 1f);
        return 1 - t;
    }

    void applyElevation(float scale) {
        // No parent, or a resting elevation of 0, leaves the elevation untouched.
        if (parentView == null || originalElevation == 0) {
            return;
        }

        if (scale < elevationThresholdScale) {
            setElevated(false, pinchedElevation);
        } else {
            setElevated(true, originalElevation);
        }
    }

    private void setElevated(boolean elevated, float elevationZ) {
        if (MathUtil.equals(parentView.getElevation(), elevationZ)) {
            // Already at this elevation, don't bother calling again
            return;
        }

        parentView.setElevation(elevationZ);
        // The touch interceptor is toggled only when the elevation actually changes.
        handleTouchInterceptor(elevated);
    }

    private void handleTouchInterceptor(boolean elevated) {
        if (touchInterceptor == null) {
            return;
        }
        // While lowered, consume touches so they don't pass through;
        // remove the listener once elevated again.
        if (elevated) {
            touchInterceptor.setOnTouchListener(null);
        } else {
            // While lowered, every touch on the interceptor is consumed.
            touchInterceptor.setOnTouchListener(
                    (v, event) -> {
                        Logger.debug("Touch intercepted");
                        return true;
                    });
        }
    }

    private void constrainOffsetForScaleProgress(float t) {
        // Blend from the small-bounds offset towards the unconstrained offset as the scale progresses
        float s = 1 - t;
        float s2 = s * s;
        // At t = 0 the offset is the small-bounds offset. At t = 1 both weights are 0, so the view
        // is centered on the large bounds. At t = 0.5 the weights are 0.25 and 0.625.
        float s3 = 1 - s2 - t * t * t;
        offsetX = smallOffsetX * s2 + unconstrainedOffsetX * s3;
        offsetY = smallOffsetY * s2 + unconstrainedOffsetY * s3;
    }

    private float calcAspectRatio(float t, float unpinchedAspectRatio) {
        return MathUtil.interpolate(t, smallAspectRatio, unpinchedAspectRatio);
    }

    private float getScaleProgress(float scale) {
        float t = (scale - minPinchScale) / (1 - minPinchScale);
        return MathUtil.clamp(t, 0, 1);
    }

    private static float getAspectRatio(Pinchable pinchable) {
        return pinchable != null ? pinchable.getUnpinchedAspectRatio() : 0;
    }

    void onScaleBegin() {
        scaleBeginUptimeMillis = SystemClock.uptimeMillis();

        // A new tracker is obtained at each gesture start and released in onScaleEnd.
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     *
     * @return null if velocity isn't tracked.
     */
    Float onScaleEnd() {
        if (velocityTracker == null) {
            return null;
        }

        // Units of 1000 make the X velocity a change of scale per second.
        velocityTracker.computeCurrentVelocity(1000);
        float velocity = velocityTracker.getXVelocity();
        velocityTracker.recycle();
        velocityTracker = null;

        return velocity;
    }

    boolean willComplete(float velocity) {
        // Projects the scale a quarter second ahead. Example: a scale of 0.9 and a velocity of
        // -0.6 give 0.9 - 0.135 = 0.765, which is below 0.8, so the gesture completes; with a
        // velocity of 0 it completes only below 0.8.
        return gestureScale + 0.25f * gestureScale * velocity < 0.8f;
    }

    boolean forceFinish(final Pinchable pinchable, PinchController.Fader fader) {
        // Below the threshold the handler changes nothing and returns true, and the caller treats
        // the exit as finished.
        if (gestureScale < elevationThresholdScale) {
            return true;
        }

        if (gestureScale < 1) {
            // At scale 1 the offset is reset, so the focus values here are not used for drift.
            applyPinch(1, startFocusX, startFocusY, pinchable, fader);
            // Release the velocity tracker; the velocity is not needed here.
            onScaleEnd();
        }

        // Restores the resting elevation, which also clears the touch interceptor if the elevation
        // changed.
        applyElevation(1);
        return false;
    }

    float getMinPinchScale() {
        return minPinchScale;
    }

    float getGesturePinchScale() {
        return gestureScale;
    }

    void setGestureScale(float scale) {
        gestureScale = scale;
    }

    float getSmallScale() {
        return smallScale;
    }


}
