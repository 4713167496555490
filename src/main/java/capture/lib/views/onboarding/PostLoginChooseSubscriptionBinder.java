/*
 * Drives the post-login subscription-choice screen. Each button handler reports to the backend and
 * general analytics channels, then either delegates to the view (purchase, retry, help popup) or
 * stores a setting. The constructor builds its own PostLoginHelper for the step counter and
 * records the analytics state as soon as the binder is created. After a completed purchase, it
 * raises the chosen-subscription setting and starts quota polling through
 * ChooseSubscriptionHelper.
 */
package capture.lib.views.onboarding;

import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.services.SettingsService;
import capture.lib.views.inapppurchase.ChooseSubscriptionHelper;

import java.util.concurrent.Executor;

public class PostLoginChooseSubscriptionBinder {
  /**
   * Setting id stored as true once a purchase completes.
   */
  private static final long HAS_CHOSEN_SUBSCRIPTION = 1146L;

  private final PostLoginChooseSubscriptionView view;
  private final Analytics analytics;
  private final SettingsService settingsService;
  private final BackendChangeDownloader backendChangeDownloader;
  private final DialogDisplayer dialogDisplayer;
  private final Executor threadPoolExecutor;
  private final UpdateCoordinator updateCoordinator;
  private final PostLoginHelper postLoginHelper;

  public PostLoginChooseSubscriptionBinder(
      PostLoginChooseSubscriptionView view,
      Analytics analytics,
      AppSettingsService appSettingsService,
      SettingsService settingsService,
      BackendChangeDownloader backendChangeDownloader,
      DialogDisplayer dialogDisplayer,
      Executor threadPoolExecutor,
      UpdateCoordinator updateCoordinator) {
    this.view = view;
    this.analytics = analytics;
    this.settingsService = settingsService;
    this.backendChangeDownloader = backendChangeDownloader;
    this.dialogDisplayer = dialogDisplayer;
    this.threadPoolExecutor = threadPoolExecutor;
    this.updateCoordinator = updateCoordinator;

    postLoginHelper = new PostLoginHelper(appSettingsService, settingsService, analytics);
    // Runs on every construction, so each new binder records a fresh analytics state change.
    analytics.moveToState("Onboarding post login choose a subscription");
  }

  public void setOnboardingStep() {
    // The step text is filled in asynchronously by the helper, based on the counter mode and
    // stored step settings.
    postLoginHelper.setCurrentOnboardingStep(view);
  }

  public void onBackPressed() {
    analytics.backend().onboardChooseSubscriptionBackPressed();
    analytics.postLoginChooseSubscriptionBackPressed();
    // Stores false in setting 1145; the result is ignored, so a failed write goes unreported.
    settingsService.storeSetting(1145L, false).ignore();
  }

  public void onStartPressed() {
    analytics.backend().onboardChooseSubscriptionStartTrialPressed();
    analytics.postLoginChooseSubscriptionStartTrialPressed();
    // The purchase flow itself lives in the view; completion comes back through
    // onPurchaseCompleted.
    view.purchase();
  }

  public void onRetryPressed() {
    analytics.backend().onboardChooseSubscriptionRetryPressed();
    analytics.postLoginChooseSubscriptionRetryPressed();
    view.retry();
  }

  public void onHelpMeChoosePressed() {
    analytics.backend().onboardHelpMeChooseOpen();
    analytics.postLoginHelpMeChooseOpen();
    view.openHelpMeChoosePopup();
  }

  public void onPurchaseCompleted() {
    // A failed write is only logged, and quota polling starts without waiting for the write to
    // finish.
    settingsService.storeSetting(HAS_CHOSEN_SUBSCRIPTION, true).logException("Raising HAS_CHOSEN_SUBSCRIPTION.");
    ChooseSubscriptionHelper.pollForQuotaChange(threadPoolExecutor, updateCoordinator, backendChangeDownloader);
  }
}
