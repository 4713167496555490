/*
 * Callbacks for the subscription chooser's start, retry, help-me-choose and item-selection
 * actions.
 */
package capture.lib.views.inapppurchase;

public interface ChooseSubscriptionDelegate {

    void onStartPressed();

    void onRetryPressed();

    void onHelpMeChoosePressed();

    void onItemSelected();

}
