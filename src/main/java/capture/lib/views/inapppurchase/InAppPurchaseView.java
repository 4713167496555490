/*
 * Screen contract for in-app purchase: quota text, unlimited-storage flag, account gigabytes and
 * navigation to the storage breakdown.
 */
package capture.lib.views.inapppurchase;

public interface InAppPurchaseView extends ChooseSubscriptionResponderView {
    void setQuota(String quota);

    void setUnlimitedStorage(boolean isUnlimited);

    void setAccountGigabytes(int accountGigaBytes);

    void goToBreakdownOfStorage();
}
