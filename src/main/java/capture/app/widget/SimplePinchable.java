/*
 * Turns two-finger pinches on a touch view into shrinking of a separate scale view. Every touch
 * goes first to an optional swipe-down detector, then through a tap tracker, then to a scale
 * gesture detector. Its ScaleListener caps the factor at 1 and reports changes to the
 * PinchListener. applyPinch scales and moves the view, then clips it to a centered box of the
 * pinched aspect ratio, and cancelPinch removes that clip. The same ScaleListener also serves the
 * swipe-down detector, so both gestures report through one path.
 */
package capture.app.widget;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.ViewCompat;

import capture.app.widget.pinch.PinchListener;
import capture.app.widget.pinch.PinchScaleGestureListener;
import capture.app.widget.pinch.Pinchable;
import capture.lib.logger.Logger;
import capture.lib.util.MathUtil;

public class SimplePinchable implements Pinchable {
  private float unpinchedAspectRatio;
  private ScaleGestureDetector detector;
  private PinchListener pinchListener;
  private View scaleView;
  private ScaleListener scaleListener = new ScaleListener();
  private SwipeDownDetector swipeDownDetector;

  public SimplePinchable(View touchView, View scaleView, float unpinchedAspectRatio) {
    this.detector = new TwoFingerScaleGestureDetector(touchView.getContext(), scaleListener);
    touchView.setOnTouchListener(new View.OnTouchListener() {
      boolean clicking;
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (swipeDownDetector != null) {
          // The swipe-down detector's result is ignored; only the scale detector's return value
          // decides whether the touch is consumed.
          swipeDownDetector.onTouchEvent(view, motionEvent);
        }
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
          // A click is possible only if the gesture starts with a single finger.
          clicking = motionEvent.getPointerCount() == 1;
        }
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL
            || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
          clicking = false;
        }
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
          if (clicking && motionEvent.getPointerCount() == 1) {
            // Clicks are raised here by hand because this listener handles the touch stream
            // itself.
            view.performClick();
          }
          clicking = false;
        }
        return detector.onTouchEvent(motionEvent);
      }
    });
    this.scaleView = scaleView;
    this.unpinchedAspectRatio = unpinchedAspectRatio;
  }

  public void enableSwipeDown(SwipeDownDetector.DownSwipable scaleListener) {
    // The parameter shadows the field, so the DownSwipable callback and this object's
    // ScaleListener are passed separately.
    swipeDownDetector = new SwipeDownDetector(scaleView.getContext(), scaleListener, this.scaleListener);
  }

  @Override
  public float getUnpinchedAspectRatio() {
    return unpinchedAspectRatio;
  }

  public void setUnpinchedAspectRatio(float unpinchedAspectRatio) {
    this.unpinchedAspectRatio = unpinchedAspectRatio;
  }

  @Override
  public void setPinchListener(PinchListener listener) {
    this.pinchListener = listener;
  }

  @Override
  public void applyPinch(float scaleFactor, float focusX, float focusY, float aspectRatio) {
    scaleView.setScaleX(scaleFactor);
    scaleView.setScaleY(scaleFactor);
    scaleView.setTranslationX(focusX);
    scaleView.setTranslationY(focusY);
    // Deferred with post so the clip is computed later on the UI thread from the view's width and
    // height at that time.
    scaleView.post(()-> updateClipBounds(aspectRatio));
  }

  @Override
  public void cancelPinch() {
    ViewCompat.setClipBounds(scaleView, null);
  }

  @Override
  public void setAlpha(float alpha) {

  }

  private void updateClipBounds(float aspectRatio) {
    float unpinchedAspectRatio = getUnpinchedAspectRatio();
    // Matching ratios need no clip, so any earlier clip is cleared.
    if (MathUtil.equals(aspectRatio, unpinchedAspectRatio)) {
      ViewCompat.setClipBounds(scaleView, null);
      return;
    }
    RectF clip = null;
    float viewWidth = scaleView.getWidth();
    float viewHeight = scaleView.getHeight();
    if (aspectRatio < unpinchedAspectRatio) {
      // Example: a 1000x500 view, unpinched ratio 2 and pinched ratio 1 give pinchedWidth =
      // min(500, 500)*1 = 500. The inset is 250, so the clip spans x 250 to 750.
      float pinchedWidth = Math.min(viewHeight, viewWidth / unpinchedAspectRatio) * aspectRatio;
      int wierdnessClipCorrectionFactor = (int) ((viewWidth - pinchedWidth) * 0.5f);
      clip = new RectF(
          wierdnessClipCorrectionFactor,
          0,
          viewWidth - wierdnessClipCorrectionFactor,
          viewHeight
      );
    } else {
      // Example: a 500x1000 view, unpinched ratio 0.5 and pinched ratio 1 give pinchedHeight =
      // min(500, 500)/1 = 500. The inset is 250, so the clip spans y 250 to 750.
      float pinchedHeight = Math.min(viewWidth, viewHeight * unpinchedAspectRatio) / aspectRatio;
      int wierdnessClipCorrectionFactor = (int) ((viewHeight - pinchedHeight) * 0.5f);
      clip = new RectF(
          0,
          wierdnessClipCorrectionFactor,
          viewWidth,
          viewHeight - wierdnessClipCorrectionFactor
      );
    }
    Rect bounds = new Rect();
    // Rounding outward keeps fractional edges from cutting into the visible content.
    clip.roundOut(bounds);
    ViewCompat.setClipBounds(scaleView, bounds);
  }


  private class ScaleListener extends PinchScaleGestureListener implements SwipeDownDetector.ScaleListener {
    /**
     * The last factor sent to the PinchListener, reset to 1 at each gesture start so unchanged
     * values aren't re-sent.
     */
    float notifiedScaleFactor = 1;
    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
      super.onScaleBegin(d);
      return onScaleBegin(d.getFocusX(), d.getFocusY());
    }

    @Override
    public boolean onScaleBegin(float scaleFocusX, float scaleFocusY) {
      Logger.debug("onScaleBegin");
      if (pinchListener != null) {
        // The PinchListener can veto the whole gesture by returning false.
        if (!pinchListener.onScaleBegin()) {
          return false;
        }
      }

      notifiedScaleFactor = 1;
      return true;
    }
    @Override
    public boolean onScale(ScaleGestureDetector d) {
      // Capped at 1, so pinching can shrink the view but never enlarge it.
      float scaleFactor = Math.min(1f, getSettlingScaleFactor(d));
      return onScale(d.getFocusX(), d.getFocusY(), scaleFactor);
    }

    @Override public boolean onScale(float scaleFocusX, float scaleFocusY, float scaleFactor) {
      // On the detector path the factor is at most 1, so this is true only at exactly 1. A false
      // result lets ScaleGestureDetector keep accumulating the span.
      boolean dragDownConsumed = scaleFactor >= 1f;
      // Focus always comes from the scale detector; the focus arguments passed in are not used.
      float focusX = SimplePinchable.this.detector.getFocusX();
      float focusY = SimplePinchable.this.detector.getFocusY();

      if (scaleFactor != notifiedScaleFactor) {
        notifiedScaleFactor = scaleFactor;
        if (pinchListener != null) {
          pinchListener.onPinch(scaleFactor, focusX, focusY);
        }
      }

      return dragDownConsumed;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector d) {
      // The superclass end handling runs before the PinchListener is told the gesture ended.
      super.onScaleEnd(d);
      onScaleEnd();
    }

    @Override public void onScaleEnd() {
      if (pinchListener != null) {
        pinchListener.onScaleEnd();
      }
    }
  }
}
