/*
 * Drives the OAuth-style login flow for the login view. startLogin creates a random code verifier,
 * stores it in app settings, asks the login helper for a login URL, and either loads that URL or
 * shows an alert. doFinishLogin handles the callback URL: it takes and clears the stored verifier,
 * handles an error parameter, exchanges the code for a token, turns failure responses into
 * specific exceptions, and then finishes the login. A single final callback maps each exception
 * type to a dialog, alert or page load. startLogin must run before doFinishLogin for the verifier
 * to exist.
 */
package capture.lib.views.onboarding;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.util.Base64;
import capture.lib.util.ClientStatsReporter;
import capture.lib.util.UriHelper;
import capture.lib.util.async.AsyncResult;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.UUID;

public class LoginBinder {

  // Alert IDs
  static final long LOGIN_START_FAILED = 2004L;
  static final long LOGIN_FINISH_ERROR_FROM_BACKEND = 2002L;
  static final long LOGIN_FINISH_FAILED = 2005L;

  private final LoginView view;
  private final LoginHelper loginHelper;
  private final DialogDisplayer dialogDisplayer;
  private final Analytics analytics;
  private final AppSettingsService appSettingsService;
  private final ClientStatsReporter clientStatsReporter;

  public LoginBinder(LoginView view, LoginHelper loginHelper, DialogDisplayer dialogDisplayer,
                     Analytics analytics, AppSettingsService appSettingsService,
                     ClientStatsReporter clientStatsReporter) {
    this.view = view;
    this.loginHelper = loginHelper;
    this.dialogDisplayer = dialogDisplayer;
    this.analytics = analytics;
    this.appSettingsService = appSettingsService;
    this.clientStatsReporter = clientStatsReporter;
  }

  public void startLogin() {
    // Null when no token has been stored; it is passed on unchanged.
    String deviceToken = appSettingsService.getString("firebaseToken", null);
    final UUID requestId = UUID.randomUUID();

    SecureRandom rng = new SecureRandom();
    byte [] tempBuf = new byte[32];
    rng.nextBytes(tempBuf);
    // Thirty-two bytes from SecureRandom become the verifier. It is persisted so that
    // doFinishLogin, which runs in a later call, can send it with the code exchange.
    final String codeVerifier = Base64.encodeToString(tempBuf, 11);
    appSettingsService.edit().setString("oauthCodeVerifier", codeVerifier).apply();

    StringBuilder requestIdSink = new StringBuilder(); // per-request
    // Three states: null when the setting was never stored, so the helper can tell "no choice
    // made" apart from an explicit false.
    Boolean loginSelectionUseTelenorIdPluss =
        appSettingsService.containsKey("useTelenorIdPluss") ?
        appSettingsService.getBoolean("useTelenorIdPluss", false) : null;
    loginHelper.getRequestUrl(requestId, deviceToken, codeVerifier, requestIdSink,
        loginSelectionUseTelenorIdPluss)
        .setCallback((loginUrl, exception) -> {
          if (exception != null) {
            Logger.exception(exception,  "failed to start login");
            // The alert shows the session UUID and whatever request ID the helper wrote into the
            // sink; dismissing it navigates back.
            view.showAlert(
                dialogDisplayer,
                LOGIN_START_FAILED,
                "Session ID: " + requestId + System.lineSeparator()
                    + "Request ID: " + requestIdSink,
                view::navigateBack);
          } else {
            analytics.connectLoadStarted(requestId.toString());
            analytics.backend().onboardConnectLoadStart(requestId);
            view.loadLoginUrl((String) loginUrl);
          }
        });
  }


