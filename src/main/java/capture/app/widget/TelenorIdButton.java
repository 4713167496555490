/*
 * Builds a sign-in button entirely in code. It adds a tinted logo ImageView followed by a label
 * TextView, then sets its own background, centring and padding. Two XML attributes control it.
 * "manage" picks the label text, and "primary" picks among the primary and secondary colour lists
 * and background selectors. Both children copy the parent's drawable state, so the state-aware
 * colours follow the button's pressed or disabled state.
 */
package capture.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import capture.app.R;
import capture.app.util.ViewUtil;

/**
 * Button with a Telenor logo and label, built in code so that the logo and the text
 * are children of the element itself.
 */
public class TelenorIdButton extends LinearLayout {

    /**
     * Code-only construction: no attributes are given, so the defaults manage=false and
     * primary=true apply.
     */
    public TelenorIdButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TelenorIdButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TelenorIdButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @SuppressLint("RestrictedApi")
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TelenorIdButton, defStyle, 0);

        // Without the attribute, the label reads "continue"; with it, the label reads "manage".
        boolean manage = a.getBoolean(R.styleable.TelenorIdButton_manage, false);
        // The primary styling is the default.
        boolean primary = a.getBoolean(R.styleable.TelenorIdButton_primary, true);

        // Both values are read before the TypedArray is recycled, because it cannot be used after
        // recycling.
        a.recycle();

        Resources res = getResources();

        // Logo
        int logoAndTextMargin = res.getDimensionPixelOffset(R.dimen.list_item_text_margin);
        int logoSize = res.getDimensionPixelSize(R.dimen.icon_width);

        LayoutParams logoLayoutParams = new LayoutParams(logoSize, logoSize);

        // The gap between logo and label comes from the logo's right margin, so the label needs no
        // margin of its own.
        logoLayoutParams.rightMargin = logoAndTextMargin;

        ImageView logoImageView = new ImageView(context);
        logoImageView.setLayoutParams(logoLayoutParams);
        logoImageView.setImageResource(R.drawable.telenor_logo_vector);
        // A ColorStateList rather than one colour, so the tint can change with the button's state.
        @ColorRes int logoColorStateListId = primary ? R.color.telenorid_logo_primary : R.color.telenorid_logo_secondary;
        ColorStateList logoColorList = AppCompatResources.getColorStateList(context, logoColorStateListId);
        logoImageView.setImageTintList(logoColorList);
        // Without this, pressing the button would not change the logo's tint, because the child
        // would not see the parent's pressed state.
        logoImageView.setDuplicateParentStateEnabled(true);
        addView(logoImageView);

        // Label
        LayoutParams labelLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        TextView loginTextView = new TextView(context);
        loginTextView.setLayoutParams(labelLayoutParams);
        @StringRes int labelStringId = manage ? R.string.TelenorID_Manage : R.string.TelenorID_Continue;
        loginTextView.setText(labelStringId);
        // getDimension already returns pixels, so the unit must be PX; a scaled unit such as SP
        // would scale the size a second time.
        loginTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.telenorid_label_text_size));
        @ColorRes int labelColorStateListId = primary ? R.color.telenorid_label_primary : R.color.telenorid_label_secondary;
        ColorStateList labelColorList = AppCompatResources.getColorStateList(context, labelColorStateListId);
        loginTextView.setTextColor(labelColorList);
        loginTextView.setTypeface(ResourcesCompat.getFont(context, R.font.telenor_regular));
        // Same reason as for the logo: the label colour follows the button's state.
        loginTextView.setDuplicateParentStateEnabled(true);
        addView(loginTextView);

        // A selector drawable, so the background also changes with state.
        @DrawableRes int backgroundDrawableId = primary ? R.drawable.selector_continue_with_telenor_primary : R.drawable.selector_continue_with_telenor_secondary;
        this.setBackgroundResource(backgroundDrawableId);

        // Centres the logo-and-label pair inside the button when it is wider than its content.
        this.setGravity(Gravity.CENTER);

        int telenoridPadding = res.getDimensionPixelOffset(R.dimen.telenorid_padding);
        // One padding value from resources, applied through ViewUtil.
        ViewUtil.setPadding(this, telenoridPadding);
    }
}
