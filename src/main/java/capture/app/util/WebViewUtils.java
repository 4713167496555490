/*
 * Configures app WebViews and routes their navigation and load events. setupWebView turns on
 * scrolling, focus, cookies, JavaScript and DOM storage, and enables remote debugging only for
 * debuggable builds. ExternalWebViewClient holds its ExternalWebView weakly, and each callback
 * resolves that reference first, doing nothing or dropping the navigation once it is gone. URL
 * loads go through handleUrlLoad, which decides whether to hand the URL to an activity or let the
 * WebView load it. Page finishes and failures are reported to the view's analytics, and failures
 * of a main frame or SSL failures raise a dialog through the DialogDisplayer.
 */
package capture.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import capture.app.R;
import capture.app.TabsActivity;
import capture.app.settings.ExternalWebView;
import capture.lib.DialogDisplayer;
import capture.lib.logger.Logger;
import capture.lib.serverapi.HttpStatusException;

import java.lang.ref.WeakReference;

public class WebViewUtils {
    /**
     * CookieManager is a process-wide singleton, so this clears cookies for every WebView in the
     * app; the null callback means the caller is not told when removal completes.
     */
    public static void removeAllCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Accepting cookies is a global CookieManager setting, while third-party cookies are enabled
     * per WebView, so this must run for each WebView that is set up.
     */
    private static void acceptAllCookies(WebView webView) {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void setupWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        acceptAllCookies(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setDomStorageEnabled(true);
        // Compatibility mode lets a secure page load some insecure subresources, as the platform
        // decides, instead of blocking all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // This setting is static and affects every WebView in the process; it is on only when the
        // manifest marks the app debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (webView.getContext().getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * The OK button finishes the activity, so the user cannot stay on the screen after the dialog.
     */
    public static void showNoInternetDialog(FragmentActivity activity) {
        new android.app.AlertDialog.Builder(activity)
                .setMessage(R.string.Error_Connection)
                .setPositiveButton(R.string.Generic_Ok, (dialog, which) -> activity.finish())
                .show();
    }

    public static class ExternalWebViewClient extends WebViewClient {
        /**
         * Held weakly so the client does not keep the view alive; every callback checks for null
         * before using it.
         */
        private WeakReference<ExternalWebView> viewRef;
        private DialogDisplayer dialogDisplayer;
        /**
         * Per client instance, so the connect-page load-finished analytics fire at most once even
         * if matching pages finish repeatedly.
         */
        private boolean hasSentLoadFinished = false;
        private static final String TELENORDIGITAL = "connect.example";

        public ExternalWebViewClient(ExternalWebView webView, DialogDisplayer dialogDisplayer) {
            this.viewRef = new WeakReference<>(webView);
            this.dialogDisplayer = dialogDisplayer;
        }

        /**
         * Pre-Lollipop overload; both overloads funnel into handleUrlLoad so routing is identical
         * on all platform levels.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlLoad(url);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoad(request.getUrl().toString());
        }

        /**
         * Returning true stops the WebView from loading the URL; false lets it load normally. If
         * the view has been collected the URL is swallowed by returning true.
         */
        private boolean handleUrlLoad(String url) {
            Logger.debug("handleUrlLoad " + url);

            ExternalWebView webView = viewRef.get();
            if (webView == null) {
                Logger.warning("ExternalWebView has been GCed!");
                return true;
            }

            // Recording the redirect does not end handling; the URL still goes through the routing
            // below and is usually loaded in the WebView.
            if (url.contains(TELENORDIGITAL)) {
                webView.analytics.connectLoadRedirected();
                webView.analytics.backend().onboardConnectLoadRedirect();
            }

            // Home page
            if (url.equals("https://home.example/")) {
                Intent toMain = new Intent(webView.getContext(), TabsActivity.class);
                // CLEAR_TOP brings an existing TabsActivity to the front and drops activities
                // above it instead of stacking a new copy.
                toMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                webView.startActivity(toMain);
            }
            // Email links
            else if (url.startsWith("mailto:")) {
                Intent mailLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mailLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webView.startActivity(mailLink);
            }
            // OAuth callback
            else if (url.startsWith("capture-app://oauth2callback")) {
                // An explicit component intent carrying the callback URI as data, so TabsActivity
                // receives the OAuth result rather than any other handler.
                Intent zendesk = new Intent(Intent.ACTION_VIEW, Uri.parse(url),
                        webView.getContext(), TabsActivity.class);
                webView.getContext().startActivity(zendesk);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug("onPageStarted " + url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            Logger.debug("onPageFinished " + url);

            ExternalWebView eView = viewRef.get();
            if (eView == null) {
                Logger.warning("ExternalWebView has been GCed!");
                return;
            }

            // Called for every finished page, before the one-time analytics check below.
            eView.notifyPageLoaded();

            super.onPageFinished(webView, url);

            if (url.contains(TELENORDIGITAL) && !hasSentLoadFinished) {
                eView.analytics.connectLoadFinished();
                eView.analytics.backend().onboardConnectLoadFinish();
                hasSentLoadFinished = true;
            }
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            // Also fires for subresources, so the filters below drop expected statuses and static
            // asset failures before logging.
            int statusCode = errorResponse.getStatusCode();
            String reason = errorResponse.getReasonPhrase();
            String url = request.getUrl().toString();
            if ((url.contains("/id/api/") && statusCode == 404) ||
                    (url.contains("/header-inject/") && statusCode == 400)) {
                return; // ignored
            }

            if (url.endsWith("favicon.ico") || url.endsWith("favicon-16x16.png") ||
                    url.contains("zdassets.com") || url.contains("/assets/")) {
                return; // ignored
            }

            // Other HTTP errors are only logged; unlike handleError no dialog is shown and
            // analytics are not told.
            Logger.exception(new HttpStatusException(statusCode, reason),
                    "http error while loading " + url);
        }

        @Override
        public void onReceivedError(WebView webView, int failingErrorCode, String description,
                                    String failingUrl) {
            // On newer platform levels the request-based overload also fires and handles the
            // failure, so this one only reports on older levels.
            super.onReceivedError(webView, failingErrorCode, description,
                    failingUrl);

            // On M and above this overload returns without reporting, leaving it to the
            // request-based one; failures here are always treated as main-frame.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                handleError(failingUrl, description, failingErrorCode, true);
            }
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedError(WebView webView, WebResourceRequest request,
                                    WebResourceError webResourceError) {
            super.onReceivedError(webView, request, webResourceError);

            Uri uri = request.getUrl();
            // An empty string stands in for a missing request URL so the messages below stay
            // non-null.
            String url = uri != null ? uri.toString() : "";
            handleError(url, webResourceError.getDescription().toString(),
                    webResourceError.getErrorCode(), request.isForMainFrame());
        }

        private void handleError(String url, String description, int errorCode,
                                 boolean isForMainFrame) {
            ExternalWebView view = viewRef.get();
            if (view == null) {
                Logger.warning("ExternalWebView has been GCed!");
                return;
            }

            // For example description "timeout" and code -8 give "timeout, ErrorCode: -8", which
            // is also the dialog text.
            String errorDesc = description + ", ErrorCode: " + errorCode;
            String msg = "Failed to load url " + url + ": " + errorDesc;

            // Analytics get every failure, including subresource ones; only the dialog below is
            // limited to the main frame.
            view.analytics.connectLoadFailed(msg);
            view.analytics.backend().onboardConnectLoadFail(msg);

            // logger not called for WebViewClient -2 (host lookup), -6 (connect failed), -8 (timeout)
            if (errorCode != -2 && errorCode != -8 && errorCode != -6) {
                Logger.exception(new Exception("onReceivedError WebViewClient " + errorCode),
                        "error while loading " + url + " " + description);
            }

            if (isForMainFrame) {
                // The dialog callback navigates the view back, so a failed main page does not
                // leave the user on a blank page.
                dialogDisplayer.showErrorDialog(2003L, errorDesc, () -> view.navigateBack());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.exception(new Exception(error.toString()), "SSL error in WebView");
            // Cancelling aborts the load; the handler is never told to proceed, so pages with
            // certificate errors never display.
            handler.cancel();

            // Logging and cancelling happen even when the view is gone; only the dialog depends on
            // it.
            if (viewRef.get() == null) {
                Logger.warning("ExternalWebView has been GCed!");
                return;
            }

            dialogDisplayer.showErrorDialog(2000L, "SSL error in WebView", null);
        }
    }
}
