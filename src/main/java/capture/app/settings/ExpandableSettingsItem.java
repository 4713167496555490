/*
 * Adds an expand and collapse arrow to a standard settings item: one animator rotates the end
 * image between 270 and 90 degrees.
 */
package capture.app.settings;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

public class ExpandableSettingsItem extends StandardSettingsItem {

    private boolean expanded;
    private ValueAnimator arrowAnimator;

    public ExpandableSettingsItem(Context context) {
        super(context, null);
        init();
    }

    public ExpandableSettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableSettingsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Played forward it goes 270 to 90, which is the contracted state. Played with reverse it
        // goes 90 to 270, which is the expanded state. Each frame sets the rotation of the
        // parent's endImageView and requests layout.
        arrowAnimator = ValueAnimator.ofInt(270, 90);
        arrowAnimator.addUpdateListener(animation -> {
            int rotation = (int) animation.getAnimatedValue();
            endImageView.setRotation(rotation);
            endImageView.requestLayout();
        });
    }

    public void setExpanded() {
        expanded = true;
        arrowAnimator.reverse();
    }

    public void setContracted() {
        expanded = false;
        arrowAnimator.start();
    }

}
