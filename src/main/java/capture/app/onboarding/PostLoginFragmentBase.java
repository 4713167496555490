/*
 * Gives the onboarding screens a shared step that moves the illustration up on screens whose
 * usable height is 1920 px or less.
 */
package capture.app.onboarding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import capture.app.R;
import capture.app.util.ViewUtil;

public abstract class PostLoginFragmentBase extends Fragment {
    protected void maybeShiftUpChildViews(View parentView) {
        int screenHeight = getViewHeight();
        // The check compares raw pixels: a usable height of 1920 gets the shift, and 2000 does
        // not.
        if (screenHeight <= 1920) {
            // On shorter screens, move the illustration up to make room for the content below it.
            FrameLayout topFrameLayout = parentView.findViewById(R.id.illustration);
            RelativeLayout.LayoutParams topFrameLayoutParams = (RelativeLayout.LayoutParams) topFrameLayout.getLayoutParams();
            // The 40 dp shift is converted to pixels and subtracted from the existing margin; for
            // example, at density 3 that is 120 px.
            topFrameLayoutParams.topMargin -= ViewUtil.getPxFromDp(getContext(), 40);
            topFrameLayout.setLayoutParams(topFrameLayoutParams);
        }
    }

    protected int getViewHeight() {
        // Uses the y component of the app's usable screen size, measured in pixels.
        return ViewUtil.getAppUsableScreenSize(getContext()).y;
    }
}
