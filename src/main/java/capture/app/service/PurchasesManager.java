/*
 * Connects the app's subscription screen to the Play Billing library and to the account server.
 * The server supplies product ids and plan data through initProducts, which fills the
 * subscriptions list. queryForItems then asks Play Billing for prices, trial lengths and the
 * active auto-renewing purchase, and marks each subscription active or inactive.
 * billNewSubscription launches the purchase flow and sets the stored in-progress flag. Each
 * resulting purchase goes through handlePurchase, which has the server validate it, acknowledges
 * it and reports the new quota. initBillingClient must run before any query, and every outcome
 * reaches the caller only through the weakly held delegate.
 */
package capture.app.service;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import capture.app.inapppurchase.Subscription;
import capture.lib.CaptureStrings;
import capture.lib.json.JsonParseException;
import capture.lib.logger.Logger;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.services.SettingsService;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.util.Base64;
import capture.lib.util.async.AsyncResult;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;

/**
 * Registered as the billing client's purchase listener, so purchases made in the billing flow
 * arrive in onPurchasesUpdated.
 */
public class PurchasesManager implements PurchasesUpdatedListener {

    private final Activity activity;
    private final StateStore stateStore;
    private final SettingsService settingsService;

    private final Executor threadPoolExecutor;

    /**
     * Held weakly so this manager does not keep the delegate alive; each callback site reads it
     * again and skips the call if it has been cleared.
     */
    private final WeakReference<PurchasesManagerDelegate> delegateRef;

    /**
     * Filled only by initProducts from the server list and then updated in place by queryForItems;
     * getSubscriptions returns this same list object, so callers see later updates.
     */
    private final List<Subscription> subscriptions = new ArrayList<>();

    /**
     * Product ids and token of the last auto-renewing, fully purchased subscription found by
     * queryForItems. Both are reset before each successful purchases query, so an empty list and a
     * null token mean there is none. billNewSubscription uses the token to replace the current
     * plan.
     */
    private List<String> activeSubscriptionProducts = new ArrayList<>();
    private String activeSubscriptionPurchaseToken = null;

    /**
     * Null until initBillingClient runs and null again after closeBillingClient; the query methods
     * use it without a null check, so they need an initialized client.
     */
    private BillingClient billingClient;

    private final ApiClientFactory apiClientFactory;

    public PurchasesManager(
            PurchasesManagerDelegate delegate,
            Activity activity,
            StateStore stateStore,
            SettingsService settingsService,
            Executor threadPoolExecutor,
            ApiClientFactory apiClientFactory
    ) {
        this.delegateRef = new WeakReference<>(delegate);
        this.activity = activity;
        this.stateStore = stateStore;
        this.settingsService = settingsService;
        this.threadPoolExecutor = threadPoolExecutor;
        this.apiClientFactory = apiClientFactory;
    }

