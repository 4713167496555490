/*
 * Runs the subscription-choice onboarding step by combining three parts: a binder for navigation,
 * a ChooseSubscriptionView for the plan list, and a PurchasesManager for billing. The billing
 * client starts in onCreateView. When setup succeeds, products are loaded, and subscription
 * updates fill the list; setup, product or subscription failures switch the list to its error
 * state. A purchase takes the selected plan, starts billing and disables the start and back
 * buttons until a failure re-enables them, while a completed purchase is passed to the binder.
 * Retry shows loading and starts billing setup again, and the client is closed in onDestroy.
 */
package capture.app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import capture.app.App;
import capture.app.R;
import capture.app.inapppurchase.Subscription;
import capture.app.service.ChooseSubscriptionView;
import capture.app.service.PurchasesManager;
import capture.app.service.PurchasesManagerDelegate;
import capture.app.util.ViewUtil;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.views.inapppurchase.ChooseSubscriptionDelegate;
import capture.lib.views.onboarding.PostLoginChooseSubscriptionBinder;
import capture.lib.views.onboarding.PostLoginChooseSubscriptionView;

import com.android.billingclient.api.Purchase;

public class PostLoginChooseSubscriptionFragment extends PostLoginFragmentBase implements
        PostLoginChooseSubscriptionView, PurchasesManagerDelegate, ChooseSubscriptionDelegate {
    private PostLoginChooseSubscriptionBinder binder;
    private View backButton;
    private TextView onboardingStep;
    private PurchasesManager purchasesManager;
    private ChooseSubscriptionView chooseSubscriptionView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ServiceProvider serviceProvider = App.getServiceProvider(this);
        binder = serviceProvider.createPostLoginChooseSubscriptionBinder(this);

        View v = inflater.inflate(R.layout.fragment_post_login_choose_subscription, container, false);
        v.setOnClickListener(view -> {
            // Consume touch
        });

        maybeShiftUpChildViews(v);

        backButton = v.findViewById(R.id.back);
        backButton.setOnClickListener(view -> binder.onBackPressed());

        chooseSubscriptionView = v.findViewById(R.id.choose_subscription_view);
        chooseSubscriptionView.setDelegate(this);

        onboardingStep = v.findViewById(R.id.step_x_of_y);
        // onboardingStep is assigned just above so that a setOnboardingStepText callback triggered
        // here finds the view.
        binder.setOnboardingStep();

        // This fragment is passed as the delegate, so every billing result comes back through the
        // PurchasesManagerDelegate methods further down.
        purchasesManager = new PurchasesManager(
                this,
                requireActivity(),
                serviceProvider.getStateStore(),
                serviceProvider.getSettingsService(),
                serviceProvider.getThreadPoolExecutor(),
                serviceProvider.getSyncService().getApiClientFactory());
        // The result of setup arrives later in onBillingSetupOk or onBillingSetupError.
        purchasesManager.initBillingClient();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection when the fragment itself is destroyed, not just its
        // view.
        purchasesManager.closeBillingClient();
    }

    @Override
    public void setOnboardingStepText(String text) {
        ViewUtil.setText(onboardingStep, text);
    }

    @Override
    public void onHelpMeChoosePressed() {
        binder.onHelpMeChoosePressed();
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
    public void purchase() {
        Subscription chosenSubscription = chooseSubscriptionView.getSelectedSubscription();
        // With nothing selected, no purchase starts, only a warning is logged, and the buttons
        // stay enabled.
        if(chosenSubscription != null) {
            purchasesManager.billNewSubscription(chosenSubscription.productId);
            // Disabling start and back blocks a second purchase or leaving mid-purchase;
            // onPurchaseFailed and onPurchaseUpdateError turn them back on.
            enableNavigationButtons(false);
        }
        else {
            Logger.warning("No subscription has been chosen on attempt to purchase!");
        }
    }

    @Override
    public void retry() {
        // The list stays in its loading state until onSubscriptionsUpdated or one of the error
        // callbacks replaces it.
        chooseSubscriptionView.showLoading();
        purchasesManager.initBillingClient();
    }

    @Override
    public void openHelpMeChoosePopup() {
        // The popup is added over container_overlay under its tag without a back-stack entry, so
        // it is removed by its own dismiss rather than by back navigation.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .add(R.id.container_overlay, new PostLoginHelpMeChoosePopupFragment(), PostLoginHelpMeChoosePopupFragment.FRAGMENT_TAG_HELP_ME_CHOOSE)
                .commit();
    }

    private void onError() {
        chooseSubscriptionView.showError();
    }

    private void enableNavigationButtons(boolean enable) {
        chooseSubscriptionView.enableStartButton(enable);
        ViewUtil.setEnabled(backButton, enable);
    }

    @Override
    public void onBillingSetupOk() {
        if(purchasesManager != null) {
            // Products are requested only after billing setup has reported success.
            purchasesManager.initProducts();
        }
    }

    @Override
    public void onBillingSetupError(int responseCode) {
        onError();
        // The client is closed after a failed setup; retry opens it again through
        // initBillingClient.
        purchasesManager.closeBillingClient();
    }

    @Override
    public void onProductsFetchError() {
        onError();
    }

    @Override
    public void onProductsFetched() {
        //noop
    }

    @Override
    public void onItemSelected() {
        //noop
    }

    @Override
    public void onPurchaseCompleted(Long billingId) {
        // The buttons are not re-enabled here; what happens next is left to the binder.
        binder.onPurchaseCompleted();
    }

    @Override
    public void onPurchaseFailed(Purchase purchase, Long billingId) {
        enableNavigationButtons(true);
    }

    @Override
    public void onBillingFailed(int responseCode) {
        //noop
    }

    @Override
    public void onPurchaseUpdateError(int responseCode) {
        enableNavigationButtons(true);
    }

    @Override
    public void onSubscriptionsUpdated() {
        // Reads the manager's current list on every update and replaces whatever the view showed
        // before.
        chooseSubscriptionView.setSubscriptions(purchasesManager.getSubscriptions());
        chooseSubscriptionView.showSubscriptions();
    }

    @Override
    public void onSubscriptionsUpdateFailed() {
        onError();
    }
}
