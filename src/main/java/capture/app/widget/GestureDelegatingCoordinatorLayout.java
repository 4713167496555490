/*
 * Lets a CoordinatorLayout take over a whole touch gesture once an external GestureDetector claims
 * it. dispatchTouchEvent feeds each event to the detector before normal dispatch and latches a
 * flag. onInterceptTouchEvent then returns that flag, taking the rest of the gesture from
 * children. Gestures that begin on the snackbar child bypass the detector.
 */
package capture.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class GestureDelegatingCoordinatorLayout extends CoordinatorLayout {
    private GestureDetector gestureDetector;
    private boolean intercept;
    private View snackbarChild;
    private boolean handledBySnackbarChild;

    public GestureDelegatingCoordinatorLayout(Context context) {
        super(context);
    }

    public GestureDelegatingCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureDelegatingCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each new gesture resets the latch and decides once whether it belongs to the snackbar,
        // so that choice holds until the next down event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            intercept = false;
            handledBySnackbarChild = isHandledBySnackbarChild(ev);
        }
        if (!handledBySnackbarChild && gestureDetector != null) {
            intercept |= gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return intercept || super.onInterceptTouchEvent(ev);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setSnackbarView(View snackbarChild) {
        this.snackbarChild = snackbarChild;
    }

    /**
     * True when the touch's y lies within the snackbar's vertical span, edges included; this is
     * only checked while the snackbar is a direct child, and x is ignored.
     */
    private boolean isHandledBySnackbarChild(MotionEvent event) {
        if (snackbarChild != null && snackbarChild.getParent() == this) {
            final float y = event.getY();
            if (y < snackbarChild.getY())
                return false;
            return !(y > snackbarChild.getY() + snackbarChild.getHeight());
        }
        return false;
    }
}
