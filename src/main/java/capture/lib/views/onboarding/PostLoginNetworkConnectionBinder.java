/*
 * Drives the post-login network-connection choice. Each button first sets the mobile-data
 * preference. finish then reports the choice, stores asked flag 1141 as the string "true", and
 * advances the step counter. This binder never closes the view itself.
 */
package capture.lib.views.onboarding;

import capture.lib.analytics.Analytics;
import capture.lib.platform.AppSettingsService;
import capture.lib.services.SettingsService;

public class PostLoginNetworkConnectionBinder {
  private static final long HAS_ASKED_ABOUT_NETWORK_CONNECTION = 1141L;

  private final PostLoginNetworkConnectionView view;
  private final Analytics analytics;
  private final SettingsService settingsService;
  private final PostLoginHelper postLoginHelper;

  public PostLoginNetworkConnectionBinder(
      PostLoginNetworkConnectionView view,
      Analytics analytics,
      AppSettingsService appSettingsService,
      SettingsService settingsService) {
    this.view = view;
    this.analytics = analytics;
    this.settingsService = settingsService;
    this.postLoginHelper = new PostLoginHelper(appSettingsService, settingsService, analytics);
    analytics.moveToState("Onboarding post login network connection");
  }

  public void onDialogSeen() {
    analytics.backend().onboardNetworkConnectionScreenSeen();
    analytics.networkConnectionScreenSeen();
  }

  public void onUseMobileDataTapped() {
    // Not awaited; finish runs at once, and a failure here is only logged.
    settingsService.setMobileDataEnabled(true)
        .logException("could not toggle mobile data enabled");
    finish(true);
  }

  public void onUseWifiTapped() {
    settingsService.setMobileDataEnabled(false)
        .logException("could not toggle only use WiFi");
    finish(false);
  }

  public void setOnboardingStep() {
    postLoginHelper.setCurrentOnboardingStep(view);
  }

  private void finish(boolean useMobileData) {
    analytics.backend().onboardNetworkConnectionUseMobile(useMobileData);
    // The backend receives the boolean; the general channel uses a separate event for each choice.
    if (useMobileData) {
      analytics.networkConnectionUseMobile();
    } else {
      analytics.networkConnectionUseWiFiOnly();
    }

    settingsService.storeSetting(HAS_ASKED_ABOUT_NETWORK_CONNECTION, Boolean.toString(true))
        .logException("failed to store setting HAS_ASKED_ABOUT_NETWORK_CONNECTION");

    // Advances the step whether or not the preceding writes succeeded.
    postLoginHelper.incrementCurrentOnboardingStep();
  }
}
