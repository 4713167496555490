/*
 * Settings row pairing a header and description with a switch, forwarding only user-made switch
 * changes to a single registered listener. Child views are bound in onFinishInflate, so the row is
 * usable only once XML inflation completes. Calls to setChecked are filtered out by a flag, and
 * the listener is swapped and invoked under a shared lock.
 */
package capture.app.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.CaptureSettingsSwitch;

public class ToggleTextView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {

    private TextView headerView;
    private TextView descriptionView;
    private CaptureSettingsSwitch switchView;

    private String header;
    private String description;

    //This is used to ignore value changes caused by re-assigning the checked value in code,
    private boolean programmaticChange;
    /**
     * Guards reads and writes of listener so registration and notification do not interleave.
     */
    private final Object lock = new Object();

    public interface OnCheckedChangeListener {
        void OnCheckedChanged(boolean newValue);
    }

    private OnCheckedChangeListener listener;

    public ToggleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only this XML constructor exists; header and description come from its attributes, and
        // the array is recycled even if reading fails.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToggleTextView, 0, 0);

        try {
            header = array.getString(R.styleable.ToggleTextView_header);
            description = array.getString(R.styleable.ToggleTextView_description);
        } finally {
            array.recycle();
        }

        inflate(context, R.layout.view_toggle_text, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        headerView = findViewById(R.id.view_toggle_header);
        descriptionView = findViewById(R.id.view_toggle_description);
        switchView = findViewById(R.id.view_toggle_switch);
        switchView.setOnCheckedChangeListener(this);

        headerView.setText(header);
        setDescription(description);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        headerView.setAlpha(enabled ? 1 : 0.3f);
        descriptionView.setAlpha(enabled ? 1 : 0.3f);
        switchView.setAlpha(enabled ? 1 : 0.3f);

        setClickable(enabled);
        // Besides dimming to 30% opacity, the switch itself is disabled so it cannot be flipped by
        // touch.
        switchView.setEnabled(enabled);
    }

    public void setDescription(String text) {
        this.description = text;
        this.descriptionView.setText(text);

        setDescriptionImpl();
    }

    public void setDescription(SpannableString spannableString) {
        // Link movement lets clickable spans respond to touches; the plain-text copy is kept only
        // for the visibility check.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        this.description = spannableString.toString();
        this.descriptionView.setText(spannableString);

        setDescriptionImpl();
    }

    private void setDescriptionImpl() {
        // Only null hides the line here; an empty string still counts as a description. With no
        // description, the header is instead centered vertically in the row.
        final boolean hasDescription = description != null;
        ViewUtil.setVisible(descriptionView, hasDescription);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();

        if (hasDescription) {
            layoutParams.removeRule(CENTER_VERTICAL);
        } else {
            layoutParams.addRule(CENTER_VERTICAL);
        }
    }

    public void setHeader(String text) {
        this.header = text;
        this.headerView.setText(text);
    }

    public void setChecked(boolean toggleState) {
        // The flag brackets the call because the switch notifies onCheckedChanged synchronously
        // inside setChecked; for example, the binder calling setAutoUploadChecked(true) updates
        // the switch without echoing back as a user press.
        programmaticChange = true;
        switchView.setChecked(toggleState);
        programmaticChange = false;
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes made through setChecked end here without notifying anyone.
        if (programmaticChange) {
            return;
        }

        synchronized (lock) {
            // With no listener registered, the change is dropped.
            if (listener != null) {
                listener.OnCheckedChanged(isChecked);
            }
        }
    }

    public void setValueChangedListener(OnCheckedChangeListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }
}
