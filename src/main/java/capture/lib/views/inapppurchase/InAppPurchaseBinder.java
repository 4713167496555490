/*
 * Binds the buy-storage screen. viewPropsSelector maps the usage, total and unlimited settings
 * into ViewProps holding quota text and whole gigabytes. selectDerivedState caches the latest
 * BuyStorageInfo and pushes changed ViewProps fields to the view. onPurchaseStarted uses that
 * cache to decide whether to warn that a plan is too small. onPurchaseCompleted starts quota
 * polling, logs pre-purchase figures and stores the new quota locally. The button handlers report
 * analytics to both sinks before calling the view.
 */
package capture.lib.views.inapppurchase;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.services.SettingsService;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.derived.BuyStorageInfo;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.MiscUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;

import java.util.concurrent.Executor;

public class InAppPurchaseBinder extends BaseUpdatingViewBinder {
    /**
     * Immutable snapshot of what the view shows. selectDerivedState compares it by reference, and
     * performViewUpdate compares it field by field.
     */
    public static final class ViewProps {
        public final String quota;
        public final boolean hasUnlimitedStorage;
        public final int accountGigabytes;

        public ViewProps(String quota, boolean hasUnlimitedStorage, int accountGigabytes) {
            this.quota = quota;
            this.hasUnlimitedStorage = hasUnlimitedStorage;
            this.accountGigabytes = accountGigabytes;
        }
    }

    private final InAppPurchaseView view;
    private final Analytics analytics;
    private final SettingsService settingsService;
    private final StateStore stateStore;
    private final DialogDisplayer dialogDisplayer;
    private final Executor threadPoolExecutor;
    /**
     * Null until the first selection Runnable runs. While it is null, onPurchaseStarted allows
     * every purchase without a warning.
     */
    private BuyStorageInfo currBuyStorageInfo;
    private final BackendChangeDownloader backendChangeDownloader;
    /**
     * Last ViewProps pushed to the view; null before the first push.
     */
    private ViewProps currViewProps;

    /**
     * The three settings reach map as usage amount, total amount and unlimited flag, in that
     * order, with defaults 0, 0 and false.
     */
    public static final Selector<ViewProps> viewPropsSelector = new MappingSelector3<>(
            new SettingSelector<>(1090L, 0L, Long.class),
            new SettingSelector<>(1080L, 0L, Long.class),
            new SettingSelector<>(1200L, false, Boolean.class)
    ) {
        public ViewProps map(Long accountUsageAmount, Long accountTotalAmount, Boolean hasUnlimitedStorage) {
            // Integer division by 2^30 rounds down to whole gigabytes, so a total of 1.5 × 2^30
            // bytes shows as 1.
            int accountGb = (int) (accountTotalAmount / 1073741824L);
            String quota;
            if (hasUnlimitedStorage) {
                quota = CaptureStrings.getString("IAP_StorageUnlimited");
            } else {
                quota = CaptureStrings.formatString("IAP_SpaceUsedAccurate",
                        accountGb,
                        MiscUtil.createSizeStringFromBytes(accountUsageAmount));
            }
            return new ViewProps(quota, hasUnlimitedStorage, accountGb);
        }
    };

    public InAppPurchaseBinder(InAppPurchaseView view,
                               UpdateCoordinator updateCoordinator,
                               Analytics analytics, SettingsService settingsService, StateStore stateStore,
                               DialogDisplayer dialogDisplayer, Executor threadPoolExecutor, BackendChangeDownloader backendChangeDownloader) {
        super(updateCoordinator);
        this.view = view;
        this.analytics = analytics;
        this.settingsService = settingsService;
        this.stateStore = stateStore;
        this.dialogDisplayer = dialogDisplayer;
        this.threadPoolExecutor = threadPoolExecutor;
        this.backendChangeDownloader = backendChangeDownloader;
    }

    /**
     * The returned value decides whether the purchase should go ahead. Unlimited plans, missing
     * cached info, or an excess beyond what the account already has all return true without a
     * dialog.
     */
    public AsyncResult<Boolean> onPurchaseStarted(int selectedGb, boolean selectedUnlimited, int currentAccountGbAccordingToSkuProvider) {
        if (selectedUnlimited) {
            return AsyncResult.of(true);
        }
        // The long literal promotes the multiplication to long, so large gigabyte counts do not
        // overflow int.
        long selectedSpace = selectedGb * 1073741824L;
        long spareAccountSpace = currentAccountGbAccordingToSkuProvider * 1073741824L;
        BuyStorageInfo info = currBuyStorageInfo;
        if (info == null) {
            return AsyncResult.of(true);
        }
        long usedSpace = info.usedSpace;
        long requiredSpace = info.requiredSpace;
        long currentQuota = info.maxSpace;

        // This is how far used plus required space exceeds the quota. With quota 15 GiB, used 14
        // and required 5, it is 4 GiB, and spare space of at least 4 GiB leads to the plan checks
        // below.
        long newFreeUpSpace = usedSpace + requiredSpace - currentQuota;
        if (newFreeUpSpace > spareAccountSpace) {
            return AsyncResult.of(true);
        } else {

            // The too-small-now case is checked first. Continuing the example with a 2 GiB plan,
            // 14 > 17 is false but 19 > 17 is true, so the "will become too small" warning is
            // shown. A 5 GiB plan passes, because 19 > 20 is false.
            if (usedSpace > currentQuota + selectedSpace) {
                return confirmSubscriptionChoice(CaptureStrings.getString("IAP_SelectedSubTooSmall"));
            } else if (usedSpace + requiredSpace > currentQuota + selectedSpace) {
                return confirmSubscriptionChoice(CaptureStrings.getString("IAP_SelectedSubWillBecomeTooSmall"));
            }
        }
        return AsyncResult.of(true);
    }

