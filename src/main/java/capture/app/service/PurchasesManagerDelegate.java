/*
 * Callbacks through which the purchase manager reports billing setup, product fetching,
 * subscription refreshes and purchase outcomes, each as a separate method.
 */
package capture.app.service;

import com.android.billingclient.api.Purchase;

public interface PurchasesManagerDelegate {
    void onSubscriptionsUpdated();
    void onPurchaseCompleted(Long newQuota);
    void onPurchaseFailed(Purchase purchase, Long newQuota);
    void onBillingFailed(int billingError);
    void onSubscriptionsUpdateFailed();
    void onPurchaseUpdateError(int code);
    void onBillingSetupOk();
    void onBillingSetupError(int code);
    void onProductsFetched();
    void onProductsFetchError();
}
