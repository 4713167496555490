/*
 * Presents a share option as a RelativeLayout with title, optional description and icon, switching
 * its own height between single-line and two-line dimensions depending on whether a description is
 * shown. Children are inflated in the constructor and looked up in onFinishInflate, so the setters
 * work only after that.
 */
package capture.app.misc.share;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import capture.app.R;
import capture.app.util.ViewUtil;

import com.google.common.base.Strings;

public class ShareDialogButton extends RelativeLayout {
    private TextView title;
    private TextView description;
    private ImageView icon;
    private final View view;
    private final float singleLineHeight;
    private final float doubleLineHeight;

    public ShareDialogButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = context.getResources();
        singleLineHeight = resources.getDimension(R.dimen.share_element_single);
        doubleLineHeight = resources.getDimension(R.dimen.share_element_double);

        // View.inflate with a root attaches the layout to this view and returns that root, so view
        // is this button itself.
        view = inflate(context, R.layout.share_dialog_button, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.title = findViewById(R.id.share_button_title);
        this.description = findViewById(R.id.share_button_description);
        this.icon = findViewById(R.id.share_type_icon);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setDescription(String description) {
        this.description.setText(description);

        final boolean empty = Strings.isNullOrEmpty(description);
        ViewUtil.setVisible(this.description, !empty);

        // Example: a null or empty description hides the text and uses share_element_single; any
        // other text shows it at share_element_double, cut to whole pixels.
        final int height = (int) (empty ? singleLineHeight : doubleLineHeight);

        // Reads this button's own layout params, so it must already be placed in a parent that has
        // given it params.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
        requestLayout();
    }

    public void setIcon(int iconResId) {
        this.icon.setImageResource(iconResId);
    }
}
