/*
 * Operations a login screen provides: loading plain or login URLs, navigating back, and showing
 * alerts or dialogs that take an onOk runnable.
 */
package capture.lib.views.onboarding;

import capture.lib.DialogDisplayer;

public interface LoginView {
    void loadUrl(String url);
    void loadLoginUrl(String url);
    void navigateBack();
    void showAlert(DialogDisplayer dialogDisplayer, final long titleId, String message, Runnable onOk);

    void showDialog(DialogDisplayer dialogDisplayer, String title, String message, Runnable onOk);
}
