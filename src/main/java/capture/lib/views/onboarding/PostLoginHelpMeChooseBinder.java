/*
 * Handles the help-me-choose popup: Got It reports the close to both analytics channels, then
 * dismisses the view.
 */
package capture.lib.views.onboarding;

import capture.lib.analytics.Analytics;

public class PostLoginHelpMeChooseBinder {
  private final PostLoginHelpMeChooseView view;
  private final Analytics analytics;

  public PostLoginHelpMeChooseBinder(PostLoginHelpMeChooseView view, Analytics analytics) {
    this.view = view;
    this.analytics = analytics;
  }

  public void onGotItPressed() {
    analytics.backend().onboardHelpMeChooseClose();
    analytics.postLoginHelpMeChooseClose();
    view.dismiss();
  }
}
