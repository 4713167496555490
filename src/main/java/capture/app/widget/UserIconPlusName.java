/*
 * Compound view that shows a round user avatar: a bitmap clipped to a circle, or up to two
 * uppercase initials over a ring drawable, with an optional name label. Each constructor sets the
 * two text colors and whether the name shows, from XML attributes or defaults, before calling
 * initView, because initView applies those final fields to the inflated children. setName fills
 * both the name label and the initials, and setUserImage either hides the initials behind the
 * image or falls back to showInitials. onMeasure derives a square icon size from the initials
 * view's measured height and scales the initials text to it.
 */
package capture.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;

import java.util.Locale;

public class UserIconPlusName extends FrameLayout {
    private TextView initialsTextView;
    private TextView nameTextView;
    private ImageView imageView;
    private final int initialsColor;
    private final int nameColor;
    private final boolean withName;

    public UserIconPlusName(Context context) {
        super(context);

        // Without attributes the name uses the same color as the initials and stays hidden; the
        // XML path below defaults the name to a grey instead.
        initialsColor = ContextCompat.getColor(context, R.color.CaptureGreen500);
        nameColor = initialsColor;
        withName = false;

        initView(context);
    }

    public UserIconPlusName(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No default style attribute or resource is passed, so values come only from the XML
        // attributes and the theme; the TypedArray is recycled in finally so it is returned even
        // if a lookup throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UserIconPlusName, 0, 0);
        try {
            this.initialsColor = ta.getColor(R.styleable.UserIconPlusName_initialsColor, ContextCompat.getColor(context, R.color.CaptureGreen500));
            this.nameColor = ta.getColor(R.styleable.UserIconPlusName_nameColor, ContextCompat.getColor(context, R.color.CaptureGrey900));
            this.withName = ta.getBoolean(R.styleable.UserIconPlusName_withName, false);
        } finally {
            ta.recycle();
        }

        initView(context);
    }

    private void initView(final Context context) {
        // Inflating with this as the root attaches the layout's children to this FrameLayout, so
        // the lookups below find them here.
        final View view = inflate(context, R.layout.view_user_icon, this);
        this.initialsTextView = view.findViewById(R.id.user_icon_initials);
        this.nameTextView = view.findViewById(R.id.user_icon_name);
        this.imageView = view.findViewById(R.id.user_icon_image);

        this.initialsTextView.setTextColor(this.initialsColor);
        this.nameTextView.setTextColor(this.nameColor);
        // GONE rather than INVISIBLE, so a hidden name takes no space in measurement.
        this.nameTextView.setVisibility(this.withName ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an unspecified width so the children can take their natural width
        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);

        // This first pass exists only to learn the initials view's natural height, which becomes
        // the side of the square icon.
        this.measureChild(initialsTextView, widthMeasureSpec, heightMeasureSpec);
        // Example: h = 96 px gives a text size of 96 * 3 / 8 = 36 px (integer division), and the
        // image and initials widths are both set to 96 so the icon is square.
        int h = initialsTextView.getMeasuredHeight();
        // Make the initials text size smaller to fit in the circle
        initialsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 3 / 8);
        // Update the size of the View to contain the initials and clip
        imageView.getLayoutParams().width = h;
        initialsTextView.getLayoutParams().width = h;

        // Let the name text view wrap its content
        nameTextView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

        // The new layout-param widths only take effect in this second pass; the width is again
        // unspecified, so the frame takes its children's natural width.
        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
    }

    /**
     * A null image falls back to the initials ring. A non-null image's native object must be a
     * Bitmap, or the cast throws ClassCastException.
     */
    public void setUserImage(final Image image) {
        if (image != null) {
            this.initialsTextView.setVisibility(GONE);

            final RoundedBitmapDrawable drawableImage = RoundedBitmapDrawableFactory.create(
                    this.getResources(), (Bitmap) image.getNativeObject());
            drawableImage.setCircular(true);

            this.imageView.setImageDrawable(drawableImage);
        }
        else {
            showInitials();
        }
    }

    /**
     * A null name is treated as empty, which clears the label and leaves the initials empty.
     */
    public void setName(@Nullable final String name) {
        final String nameString = name != null ? name : "";
        ViewUtil.setText(nameTextView, nameString);

        final String initials = getInitials(nameString);
        ViewUtil.setText(initialsTextView, initials);
    }

    /**
     * Only makes the initials visible and puts the ring behind them; the name label is left as it
     * is.
     */
    public void showInitials() {
        this.initialsTextView.setVisibility(VISIBLE);
        final Drawable initialsOverlay = ContextCompat.getDrawable(this.getContext(), R.drawable.green_ring);
        this.imageView.setImageDrawable(initialsOverlay);
    }

    /**
     * Splits on single spaces and skips the empty tokens that repeated spaces produce; the first
     * word gives the first letter and the last later word overwrites the second. Example: "anna
     * maria  lopez" gives "a", then "m", then "l", so the result is "AL"; one word gives one
     * letter and an empty name gives "".
     */
    private static String getInitials(@NonNull final String name) {
        final String[] names = name.split(" ");
        String firstName = "";
        String secondName = "";
        for (final String n: names) {
            if (!n.equals("")) {
                if (firstName.equals("")) {
                    firstName = substring(n, 0, 1);
                }
                else {
                    secondName = substring(n, 0, 1);
                }
            }
        }
        return (firstName + secondName).toUpperCase(Locale.getDefault());
    }

    /**
     * Counts in code points so a surrogate pair is never cut in half. offsetByCodePoints throws if
     * the string is too short, but getInitials passes only non-empty tokens with a length of one.
     */
    private static String substring(final String str, final int startUTF16, final int lengthUnicodePoints) {
        final int endUTF16 = str.offsetByCodePoints(startUTF16, lengthUnicodePoints);
        return str.substring(startUTF16, endUTF16);
    }

}