  public void doFinishLogin(String callbackUrl) {
    final String errorParam = UriHelper.findQueryParameter(callbackUrl, "error");
    String codeVerifier = appSettingsService.getString("oauthCodeVerifier", null);
    // Cleared before any branching, so the verifier is used at most once even when the callback
    // carries an error.
    appSettingsService.edit().setString("oauthCodeVerifier", null).apply();

    if (errorParam != null) {
      // access_denied is treated as the user backing out, with no log and no alert. Any other
      // error value is logged and shown verbatim.
      if (errorParam.equals("access_denied")) {
        view.navigateBack();
      } else {
        Exception problem = new Exception(errorParam);
        Logger.exception(problem, "Login/signup error");
        view.showAlert(dialogDisplayer, LOGIN_FINISH_ERROR_FROM_BACKEND, errorParam, view::navigateBack);
      }
      return;
    }
    // The code is read with requireQueryParameter, while state may be absent and then arrives as
    // null.
    final String codeParam = UriHelper.requireQueryParameter(callbackUrl, "code");
    final String sessionParam = UriHelper.findQueryParameter(callbackUrl, "state");
    StringBuilder requestIdHolder = new StringBuilder(); // per-request

    loginHelper.exchangeLoginCodeForToken(codeParam, sessionParam, codeVerifier, requestIdHolder)
        .then(response -> {
          try {
            HashMap<String, Object> lr = (HashMap<String, Object>) response;
            String status = (String) (lr.get("status"));
            // Failure statuses map to exceptions in priority order: show_url first, then reason
            // USER_DISABLED, split by whether undelete_url exists, and otherwise
            // LoginFailedException. For example, status failed with reason USER_DISABLED, no
            // show_url and undelete_url u gives RecoverableUserDeletedException(u). Any other
            // status yields LoginParameters.
            if (status.equals("error") || status.equals("failed")) {
              String reason = (String) lr.get("reason");
              String showUrl = (String) lr.get("show_url");
              if (showUrl != null) {
                throw new LoginFailedWithExplanationException(showUrl);
              }

              if (reason != null && lr.get("reason").equals("USER_DISABLED")) {
                String undeleteUrl = (String) lr.get("undelete_url");
                if (undeleteUrl != null) {
                  throw new RecoverableUserDeletedException(undeleteUrl);
                } else {
                  throw new UserDisabledException();
                }
              }
              throw new LoginFailedException();
            }
            return new LoginParameters(lr);
          } catch (Exception e) {
            // Also reached when status is missing (a null dereference) or the response is not a
            // map. These errors have no special type and end in the generic alert.
            throw rethrow(e);
          }
        })
        .then(params -> loginHelper.finishLogin((LoginParameters) params))
        .setCallback((unused, exception) -> {
          if (exception != null) {
            // For a recoverable deletion, the restore page loads only after the user dismisses the
            // dialog.
            if (exception instanceof RecoverableUserDeletedException) {
              view.showDialog(
                  dialogDisplayer,
                  CaptureStrings.getString("Error_Deleted_User_Title"),
                  CaptureStrings.getString("Error_Deleted_User_Restore_Message"),
                  () -> {
                    view.navigateBack();
                    view.loadUrl(((RecoverableUserDeletedException) exception).undeleteUrl);
                  });
            } else if (exception instanceof UserDisabledException) {
              view.showDialog(
                  dialogDisplayer,
                  CaptureStrings.getString("Error_Deleted_User_Title"),
                  CaptureStrings.getString("Error_Deleted_User_Message"),
                  view::navigateBack);
            } else if (exception instanceof LoginFailedWithExplanationException) {
              view.navigateBack();
              view.loadUrl(((LoginFailedWithExplanationException) exception).showUrl);
            } else {
              // The request ID is whatever the helper wrote into the holder during the exchange.
              String errorMessage = "Failed to complete login!"
                                    + System.lineSeparator()
                                    + "Request ID: " + requestIdHolder;
              Logger.exception(exception, errorMessage);
              view.showAlert(dialogDisplayer, LOGIN_FINISH_FAILED, errorMessage, view::navigateBack);
            }
          } else {
            // Stats are reported only after the whole chain, including finishLogin, succeeds.
            clientStatsReporter.reportStats();
          }
        });
  }

  // Rethrows checked exceptions unwrapped so the callback sees their original type
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast to T is erased, so the checked exception propagates with its own type.
    // The RuntimeException return type only lets callers write throw rethrow(e).
    throw (T) thrown;
  }

  /**
   * Carries the URL where a disabled user can restore the account; that URL is loaded after the
   * dialog is dismissed.
   */
  static class RecoverableUserDeletedException extends Exception {
    final String undeleteUrl;

    RecoverableUserDeletedException(String undeleteUrl) {
      this.undeleteUrl = undeleteUrl;
    }
  }

  static class UserDisabledException extends Exception {
  }

  /**
   * Carries a server-supplied page that is loaded instead of showing an error dialog.
   */
  static class LoginFailedWithExplanationException extends Exception {
    final String showUrl;

    LoginFailedWithExplanationException(String showUrl) {
      this.showUrl = showUrl;
    }
  }

  static class LoginFailedException extends Exception {
  }
}
