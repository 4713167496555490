/*
 * Post-login step view for the network-connection screen, with no additional actions.
 */
package capture.lib.views.onboarding;

public interface PostLoginNetworkConnectionView extends PostLoginView {

}
