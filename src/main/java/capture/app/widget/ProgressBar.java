/*
 * A horizontal ProgressBar that uses the app's own progress drawable and a tiled indeterminate
 * drawable, with progress on a 0 to 100 scale.
 */
package capture.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import capture.app.R;

public class ProgressBar extends android.widget.ProgressBar {
  public ProgressBar(Context context) {
    this(context, null);
  }

  public ProgressBar(
      Context context, AttributeSet attrs) {
    // Without an explicit style this uses the platform's horizontal bar style, not the default
    // spinner.
    this(context, attrs, android.R.attr.progressBarStyleHorizontal);
  }

  public ProgressBar(
      Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.upload_progress));
    setIndeterminateDrawableTiled(ContextCompat.getDrawable(context, R.drawable.indeterminate_tile));
    setMax(100);
  }

}
