/*
 * Fills the about section of settings with client and server version text, an ID string and an
 * email, and handles its buttons. Two static selectors turn stored settings and the client version
 * into one immutable ViewProps. selectDerivedState hands back a runnable that pushes only changed
 * fields to AboutView and then records them in currProps. Press handlers flag their click in the
 * settings-summary analytics context and open a page or menu, while the clipboard handlers only
 * show a confirmation snackbar.
 */
package capture.lib.views.settings;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.AnalyticsEventContext;
import capture.lib.analytics.ContextEvent;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.DeviceState;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.MiscUtil;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.SnackbarBinder;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

public class AboutBinder extends BaseUpdatingViewBinder {
    /**
     * Builds the server text from three settings; the lambda's parameters follow the setting
     * order, so the first setting becomes the last line. Commas in it turn into line breaks and
     * braces are dropped: settings "{a,b}", "S" and "2" give "S 2\na\nb". With the first setting
     * empty, the text ends in a bare newline.
     */
    private static final Selector serverVersionTextSelector = MappingSelector.map(
            SettingSelector.setting(1210L, ""),
            SettingSelector.setting(1100L, "login.app-vendor.example"),
            SettingSelector.setting(1211L, ""),
            (moxtraUrl, serverString, serverAppVersion) -> {
                return String.format("%1$s %2$s\n%3$s", serverString, serverAppVersion,
                        moxtraUrl.replace(",", "\n").replace("{", "").replace("}", ""));
            }
    );

    /**
     * Immutable snapshot of the four texts shown; the runnable compares it field by field with the
     * last one applied.
     */
    private static class ViewProps {
        final String clientVersionText;
        final String serverVersionText;
        final String telenorIDString;
        final String eMailString;

        private ViewProps(String clientVersionText, String serverVersionText, String telenorIDString, String eMailString) {
            this.clientVersionText = clientVersionText;
            this.serverVersionText = serverVersionText;
            this.telenorIDString = telenorIDString;
            this.eMailString = eMailString;
        }
    }

    /**
     * Combines the client version, the server text and two settings with empty-string defaults
     * into one ViewProps.
     */
    private static final Selector viewPropsSelector = new MappingSelector4<String, String, String, String, ViewProps>(
            DeviceState.clientVersionSelector,
            serverVersionTextSelector,
            SettingSelector.setting(1161L, ""),
            SettingSelector.setting(1162L, "")
    ) {
        @Override public ViewProps map(String clientVersionText, String serverVersionText,
                                       String telenorIDString, String eMailString) {
            return new ViewProps(clientVersionText, serverVersionText, telenorIDString, eMailString);
        }
    };

    private final AboutView view;
    private final Analytics analytics;
    private final PlatformDelegate platformDelegate;
    private final SnackbarBinder snackbarBinder;

    /**
     * Last props pushed to the view; it stays null until the first runnable runs.
     */
    private ViewProps currProps;

    public AboutBinder(AboutView view, UpdateCoordinator updateCoordinator, final Analytics analytics,
                       PlatformDelegate platformDelegate, SnackbarBinder snackbarBinder) {
        super(updateCoordinator);
        this.view = view;
        this.analytics = analytics;
        this.platformDelegate = platformDelegate;
        this.snackbarBinder = snackbarBinder;
    }

    /**
     * Starts the settings-summary analytics context before registering for updates; the press
     * handlers below record their flags in the context of that same event.
     */
    @Override public void startListeningForUpdates() {
        analytics.settingsScreen();
        analytics.beginContext(ContextEvent.SETTINGS_SUMMARY);
        analytics.moveToState("Settings");
        super.startListeningForUpdates();
    }

    private AnalyticsEventContext getAnalyticsContext() {
        return analytics.getContext(ContextEvent.SETTINGS_SUMMARY);
    }

    @Override public Runnable selectDerivedState(SelectorContext selectorContext) {
        final ViewProps props = (ViewProps) selectorContext.select(AboutBinder.viewPropsSelector);
        // Real work is returned on the first pass, when nothing is recorded for this binder, or
        // when the props object differs by reference from the previous pass; otherwise the shared
        // noop runs. The runnable then compares fields, so a new but equal object pushes nothing.
        if (selectorContext.selectPrev(this) == null
                || props != selectorContext.selectPrev(AboutBinder.viewPropsSelector)) {
            return () -> {
                // Because currProps is null on the first run, that run pushes every field.
                boolean isInitialUpdate = (currProps == null);

                if (isInitialUpdate || !Objects.equal(props.clientVersionText, currProps.clientVersionText))
                    view.setClientVersion(props.clientVersionText);
                if (isInitialUpdate || !Objects.equal(props.serverVersionText, currProps.serverVersionText))
                    view.setServerVersion(props.serverVersionText);

                if (isInitialUpdate || !Objects.equal(props.telenorIDString, currProps.telenorIDString))
                    view.setTelenorIDString(props.telenorIDString);

                if (isInitialUpdate || !Objects.equal(props.eMailString, currProps.eMailString)) {
                    // A null or empty email hides the email row; its text is set either way.
                    view.setEmailVisible(!Strings.isNullOrEmpty(props.eMailString));
                    view.setEmailString(props.eMailString);
                }

                currProps = props;
            };
        }
        return UpdateCoordinator.noop;
    }

    public void termsOfServiceWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_TOS, true);

        // The click is recorded before the page opens, and MiscUtil.isNorway picks which terms
        // page.
        String termsToOpen = MiscUtil.isNorway(platformDelegate) ? "https://vendor-no.example/ToS/tos-no.html" : "https://app-vendor.example/ToS/tos-en.html";
        view.openInWebView(termsToOpen);
    }

    public void licensesWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_LICENSES, true);
        view.openLicensesMenu();
    }

    public void releaseNotesWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_RELEASE_NOTES, true);
        String urlWithNumber = MiscUtil.generateReleaseNotesLink(platformDelegate, 10);
        view.openInWebView(urlWithNumber);
    }

    public void secretSettingsWasActivated() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.OPENED_SECRET_SETTINGS, true);
        view.openSecretSettingsMenu();
    }

    /**
     * Only shows a localized confirmation; nothing is copied here.
     */
    public void onTelenorIdCopiedToClipboard() {
        snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Settings_TelenorID_Clipboard"));
    }

    public void onEmailCopiedToClipboard() {
        snackbarBinder.showOkSnackbarForMessage(CaptureStrings.getString("Settings_Email_Clipboard"));
    }
}
