/*
 * Connects onboarding screen events to analytics and the login flow. A tap to continue first
 * checks that the login server is reachable through LoginHelper. It then shows a connection-error
 * dialog or leaves the current analytics state and asks the view to start login.
 */
package capture.lib.views.onboarding;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;

public class OnboardingBinder {
    private final OnboardingView view;
    private final Analytics analytics;
    private final LoginHelper loginHelper;
    private final DialogDisplayer dialogDisplayer;

    public OnboardingBinder(OnboardingView view, Analytics analytics, LoginHelper loginHelper, DialogDisplayer dialogDisplayer) {
        this.view = view;
        this.analytics = analytics;
        this.loginHelper = loginHelper;
        this.dialogDisplayer = dialogDisplayer;
    }

    private void showNoInternetDialog() {
        dialogDisplayer.showDialog("", CaptureStrings.getString("Error_Connection"), DialogDisplayer.Button.Ok, null, null, null);
    }

    public void onTapToContinue() {
        analytics.tapToContinue();
        analytics.backend().onboardGetStartedTap();
        // Both a failed check and a false result show the connection dialog; only a confirmed
        // reachable server starts login.
        loginHelper.isLoginServerReachable().setCallback((isConnected, ex) -> {
            if (ex != null) {
                Logger.exception(ex, "error while verifying internet connection");
            }
            if (ex != null || !isConnected){
                showNoInternetDialog();
                return;
            }

            startLogin();
        });
    }

    public void onOnboardingOpened() {
        analytics.backend().onboardOpen(true);
    }

    public void onSecretSettingsActivated() {
        this.view.showSecretSettings();
        analytics.backend().onboardSecretSettingsActivate();
    }

    /**
     * Leaves the current analytics state before the view starts login, so that state ends at the
     * handoff.
     */
    private void startLogin() {
        analytics.exitCurrentState();
        this.view.startLogin();
    }

    /**
     * Starts the screen analytics and moves them into the "Onboarding pre login" state, which
     * startLogin later exits.
     */
    public void onResume() {
        analytics.startScreen();
        analytics.moveToState("Onboarding pre login");
    }
}
