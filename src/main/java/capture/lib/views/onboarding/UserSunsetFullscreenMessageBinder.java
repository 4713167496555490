/*
 * Binds the fullscreen message that tells users their plan is ending. As a BaseUpdatingViewBinder
 * it reads from the store in selectDerivedState. There it keeps the message's card id and the
 * device locale in fields and returns an action that fills the message line with the formatted
 * deletion date. If no message exists, the action closes the view instead. The locale later picks
 * the learn-more page, and the card id is used on dismissal. Dismissal clears the stored message,
 * tells the server on the thread pool and logs the close.
 */
package capture.lib.views.onboarding;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.dataobject.FullScreenMessage;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.state.DeviceState;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

public class UserSunsetFullscreenMessageBinder extends BaseUpdatingViewBinder {
    private final UserSunsetFullscreenMessageView view;
    private final AppSettingsService appSettingsService;
    private final Analytics analytics;
    private final Executor threadPoolExecutor;
    private final ApiClientFactory apiClientFactory;
    /**
     * Set by selectDerivedState; while it is null, learnMoreUrl picks the non-Swedish page.
     */
    Locale locale;
    /**
     * Null until a message has been selected; dismiss skips the server call while it is null.
     */
    String cardId;
    String prevDate;

    public UserSunsetFullscreenMessageBinder(
            UserSunsetFullscreenMessageView view,
            UpdateCoordinator updateCoordinator,
            AppSettingsService appSettingsService,
            Analytics analytics,
            Executor threadPoolExecutor,
            ApiClientFactory apiClientFactory
    ) {
        super(updateCoordinator);
        this.view = view;
        this.appSettingsService = appSettingsService;
        this.analytics = analytics;
        this.threadPoolExecutor = threadPoolExecutor;
        this.apiClientFactory = apiClientFactory;
    }

    @Override
    public void startListeningForUpdates() {
        super.startListeningForUpdates();
        // Forces one update right away, so the message is selected and applied as soon as
        // listening starts.
        updateCoordinator.updateSynchronously();
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        Optional<FullScreenMessage> fullscreenMessageOpt = selectorContext.select(FullScreenMessage.selector);
        if (!fullscreenMessageOpt.isPresent()) {
            Logger.warning("No fullscreen message found");
            // With no message there is nothing to show, so the returned action closes the view.
            return view::close;
        }

        FullScreenMessage message = fullscreenMessageOpt.get();
        cardId = message.cardId;
        locale = selectorContext.select(DeviceState.localeSelector);
        // A missing delete_date becomes an empty string. formatDate then fails on substring and
        // returns an empty date.
        String deleteDate = (String) message.values.getOrDefault("delete_date", "");
        if (!Objects.equal(deleteDate, prevDate)) {
            // The formatting runs inside the returned action, so it happens when the coordinator
            // applies the update, not during selection.
            return () -> {
                String formattedDate = formatDate(deleteDate);
                String messageStr = CaptureStrings.formatString("FullscreenBackendMessageTemplate_UserShutdownSweden_Message", formattedDate);
                view.setMessageSupportLine(messageStr);
            };
        } else {
            prevDate = deleteDate;
            return UpdateCoordinator.noop;
        }
    }

    private String formatDate(String dateStr) {
        try {
            // Only the first ten characters are parsed, as year-month-day in a fixed US locale, so
            // any time part after the date is dropped. The date is then written in the long date
            // style of the default locale.
            SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = readFormat.parse(dateStr.substring(0, 10));
            DateFormat writeFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
            return writeFormat.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    public void onGoToManageStorageTapped() {
        view.goToManageStorage();
    }

    public void onGoToLearnMoreTapped() {
        view.goToSunsetLandingWeb();
    }

    public String learnMoreUrl() {
        // Only locales whose language is Swedish get the Swedish landing page; any other language,
        // or no locale yet, gets the other page.
        return locale != null && locale.getLanguage().equals(new Locale("sv").getLanguage())
                ? "https://landing-se.example/free-plan-ending"
                : "https://landing-no.example/free-plan-ending";
    }

    public void onNotNowTapped() {
        dismiss(FullScreenMessage.DismissReason.CLOSE);
        view.close();
    }

    private void dismiss(FullScreenMessage.DismissReason reason) {
        // The local message entry is cleared before the server is contacted, so the local removal
        // does not depend on the network call.
        appSettingsService.edit()
                .remove("fullScreenMessage")
                .apply();

        // The enum name is lowercased for both the server call and analytics, so CLOSE is sent as
        // close.
        String reasonStr = reason.name().toLowerCase(Locale.getDefault());
        if (cardId != null) {
            // The API call runs on the thread pool, and a failure there is only logged, so it does
            // not stop the analytics event or the view from closing.
            AsyncResult.onExecutor(threadPoolExecutor, () -> {
                        apiClientFactory.createAccountApiClient().dismissFullscreenMessage(cardId, reasonStr);
                        return null;
                    })
                    .logException("Error dismissing fullscreen message");
        }

        analytics.backend().backendControlledFullscreenMessageClose(FullScreenMessage.Template.USER_SUNSET.strval, reasonStr);
    }

    public void onDialogSeen() {
        analytics.backend().backendControlledFullscreenMessageOpen(FullScreenMessage.Template.USER_SUNSET.strval);
    }
}
