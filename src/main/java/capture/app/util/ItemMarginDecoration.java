package capture.app.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Decoration that adds a resource-defined margin after each item and before the first one. Subclasses can change which
 * positions get a start offset or are skipped.
 */
public class ItemMarginDecoration extends RecyclerView.ItemDecoration {
  private final int marginResId;
  /**
   * A negative value marks the pixel size as not yet read; it is resolved once from resources and
   * then cached.
   */
  private int margin = -1; // Start with an invalid padding value.

  public ItemMarginDecoration(int marginResId) {
    this.marginResId = marginResId;
  }

  /**
   * @return True if a start offset should be applied to the corresponding position, false otherwise.
   */
  public boolean addStartOffset(int position) {
    return position == 0;
  }

  /**
   * @return True if no offset should be added for the position, false otherwise.
   */
  public boolean skipPosition(int position) {
    return false;
  }

  /**
   * Waits until get item offsets is called so that we only initialize the decoration's state at run-time.
   */
  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // Can be RecyclerView.NO_POSITION (-1) for a view being removed; the default rules give it
    // only an end margin.
    int position = parent.getChildLayoutPosition(view);
    if (skipPosition(position)) {
      return;
    }
    // The base call clears outRect, so the margins below are added onto zero.
    super.getItemOffsets(outRect, view, parent, state);
    if (margin < 0) {
      // Read lazily because resources are only reached through a view; for example 8dp at density
      // 2 gives 16 px.
      margin = view.getResources().getDimensionPixelSize(marginResId);
    }

    RecyclerView.LayoutManager recyclerViewLayoutManager = parent.getLayoutManager();
    int orientation = recyclerViewLayoutManager instanceof LinearLayoutManager
        ? ((LinearLayoutManager) recyclerViewLayoutManager).getOrientation()
        : RecyclerView.VERTICAL; // Assume that a different layout manager is vertical

    // With defaults only position 0 gets the leading margin, so every gap, including before the
    // first item, is one margin.
    if (addStartOffset(position)) {
      if (orientation == RecyclerView.VERTICAL) {
        outRect.top += margin;
      } else {
        outRect.left += margin;
      }
    }

    if (orientation == RecyclerView.VERTICAL) {
      outRect.bottom += margin;
    } else {
      outRect.right += margin;
    }
  }
}
