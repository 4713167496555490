/*
 * Shows a login-time consent prompt with one toggle and a continue button, and acts as the passive
 * view for ConsentOverlayBinder. onCreateView creates the binder and wires the toggle and the
 * button to it. The binder then pushes the header, description, toggle state and content
 * visibility back through the view methods. onResume and onPause switch the binder's display on
 * and off, so consents appear only while the fragment is resumed.
 */
package capture.app.onboarding;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import capture.app.App;
import capture.app.R;
import capture.app.settings.ToggleTextView;
import capture.app.util.ViewUtil;
import capture.lib.views.onboarding.ConsentOverlayBinder;
import capture.lib.views.onboarding.ConsentOverlayView;

public class ConsentOverlayFragment extends Fragment implements ConsentOverlayView {

    private ConsentOverlayBinder binder;
    private View contentViewGroup;
    private ToggleTextView toggle;
    private Button button;

    public ConsentOverlayFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The binder is created before any view exists, and its constructor starts fetching
        // consents. It draws nothing until startListeningForUpdates runs from onResume.
        binder = App.getServiceProvider(this).createConsentOverlayBinder(this);

        View fragmentView = inflater.inflate(R.layout.fragment_consent_overlay, container, false);

        TextView description = fragmentView.findViewById(R.id.terms_and_privacy_text);
        ViewUtil.setTextFromHtml(description, getString(R.string.Consent_TosForConsentAfterLogin));
        // LinkMovementMethod makes the links in the HTML text tappable.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        toggle = fragmentView.findViewById(R.id.toggle);
        toggle.setValueChangedListener(binder::onToggleChanged);

        button = fragmentView.findViewById(R.id.continue_button);
        button.setOnClickListener(v -> binder.onContinueClicked());

        contentViewGroup = fragmentView.findViewById(R.id.background);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        binder.startListeningForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
    }

    @Override
    public void setToggle(boolean value) {
        toggle.setChecked(value);
    }

    @Override
    public void setHeaderLabel(@NonNull String label) {
        toggle.setHeader(label);
    }

    @Override
    public void setDescriptionLabel(@NonNull String label) {
        toggle.setDescription(label);
    }

    @Override
    public void toggleContentVisible(boolean visible) {
        // Disabling the button while the content is hidden stops a second tap from sending the
        // same consent again before the binder moves on to the next one.
        button.setEnabled(visible);
        button.setClickable(visible);
        ViewUtil.setVisible(contentViewGroup, visible);
        toggle.setEnabled(visible);
    }


}
