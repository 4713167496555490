/*
 * Combines the post-login step view with the subscription responder view for the
 * subscription-choice screen.
 */
package capture.lib.views.onboarding;

import capture.lib.views.inapppurchase.ChooseSubscriptionResponderView;

public interface PostLoginChooseSubscriptionView
    extends
    PostLoginView,
    ChooseSubscriptionResponderView
{

}
