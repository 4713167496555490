/*
 * Displays one selectable subscription row with storage space, price and an "active" label. Its
 * look is derived from three flags. Post-login mode picks the font, and the active state overrides
 * selection with its own background and grey text. Otherwise the selected flag chooses between the
 * selected and unselected outline and colours. Each flag setter calls update only when its value
 * actually changes, and update depends on the child views and resources looked up in
 * onFinishInflate.
 */
package capture.app.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import capture.app.R;
import capture.app.util.ViewUtil;

public class SubscriptionItemView extends LinearLayout {
    /**
     * All three flags start as post-login, unselected and inactive in every constructor, before
     * the first update applies them.
     */
    private boolean isPostLogin, isSelected, isActive;
    private TextView storageSpace, active, amount;
    private RelativeLayout itemContainer;
    private Drawable selectedBackground, unselectedBackground, activeItemBackground;
    private int selectedTextColor, unselectedTextColor, activeItemTextColor;

    public SubscriptionItemView(Context context) {
        super(context);
        isPostLogin = true;

        isSelected = false;
        isActive = false;
        inflate(context, R.layout.view_post_login_subscription_item, this);
        // The framework calls onFinishInflate only for views inflated from XML, so a view built in
        // code must call it itself to look up its children.
        onFinishInflate();
    }

    public SubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isPostLogin = true;

        isSelected = false;
        isActive = false;
        // No explicit onFinishInflate call here, since the inflater calls it after building this
        // view from XML; calling it twice would redo the lookups.
        inflate(context, R.layout.view_post_login_subscription_item, this);
    }

    public SubscriptionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isPostLogin = true;

        isSelected = false;
        isActive = false;
        inflate(context, R.layout.view_post_login_subscription_item, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        itemContainer = findViewById(R.id.item_container);
        storageSpace = findViewById(R.id.storage_space);
        active = findViewById(R.id.active);
        amount = findViewById(R.id.amount);

        Resources res = getResources();
        // Drawables and colours are resolved once here and then reused by every update.
        selectedBackground = ResourcesCompat.getDrawable(res, R.drawable.post_login_subscription_selected_item_outline, null);
        unselectedBackground = ResourcesCompat.getDrawable(res, R.drawable.post_login_subscription_item_outline, null);
        activeItemBackground = ResourcesCompat.getDrawable(res, R.drawable.post_login_subscription_active_item_outline, null);
        selectedTextColor = ResourcesCompat.getColor(res, R.color.PostLogin_SubscriptionOutlineTintColor, null);
        unselectedTextColor = ResourcesCompat.getColor(res, R.color.Black, null);
        activeItemTextColor = ResourcesCompat.getColor(res, R.color.CaptureGrey400, null);

        // Applies the initial flags right away, so the row is styled before any setter runs.
        update();
    }

    public void setStorageSpace(String storage) {
        // The text is set later, through the view's message queue on the UI thread, instead of
        // directly by the caller.
        storageSpace.post(() -> {
            ViewUtil.setText(storageSpace, storage);
        });
    }

    public void setAmount(String amnt) {
        amount.post(() -> {
            ViewUtil.setText(amount, amnt);
        });
    }

    @Override
    public void setSelected(boolean selected) {
        // True only when the value changes. This override does not call super, so the View's
        // built-in selected state stays untouched.
        if (!isSelected == selected) {
            isSelected = selected;
            update();
        }
    }

    public void setMode(boolean isPostLogin) {
        if (!this.isPostLogin == isPostLogin) {
            this.isPostLogin = isPostLogin;
            update();
        }
    }

    public void setActive(boolean isActive) {
        if (!this.isActive == isActive) {
            this.isActive = isActive;
            update();
        }
    }

    public boolean isActive() {
        return isActive;
    }


    /**
     * Active wins over selected: an active row ignores isSelected entirely. The "active" label's
     * colour is set only in the active branch, because the label is hidden otherwise.
     */
    private void update() {
        Typeface typeface = (isPostLogin) ?
                getResources().getFont(R.font.telenor_regular) :
                Typeface.DEFAULT;
        storageSpace.setTypeface(typeface);
        active.setTypeface(typeface);
        amount.setTypeface(typeface);

        ViewUtil.setVisible(active, isActive);

        if (isActive) {
            itemContainer.setBackground(activeItemBackground);
            storageSpace.setTextColor(activeItemTextColor);
            active.setTextColor(activeItemTextColor);
            amount.setTextColor(activeItemTextColor);
        } else {
            itemContainer.setBackground(isSelected ? selectedBackground : unselectedBackground);
            storageSpace.setTextColor(isSelected ? selectedTextColor : unselectedTextColor);
            amount.setTextColor(isSelected ? selectedTextColor : unselectedTextColor);
        }
    }
}
