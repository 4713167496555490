/*
 * Spaces the cells of a RecyclerView grid using a pixel offset read from a dimension resource. The
 * offset is applied as padding on each item view, with no horizontal padding on the first and last
 * column.
 */
package capture.app.settings;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class FreeUpSpaceItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int itemOffset;
    private int spanCount;

    private FreeUpSpaceItemOffsetDecoration(int itemOffset, int spanCount) {
        this.itemOffset = itemOffset;
        this.spanCount = spanCount;
    }

    public FreeUpSpaceItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId,
            int spanCount) {
        this(context.getResources().getDimensionPixelSize(itemOffsetId), spanCount);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // The column is position modulo spanCount. With spanCount 3 and offset 8, position 0 gets
        // left 0 and right 8, position 1 gets 8 and 8, and position 2 gets 8 and 0. A spanCount of
        // zero throws ArithmeticException. The padding goes on the view itself, while outRect
        // keeps the superclass's empty offsets.
        int left = position % spanCount == 0 ? 0 : itemOffset;
        int right = position % spanCount == spanCount - 1 ? 0 : itemOffset;
        view.setPadding(left, itemOffset, right, itemOffset);
    }
}
