/*
 * HelpAndSupportBinder turns three help-screen button presses into web pages shown by the view.
 * Each handler first sets a click flag on the settings-summary analytics context and sends a
 * backend tap event. It then builds a URL from the platform delegate and the current settings in
 * the state store, and passes that URL to openInWebView. The feedback handler also uploads the
 * logs first, so the share UUID it gets back can go into a prefilled feedback link.
 */
package capture.lib.views.settings;

import capture.lib.analytics.Analytics;
import capture.lib.analytics.AnalyticsEventContext;
import capture.lib.analytics.ContextEvent;
import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.json.JsonWriterFactory;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.LogDumpService;
import capture.lib.state.StateStore;
import capture.lib.util.MiscUtil;

import java.util.UUID;

/** HelpAndSupportBinder binds model items to HelpAndSupportView */
public class HelpAndSupportBinder {
    private final HelpAndSupportView view;
    private final Analytics analytics;
    private final PlatformDelegate platformDelegate;
    private final StateStore stateStore;
    private final LogDumpService logDumpService;
    private final JsonWriterFactory jsonWriterFactory;

    /** Constructor */
    public HelpAndSupportBinder(
        final HelpAndSupportView view,
        final Analytics analytics,
        final PlatformDelegate platformDelegate,
        final StateStore stateStore,
        final LogDumpService logDumpService,
        final JsonWriterFactory jsonWriterFactory
    ) {
        this.view = view;
        this.analytics = analytics;
        this.platformDelegate = platformDelegate;
        this.stateStore = stateStore;
        this.logDumpService = logDumpService;
        this.jsonWriterFactory = jsonWriterFactory;
    }

    /** Returns the analytics context for the settings summary view */
    private AnalyticsEventContext getAnalyticsContext() {
        // The context is fetched again on every call, so each press writes its flag into whatever
        // context analytics currently holds for the settings summary.
        return this.analytics.getContext(ContextEvent.SETTINGS_SUMMARY);
    }

    /** this is called when the user wants to give feedback */
    public void feedbackWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_FEEDBACK, true);
        this.analytics.backend().helpFeedbackTap();

        // The upload must finish before the link is built, because the returned UUID is one of the
        // link's inputs; opening the feedback page waits on this call.
        final UUID uploadUUID = this.logDumpService.uploadLogsAndGetLogShareUuid();
        final String feedbackUrl = MiscUtil.generatePrefilledFeedbackLink(
            this.platformDelegate,
            this.jsonWriterFactory,
            uploadUUID,
            this.stateStore.getState().settings
        );
        this.view.openInWebView(feedbackUrl);
    }

    /** this is called when the customer service button is pressed */
    public void customerServiceWasPressed() {
        String cSLink;
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_CS, true);
        this.analytics.backend().helpFaqTap();

        // Settings are read from the state store on each press, so a settings change since the
        // last press affects the link that opens.
        cSLink = DeeplinkResolver.getSupportLink(this.platformDelegate, this.stateStore.getState().settings);
        this.view.openInWebView(cSLink);
    }

    /** this is called when the contact support button is pressed */
    public void contactSupportWasPressed() {
        getAnalyticsContext().set(ContextEvent.SettingsSummary.CLICKED_CONTACT_SUPPORT, true);
        this.analytics.backend().helpContactSupportTap();
        this.view.openInWebView(DeeplinkResolver.getSupportContactLink(
            this.platformDelegate, this.stateStore.getState().settings)
        );
    }
}
