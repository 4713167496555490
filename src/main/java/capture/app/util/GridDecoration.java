/*
 * Spaces RecyclerView items evenly. Every item gets half the side margin on the left and right and
 * half the divider height above and below, so two neighbours together show the full gap. Integer
 * division drops odd remainders, so a margin of 15 gives 7 per side.
 */
package capture.app.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridDecoration extends RecyclerView.ItemDecoration {

  private final int marginSide;
  private final int dividerHeight;


  public GridDecoration(int marginSide, int dividerHeight) {
    this.marginSide = marginSide;
    this.dividerHeight = dividerHeight;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    outRect.left = marginSide / 2;
    outRect.right = marginSide / 2;

    outRect.top = dividerHeight / 2;
    outRect.bottom = dividerHeight / 2;
  }
}
