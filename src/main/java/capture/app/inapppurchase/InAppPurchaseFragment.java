/*
 * Shows the account's storage quota and a subscription picker, and drives buying through an
 * InAppPurchaseBinder and a PurchasesManager. onCreateView wires services, views and the
 * PurchasesManager and starts billing setup. onResume restarts binder listening, repeats billing
 * setup and fetches storage grants on the thread pool. Billing callbacks come back through the
 * delegate methods: setup OK loads products, a subscriptions update fills the picker, and a
 * completed purchase refreshes grants and products on the UI thread. updateView recomputes
 * headings, margins and trial text from unlimitedStorage and selectedSubscription, and an overflow
 * menu dumps store data into dialogs.
 */
package capture.app.inapppurchase;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.onboarding.PostLoginHelpMeChoosePopupFragment;
import capture.app.service.ChooseSubscriptionView;
import capture.app.service.PurchasesManager;
import capture.app.service.PurchasesManagerDelegate;
import capture.app.util.NavigationUtil;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.actions.AccountActions;
import capture.lib.logger.Logger;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.services.SettingsService;
import capture.lib.state.StateStore;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.inapppurchase.ChooseSubscriptionDelegate;
import capture.lib.views.inapppurchase.ChooseSubscriptionResponderView;
import capture.lib.views.inapppurchase.InAppPurchaseBinder;
import capture.lib.views.inapppurchase.InAppPurchaseView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class InAppPurchaseFragment extends Fragment
    implements InAppPurchaseView, PurchasesManagerDelegate, ChooseSubscriptionDelegate, ChooseSubscriptionResponderView {

  /**
   * Menu item ids handed to DialogDisplayer.MenuItem and matched again in
   * OverflowMenuHandler.onChoice, so the three values must stay distinct.
   */
  private static final int OVERFLOW_PURCHASES = 1;
  private static final int OVERFLOW_PURCHASE_HISTORY = 2;
  private static final int OVERFLOW_AVAILABLE_SUBSCRIPTIONS = 3;

  private FragmentActivity activity;
  private DialogDisplayer dialogDisplayer;
  private Executor threadPoolExecutor;
  private Executor uiThreadExecutor;
  private ApiClientFactory apiClientFactory;
  private StateStore stateStore;
  private InAppPurchaseBinder binder;

  private TextView currentQuotaView;
  private TextView freeTrialHeading;
  private TextView subscriptionsHeading;
  private TextView unlimitedStorageHeading;
  private TextView stillCuriousHeading;

  private ChooseSubscriptionView chooseSubscriptionView;
  private PurchasesManager purchasesManager;
  /**
   * Set through setUnlimitedStorage; updateView uses it for heading visibility, heading margins,
   * the free-trial decision and the picker's browse-only mode.
   */
  private boolean unlimitedStorage = false;
  /**
   * Taken from the picker in onItemSelected; while null, updateView decides on the trial heading
   * by comparing the trials of all yearly or all monthly plans.
   */
  private Subscription selectedSubscription = null;
  /**
   * Set on the thread pool by findActiveSubscription, only after the grants have been dispatched
   * to the StateStore; until then taps on the storage container are ignored.
   */
  private boolean hasFetchedGrants;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    activity = requireActivity();

    ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
    binder = serviceProvider.createInAppPurchaseBinder(this);
    dialogDisplayer = serviceProvider.createDialogDisplayer(getActivity());
    threadPoolExecutor = serviceProvider.getThreadPoolExecutor();
    uiThreadExecutor = serviceProvider.getUiThreadExecutor();
    // The service provider itself serves as the ApiClientFactory used for grants and by
    // PurchasesManager.
    apiClientFactory = serviceProvider;
    SettingsService settingsService = serviceProvider.getSettingsService();
    stateStore = serviceProvider.getStateStore();

    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_in_app_purchase, container, false);

    currentQuotaView = root.findViewById(R.id.current_subscription);
    subscriptionsHeading = root.findViewById(R.id.subscriptions_heading);
    unlimitedStorageHeading = root.findViewById(R.id.unlimited_storage_heading);
    stillCuriousHeading = root.findViewById(R.id.still_curious_heading);
    freeTrialHeading = root.findViewById(R.id.free_trial_heading);

    // Opens the storage breakdown only once grants have been fetched; earlier taps do nothing.
    root.findViewById(R.id.current_storage_container).setOnClickListener(ViewUtil.delayed(v -> {
      if (hasFetchedGrants) {
        binder.onBreakdownClicked();
      }
    }));

    root.findViewById(R.id.toolbar_button_up).setOnClickListener(v ->
        requireActivity().getOnBackPressedDispatcher().onBackPressed()
    );

    View rightButton = root.findViewById(R.id.toolbar_button_overflow);
    rightButton.setOnClickListener(v -> openOverflowMenu());
    // The overflow listener is attached, but the button starts hidden and nothing here shows it
    // again.
    rightButton.setVisibility(View.GONE);

    chooseSubscriptionView = root.findViewById(R.id.choose_subscription_view);
    chooseSubscriptionView.setDelegate(this);
    chooseSubscriptionView.setMode(false);
    // The loading state stays until onSubscriptionsUpdated calls showSubscriptions; retry puts it
    // back.
    chooseSubscriptionView.showLoading();

    purchasesManager = new PurchasesManager(
        this,
        requireActivity(),
        stateStore,
        settingsService,
        threadPoolExecutor,
        apiClientFactory
    );
    // The setup outcome arrives later through onBillingSetupOk or onBillingSetupError.
    purchasesManager.initBillingClient();

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Paired with stopListeningForUpdates in onPause, so updates reach this fragment only while it
    // is resumed.
    binder.startListeningForUpdates();
    purchasesManager.initBillingClient();
    // Grants are fetched again on every resume, not only once.
    findActiveSubscription();
  }

  /**
   * Loads storage grants off the UI thread and stores them with SetActiveGrants. On success the
   * callback runs updateView; on failure it logs the exception and shows an error dialog, and
   * hasFetchedGrants stays false.
   */
  private void findActiveSubscription() {
    AsyncResult.onExecutor(threadPoolExecutor, () -> {
      List grants = apiClientFactory.createAccountApiClient().getStorageGrants();
      stateStore.dispatch(new AccountActions.SetActiveGrants(grants));
      hasFetchedGrants = true;
      return null;
    }).setCallback((empty, exc) -> {
      if (exc != null) {
        Logger.exception(exc, "fetching grants failed");
        showDialog(CaptureStrings.getString("Generic_Error"), CaptureStrings.getString("IAP_ErrorGetGrants"));
      } else {
        updateView();
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();

    binder.stopListeningForUpdates();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The billing client is closed only in onDestroy, so it stays open across pause and resume.
    purchasesManager.closeBillingClient();
  }

  /**
   * Shows a dialog with a single OK button. The returned AsyncResult lets callers act after it is
   * dismissed, as onBillingSetupError does.
   */
  private AsyncResult showDialog(String title, String message) {
    return dialogDisplayer.showDialog(title, message, DialogDisplayer.Button.Ok, null, null, null);
  }

  private void openOverflowMenu() {
    dialogDisplayer.showMenu(
        DialogDisplayer.NO_MENU_HEADER,
        new OverflowMenuHandler(),
        new DialogDisplayer.MenuItem("Show purchases", OVERFLOW_PURCHASES, null, null),
        new DialogDisplayer.MenuItem("Show purchase history", OVERFLOW_PURCHASE_HISTORY, null, null),
        new DialogDisplayer.MenuItem("Show available subscriptions", OVERFLOW_AVAILABLE_SUBSCRIPTIONS, null, null)
    );
  }

  private class OverflowMenuHandler implements DialogDisplayer.MenuItem.Handler {
    @Override
    public void onChoice(int itemId) {
      // There is no default branch, so unknown ids are ignored.
      switch (itemId) {
        case OVERFLOW_PURCHASES:
          showPurchases();
          return;
        case OVERFLOW_PURCHASE_HISTORY:
          showPurchaseHistory();
          return;
        case OVERFLOW_AVAILABLE_SUBSCRIPTIONS:
          showAvailableSubscriptions();
      }
    }
  }

  private void showPurchases() {
    purchasesManager.queryPurchases((billingResult, purchases) -> {
      // Any non-OK response code is reported as "no completed purchases", whatever the cause.
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        showDialog("Purchases", "no completed purchases");
      } else {
        if (purchases.isEmpty()) {
          showDialog("Purchases", "purchase list empty");
        } else {
          StringBuilder sb = new StringBuilder();
          for (Purchase purchase : purchases) {
            String orderId = purchase.getOrderId();

            // A purchase with a null or empty order id adds nothing. Any other purchase adds a
            // line such as "<orderId>: [<product>] <ISO time> will not renew".
            sb.append(
                Strings.isNullOrEmpty(orderId) ?
                    "" :
                    orderId + ": " + purchase.getProducts() + " " + TimeUtil.getIsoTimestamp(purchase.getPurchaseTime())
                        + " will " +
                        (!purchase.isAutoRenewing() ? "not " : "") + "renew\n"
            );
          }
          showDialog("Purchases", sb.toString());
        }
      }
    });
  }

  private void showPurchaseHistory() {
    purchasesManager.queryPurchasesHistory((billingResult, purchaseHistoryRecords) -> {
      // A null record list is handled the same way as a failed query.
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecords != null) {
        StringBuilder sb = new StringBuilder();
        for (Purchase purchaseHistoryRecord : purchaseHistoryRecords) {
          sb.append(purchaseHistoryRecord.getProducts());
          sb.append(": ");
          sb.append(TimeUtil.getIsoTimestamp(purchaseHistoryRecord.getPurchaseTime()));
          sb.append("\n");
        }
        // An empty history still opens this dialog, with an empty message.
        showDialog("Purchase history", sb.toString());
      } else {
        showDialog("Purchases", "no completed purchases");
      }
    });
  }

  private void showAvailableSubscriptions() {
    // For each product the store returns, finds the local Subscription with the same product id to
    // get its size and period. The store price is copied into that Subscription as a side effect.
    purchasesManager.queryProductDetails((billingResult, skuList) -> {
      StringBuilder sb = new StringBuilder();
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        List<ProductDetails> list = skuList.getProductDetailsList();
        for (ProductDetails skuDetail : list) {
          String skuId = skuDetail.getProductId();
          int bytes = 0;
          int period = 0;
          String price = "";
          for (Subscription subscription : purchasesManager.getSubscriptions()) {
            if (subscription.productId.equals(skuId)) {

              if (skuDetail.getSubscriptionOfferDetails() != null) {
                // Every pricing phase of every offer overwrites price, so the last phase of the
                // last offer is the one kept and stored in subscription.price.
                for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : skuDetail.getSubscriptionOfferDetails()) {
                  for (ProductDetails.PricingPhase pricingPhase : subscriptionOfferDetail.getPricingPhases()
                      .getPricingPhaseList()) {
                    price = pricingPhase.getFormattedPrice();
                    subscription.price = price;
                  }
                }
              }

              // If no local Subscription matches, bytes and period stay 0 and price stays empty,
              // which billingPeriod formats as a monthly price.
              bytes = subscription.gigaBytes;
              period = subscription.period;
              break; // Important, break after found price even if price empty.
            }
          }
          // For example, 100 GB on a yearly plan gives "Subscription 100 billed " followed by the
          // IAP_PricePerYear text filled with the price.
          sb.append("Subscription " + bytes + " billed " + billingPeriod(period, price) + "\n");
        }
        // An empty product list replaces any text with a fixed message. A non-OK response leaves
        // sb empty, so the dialog has no message.
        if (list.isEmpty()) {
          sb = new StringBuilder("No subscription available");
        }
      }

      showDialog("Available subscriptions", sb.toString());
    });
  }

  private static String billingPeriod(int period, String price) {

    // 0 is a monthly period, 1 a yearly one.
    String format = "";
    switch (period) {
      case 0:
        format = CaptureStrings.getString("IAP_PricePerMonth");
        break;
      case 1:
        format = CaptureStrings.getString("IAP_PricePerYear");
        break;
    }

    // Any period other than 0 or 1 leaves format empty, and String.format then returns an empty
    // string.
    return String.format(format, price);
  }

  @Override
  public void setUnlimitedStorage(boolean unlimitedStorage) {
    this.unlimitedStorage = unlimitedStorage;
    // Products are reloaded before the view is recomputed for the new storage mode.
    purchasesManager.initProducts();
    updateView();
  }

  @Override
  public void setAccountGigabytes(int accountGigabytes) {
  }

  @Override
  public void onRetryPressed() {
    binder.onRetryPressed();
  }

  @Override
  public void onStartPressed() {
    binder.onStartPressed();
  }

  @Override
  public void onHelpMeChoosePressed() {
    binder.onHelpMeChoosePressed();
  }

  @Override
  public void setQuota(String quota) {
    currentQuotaView.setText(quota);
  }

  @Override
  public void goToBreakdownOfStorage() {
    StorageBreakdownFragment storageBreakdown = new StorageBreakdownFragment();

    capture.app.util.NavigationUtil.configureEnterTransition(activity, storageBreakdown);

    // The breakdown replaces this screen in container_content. The back-stack entry lets back
    // navigation return here.
    activity.getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.container_content, storageBreakdown)
        .addToBackStack(null) // for going back
        .commit();
  }

  @Override
  public void onItemSelected() {
    // The selection is read from the picker, not passed in, then reflected in the trial heading.
    selectedSubscription = chooseSubscriptionView.getSelectedSubscription();
    updateView();
  }

  @Override
  public void purchase() {

    Subscription subscription = chooseSubscriptionView.getSelectedSubscription();
    if (subscription != null) {

      // Picks the largest subscription under smallFirstOrdering. getSubscriptions must not be
      // empty here, because Collections.max throws NoSuchElementException on an empty collection.
      Subscription current = Collections.max(purchasesManager.getSubscriptions(), ChooseSubscriptionView.smallFirstOrdering);

      // The binder decides whether to go ahead. Billing starts only when its result is true and no
      // exception occurred.
      binder
          .onPurchaseStarted(
              subscription.gigaBytes,
              !purchasesManager.isActiveSubscriptionSkusEmpty(),
              current.gigaBytes)
          .setCallback((startPurchase, exc) -> {
            if (exc != null) {
              Logger.exception(exc, "failed to bill subscription");
            } else {
              if (startPurchase) {
                purchasesManager.billNewSubscription(subscription.productId);
              }
            }
          });
    } else {
      Logger.warning("No subscription has been chosen on attempt to purchase!");
    }
  }

  @Override
  public void retry() {
    // Follows the same setup path as onCreateView, and a successful setup leads to
    // onBillingSetupOk again.
    chooseSubscriptionView.showLoading();
    purchasesManager.initBillingClient();
  }

  @Override
  public void openHelpMeChoosePopup() {
    FragmentManager fm = requireActivity().getSupportFragmentManager();

    // The popup is added on top of this screen rather than replacing it, under the tag
    // "helpMeChooseFragment". argModePostlogin is false for this entry point.
    Fragment existing = new PostLoginHelpMeChoosePopupFragment();
    Bundle args = new Bundle();
    args.putBoolean("argModePostlogin", false);
    existing.setArguments(args);

    fm.beginTransaction()
        .setCustomAnimations(
            android.R.animator.fade_in,
            android.R.animator.fade_out)
        .add(R.id.container_content, existing, "helpMeChooseFragment")
        .commit();
  }

  @Override
  public void onBillingSetupOk() {

    if (purchasesManager != null) {
      // Products are requested only after billing setup has reported OK.
      purchasesManager.initProducts();
    }
  }

  @Override
  public void onBillingSetupError(int responseCode) {
    String message = "Response code: " + responseCode;
    // Only BILLING_UNAVAILABLE gets the extra hint; other codes show just the number.
    if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
      message += ". Billing API version is not supported, try updating Google Play.";
    }

    // Dismissing the dialog triggers back navigation, so the user leaves the screen when billing
    // cannot be set up.
    showDialog(
        "In app purchase unavailable",
        message
    ).setCallback((result, exc) ->
        requireActivity().getOnBackPressedDispatcher().onBackPressed()
    );
  }

  @Override
  public void onBillingFailed(int responseCode) {
    showDialog(CaptureStrings.getString("Generic_Error"), "Billing failed: " + responseCode);
  }

  @Override
  public void onProductsFetchError() {
    showDialog(CaptureStrings.getString("Generic_Error"), CaptureStrings.getString("IAP_ErrorGetAppStoreProducts"));
  }

  @Override
  public void onPurchaseCompleted(Long accountGigabytes) {
    // A null, zero or negative size skips the whole refresh.
    if (accountGigabytes != null && accountGigabytes > 0) {
      // Runs on the UI thread since it updates views.
      AsyncResult.onExecutor(uiThreadExecutor, () -> {

        // Notifies the binder, then refetches grants and products before redrawing. The
        // AsyncResult is ignored, so errors here go unreported.
        binder.onPurchaseCompleted(accountGigabytes);
        findActiveSubscription();
        purchasesManager.initProducts();
        updateView();

        return null;

      }).ignore();
    }
  }

  @Override
  public void onPurchaseFailed(Purchase purchase, Long accountGigabytes) {

    // Builds a line of order id, products, gigabytes (0 when null) and ISO purchase time. A null
    // order id is printed as "null".
    String purchaseDescription = purchase.getOrderId() + ": " + purchase.getProducts() + " "
        + (accountGigabytes != null ? accountGigabytes : 0) + " "
        + TimeUtil.getIsoTimestamp(purchase.getPurchaseTime());

    showDialog(
        CaptureStrings.getString("IAP_ErrorUploadReceiptFailed"),
        purchaseDescription
    );
  }

  @Override
  public void onPurchaseUpdateError(int responseCode) {
    showDialog(CaptureStrings.getString("IAP_BuyFailedTitle"), "Error code: " + responseCode);
  }

  @Override
  public void onSubscriptionsUpdateFailed() {

  }

  @Override
  public void onSubscriptionsUpdated() {
    // Refills the picker, then ends its loading state.
    chooseSubscriptionView.setSubscriptions(purchasesManager.getSubscriptions());
    chooseSubscriptionView.showSubscriptions();
  }

  @Override
  public void onProductsFetched() {
  }

  /**
   * Recomputes the layout from unlimitedStorage and the current selection. With unlimited storage,
   * the unlimited-storage and still-curious headings show and the free-trial heading hides.
   */
  private void updateView() {

    ViewUtil.setVisible(unlimitedStorageHeading, unlimitedStorage);
    ViewUtil.setVisible(stillCuriousHeading, unlimitedStorage);

    boolean hasFreeTrial = false;
    if (!unlimitedStorage) {
      if (selectedSubscription != null) {
        hasFreeTrial = !Strings.isNullOrEmpty(selectedSubscription.trial);
      } else {
        // Because && binds tighter than ||, this reads as (yearly tab and same yearly trials) or
        // (monthly tab and same monthly trials).
        if (
            chooseSubscriptionView.areYearlyPlansSelected() && chooseSubscriptionView.areSameYearlyTrials()
                || !chooseSubscriptionView.areYearlyPlansSelected() && chooseSubscriptionView
                .areSameMonthlyTrials()
        ) {
          hasFreeTrial = true;
        }
      }
    }
    ViewUtil.setVisible(freeTrialHeading, hasFreeTrial);

    Context context = getContext();
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) subscriptionsHeading
        .getLayoutParams();
    // The top/bottom margins are 32/16 dp with unlimited storage and 24/0 dp otherwise, converted
    // to pixels for this context.
    layoutParams.setMargins(
        layoutParams.leftMargin,
        ViewUtil.getPxFromDp(context, unlimitedStorage ? 32 : 24),
        layoutParams.rightMargin,
        ViewUtil.getPxFromDp(context, unlimitedStorage ? 16 : 0)
    );
    subscriptionsHeading.setLayoutParams(layoutParams);
    // Checks the visibility set just above, so the trial text is fetched only when the heading is
    // shown.
    if (freeTrialHeading.getVisibility() == View.VISIBLE) {
      String foundTrialText = chooseSubscriptionView.getTrialText();
      ViewUtil.setText(freeTrialHeading, binder.getFreeTrialHeadingText(foundTrialText));
    }

    chooseSubscriptionView.setBrowseOnlyMode(unlimitedStorage);
  }
}
