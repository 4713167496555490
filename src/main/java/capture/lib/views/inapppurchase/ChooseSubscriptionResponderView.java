package capture.lib.views.inapppurchase;

/**
 * Platform actions that the purchase screen carries out for the binder.
 */
public interface ChooseSubscriptionResponderView {
    void retry();

    void purchase();

    void openHelpMeChoosePopup();
}
