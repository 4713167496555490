/*
 * Shows an info screen about photo access whose single button forwards to a binder, and the binder
 * calls back into this class through dismiss and requestPermission. The binder is created at the
 * top of onCreateView, so every later lifecycle method depends on that having run. Update
 * listening starts when the view is created and again on each resume, and stops on pause and when
 * the view is destroyed. If the permission request reports a permanent denial, a dialog offers to
 * open this app's page in system settings.
 */
package capture.app.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.util.PermissionUtil;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.views.onboarding.PhotosPermissionsInfoBinder;
import capture.lib.views.onboarding.PhotosPermissionsInfoView;

public class PhotosPermissionsInfoFragment extends PostLoginFragmentBase implements PhotosPermissionsInfoView {

    private DialogDisplayer dialogDisplayer;
    PhotosPermissionsInfoBinder binder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
        // Created before the view is inflated so that the button handler and the lifecycle methods
        // below can always reach the binder.
        this.binder = serviceProvider.createPhotosPermissionsInfoBinder(this);
        this.dialogDisplayer = serviceProvider.createDialogDisplayer();

        View v = inflater.inflate(R.layout.fragment_photos_permissions_info, container, false);
        v.setOnClickListener(view -> {
            // Consume touch
        });

        maybeShiftUpChildViews(v);

        ViewUtil.setTextFromHtml((TextView) v.findViewById(R.id.message_support_line), getString(R.string.PhotosPermissionsInfo_Explanation));
        {
            Button btn = v.findViewById(R.id.give_access);
            ViewUtil.setText(btn, getString(R.string.PhotosPermissionsInfo_GiveAccess_Action_Android));
            btn.setOnClickListener(view -> onGiveAccessTapped());
        }

        // onResume starts listening again, so on first display the binder gets two start calls
        // before any stop.
        binder.startListeningForUpdates();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        binder.startListeningForUpdates();
        // Runs on every resume, including the return from the settings page opened by
        // openAppSettings.
        binder.onDialogSeen();
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onPause has normally already stopped listening by now, so the binder can receive two
        // stop calls in a row.
        binder.stopListeningForUpdates();
    }

    @Override
    public void dismiss() {
        // Pops the top entry of the activity's back stack, which closes this screen only if it was
        // added as that entry.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void requestPermission() {
        PermissionUtil.requestPhotosAccessPermission(getActivity(), (result, e) -> {
            // Only a permanent denial triggers a reaction; a grant or an ordinary denial leaves
            // the screen unchanged, and the error argument is not read.
            if(result.isPermissionPermanentlyDenied()) {
                openAppSettings();
            }
        });
    }

    public void openAppSettings() {
        dialogDisplayer.showDialog(
                CaptureStrings.getString("Permission_FileAccess_Header"),
                CaptureStrings.getString("Permission_FileAccess_Text"),
                DialogDisplayer.Button.OkCancel,
                CaptureStrings.getString("Permission_FileAccess_OpenSettingsButtonText"),
                CaptureStrings.getString("Generic_Cancel"),
                () -> {
                    // Builds an intent for the system's application-details settings page, aimed
                    // at this app through a "package" URI made from the running package name.
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
                    i.setData(uri);
                    requireContext().startActivity(i);
                });
    }

    public void onGiveAccessTapped() {
        // The tap is only forwarded; whether to request permission is left to the binder, which
        // calls requestPermission on this view.
        binder.onGiveAccessTapped();
    }

}
