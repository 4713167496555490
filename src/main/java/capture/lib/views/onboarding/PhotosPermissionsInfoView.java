/*
 * Actions the photos-permission binder drives on its screen: dismissing it and requesting access.
 */
package capture.lib.views.onboarding;

public interface PhotosPermissionsInfoView {
    void dismiss();
    void requestPermission();
}
