/*
 * Reuses a single Paint across frames and converts the 1dp inset to pixels again on every draw.
 */
package capture.app.photos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;

/**
 * Draws a background rectangle behind each child, inset by 1dp on every side.
 */
public class GalleryBackgroundDecorator extends RecyclerView.ItemDecoration {

  private Paint background;

  /**
   * The colour is resolved from the first context passed in and reused after that.
   */
  private Paint getBackgroundPaint(Context context) {
    if (background == null) {
      background = new Paint();
      background.setColor(ContextCompat.getColor(context, R.color.CaptureGrey100));
    }

    return background;
  }

  @Override
  public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    // onDraw runs before the children are drawn, so these rectangles end up beneath the items.
    super.onDraw(c, parent, state);

    Paint background = getBackgroundPaint(parent.getContext());
    float borderWidth = ViewUtil.getPxFromDp(parent.getContext(), 1);

    for (int index = 0; index < parent.getChildCount(); index++) {
      View child = parent.getChildAt(index);
      // If 1dp converts to 3px, a child spanning 0 to 100 px gives a rectangle from 3 to 97 px,
      // leaving a gap on each edge.
      float left = child.getLeft() + borderWidth;
      float top = child.getTop() + borderWidth;
      float right = child.getRight() - borderWidth;
      float bottom = child.getBottom() - borderWidth;

      c.drawRect(left, top, right, bottom, background);
    }
  }
}
