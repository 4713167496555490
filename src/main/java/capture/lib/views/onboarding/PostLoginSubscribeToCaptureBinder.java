/*
 * Runs the post-login screen that offers a subscription. Each tap handler logs to both the backend
 * and general analytics before it acts. Depending on the tap, it opens help, records that the
 * subscriptions were viewed, or shows the no-subscription popup. The onboarding step text comes
 * from a PostLoginHelper built over the same settings services. getWelcomeFaqLink resolves the FAQ
 * link from the current state's settings and makes sure the result has a scheme.
 */
package capture.lib.views.onboarding;

import capture.lib.analytics.Analytics;
import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.SettingsService;
import capture.lib.state.StateStore;

import com.google.common.base.Strings;

import java.net.URI;

public class PostLoginSubscribeToCaptureBinder {
    private final Analytics analytics;
    private final SettingsService settingsService;
    private final PostLoginSubscribeToCaptureView view;
    private final PostLoginHelper postLoginHelper;
    private final PlatformDelegate platformDelegate;
    private final StateStore stateStore;

    public PostLoginSubscribeToCaptureBinder(
            PostLoginSubscribeToCaptureView view,
            PlatformDelegate platformDelegate,
            StateStore stateStore,
            Analytics analytics,
            AppSettingsService appSettingsService,
            SettingsService settingsService
    ) {
        this.view = view;
        this.platformDelegate = platformDelegate;
        this.stateStore = stateStore;
        this.analytics = analytics;
        this.settingsService = settingsService;
        postLoginHelper = new PostLoginHelper(appSettingsService, settingsService, analytics);
        analytics.moveToState("Onboarding post login subscribe to Capture");
    }

    public void setOnboardingStep() {
        postLoginHelper.setCurrentOnboardingStep(view);
    }

    public void onHelpTapped() {
        analytics.backend().onboardSubscriptionHelpOpen();
        analytics.postLoginSubscriptionHelpOpen();
        view.showHelp();
    }

    public void onSeeSubscriptionsTapped() {
        analytics.backend().onboardSeeSubscriptionsPressed();
        analytics.postLoginSeeSubscriptionsPressed();
        // The stored result is ignored, so a failed write is neither logged nor shown to the view.
        settingsService.storeSetting(1145L, true)
                .ignore();
    }

    public void onContinueWithoutSubscriptionTapped() {
        analytics.backend().onboardContinueWithoutSubscriptionPressed();
        analytics.postLoginContinueWithoutSubscriptionsPressed();
        view.showNoSubscriptionPopup();
    }

    public String getWelcomeFaqLink() {
        String welcomeFaqLink = DeeplinkResolver.getWelcomeFaqLink(platformDelegate, stateStore.getState().settings);
        // URI.create throws IllegalArgumentException if the resolved link is not valid URI syntax,
        // and this method does not catch it.
        URI uri = URI.create(welcomeFaqLink);
        if (!Strings.isNullOrEmpty(uri.getScheme())) {
            return uri.toString();
        }

        return "https://" + welcomeFaqLink;
    }
}
