/*
 * Extends the shared onboarding view with the call that starts the platform photo permission
 * request.
 */
package capture.lib.views.onboarding;

public interface PostLoginPhotosAccessView extends PostLoginView {
    void requestAccess();
}
