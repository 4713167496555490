/*
 * A frame for one burst photo thumbnail built from XML. onFinishInflate finds the image and star
 * child views and hides the star, and later calls set the image, show or hide the star, and show
 * or hide a 2 dp white selection border. The border view is added on the first setSelected call.
 * It is sized from this layout's own LayoutParams plus 2 dp on each side and shifted up and left
 * by 2 dp so it surrounds the image.
 */
package capture.app.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.media.ImageBinder;

public class BurstPhotoItemFrameLayout
        extends FrameLayout
        implements ImageBinder.ImageView {

    Context context;
    private ImageView imageView;
    private View selectionFrame;
    private ImageView iconView;

    public BurstPhotoItemFrameLayout(Context context) {
        super(context);
        this.context = context;
    }

    public BurstPhotoItemFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = findViewById(R.id.burst_photo_item_view);
        iconView = findViewById(R.id.master_burst_photo_item_icon);
        // The star view must exist in the inflated layout, because this line dereferences it.
        iconView.setImageDrawable(ViewUtil.getDrawable(context,R.drawable.material_star_with_shadow));
        iconView.setVisibility(View.GONE);
    }

    @Override
    public void setImage(Image image) {
        // Calls made before inflation, or with a null image, are ignored.
        if (imageView != null && image != null) {
            ViewUtil.setImage(imageView, image);
        }
    }

    public void showStarIcon(boolean isVisible) {
        if (iconView != null) {
            iconView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The frame view is created lazily on first selection
        if (selectionFrame == null)
            initializeSelectionFrameView();

        // super is not called, so the View's own selected state stays unchanged. Calling with
        // false also creates the frame.
        selectionFrame.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    private void initializeSelectionFrameView() {
        int transparent = ContextCompat.getColor(context, R.color.Transparent);
        int white = ContextCompat.getColor(context, R.color.White);

        selectionFrame = new View(context);
        selectionFrame.setClickable(false);
        selectionFrame.setFocusable(false);
        selectionFrame.setVisibility(View.GONE);

        GradientDrawable selectionGradient = new GradientDrawable();
        selectionGradient.setColor(transparent);
        selectionGradient.setStroke(ViewUtil.getPxFromDp(this.context, 2), white);

        selectionFrame.setBackground(selectionGradient);

        // Needs layout params set with pixel sizes. At a density of 3, a 100 px thumbnail gets a
        // 112 px frame placed at -6, -6.
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        int width = lp.width + (2 * ViewUtil.getPxFromDp(context, 2));
        int height = lp.height + (2 * ViewUtil.getPxFromDp(context, 2));

        addView(selectionFrame, width, height);

        selectionFrame.setX(-ViewUtil.getPxFromDp(context, 2));
        selectionFrame.setY(-ViewUtil.getPxFromDp(context, 2));
    }
}
