/*
 * Runs the post-login onboarding screen that asks for access to the photo library. When the screen
 * is seen or the allow button is tapped, it logs analytics, and the tap also makes the view show
 * the platform permission request. When the response comes back, onPermissionGranted reports it
 * and maps it to a read-permission level for the device service. It then stores the asked setting
 * and moves the onboarding step forward through a PostLoginHelper built in the constructor.
 * setOnboardingStep pushes the text for the current step to the view.
 */
package capture.lib.views.onboarding;

import capture.lib.analytics.Analytics;
import capture.lib.platform.AppSettingsService;
import capture.lib.services.DeviceService;
import capture.lib.services.SettingsService;

public class PostLoginPhotosAccessBinder {
    private final Analytics analytics;
    private final PostLoginPhotosAccessView view;
    private final PostLoginHelper postLoginHelper;
    private final SettingsService settingsService;
    private final DeviceService deviceService;

    public PostLoginPhotosAccessBinder(
            PostLoginPhotosAccessView view,
            Analytics analytics,
            DeviceService deviceService,
            AppSettingsService appSettingsService,
            SettingsService settingsService
    ) {
        this.view = view;
        this.analytics = analytics;
        this.deviceService = deviceService;
        this.settingsService = settingsService;
        postLoginHelper = new PostLoginHelper(appSettingsService, settingsService, analytics);
        analytics.moveToState("Onboarding post login photos access");
    }

    public void onDialogSeen() {
        analytics.photosPermissionsScreen();
        analytics.backend().onboardPhotoPermissionInfoOpen();
    }

    public void onAllowAccessTapped() {
        analytics.backend().onboardPhotoPermissionInfoGiveAccessTap();
        analytics.photosAccessRequested();
        view.requestAccess();
    }

    public void setOnboardingStep() {
        postLoginHelper.setCurrentOnboardingStep(view);
    }

    public void onPermissionGranted(boolean full, boolean denied, boolean onQPlus, boolean limited) {
        // Permission dialog closed with a response

        analytics.backend().onboardPhotoPermissionResponse(full, denied, false, limited);

        // Only a full grant that is not limited logs as granted; a limited grant and a denial both
        // log as denied.
        if (full && !limited) analytics.photosAccessGranted();
        else analytics.photosAccessDenied();

        // Read permission level: 3 = full, 2 = limited, 0 = none
        int read = full ? (limited ? 2 : 3) : 0;
        deviceService.onReadPermissionChanged(read);
        // Write permission is reported only when onQPlus is set, and then it follows the full flag
        // alone.
        if (onQPlus) {
            deviceService.onWritePermissionChanged(full);
        }

        // Remember whether the user has responded to permission dialog
        settingsService.storeSetting(1140L, Boolean.toString(true)).logException("failed to store setting HAS_ASKED_FOR_PHOTOS_ACCESS");

        // The step advances only after the response, the permission levels and the setting have
        // been recorded.
        postLoginHelper.incrementCurrentOnboardingStep();
    }
}
