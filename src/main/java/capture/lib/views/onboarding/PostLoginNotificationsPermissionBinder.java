/*
 * Runs the post-login notifications-permission step. The instance handler delegates to the static
 * requestNotificationsPermission, which needs no binder instance. That method reports the request
 * and asks the platform for permission. In the platform callback it reports a grant only when
 * permission was given. Then, on the executor, it advances the step counter and sets the app flag
 * "hasAskedForNotificationsPermission", whether or not permission was granted.
 */
package capture.lib.views.onboarding;

import capture.lib.analytics.Analytics;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.SettingsService;
import capture.lib.util.async.AsyncResult;

import java.util.concurrent.Executor;

public class PostLoginNotificationsPermissionBinder {
  private final PostLoginNotificationsPermissionView view;
  private final PlatformDelegate platformDelegate;
  private final Analytics analytics;
  private final AppSettingsService appSettingsService;
  private final SettingsService settingsService;
  private final Executor executor;
  private final PostLoginHelper postLoginHelper;

  public PostLoginNotificationsPermissionBinder(
      PostLoginNotificationsPermissionView view,
      PlatformDelegate platformDelegate,
      Analytics analytics,
      AppSettingsService appSettingsService,
      SettingsService settingsService,
      Executor executor) {
    this.view = view;
    this.platformDelegate = platformDelegate;
    this.analytics = analytics;
    this.appSettingsService = appSettingsService;
    this.settingsService = settingsService;
    this.executor = executor;

    this.postLoginHelper = new PostLoginHelper(appSettingsService, settingsService, analytics);
    // Recorded at construction, so each new binder logs the state change.
    analytics.moveToState("Onboarding post login notifications permission");
  }

  public void onDialogSeen() {
    analytics.backend().onboardNotificationsPermissionScreenOpen();
    analytics.notificationsPermissionScreenSeen();
  }

  public void setOnboardingStep() {
    postLoginHelper.setCurrentOnboardingStep(view);
  }

  public void onNotificationsPermissionRequested() {
    requestNotificationsPermission(platformDelegate, appSettingsService, settingsService, this.analytics, executor);
  }

  public static void requestNotificationsPermission(
      PlatformDelegate platformDelegate,
      AppSettingsService appSettingsService,
      SettingsService settingsService,
      Analytics analytics,
      Executor executor) {
    analytics.backend().onboardNotificationsPermissionRequested();
    analytics.notificationsPermissionRequested();

    platformDelegate.requestNotificationsPermission(hasPermission -> {
      // Only grants are reported; a denial produces no analytics event.
      if (hasPermission) {
        analytics.backend().onboardNotificationsPermissionGranted();
        analytics.notificationsPermissionGranted();
      }

      // Runs for both outcomes, so the step advances even when permission is denied.
      AsyncResult.onExecutor(executor, () -> {
        // Uses the static overload because this method has no PostLoginHelper instance; the
        // increment itself is asynchronous.
        PostLoginHelper.incrementCurrentOnboardingStep(settingsService);
        appSettingsService.edit().setBoolean("hasAskedForNotificationsPermission", true).apply();
        return null;
      }).ignore();
    });
  }
}