    /**
     * Returns early when a client already exists, so repeated calls reuse one connection until
     * closeBillingClient clears the field.
     */
    public void initBillingClient() {
        if (this.billingClient != null) {
            return;
        }
        // Pending purchases are enabled for one-time products; subscriptions that are still
        // pending are filtered out later by their purchase state.
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        this.billingClient = BillingClient.newBuilder(this.activity)
                .setListener(this)
                .enablePendingPurchases(params)
                .build();

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // On a successful connection, product data is refreshed. If the stored flag shows
                // that a purchase was started and never cleared, open purchases are validated
                // again, for example when the app stopped before the server validated a purchase.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Returns at once while subscriptions is still empty; initProducts repeats the
                    // query once the server list has arrived.
                    queryForItems();
                    State state = stateStore.getState();
                    // Setting 1310: in-app purchase in progress
                    boolean inAppPurchaseInProgress = state.settings.getSettingAsBoolean(1310L, false);
                    if (inAppPurchaseInProgress) {
                        validateActivePurchases();
                    }
                    Logger.info("Billing setup OK.");
                    Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent(PurchasesManagerDelegate::onBillingSetupOk);
                } else {
                    String debugMessage = billingResult.getDebugMessage();
                    Logger.error("Billing setup error " +  responseCode + ": " + debugMessage);
                    Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent((delegate) -> delegate.onBillingSetupError(responseCode));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Ends the connection only while it is connected or connecting, and clears the field in
     * finally even if ending throws, so a later initBillingClient builds a fresh client.
     */
    public void closeBillingClient() {
        if (this.billingClient == null) return;
        try {
            int connectionState = this.billingClient.getConnectionState();
            if (connectionState == BillingClient.ConnectionState.CONNECTED || connectionState == BillingClient.ConnectionState.CONNECTING) {
                this.billingClient.endConnection();
            }
        } catch (Exception e) {
            Logger.warning("Failed to end the connection of the billing client: " + e.getMessage());
        } finally {
            this.billingClient = null;
        }
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Fetches the product list from the server on the executor, rebuilds subscriptions from it,
     * and then queries Play Billing again for their details.
     */
    public void initProducts() {
        PurchasesManager.this.getPlayStoreProducts().setCallback((playStoreProducts, t) -> {
            if (t != null) {
                Logger.exception(t, "Products fetch error!");
                Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent(PurchasesManagerDelegate::onProductsFetchError);
                return;
            }

            // Clearing first makes each fetch replace the whole list; the lookup below only drops
            // repeated product ids within one response and keeps the first. For example, ids A, B,
            // A give two subscriptions.
            subscriptions.clear();

            for (ApiClient.PlayStoreProduct playStoreProduct : playStoreProducts) {
                Subscription subscription = getSubscriptionForProductId(playStoreProduct.productId);
                if (subscription == null) {
                    subscription = new Subscription(playStoreProduct.productId, playStoreProduct.period, playStoreProduct.gigaBytes);
                    subscriptions.add(subscription);
                }
            }
            // Query again now that the subscription list is filled, so the product data gets updated.
            if (billingClient.isReady()) {
                queryForItems();
            }
            Logger.info("Products fetched.");
            Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent(PurchasesManagerDelegate::onProductsFetched);
        });
    }

    /**
     * Runs a product details query and a purchases query side by side, each completing its own
     * AsyncResult. Once both succeed, the joined callback sets isActive on every subscription and
     * notifies the delegate; if either fails, the delegate gets the failure instead. With an empty
     * subscription list it returns without querying or notifying.
     */
    public void queryForItems() {
        AsyncResult<Object> queryProductDetailsResult = new AsyncResult<>();
        AsyncResult<Object> queryPurchasesResult = new AsyncResult<>();

        List<QueryProductDetailsParams.Product> productsList = getProductDetailsParams();
        if (productsList.isEmpty()) return;

        // Query for product details
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productsList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                        // Details for product ids that are not in subscriptions are logged and
                        // ignored.
                        for (ProductDetails productDetails : productDetailsList) {
                            String productId = productDetails.getProductId();
                            Subscription subscription = getSubscriptionForProductId(productId);
                            if (subscription == null) {
                                Logger.warning("Couldn't find a subscription for " + productId + "!");
                                continue;
                            }
                            List<ProductDetails.SubscriptionOfferDetails> list = productDetails.getSubscriptionOfferDetails();
                            if (list != null) {
                                for (ProductDetails.SubscriptionOfferDetails offerDetails : list) {
                                    List<ProductDetails.PricingPhase> pricingPhaseList = offerDetails.getPricingPhases()
                                            .getPricingPhaseList();
                                    for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                                        // A zero-priced phase is treated as a free trial and any
                                        // other phase as the price. Phases are visited across all
                                        // offers in order, so the last paid phase seen sets the
                                        // price and the last trial seen sets the trial text.
                                        long priceAmountMicros = pricingPhase.getPriceAmountMicros();
                                        if (priceAmountMicros == 0) {
                                            // Free trial period
                                            String billingPeriod = pricingPhase.getBillingPeriod();
                                            Logger.info("Trial period for " + subscription.productId + " available: " + billingPeriod);
                                            // The billing period is an ISO 8601 duration, and the
                                            // largest non-zero unit picks the text. For example,
                                            // P1M gives months 1 and the singular month string,
                                            // P3D gives days 3, and P1W parses to 7 days because
                                            // Period stores weeks as days. If all units are zero,
                                            // trial is left unchanged.
                                            Period period = Period.parse(billingPeriod);
                                            int years = period.getYears();
                                            int months = period.getMonths();
                                            int days = period.getDays();
                                            if (years > 0) {
                                                subscription.trial = CaptureStrings.getMaybePlural(years, "IAP_YearFree", "IAP_YearsFree");
                                            } else if (months > 0) {
                                                subscription.trial = CaptureStrings.getMaybePlural(months, "IAP_MonthFree", "IAP_MonthsFree");
                                            } else if (days > 0) {
                                                subscription.trial = CaptureStrings.getMaybePlural(days, "IAP_DayFree", "IAP_DaysFree");
                                            }
                                        } else {
                                            subscription.priceAmountMicros = priceAmountMicros;
                                            subscription.price = pricingPhase.getFormattedPrice();
                                            subscription.currencyCode = pricingPhase.getPriceCurrencyCode();
                                        }
                                    }
                                }
                            }
                            // Set for every matched product, including those with no subscription
                            // offers.
                            subscription.description = productDetails.getDescription();
                        }
                        queryProductDetailsResult.setValue(null);
                    } else {
                        Logger.warning("Failed to query product details! Code: " + responseCode);
                        queryProductDetailsResult.setError(new Throwable(Integer.toString(responseCode)));
                    }
                }
        );

        // Query for purchases
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        this.billingClient.queryPurchasesAsync(
                params,
                (billingResult, purchases) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // Reset before the loop so a purchase that has ended since the last query
                        // no longer counts as active.
                        this.activeSubscriptionProducts = new ArrayList<>();
                        this.activeSubscriptionPurchaseToken = null;
                        // If several purchases qualify, the last one in the list overwrites the
                        // earlier ones.
                        for (Purchase purchase : purchases) {
                            if (!purchase.isAutoRenewing()) continue;
                            // Skip purchases that are not completed yet (e.g. pending payment)
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                            this.activeSubscriptionProducts = purchase.getProducts();
                            this.activeSubscriptionPurchaseToken = purchase.getPurchaseToken();
                        }
                        queryPurchasesResult.setValue(null);
                    } else {
                        Logger.warning("Failed to query purchases! Code: " + responseCode);
                        queryPurchasesResult.setError(new Throwable(Integer.toString(responseCode)));
                    }
                }
        );

        AsyncResult.all(queryProductDetailsResult, queryPurchasesResult).setCallback((aBoolean, throwable) -> {
            if (throwable != null) {
                Logger.exception(throwable, "Can't fetch subscription data!");
                Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent(PurchasesManagerDelegate::onSubscriptionsUpdateFailed);
                return;
            }

            // Runs only after both queries succeed, so the membership test uses the freshly
            // rebuilt product list; a subscription whose id appears in no qualifying purchase
            // becomes inactive.
            for (Subscription subscription : this.subscriptions) {
                subscription.isActive = this.activeSubscriptionProducts.contains(subscription.productId);
            }

            Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent(PurchasesManagerDelegate::onSubscriptionsUpdated);
        });
    }

    private List<QueryProductDetailsParams.Product> getProductDetailsParams() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(subscription.productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
            );
        }
        return products;
    }

    /**
     * True when the last successful purchases query found no auto-renewing, fully purchased
     * subscription, and also before any query has run.
     */
    public boolean isActiveSubscriptionSkusEmpty() {
        return activeSubscriptionProducts.isEmpty();
    }

    /**
     * Queries current subscription purchases and passes the raw result to the listener without
     * changing this manager's state.
     */
    public void queryPurchases(PurchasesResponseListener listener) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        this.billingClient.queryPurchasesAsync(params, listener);
    }

    /**
     * Sends the same subscription purchases query as queryPurchases.
     */
    public void queryPurchasesHistory(PurchasesResponseListener listener) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        this.billingClient.queryPurchasesAsync(params, listener);
    }

    /**
     * Queries details for every known subscription and hands the raw result to the listener.
     */
    public void queryProductDetails(ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = getProductDetailsParams();
        queryProductDetails(products, listener);
    }

    private void queryProductDetails(List<QueryProductDetailsParams.Product> products, ProductDetailsResponseListener listener) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

        this.billingClient.queryProductDetailsAsync(params, listener);
    }

    /**
     * Sends each auto-renewing, fully purchased subscription to handlePurchase, which revalidates
     * it with the server and acknowledges it if needed; a failed query is ignored without logging.
     */
    public void validateActivePurchases() {
        this.queryPurchases((billingResult, purchases) -> {
           if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
               return;
           }
           for (Purchase purchase : purchases) {
               if (!purchase.isAutoRenewing()) continue;

               // Skip purchases that are not completed yet (e.g. pending payment)
               if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
               handlePurchase(purchase);
           }
        });
    }

    /**
     * Receives the results of the purchase flow. On success, each purchase, including pending
     * ones, goes to handlePurchase. An OK result with a null list falls through to the error
     * branch. Cancel and all other errors clear the in-progress flag, and only non-cancel errors
     * reach the delegate.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            setInAppPurchaseInProgress(false);
        } else {
            // Handle any other error
            setInAppPurchaseInProgress(false);
            String debugMessage = billingResult.getDebugMessage();
            Logger.error("Purchase update error " + responseCode + ": " + debugMessage);
            Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent((delegate) -> delegate.onPurchaseUpdateError(responseCode));
        }
    }

    /**
     * Looks up the product's details and starts the Play purchase flow for each returned item; a
     * failed details query ends with no callback and leaves the in-progress flag untouched.
     */
    public void billNewSubscription(String productId) {
        QueryProductDetailsParams.Product products =
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
        queryProductDetails(
                Collections.singletonList(products),
                (billingResult, queryProductDetailsResult) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    // The offer loop keeps only the last offer's token, so that offer is the one
                    // presented; an item without offers keeps the token from an earlier item, or
                    // the empty string.
                    String offerToken = "";
                    for (ProductDetails productDetailsItem : queryProductDetailsResult.getProductDetailsList()) {
                        if (productDetailsItem.getSubscriptionOfferDetails() != null) {
                            for (ProductDetails.SubscriptionOfferDetails selectedOfferDetails : productDetailsItem.getSubscriptionOfferDetails()) {
                                offerToken = selectedOfferDetails.getOfferToken();
                            }
                        }
                        // Set the parameters for the offer that will be presented in the purchase flow.
                        BillingFlowParams.ProductDetailsParams productDetailsParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetailsItem)
                                        .setOfferToken(offerToken)
                                        .build();

                        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams));

                        // When queryForItems found an active purchase, the flow becomes a plan
                        // change that replaces the old purchase token; otherwise it is a new
                        // subscription.
                        if (activeSubscriptionPurchaseToken != null) {
                            // Replace the currently active subscription with the new one
                            BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(activeSubscriptionPurchaseToken)
                                    .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                                    .build();
                            flowParamsBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams);
                        }

                        // A hash of a stored account setting is attached as the flow's account id
                        // when one is available, so the purchase carries that identifier only in
                        // hashed form.
                        String obfuscateID = hashedTelenorId();
                        if (obfuscateID != null) {
                            flowParamsBuilder.setObfuscatedAccountId(obfuscateID);
                        }

                        // Launch the billing flow
                        setInAppPurchaseInProgress(true);
                        // The flag is set before launching so that a restart while the flow is
                        // open triggers revalidation in initBillingClient; it is cleared again at
                        // once if the launch itself is refused.
                        int responseCode = this.billingClient
                                .launchBillingFlow(this.activity, flowParamsBuilder.build()).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            setInAppPurchaseInProgress(false);
                            String debugMessage = billingResult.getDebugMessage();
                            Logger.error("Billing failed! Error code " + responseCode + ": " + debugMessage);
                            Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent((delegate) -> delegate.onBillingFailed(responseCode));
                        }
                    }
                }
        );
    }

    /**
     * Calls the account server on the executor, off the calling thread; errors come back through
     * the returned AsyncResult.
     */
    private AsyncResult<List<ApiClient.PlayStoreProduct>> getPlayStoreProducts() {
        return AsyncResult.onExecutor(this.threadPoolExecutor, () -> {
            ApiClient apiClient = apiClientFactory.createAccountApiClient();
            return apiClient.getPlayStoreProducts();
        });
    }

    /**
     * Sends the purchase's original JSON and signature to the server and yields the new quota. The
     * in-progress flag is cleared only after a successful validation. Checked failures are wrapped
     * in a RuntimeException so they reach the callback as an error.
     */
    private AsyncResult<Long> validatePurchase(Purchase purchase) {
        return AsyncResult.onExecutor(this.threadPoolExecutor, () -> {
            try {
                ApiClient apiClient = apiClientFactory.createAccountApiClient();
                ApiClient.PurchaseResult result = apiClient.validatePlayStorePurchase(purchase.getOriginalJson(), purchase.getSignature());
                setInAppPurchaseInProgress(false);
                return result.newQuota;
            } catch (IOException | HttpStatusException | JsonParseException e) {
                throw new RuntimeException("Validation of purchase failed", e);
            }
        });
    }

    /**
     * Linear search by exact product id; returns null when no subscription matches.
     */
    @Nullable
    public Subscription getSubscriptionForProductId(String productId) {
        for (Subscription subscription : subscriptions) {
            if (subscription.productId.equals(productId)) {
                return subscription;
            }
        }
        return null;
    }

    /**
     * Validates on the server first and acknowledges only afterward, so a purchase the server
     * rejects is not acknowledged here. The callback runs with the executor passed to setCallback.
     * On error, the delegate gets the purchase together with whatever quota value came with the
     * error.
     */
    private void handlePurchase(Purchase purchase) {
        validatePurchase(purchase)
                .setCallback((newQuota, e) -> {
                    if (e != null) {
                        Logger.exception(e, "Purchase failed! Purchase: " + purchase + ", New quota: " + newQuota);
                        Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent((delegate) -> delegate.onPurchaseFailed(purchase, newQuota));
                        return;
                    }
                    // Acknowledge the purchase if it hasn't already been acknowledged
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        @SuppressWarnings("Convert2Lambda")
                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                                // No necessary operations
                            }
                        };
                        billingClient.acknowledgePurchase(params, listener);
                    }
                    Logger.info("Purchase completed. New quota: " + newQuota);
                    Optional.ofNullable(PurchasesManager.this.delegateRef.get()).ifPresent((delegate) -> delegate.onPurchaseCompleted(newQuota));
                }, this.threadPoolExecutor);
    }

    /**
     * Returns the Base64 form of the SHA-256 digest of setting 1161, or null when that setting is
     * absent or hashing throws. getBytes uses the platform default charset.
     */
    @Nullable
    private String hashedTelenorId() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            State state = this.stateStore.getState();
            String telenorID = state.settings.getSetting(1161L, null);
            if (telenorID == null) return null;
            digest.update(telenorID.getBytes());
            return Base64.encodeToString(digest.digest(), 1);
        } catch (Exception e) {
            Logger.exception(e, "Failed to get hashed Acmetel ID");
            return null;
        }
    }

    /**
     * Persists the flag that initBillingClient reads as setting 1310; a failed store is only
     * logged.
     */
    private void setInAppPurchaseInProgress(boolean value) {
        this.settingsService.storeSetting(1310L, value)
                .logException("Could not store purchase in progress");
    }
}
