/*
 * A Switch that swallows touches while it is disabled, so it cannot be toggled by touch. When
 * enabled it handles touches as usual.
 */
package capture.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

//Make class to stop disabled switches from being pressed
public class CaptureSettingsSwitch extends Switch {
    public CaptureSettingsSwitch(Context context) {
        super(context);
    }

    public CaptureSettingsSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaptureSettingsSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CaptureSettingsSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes the touch, so the event is reported as handled and not passed
        // on.
        if (isEnabled())
            return super.onTouchEvent(ev);
        else
            return true;
    }
}
