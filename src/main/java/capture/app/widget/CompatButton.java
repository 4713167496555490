/*
 * A button whose start, end, top and bottom drawables come from custom XML attributes and are
 * applied as relative compound drawables at their intrinsic size.
 */
package capture.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import capture.app.R;

public class CompatButton extends AppCompatButton {

    public CompatButton(Context context) {
        super(context);
    }

    public CompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public CompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    /**
     * Called by the constructors that take an AttributeSet; any attribute left unset yields null,
     * so that side gets no drawable. The TypedArray is recycled after reading.
     */
    void initAttrs(Context context, AttributeSet attrs) {
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompatButton);
            Drawable start = a.getDrawable(R.styleable.CompatButton_drawableStartCompat);
            Drawable end = a.getDrawable(R.styleable.CompatButton_drawableEndCompat);
            Drawable bottom = a.getDrawable(R.styleable.CompatButton_drawableBottomCompat);
            Drawable top = a.getDrawable(R.styleable.CompatButton_drawableTopCompat);
            setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
            a.recycle();
        }
    }
}
