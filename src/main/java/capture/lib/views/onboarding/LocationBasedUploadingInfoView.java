/*
 * Receives the current location permission value from its binder.
 */
package capture.lib.views.onboarding;

public interface LocationBasedUploadingInfoView {
    void reflectLocationPermission(int locationPermission);
}
