/*
 * Reusable settings row with a header, an optional description and a trailing image, configured
 * from styled attributes and dimmed when disabled.
 */
package capture.app.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import capture.app.R;

public class StandardSettingsItem extends FrameLayout {

    protected TextView headerView;
    protected TextView descriptionView;
    protected ImageView endImageView;

    private final String header;
    private final String description;

    protected Drawable endDrawable;

    public StandardSettingsItem(Context context) {
        this(context, null);
    }

    public StandardSettingsItem(Context context, AttributeSet attrs) {
        // The two-argument constructor falls back to the theme's standardSettingsItemStyle, so
        // rows pick up a shared default style.
        this(context, attrs, R.attr.standardSettingsItemStyle);
    }

    public StandardSettingsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StandardSettingsItem, defStyle, 0);

        try {
            header = array.getString(R.styleable.StandardSettingsItem_header);
            description = array.getString(R.styleable.StandardSettingsItem_description);
            // A missing endDrawable attribute falls back to the chevron image; the TypedArray is
            // recycled in finally even if a lookup throws.
            endDrawable = ContextCompat.getDrawable(context, array.getResourceId(R.styleable.StandardSettingsItem_endDrawable, R.drawable.material_chevron_end));
        } finally {
            array.recycle();
        }

        inflate(context, R.layout.view_standard_settings_item, this);
        // Called directly so child references exist when the row is built in code; after XML
        // inflation the framework calls it again, which just rebinds the same views and values.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        headerView = findViewById(R.id.header_text);
        descriptionView = findViewById(R.id.description_text);
        endImageView = findViewById(R.id.end_drawable);

        headerView.setText(header);
        setDescription(description);
        endImageView.setImageDrawable(endDrawable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabled rows drop to 30% opacity and stop being clickable.
        headerView.setAlpha(enabled ? 1 : 0.3f);
        descriptionView.setAlpha(enabled ? 1 : 0.3f);
        endImageView.setAlpha(enabled ? 1 : 0.3f);

        setClickable(enabled);
    }

    public void setDescription(CharSequence text) {
        // Null or empty text removes the description line entirely with GONE, so the row takes no
        // space for it.
        if (text != null && text.length() > 0) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(text);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
    }

    public void setHeader(CharSequence text) {
        // Null or empty text is ignored, keeping the current header.
        if (text != null && text.length() > 0) {
            headerView.setText(text);
        }
    }
}
