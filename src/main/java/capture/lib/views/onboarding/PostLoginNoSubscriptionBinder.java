/*
 * Handles the no-subscription confirmation: continuing stores setting 1147 and dismisses once the
 * write completes, while reconsidering dismisses at once.
 */
package capture.lib.views.onboarding;

import capture.lib.analytics.Analytics;
import capture.lib.services.SettingsService;

public class PostLoginNoSubscriptionBinder {
  private final PostLoginNoSubscriptionView view;
  private final SettingsService settingsService;
  private final Analytics analytics;

  public PostLoginNoSubscriptionBinder (
      PostLoginNoSubscriptionView view, SettingsService settingsService, Analytics analytics) {
    this.view = view;
    this.settingsService = settingsService;
    this.analytics = analytics;
  }

  public void onNoSubscriptionTapped() {
    analytics.backend().onboardContinueNoSubscription();
    analytics.postLoginContinueNoSubscription();
    settingsService
      .storeSetting(1147L, true)
      .setCallback((result, error) -> view.dismiss());
  }

  public void onReconsiderTapped() {
    analytics.backend().onboardReconsiderNoSubscription();
    analytics.postLoginReconsiderNoSubscription();
    // Nothing is stored, so the no-subscription choice is not recorded.
    view.dismiss();
  }
}
