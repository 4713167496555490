/*
 * Drives the beta program settings screen. viewPropsSelector folds the pending beta-change status,
 * its error message and the stored beta flag into ViewProps. selectDerivedState uses them to
 * update the toggle, hide the activate button and show an error dialog. On a pass with new props
 * it also decides whether a recently activated remote card should be dismissed once the user is a
 * beta user. Button handlers log analytics and ask AccountService to change the beta flag, and the
 * resulting status reaches the view only through the selectors.
 */
package capture.lib.views.settings;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.AccountService;
import capture.lib.services.RemoteCardService;
import capture.lib.services.RemoteVariablesService;
import capture.lib.state.AccountState;
import capture.lib.state.RemoteCard;
import capture.lib.state.RemoteCardState;
import capture.lib.state.SettingsState;
import capture.lib.util.TimeUtil;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.Map;

public class BetaSignupBinder extends BaseUpdatingViewBinder {

    private static class ViewProps {
        final boolean showAsBetaUser;
        final boolean betaStatusChanging;
        final String errorMessage;
        final boolean activateButtonVisible;

        private ViewProps(boolean showAsBetaUser, boolean betaStatusChanging, String errorMessage,
                          boolean activateButtonVisible) {
            this.showAsBetaUser = showAsBetaUser;
            this.betaStatusChanging = betaStatusChanging;
            this.errorMessage = errorMessage;
            this.activateButtonVisible = activateButtonVisible;
        }
    }

    /**
     * Status 1 shows the user as beta and status 2 as not beta, both marked as changing; any other
     * value falls back to the stored flag with no change in progress. The status and the flag are
     * unboxed, so neither may be null.
     */
    private static final Selector viewPropsSelector = new MappingSelector3<Integer, String, Boolean, ViewProps>(
            AccountState.betaChangeStatusSelector,
            AccountState.betaChangeErrorMessageSelector,
            SettingsState.isBetaUserSelector
    ) {
        @Override public ViewProps map(Integer betaChangeStatus, String betaChangeErrorMessage,
                                       Boolean isBetaUserRaw) {
            Logger.debug("bcs=" + betaChangeStatus + " em=" + betaChangeErrorMessage + " ibu=" +
                    isBetaUserRaw);
            boolean showAsBetaUser;
            boolean betaStatusChanging;
            switch (betaChangeStatus) {
                case 1:
                    showAsBetaUser = true;
                    betaStatusChanging = true;
                    break;
                case 2:
                    showAsBetaUser = false;
                    betaStatusChanging = true;
                    break;
                default:
                    showAsBetaUser = isBetaUserRaw;
                    betaStatusChanging = false;
                    break;
            }
            // Unlike the toggle, the button follows only the stored flag: while status 1 is
            // pending and the flag is still false, the toggle shows on and the button stays
            // visible.
            boolean activateButtonVisible = !isBetaUserRaw;
            return new ViewProps(showAsBetaUser, betaStatusChanging, betaChangeErrorMessage,
                    activateButtonVisible);
        }
    };

    private ViewProps currProps;
    private final BetaSignupView view;
    private final Analytics analytics;
    private final AccountService accountService;
    private final DialogDisplayer dialogDisplayer;
    private final RemoteCardService remoteCardService;
    private final RemoteVariablesService remoteVariablesService;
    /**
     * Three states: null means not yet decided, an empty string means nothing to dismiss, and any
     * other value is the remote ID of a card waiting to be dismissed.
     */
    private String remoteIdOfPotentialCardToDismiss;

    public BetaSignupBinder(BetaSignupView view,
                            UpdateCoordinator updateCoordinator,
                            Analytics analytics,
                            AccountService accountService,
                            AppSettingsService appSettings,
                            DialogDisplayer dialogDisplayer,
                            RemoteCardService remoteCardService,
                            RemoteVariablesService remoteVariablesService) {
        super(updateCoordinator);

        this.view = view;
        this.analytics = analytics;
        this.accountService = accountService;
        this.dialogDisplayer = dialogDisplayer;
        this.remoteCardService = remoteCardService;
        this.remoteVariablesService = remoteVariablesService;

        // Marks the beta setting as visible in app settings each time a binder is built.
        appSettings.edit().setBoolean("isBetaSettingVisible", true).apply();
    }

