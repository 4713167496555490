package capture.app.toolbar;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import capture.app.R;
import capture.app.util.ViewUtil;

/**
 * Static utility methods relating to the toolbar fragment.
 */
public class ToolbarUtil {

    /**
     * Adds padding to the parent view equal to the height of the status bar.
     *
     * @param toolbarView Top-level view, typically the toolbar FrameLayout
     */
    public static void maybePadStatusBar(View toolbarView) {
        int statusBarHeight =
                ViewUtil.getStatusBarHeight(toolbarView.getContext());
        toolbarView.setPadding(0, statusBarHeight, 0, 0);
    }

    /**
     * Configures one of the buttons at the end of the toolbar.
     *
     * @param parentView       Toolbar root view
     * @param buttonIndex      Index within the toolbar of the button to configure
     * @param imageResource    Image resource ID
     * @param contentDesc      Accessibility content description
     * @param onClickListener  Click listener
     * @return                 The container view for the button
     */
    public static View configureButton(View parentView, int buttonIndex,
                                       @DrawableRes int imageResource,
                                       String contentDesc,
                                       View.OnClickListener onClickListener) {
        int buttonId;
        int imageId;

        switch (buttonIndex) {
            case 0:
            default:
                buttonId = R.id.toolbar_button_end;
                imageId = R.id.toolbar_icon_end;
                break;
            case 1:
                buttonId = R.id.toolbar_button_end_1;
                imageId = R.id.toolbar_icon_end_1;
                break;
            case 2:
                buttonId = R.id.toolbar_button_end_2;
                imageId = R.id.toolbar_icon_end_2;
                break;
        }

        // Both views are used without a null check; the layout under parentView must hold the ids
        // for the chosen slot.
        ImageView imageView = (ImageView) parentView.findViewById(imageId);
        Drawable drawable =
                ViewUtil.getDrawable(parentView.getContext(), imageResource);
        imageView.setImageDrawable(drawable);
        imageView.setContentDescription(contentDesc);

        // The listener goes on the container rather than the image so the whole button area is
        // clickable, and the container is returned for further setup.
        View containerView = parentView.findViewById(buttonId);
        containerView.setOnClickListener(onClickListener);

        return containerView;
    }
}
