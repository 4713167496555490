/*
 * Runs the onboarding step that asks for notification permission. The button tells the binder that
 * the permission was requested, and the step label comes back through setOnboardingStepText. Each
 * resume reports the screen as seen.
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
import capture.lib.ServiceProvider;
import capture.lib.views.onboarding.PostLoginNotificationsPermissionBinder;
import capture.lib.views.onboarding.PostLoginNotificationsPermissionView;

public class PostLoginNotificationsPermissionFragment extends PostLoginFragmentBase implements PostLoginNotificationsPermissionView {
    PostLoginNotificationsPermissionBinder binder;
    TextView onboardingStep;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ServiceProvider serviceProv = App.getServiceProvider(this);
        binder = serviceProv.createPostLoginNotificationsPermissionBinder(this);

        View v = inflater.inflate(R.layout.fragment_post_login_notification_permission, container, false);
        v.setOnClickListener(view -> {
            // Consume touch
        });

        // Moves the illustration up on shorter screens before the button and step label are wired.
        maybeShiftUpChildViews(v);

        Button allowAccess = v.findViewById(R.id.allow_access);
        allowAccess.setOnClickListener(view -> onAllowAccessTapped());

        onboardingStep = v.findViewById(R.id.step_x_of_y);
        // onboardingStep is assigned first so that the binder's text callback finds it.
        binder.setOnboardingStep();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the binder can receive this more than once.
        binder.onDialogSeen();
    }

    @Override
    public void setOnboardingStepText(String text) { ViewUtil.setText(onboardingStep, text); }

    public void onAllowAccessTapped() {
        // The fragment makes no system permission request itself; it only forwards the tap.
        binder.onNotificationsPermissionRequested();
    }

}
