/*
 * A FrameLayout whose requestLayout can be switched off through the LayoutSuppressibleLayout flag.
 */
package capture.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LayoutSuppressibleFrameLayout extends FrameLayout implements LayoutSuppressibleLayout {

  /**
   * Off by default, so layout works normally until suppressLayout(true) is called.
   */
  private boolean suppressLayout;

  public LayoutSuppressibleFrameLayout(@NonNull Context context) {
    super(context);
  }

  public LayoutSuppressibleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public LayoutSuppressibleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * While suppressed, requests are dropped, not queued; lifting suppression does not trigger the
   * skipped layout.
   */
  @Override
  public void requestLayout() {
    if (!suppressLayout) {
      super.requestLayout();
    }
  }

  @Override
  public void suppressLayout(final boolean suppress) {
    suppressLayout = suppress;
  }
}
