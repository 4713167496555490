/*
 * Runs the photo-access onboarding step. The button tap goes to the binder, and the binder calls
 * back requestAccess, which asks for the photo permission and reports the outcome. The outcome is
 * passed back to the binder as granted, permanently denied, below Android 10, and a constant
 * false. Texts come from string resources, and the step label is set through
 * setOnboardingStepText.
 */
package capture.app.onboarding;

import android.os.Build;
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
import capture.app.util.PermissionUtil;
import capture.app.util.ViewUtil;
import capture.lib.views.onboarding.PostLoginPhotosAccessBinder;
import capture.lib.views.onboarding.PostLoginPhotosAccessView;

public class PostLoginPhotosAccessFragment extends PostLoginFragmentBase implements PostLoginPhotosAccessView {
    PostLoginPhotosAccessBinder binder;

    TextView onboardingStep;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binder = App.getServiceProvider(this).createPostLoginPhotosAccessBinder(this);

        // Heading, support line and button text are set in code right after inflation.
        View v = inflater.inflate(R.layout.fragment_post_login_allow_access, container, false);
        v.setOnClickListener(view -> {
            // Consume touch
        });

        maybeShiftUpChildViews(v);

        ViewUtil.setText((TextView) v.findViewById(R.id.message_heading), getString(R.string.PostLogin_AllowAccess_Heading));
        ViewUtil.setText((TextView) v.findViewById(R.id.message_support_line), getString(R.string.PostLogin_AllowAccess_SupportLine));
        {
            Button btn = v.findViewById(R.id.allow_access);
            ViewUtil.setText(btn, getString(R.string.PostLogin_AllowAccess_Button));
            btn.setOnClickListener(view -> onAllowAccessTapped());
        }

        onboardingStep = v.findViewById(R.id.step_x_of_y);
        binder.setOnboardingStep();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen as seen on each resume, with no update listening.
        binder.onDialogSeen();
    }

    public void onAllowAccessTapped() {
        // Only forwards the tap; the permission request starts when the binder calls
        // requestAccess.
        binder.onAllowAccessTapped();
    }

    @Override
    public void requestAccess() {
        // Computed before the request so the callback captures it; the binder gets its negation,
        // which is true only below API 29 (Android 10).
        boolean isQOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // The result's granted and permanently-denied flags are forwarded unchanged, the last
        // argument is always false, and the error argument is not read.
        PermissionUtil.requestPhotosAccessPermission(getActivity(),
            (result, e) -> binder.onPermissionGranted(result.isPermissionGranted(), result.isPermissionPermanentlyDenied(), !isQOrNewer, false)
        );
    }
    
    @Override
    public void setOnboardingStepText(String text) {
        ViewUtil.setText(onboardingStep, text);
    }
}
