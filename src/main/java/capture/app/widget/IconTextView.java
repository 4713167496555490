/*
 * A text view whose four icons come from XML attributes, each tinted with one shared color that
 * defaults to the current text color, and placed as relative compound drawables at their intrinsic
 * size.
 */
package capture.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import capture.app.R;
import capture.app.util.ViewUtil;

public class IconTextView extends AppCompatTextView {
  public IconTextView(Context context) {
    this(context, null, 0);
  }

  public IconTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
    final Drawable cd[] = new Drawable[4];
    final int defaultColor = getCurrentTextColor();
    final int color = a.getColor(R.styleable.IconTextView_iconColor, defaultColor);
    // The array order start, top, end, bottom matches the relative setter, so the start and end
    // icons follow layout direction.
    cd[0] = ViewUtil.getPossibleVectorWithTint(context, a, R.styleable.IconTextView_iconStart, color);
    cd[1] = ViewUtil.getPossibleVectorWithTint(context, a, R.styleable.IconTextView_iconTop, color);
    cd[2] = ViewUtil.getPossibleVectorWithTint(context, a, R.styleable.IconTextView_iconEnd, color);
    cd[3] = ViewUtil.getPossibleVectorWithTint(context, a, R.styleable.IconTextView_iconBottom, color);
    setCompoundDrawablesRelativeWithIntrinsicBounds(cd[0], cd[1], cd[2], cd[3]);
    // Recycled only after every attribute has been read.
    a.recycle();
  }
}
