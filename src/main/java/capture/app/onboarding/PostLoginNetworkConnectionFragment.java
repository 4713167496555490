/*
 * Runs the onboarding step that asks whether to sync over mobile data or Wi-Fi only. Both buttons
 * forward the choice to the binder, and all texts are filled in from string resources. The binder
 * sets the step label through setOnboardingStepText, and each resume reports the screen as seen.
 */
package capture.app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.views.onboarding.PostLoginNetworkConnectionBinder;
import capture.lib.views.onboarding.PostLoginNetworkConnectionView;

public class PostLoginNetworkConnectionFragment extends PostLoginFragmentBase implements PostLoginNetworkConnectionView {
    PostLoginNetworkConnectionBinder binder;


    TextView onboardingStep;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binder = App.getServiceProvider(this).createPostLoginNetworkConnectionBinder(this);

        View v = inflater.inflate(R.layout.fragment_post_login_mobile_data, container, false);
        v.setOnClickListener(view -> {
            // Consume touch
        });

        maybeShiftUpChildViews(v);

        // The heading and support line are set in code from resources, overriding anything in the
        // layout.
        ViewUtil.setText((TextView) v.findViewById(R.id.message_heading), getString(R.string.PostLogin_UseMobileDataHeader));
        ViewUtil.setText((TextView) v.findViewById(R.id.message_support_line), getString(R.string.PostLogin_UseMobileDataDescription));
        {
            Button btn = v.findViewById(R.id.use_mobile_data);
            ViewUtil.setText(btn, getString(R.string.PostLogin_UseMobileDataButton));
            btn.setOnClickListener(view -> onUseMobileDataTapped());
        }
        {
            Button btn = v.findViewById(R.id.use_wifi);
            ViewUtil.setText(btn, getString(R.string.PostLogin_UseSettingsButton));
            btn.setOnClickListener(view -> onUseWifiOnlyTapped());
        }

        onboardingStep = v.findViewById(R.id.step_x_of_y);
        // onboardingStep is assigned first so that the binder's setOnboardingStepText callback
        // finds it.
        binder.setOnboardingStep();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the photo-info screen, this one only reports that it was seen and does no update
        // listening.
        binder.onDialogSeen();
    }

    public void onUseMobileDataTapped() {
        // Each choice is passed straight to the binder, which decides what follows.
        binder.onUseMobileDataTapped();
    }

    public void onUseWifiOnlyTapped() {
        binder.onUseWifiTapped();
    }

    @Override
    public void setOnboardingStepText(String text) { ViewUtil.setText(onboardingStep, text); }
}
