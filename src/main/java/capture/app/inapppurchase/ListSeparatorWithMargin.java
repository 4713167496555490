/*
 * Draws a thin grey separator under RecyclerView rows, inset on both sides by a fixed margin.
 * getItemOffsets reserves the line's height below every row except the last adapter position.
 * onDraw paints into that space for each attached child except the last attached one, using a
 * paint created on first draw.
 */
package capture.app.inapppurchase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;

public class ListSeparatorWithMargin extends RecyclerView.ItemDecoration {
    /**
     * Fixed at 1 dp by the constructor and converted to pixels on each use.
     */
    private final int thicknessDp;
    private final int marginSideDp;
    private Paint paint;

    ListSeparatorWithMargin(int marginSideDp) {
        this.marginSideDp = marginSideDp;
        this.thicknessDp = 1;
    }

    /**
     * Created once and reused, so the colour comes from the first context passed in.
     */
    private Paint getColorPaint(Context context) {
        if (paint == null) {
            paint = new Paint();
            paint.setColor(ContextCompat.getColor(context, R.color.CaptureGrey300));
        }
        return paint;
    }

    @Override
    public void getItemOffsets(
        Rect outRect,
        View view,
        RecyclerView parent,
        RecyclerView.State state
    ) {

        int thickness = ViewUtil.getPxFromDp(parent.getContext(), thicknessDp);
        // Only the final adapter item gets no bottom gap.
        if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = thickness;
        }
    }

    @Override
    public void onDraw(
        Canvas c,
        RecyclerView parent,
        RecyclerView.State state
    ) {
        super.onDraw(c, parent, state);

        Paint paint = getColorPaint(parent.getContext());
        // The same pixel margin is cut from both the left and right ends of each line.
        float marginPx = ViewUtil.getPxFromDp(parent.getContext(), marginSideDp);
        int thickness = ViewUtil.getPxFromDp(parent.getContext(), thicknessDp);
        int children = parent.getChildCount();
        for (int i = 0; i < children; i++) {
            // Skips the last attached child, which is the last adapter item only when the list is
            // scrolled to its end.
            if (i == children -1) {
                break;
            }
            View child = parent.getChildAt(i);

            c.drawRect(
                child.getLeft() + marginPx,
                child.getBottom(),
                child.getRight() - marginPx,
                child.getBottom() + thickness,
                paint
            );
        }
    }
}
