/*
 * Beta settings screen: toggle, activate button visibility, and opening web pages.
 */
package capture.lib.views.settings;

public interface BetaSignupView {
    void setActivatedToggleChecked(boolean checked);
    void setActivateButtonVisible(boolean visible);
    void openInWebView(String url);
}
