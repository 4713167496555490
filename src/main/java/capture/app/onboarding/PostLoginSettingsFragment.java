/*
 * Shows the post-login settings step as the view for PostLoginSettingsBinder: a terms text, a
 * mobile-data toggle, an optional consent toggle and a continue button. onCreateView creates the
 * binder and forwards toggle changes and continue taps to it. It also registers the binder as a
 * lifecycle listener, which onDestroyView removes again. The binder drives the screen back through
 * the setters and asks for storage permission through requestPermissions. On denial it rewrites
 * the text and button via showFilePermissionsDenied or sends the user to the system app settings.
 */
package capture.app.onboarding;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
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
import capture.app.util.PermissionUtil;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.views.onboarding.PostLoginSettingsBinder;
import capture.lib.views.onboarding.PostLoginSettingsView;

public class PostLoginSettingsFragment extends Fragment implements PostLoginSettingsView {
    private PostLoginSettingsBinder binder;
    private ToggleTextView mobileDataToggle;
    private ToggleTextView consentToggle;
    private TextView tos;
    private Button continueButton;
    private View consentSeparator;

    public PostLoginSettingsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binder = App.getServiceProvider(this).createPostLoginSettingsBinder(this);
        // Consent visibility is first decided from the feature flag before layout; the binder can
        // change it later through setConsentToggleVisible.
        boolean shouldShowConsent = binder.areConsentsEnabled();

        View fragmentView = inflater.inflate(R.layout.fragment_post_login_settings, container, false);

        tos = fragmentView.findViewById(R.id.terms_and_privacy_text);
        ViewUtil.setTextFromHtml(tos, getString(R.string.PostLogin_TosAcceptTextWithLinkBrief));
        tos.setMovementMethod(LinkMovementMethod.getInstance());

        mobileDataToggle = fragmentView.findViewById(R.id.settings_usemobiledata_toggle);
        consentToggle = fragmentView.findViewById(R.id.settings_gdpr_toggle);

        mobileDataToggle.setValueChangedListener(binder::onMobileDataToggleChanged);
        consentToggle.setValueChangedListener(binder::onConsentToggleChanged);

        ViewUtil.setVisible(consentToggle, shouldShowConsent);
        consentSeparator = fragmentView.findViewById(R.id.separator);
        ViewUtil.setVisible(consentSeparator, shouldShowConsent);

        continueButton = fragmentView.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(v -> binder.onContinueClicked());

        // Registering here and unregistering in onDestroyView ties the lifecycle listener to the
        // view's life. That way appVisibleChanged can request permission again when the app
        // becomes visible, for example after openAppSettings.
        binder.startLifecycleListener();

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
    public void onDestroyView() {
        super.onDestroyView();
        binder.stopLifecycleListener();
    }

    @Override
    public void setUseMobileDataToggle(boolean value) {
        mobileDataToggle.setChecked(value);
    }

    @Override
    public void setConsentToggleChecked(boolean value) {
        consentToggle.setChecked(value);
    }

    @Override
    public void setConsentHeaderLabel(@NonNull String label) {
        consentToggle.setHeader(label);
    }

    @Override
    public void setConsentDescriptionLabel(@NonNull String label) {
        consentToggle.setDescription(label);
    }

    @Override
    public void setConsentToggleVisible(boolean visible) {
        ViewUtil.setVisible(consentToggle, visible);
        ViewUtil.setVisible(consentSeparator, visible);
    }

    @Override
    public boolean requestPermissions() {
        // The hosting activity must implement PermissionUtil.PermissionUtilActivity; otherwise the
        // cast throws ClassCastException.
        PermissionUtil.PermissionUtilActivity permissionActivity = (PermissionUtil.PermissionUtilActivity) getActivity();
        if (permissionActivity != null && !permissionActivity.isFinishing()) {
            // The result reaches binder.onPermissionGranted asynchronously, with didShowArrow
            // passed as false. The boolean returned here is what the binder logs as whether the
            // request was immediate.
            permissionActivity.requestPermissions(
                    CaptureStrings.getString("Permission_FileAccess_Header"),
                    CaptureStrings.getString("Permission_FileAccessTemporaryDenied_Text"),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).setCallback((result, error) -> binder.onPermissionGranted(result.isPermissionGranted(),
                    result.isPermissionPermanentlyDenied(), false));
            return false;
        } else {
            Logger.error("Activity is finishing, won't request permissions");
            return false;
        }
    }

    @Override
    public void showFilePermissionsDenied(boolean canTryAgain) {
        // Once permission is denied, the mobile-data toggle is removed, and nothing here shows it
        // again.
        mobileDataToggle.setVisibility(View.GONE);
        // canTryAgain is false for a permanent denial. In that case the button takes the
        // open-settings label, and the binder's next continue tap calls openAppSettings.
        if (canTryAgain) {
            ViewUtil.setTextFromHtml(tos, getText(R.string.Permission_FileAccessTemporaryDenied_Text));
        } else {
            ViewUtil.setTextFromHtml(tos, getText(R.string.Permission_FileAccess_Text));
            ViewUtil.setTextFromHtml(continueButton, getText(R.string.Permission_FileAccess_OpenSettingsButtonText));

        }
        // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling it a
        // second time.
        tos.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.post_login_text_size));
    }

    @Override
    public void openAppSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // This must run while the fragment is attached, because getActivity() is dereferenced. The
        // package URI opens this app's own details screen.
        i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(i);
    }
}
