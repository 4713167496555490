/*
 * Relative layout that measures itself as a square sized from the width spec, and ignores
 * requestLayout calls while suppressLayout(true) is in effect.
 */
package capture.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareSuppressibleRelativeLayout extends RelativeLayout implements LayoutSuppressibleLayout {

  public SquareSuppressibleRelativeLayout(Context context) {
    super(context);
  }

  public SquareSuppressibleRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareSuppressibleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Both specs are the width spec, so children are laid out within a square whose side is the
    // width.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    // getDefaultSize yields the spec's size for AT_MOST or EXACTLY, else the minimum width.
    int size = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    setMeasuredDimension(size, size);
  }

  // Fields all magically initialize to false, which is what we want.
  private boolean suppressLayout;

  @Override
  public void requestLayout() {
    // A suppressed request is discarded, not replayed later.
    if (!suppressLayout) {
      super.requestLayout();
    }
  }

  @Override
  public void suppressLayout(boolean suppress) {
    suppressLayout = suppress;
  }

}
