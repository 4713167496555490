/*
 * Declares the two actions an onboarding view must offer: showing secret settings and starting
 * login.
 */
package capture.lib.views.onboarding;

public interface OnboardingView {
  void showSecretSettings();
  void startLogin();
}
