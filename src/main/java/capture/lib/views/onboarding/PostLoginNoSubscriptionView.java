/*
 * Single action for the no-subscription popup: dismissing it.
 */
package capture.lib.views.onboarding;

public interface PostLoginNoSubscriptionView {
  void dismiss();
}