    private AsyncResult<Boolean> confirmSubscriptionChoice(String message) {
        // The dialog's own asynchronous result is returned as the decision. The title is left
        // empty and the buttons are labelled continue-anyway and choose-another.
        return dialogDisplayer.showDialog(
                "",
                message,
                DialogDisplayer.Button.OkCancel,
                CaptureStrings.getString("IAP_ContinueAnyway"),
                CaptureStrings.getString("IAP_ChooseAnother"),
                null
        );
    }

    public void onPurchaseCompleted(long newQuota) {
        // Polling starts first and runs on the executor, so it proceeds while the logging and
        // storing below happen.
        ChooseSubscriptionHelper.pollForQuotaChange(threadPoolExecutor, updateCoordinator, backendChangeDownloader);
        // Old quota and usage are read before the new quota is stored, so the analytics get
        // pre-purchase values.
        SettingsState settings = stateStore.getState().settings;
        long oldQuota = settings.getSettingAsLong(1080L, 0L);
        long usedSpace = settings.getSettingAsLong(1090L, 0L);
        long availableSpace = oldQuota - usedSpace;
        Logger.info("Used space before purchase: " + usedSpace);
        Logger.info("Available space before purchase: " + availableSpace);
        Logger.info("Old quota: " + oldQuota);
        analytics.pressBuyMoreSpaceComplete(usedSpace, availableSpace);
        Logger.info("New quota: " + newQuota);
        // A failure to store the new quota is only logged.
        settingsService.storeSetting(1080L, newQuota).logException("Unable to store new max space");
    }

    public String getFreeTrialHeadingText(String freeTrialText) {
        return CaptureStrings.formatString("IAP_FreeTrial", freeTrialText);
    }

    public void onBreakdownClicked() {
        analytics.storageBreakdownOpened();
        view.goToBreakdownOfStorage();
    }

    public void onStartPressed() {
        analytics.backend().buyMoreStorageChooseSubscriptionStartPressed();
        analytics.buyMoreStorageChooseSubscriptionStartPressed();
        view.purchase();
    }

    public void onRetryPressed() {
        analytics.backend().buyMoreStorageChooseSubscriptionRetryPressed();
        analytics.buyMoreStorageChooseSubscriptionRetryPressed();
        view.retry();
    }

    public void onHelpMeChoosePressed() {
        analytics.backend().buyMoreStorageChooseSubscriptionHelpMeChooseOpen();
        analytics.buyMoreStorageChooseSubscriptionHelpMeChooseOpen();
        view.openHelpMeChoosePopup();
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        ViewProps viewProps = selectorContext.select(viewPropsSelector);
        BuyStorageInfo buyStorageInfo = selectorContext.select(BuyStorageInfo.selector);
        // Reference comparisons mean any new ViewProps or BuyStorageInfo instance counts as a
        // change. The first pass, with no previous selection for this binder, always updates.
        if (selectorContext.selectPrev(this) == null ||
                viewProps != selectorContext.selectPrev(viewPropsSelector) ||
                buyStorageInfo != selectorContext.selectPrev(BuyStorageInfo.selector)) {
            return () -> {
                // The cache is refreshed on every non-noop pass. The view is touched only when the
                // props instance differs from the one last pushed.
                currBuyStorageInfo = buyStorageInfo;
                if (currViewProps != viewProps) {
                    performViewUpdate(viewProps);
                }
            };
        } else {
            return UpdateCoordinator.noop;
        }
    }

    private void performViewUpdate(ViewProps viewProps) {
        // The first update sets all three view fields. Later updates set only the fields whose
        // values differ from the last pushed props.
        boolean isFirstUpdate = currViewProps == null;
        if (isFirstUpdate || !viewProps.quota.equals(currViewProps.quota)) {
            view.setQuota(viewProps.quota);
        }
        if (isFirstUpdate || viewProps.hasUnlimitedStorage != currViewProps.hasUnlimitedStorage) {
            view.setUnlimitedStorage(viewProps.hasUnlimitedStorage);
        }
        if (isFirstUpdate || viewProps.accountGigabytes != currViewProps.accountGigabytes) {
            view.setAccountGigabytes(viewProps.accountGigabytes);
        }
        // Recorded after the view calls, and it becomes the baseline for the next comparison.
        currViewProps = viewProps;
    }
}
