/*
 * Shows a URL either in a custom tab or in an embedded WebView, after first checking that the
 * URL's host is reachable. Its services come from the service provider in onFinishInflate, so the
 * view must be inflated from XML. setActivity must be called before loadUrl, because dialogs,
 * custom tabs and back navigation all use that activity. When a custom tab is used, the
 * finishedViewing flag lets the hosting fragment leave this screen.
 */
package capture.app.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.util.ChromeCustomTabs;
import capture.app.util.WebViewUtils;
import capture.app.util.WebViewUtils.ExternalWebViewClient;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.views.onboarding.LoginHelper;

public class ExternalWebView extends FrameLayout {

    public ExternalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private WebView webView;
    private LinearLayout progress;

    private DialogDisplayer dialogDisplayer;
    private LoginHelper loginHelper;

    private ChromeCustomTabs chromeCustomTabs;
    private boolean finishedViewing = false;

    private FragmentActivity activity;
    public Analytics analytics;

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
        analytics = serviceProvider.getAnalytics();
        dialogDisplayer = serviceProvider.createDialogDisplayer();
        loginHelper = serviceProvider.createLoginHelper();

        webView = (WebView) findViewById(R.id.webview);
        progress = (LinearLayout) findViewById(R.id.progress);

        // chromeCustomTabs stays null when custom tabs are unsupported, and that null makes
        // doLoadUrl fall back to the WebView.
        if (ChromeCustomTabs.isChromeCustomTabsSupported(getContext())) {
            chromeCustomTabs = serviceProvider.getChromeCustomTabs();
        }
    }

    public void loadUrl(String url) {
        String host = Uri.parse(url).getHost();

        // The reachability check is asynchronous; the page loads in the callback only when the
        // check succeeded and the host was reachable.
        loginHelper.isHostReachable(host).setCallback((reachable, throwable) -> {
            if (throwable != null) {
                Logger.exception(throwable, "error while verifying internet connection");
            }

            if (throwable != null || !reachable) {
                // The view goes fully transparent and the no-internet dialog is shown in place of
                // the page.
                setAlpha(0);
                WebViewUtils.showNoInternetDialog(activity);
            } else {
                doLoadUrl(url);
            }
        });
    }

    private void doLoadUrl(String url) {
        if (isChromeCustomTabsEnabled()) {
            chromeCustomTabs.loadChrome(activity, Uri.parse(url), false);
            // Marks the view as done so the fragment pops itself off the back stack the next time
            // it resumes.
            finishedViewing = true;
        } else {
            WebViewClient webViewClient = new ExternalWebViewClient(this, dialogDisplayer);
            webView.setWebViewClient(webViewClient);
            WebViewUtils.setupWebView(webView);
            webView.loadUrl(url);
        }
    }

    public void notifyPageLoaded() {
        webView.setVisibility(VISIBLE);
        progress.setVisibility(GONE);
    }

    public boolean isFinishedViewing() {
        return finishedViewing;
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void navigateBack() {
        activity.onBackPressed();
    }

    /**
     * Returns true when the WebView had history and went back, so the caller consumes Back; false
     * lets normal back handling run.
     */
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    /**
     * Started from the application context, so the intent needs FLAG_ACTIVITY_NEW_TASK.
     */
    public void startActivity(Intent intent) {
        activity.getApplication().startActivity(intent);
    }

    private boolean isChromeCustomTabsEnabled() {
        return chromeCustomTabs != null;
    }

}
