/*
 * Extends the shared onboarding view with the help screen and the no-subscription popup.
 */
package capture.lib.views.onboarding;

public interface PostLoginSubscribeToCaptureView extends PostLoginView {
    void showHelp();

    void showNoSubscriptionPopup();
}
