/*
 * Shows and advances a "step N of M" counter for post-login screens. The counter is shown when the
 * app setting postLoginStepCounterMode is "Enabled", or when it is "Random" and the static coin
 * flip doShowPostLoginStep is true. That flip is shared by all instances and changes only when
 * setNewRandomPostLoginStepMode is called. The total (setting 1500) and the zero-based current
 * step (setting 1501) are read in two nested asynchronous calls, and an invalid value clears the
 * text. Incrementing reads the current step and then stores it plus one, also asynchronously.
 */
package capture.lib.views.onboarding;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.services.SettingsService;

import java.util.Random;

/**
 * onboarding step 1 of n
 */
public class PostLoginHelper {
  private static final long ONBOARDING_STEPS_COUNT = 1500L;
  private static final long ONBOARDING_CURRENT_STEP = 1501L;

  final AppSettingsService appSettingsService;
  final SettingsService settingsService;
  final Analytics analytics;
  private static Random postLoginStepRandom;
  /**
   * Stays false until setNewRandomPostLoginStepMode runs, so "Random" mode hides the counter
   * before then.
   */
  private static boolean doShowPostLoginStep;

  public PostLoginHelper(AppSettingsService appSettingsService, SettingsService settingsService, Analytics analytics) {
    this.appSettingsService = appSettingsService;
    this.settingsService = settingsService;
    this.analytics = analytics;
    // Only makes sure the Random exists; it does not flip the coin.
    maybeInitRandomness();
  }

  public void setCurrentOnboardingStep(PostLoginView view) {
    String mode = appSettingsService.getString("postLoginStepCounterMode", "Disabled");
    // Any other mode value, including the default "Disabled", hides the counter.
    if (!((mode.equals("Random") && doShowPostLoginStep) || mode.equals("Enabled"))) {
      analytics.backend().postLoginStepCounterDisabled();
      view.setOnboardingStepText("");
      return;
    }

    settingsService.getSettingAsInt(ONBOARDING_STEPS_COUNT, 0).then(onboardingStepsCount -> {
      // The default 0 doubles as the missing-value marker, so zero or a negative total disables
      // the counter.
      if (onboardingStepsCount <= 0) {
        Logger.error("Failed to fetch ONBOARDING_STEPS_COUNT!");
        analytics.backend().postLoginStepCounterDisabled();
        view.setOnboardingStepText("");
        return null;
      }

      settingsService.getSettingAsInt(ONBOARDING_CURRENT_STEP, -1).then(currentStep -> {
        // The default -1 marks a missing value; 0 is a valid first step.
        if (currentStep <= -1) {
          Logger.error("Failed to fetch ONBOARDING_CURRENT_STEP!");
          analytics.backend().postLoginStepCounterDisabled();
          view.setOnboardingStepText("");
          return null;
        }

        analytics.backend().postLoginStepCounterEnabled(onboardingStepsCount);
        // Converts from zero-based: current step 0 with 4 steps shows as step 1 of 4.
        int humanStep = currentStep + 1;
        view.setOnboardingStepText(CaptureStrings.formatString("PostLogin_OnboardingStep", humanStep, onboardingStepsCount));
        return null;
      }).ignore();

      return null;
    }).ignore();
  }

  public void incrementCurrentOnboardingStep() {
    incrementCurrentOnboardingStep(this.settingsService);
  }

  public static void maybeInitRandomness() {
    if (postLoginStepRandom == null) {
      postLoginStepRandom = new Random();
    }
  }

  public static void setNewRandomPostLoginStepMode() {
    maybeInitRandomness();
    doShowPostLoginStep = postLoginStepRandom.nextBoolean();
  }
  
  public static void incrementCurrentOnboardingStep(SettingsService settingsService) {
    // Defaults to 0, so an unset current step becomes 1; the store result is ignored.
    settingsService.getSettingAsInt(ONBOARDING_CURRENT_STEP, 0).then(currentStep -> {
      settingsService.storeSetting(ONBOARDING_CURRENT_STEP, currentStep + 1).ignore();
      return null;
    }).ignore();
  }
}
