/*
 * Cross-fades images with two stacked ImageViews, animating only the top view's alpha. Each new
 * image is put into whichever view is currently hidden, then the top view fades in or out to
 * reveal it, and topIsShowingImage records which view is visible.
 */
package capture.app.util;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import capture.lib.media.Image;

public class CrossFader {
    private final ViewGroup wrapper;
    private final ImageView top;
    private final ImageView bottom;
    /**
     * True when the top view is at full alpha and so hides the bottom one.
     */
    private boolean topIsShowingImage;

    private Image currImage;

    public CrossFader(ViewGroup wrapper, ImageView bottom, ImageView top) {
        this.wrapper = wrapper;
        this.top = top;
        this.bottom = bottom;
        ViewUtil.setVisible(bottom, true);
        ViewUtil.setVisible(top, true);
        top.setBackgroundColor(Color.TRANSPARENT);
        topIsShowingImage = false;
    }

    public void setVisible(boolean visible) {
        ViewUtil.setVisible(wrapper, visible);
        if (!visible) {
            // Clearing both bitmaps when hidden drops the references to them; currImage is cleared
            // too, so setting that same Image again shows it.
            top.setImageBitmap(null);
            bottom.setImageBitmap(null);
            currImage = null;
        }
    }

    public void setImage(Image image) {
        // Images are compared by reference, so setting the current Image again does nothing; a
        // null image is ignored and the current picture stays.
        if (currImage != image) {
            if (image != null) {
                currImage = image;
                if (topIsShowingImage) {
                    bottom.setImageBitmap((Bitmap) image.getNativeObject());
                } else {
                    top.setImageBitmap((Bitmap) image.getNativeObject());
                }

                // Example: with the flag false, the image goes into top and top fades 0 to 255; on
                // the next call it goes into bottom and top fades 255 to 0 to reveal it.
                animate(topIsShowingImage);
                topIsShowingImage = !topIsShowingImage;
            }
        }
    }

    private void animate(boolean showTop) {
        int startAlpha = showTop ? 255 : 0;
        int endAlpha = showTop ? 0 : 255;
        top.setImageAlpha(startAlpha);
        ObjectAnimator anim = ObjectAnimator.ofInt(top, "imageAlpha", startAlpha, endAlpha);
        // Auto-cancel stops a running animator on the same property, so rapid setImage calls do
        // not fight over the alpha.
        anim.setAutoCancel(true);
        anim.setDuration(250);
        anim.start();
    }
}
