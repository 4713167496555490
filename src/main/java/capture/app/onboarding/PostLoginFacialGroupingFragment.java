/*
 * Presents the face-grouping consent step and forwards its Allow, Do not allow and Not now taps to
 * a binder. The binder is built with a post-login flag read from the fragment arguments. Through
 * callbacks, the binder controls whether the Not now button and the step label are visible, and it
 * asks the fragment to close. Closing removes the fragment directly rather than popping the back
 * stack. Update listening runs only between onResume and onPause.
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
import androidx.fragment.app.FragmentActivity;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.views.onboarding.PostLoginFacialGroupingBinder;
import capture.lib.views.onboarding.PostLoginFacialGroupingView;

public class PostLoginFacialGroupingFragment extends PostLoginFragmentBase implements PostLoginFacialGroupingView {
    private PostLoginFacialGroupingBinder binder;

    private TextView notNowButton;
    private TextView onboardingStep;
    /**
     * Bundle key for the boolean flag read in onCreateView and passed to the binder.
     */
    public static String isPostlogin = "isPostlogin";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing arguments and a missing key both leave the flag false, because Bundle.getBoolean
        // also defaults to false.
        boolean isLoggedIn = false;
        Bundle arguments = getArguments();
        if (arguments != null) {
            isLoggedIn = arguments.getBoolean(isPostlogin);
        }
        binder = App.getServiceProvider(this).createPostLoginFacialGroupingBinder(this, isLoggedIn);

        View v = inflater.inflate(R.layout.fragment_post_login_facial_grouping, container, false);
        v.setOnClickListener(view -> {
            // Consume touch
        });

        maybeShiftUpChildViews(v);
        notNowButton = v.findViewById(R.id.not_now);
        notNowButton.setOnClickListener(view -> binder.onNotNowTapped());

        Button doNotAllow = v.findViewById(R.id.do_not_allow);
        doNotAllow.setOnClickListener(view -> binder.onDoNotAllowTapped());

        Button allow = v.findViewById(R.id.allow);
        allow.setOnClickListener(view -> binder.onAllowTapped());

        // Assigned before setOnboardingStep so that the text and visibility callbacks find the
        // label.
        onboardingStep = v.findViewById(R.id.step_x_of_y);
        binder.setOnboardingStep();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        binder.startListeningForUpdates();
        // onDialogSeen is reported on every resume, not only the first one.
        binder.onDialogSeen();
    }

    @Override
    public void setOnboardingStepText(String text) {
        ViewUtil.setText(onboardingStep, text);
    }

    @Override
    public void showNotNowButton(boolean isShow) {
        ViewUtil.setVisible(notNowButton, isShow);
    }

    @Override
    public void showOnboardingStepText(boolean isShow) {
        ViewUtil.setVisible(onboardingStep, isShow);
    }

    @Override
    public void close() {
        FragmentActivity activity = getActivity();
        // Once detached there is no activity, so close returns quietly instead of failing.
        if(activity == null) {
            return;
        }
        // A plain remove works whether or not the fragment was added with a back-stack entry.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();
    }
}
