/*
 * Screen contract the about binder drives: setters for version, ID and email texts, email
 * visibility, and opening web pages and menus.
 */
package capture.lib.views.settings;

public interface AboutView {
    void openLicensesMenu();
    void openSecretSettingsMenu();
    void openInWebView(String url);
    void setTelenorIDString(String telenorIDString);
    void setEmailVisible(boolean visible);
    void setEmailString(String eMailString);
    void setServerVersion(String serverVersionText);
    void setClientVersion(String clientVersionText);
}
