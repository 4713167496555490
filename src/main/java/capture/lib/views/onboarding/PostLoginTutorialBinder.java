/*
 * Controls the post-login tutorial. It logs when the tutorial opens and moves to the next page
 * when next is tapped. On done or skip, it stores a setting whose write callback closes the view
 * and moves analytics to the Me-tab state. The constructor reads the TUTORIAL_LATER experiment
 * group once. That flag picks the skip button label and decides whether a skip records the page.
 */
package capture.lib.views.onboarding;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.services.SettingsService;
import capture.lib.state.StateStore;
import capture.lib.state.derived.ClientExperiment;

public class PostLoginTutorialBinder {
    private final PostLoginTutorialView view;
    private final Analytics analytics;
    private final SettingsService settingsService;
    private final boolean isButtonLater;

    public PostLoginTutorialBinder(
            PostLoginTutorialView view,
            Analytics analytics,
            SettingsService settingsService,
            StateStore store
    ) {
        this.view = view;
        this.analytics = analytics;
        this.settingsService = settingsService;
        // Groups above 1 get the later button, and groups 0 and 1 keep skip; the flag stays fixed
        // for the life of the binder.
        isButtonLater = store.getState().settings.getClientExperimentGroup(ClientExperiment.TUTORIAL_LATER) > 1;
    }

    public void onTutorialSeen() {
        analytics.backend().onboardTutorialOpen();
        analytics.postLoginTutorialSeen();
    }

    public void onSkipClicked(int lastPage) {
        // Stores the page the tutorial was skipped at, or -1 when the later button is not active
        settingsService.storeSetting(1502L, isButtonLater ? lastPage : -1)
                .logException("Error storing ONBOARDING_TUTORIAL_SKIP");
        // After recording the skip, the same close path as done runs, including its analytics
        // events.
        onDoneClicked();
    }

    public void onNextClicked() {
        view.swipeNext();
    }

    public void onDoneClicked() {
        closeView();
        analytics.backend().onboardTutorialClose();
        analytics.postLoginTutorialClosed();
    }

    private void closeView() {
        // The callback ignores both its value and its throwable and closes the view either way,
        // but only once the write has completed.
        settingsService.storeSetting(1111L, false)
                .setCallback((val, thr) -> {
                    view.close();
                    analytics.moveToState("Me-tab");
                });
    }

    public String getSkipButtonText() {
        if (isButtonLater) {
            return CaptureStrings.getString("Generic_Later");
        } else {
            return CaptureStrings.getString("Generic_Skip");
        }
    }

    public boolean isLaterButtonActivated() {
        return isButtonLater;
    }
}
