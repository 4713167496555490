/*
 * Walks the user through each consent returned by the account API, one at a time, and records each
 * answer on the server. The constructor fetches the list on the background executor and hands it
 * to the UI executor. Display waits until the list has arrived and the view has called
 * startListeningForUpdates. Each continue tap hides the content, sends the current toggle value in
 * the background, then advances the index on the UI thread. After the last consent, the
 * not-answered-consents setting is stored as false.
 */
package capture.lib.views.onboarding;

import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.services.SettingsService;

import com.google.j2objc.annotations.Weak;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class ConsentOverlayBinder {

    private static final long SETTING_NOT_ANSWERED_CONSENTS = 1292L;

    @Weak private final ConsentOverlayView view;
    private final ApiClientFactory apiClientFactory;
    private final AppSettingsService appSettingsService;
    private final SettingsService settingsService;
    private final Executor executor;
    private final Executor uiThreadExecutor;

    private final boolean forceAll;

    private ArrayList<ApiClient.Consent> consents;
    private int currentConsent;
    /**
     * currentConsent indexes consents and only changes on the UI executor; valueForCurrentConsent
     * holds the toggle value that onContinueClicked sends.
     */
    private boolean valueForCurrentConsent;

    public ConsentOverlayBinder(ConsentOverlayView view, ApiClientFactory apiClientFactory,
            Executor executor, Executor uiThreadExecutor, SettingsService settingsService,
            AppSettingsService appSettingsService) {
        this.view = view;
        this.apiClientFactory = apiClientFactory;
        this.executor = executor;
        this.uiThreadExecutor = uiThreadExecutor;
        this.settingsService = settingsService;
        this.appSettingsService = appSettingsService;

        // forceAll is read once, so the same value both asks the server for every consent and
        // decides the reset step once all have been shown.
        forceAll = appSettingsService.getBoolean("forceAllConsentPrompts", false);

        executor.execute(() -> {
            ArrayList<ApiClient.Consent> consents = apiClientFactory.createAccountApiClient().getConsents(
                    forceAll);
            uiThreadExecutor.execute(() -> onConsentsReceived(consents));
        });
    }

    private void onConsentsReceived(ArrayList<ApiClient.Consent> consents) {
        this.consents = consents;
        currentConsent = 0;
        maybeDisplayNextConsent();
    }

    public void onContinueClicked() {
        view.toggleContentVisible(false);

        executor.execute(() -> {
            // The UI thread increments the index only after this update finishes, so the consent
            // sent is the one that was on screen.
            final ApiClient.Consent consent = consents.get(currentConsent);
            try {
                apiClientFactory.createAccountApiClient()
                        .updateConsent(consent, valueForCurrentConsent);
            } catch (IOException | HttpStatusException e) {
                // A failed update is only logged; the flow still advances to the next consent.
                Logger.exception(e, "Error updating consent: " + consent);
            }

            uiThreadExecutor.execute(() -> {
                currentConsent++;
                maybeDisplayNextConsent();
            });
        });
    }

    private boolean viewReady;

    private void maybeDisplayNextConsent() {
        if (!viewReady) {
            return; // We'll be called again when viewReady becomes true
        }
        if (consents == null) {
            return; // We'll be called again once the consents are retrieved
        }

        // With forceAll, the preference is cleared, so a later binder reads false. The setting is
        // then stored as true, waiting on getValue, before it is stored as false below.
        if (currentConsent >= consents.size()) {
            if (forceAll) {
                appSettingsService.edit().setBoolean("forceAllConsentPrompts", false).commit();
                try {
                    settingsService.storeSetting(SETTING_NOT_ANSWERED_CONSENTS, true).getValue();
                } catch (InterruptedException | ExecutionException e) {
                    Logger.exception(e, "Failed to hack not_answered_consents setting");
                }
            }

            // All consents have been shown, mark them as answered
            settingsService.storeSetting(SETTING_NOT_ANSWERED_CONSENTS, false).logException(
                    "Failed to mark consents as answered");
            return;
        }

        ApiClient.Consent consent = consents.get(currentConsent);
        view.setHeaderLabel(consent.header);
        view.setDescriptionLabel(consent.description);
        // Listeners may not fire for a programmatic set, so valueForCurrentConsent is seeded here
        // from the shown toggle state.
        valueForCurrentConsent = consent.agreed;
        view.setToggle(consent.agreed);

        view.toggleContentVisible(true);
    }

    public void onToggleChanged(boolean value) {
        valueForCurrentConsent = value;
    }

    public void startListeningForUpdates() {
        view.toggleContentVisible(false);
        viewReady = true;
        maybeDisplayNextConsent();
    }

    public void stopListeningForUpdates() {
        viewReady = false;
    }
}