    @Override public Runnable selectDerivedState(
            SelectorContext selectorContext) {
        final ViewProps props = (ViewProps) selectorContext.select(viewPropsSelector);
        // When props are unchanged by reference after the first pass, nothing below runs,
        // including the card-dismiss check.
        if (selectorContext.selectPrev(this) != null &&
                props == selectorContext.selectPrev(viewPropsSelector)) {
            return UpdateCoordinator.noop;
        }

        if (remoteIdOfPotentialCardToDismiss == null) {
            RemoteCardState remoteCardState = selectorContext.select(RemoteCardState.selector);
            // The window is five seconds: at time 100 a card activated at 97 is tracked (95 < 97),
            // while one activated at 94 is not. This decision is made once per binder.
            if (TimeUtil.currentTimeSeconds() - 5.0 < remoteCardState.lastActivatedTime) {
                // If there was a recent activation, keep track of this card, to possibly dismiss.
                remoteIdOfPotentialCardToDismiss = remoteCardState.lastActivatedCardRemoteId;
            } else {
                remoteIdOfPotentialCardToDismiss = "";
            }
        }
        // A tracked card is dismissed only once the stored flag reads true and the card is in the
        // remote cards map; until then the ID is kept and checked again on each later props
        // change. Dismissal happens here while selecting, not in the returned runnable.
        if (!Strings.isNullOrEmpty(remoteIdOfPotentialCardToDismiss)) {
            boolean isBetaUser = selectorContext.select(SettingsState.isBetaUserSelector);
            if (isBetaUser) {
                Map<String, RemoteCard> remoteCardsMap =
                        selectorContext.select(RemoteCardState.remoteCardsByKeySelector);
                RemoteCard cardToDismiss = remoteCardsMap.get(remoteIdOfPotentialCardToDismiss);
                if (cardToDismiss != null) {
                    remoteCardService.dismiss(cardToDismiss);
                    remoteIdOfPotentialCardToDismiss = "";
                }
            }
        }

        return () -> {
            boolean isInitialUpdate = (currProps == null);
            if (isInitialUpdate ||
                    !Objects.equal(props.showAsBetaUser, currProps.showAsBetaUser)) {
                view.setActivatedToggleChecked(props.showAsBetaUser);
            }
            // The button is only ever hidden after the initial update, never shown again.
            if (isInitialUpdate ||
                    (!props.activateButtonVisible && currProps.activateButtonVisible)) {
                view.setActivateButtonVisible(props.activateButtonVisible);
            }
            // The dialog shows only for a new non-empty message; a message already present on the
            // initial update is not shown.
            if (!isInitialUpdate && !Strings.isNullOrEmpty(props.errorMessage) &&
                    !Objects.equal(props.errorMessage, currProps.errorMessage)) {
                dialogDisplayer.showDialog(null, props.errorMessage, DialogDisplayer.Button.Ok, null,
                        null, null);
            }
            currProps = props;

        };
    }

    @Override public void startListeningForUpdates() {
        super.startListeningForUpdates();
        // Runs an update right after registering, so the view gets its first state without waiting
        // for a later change.
        updateCoordinator.updateSynchronously();
    }

    public void activatedToggleWasPressed(boolean nowActivated) {
        if (nowActivated) {
            analytics.TOGGLE_BETA_ON();
        } else {
            analytics.toggleBetaOff();
        }

        // Failures are only logged; the toggle is not reset here and follows the status selectors.
        accountService.setBetaProgramActivated(nowActivated)
                .logException("unable to toggle beta program activated");
    }

    public void activateButtonWasPressed() {
        analytics.TOGGLE_BETA_ON();
        accountService.setBetaProgramActivated(true)
                .logException("unable to set beta program active");
    }

    public void learnMoreButtonWasPressed() {
        String url;
        // Picks the beta page by comparing the localized app title, ignoring case, with a fixed
        // title.
        if (CaptureStrings.getString("AppTitle").equalsIgnoreCase("min sky")) {
            url = "https://vendor-no.example/beta";
        } else {
            url = "https://app-vendor.example/beta";
        }
        view.openInWebView(url);
    }

    public void refreshRemoteVariables() {
        remoteVariablesService.refresh();
    }
}
