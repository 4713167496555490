/*
 * Actions the sunset message binder drives: the two navigation targets, the message text and
 * closing.
 */
package capture.lib.views.onboarding;

public interface UserSunsetFullscreenMessageView {
    void goToManageStorage();

    void goToSunsetLandingWeb();

    void setMessageSupportLine(String message);

    void close();
}
