/*
 * A ScaleGestureDetector that only ever sees the first two pointers. Events with up to two
 * pointers go straight to the base class. With more pointers, actions on the third or later finger
 * are consumed and dropped. Other actions are rebuilt as a two-pointer event from pointers 0 and 1
 * before being passed on.
 */
package capture.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * This only finds pinch/zoom gestures with two fingers
 */
public class TwoFingerScaleGestureDetector extends ScaleGestureDetector {
    public TwoFingerScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        super(context, listener);
    }

    @SuppressLint({"NewApi", "LocalSuppress"})
    public TwoFingerScaleGestureDetector(Context context, OnScaleGestureListener listener, Handler handler) {
        super(context, listener, handler);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without this trimming, the base detector would average all fingers into the focus point
        // and span.
        if (event.getPointerCount() <= 2) {
            return super.onTouchEvent(event);
        }

        int actionIndex = event.getActionIndex();
        // For example, a third finger going down or up has action index 2, so it is swallowed;
        // returning true still reports the event as handled.
        if (actionIndex > 1) {
            // This is a third+ finger
            return true;
        }

        // Only the first two pointers are copied, so the action index stays valid in the rebuilt
        // event. For example, pointer 1 lifting with three fingers down is still sent as pointer 1
        // lifting.
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[]{
                new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()
        };
        event.getPointerProperties(0, pointerProperties[0]);
        event.getPointerProperties(1, pointerProperties[1]);

        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[]{
                new MotionEvent.PointerCoords(),
                new MotionEvent.PointerCoords()
        };
        event.getPointerCoords(0, pointerCoords[0]);
        event.getPointerCoords(1, pointerCoords[1]);

        // getAction keeps the action together with its pointer index, so the copy describes the
        // same action with only two pointers.
        MotionEvent twoFingerEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                2, pointerProperties, pointerCoords, event.getMetaState(), event.getButtonState(),
                event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(),
                event.getSource(), event.getFlags());

        return super.onTouchEvent(twoFingerEvent);
    }
}
