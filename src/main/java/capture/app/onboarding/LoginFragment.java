/*
 * Runs the login hand-off: when created, it asks a lazily created binder to start login, then
 * opens the URLs the binder supplies. A URL opens in a custom tab when supported, or through an
 * ACTION_VIEW intent otherwise. Before the login URL opens, its host is checked for reachability,
 * and a no-internet dialog is shown on failure. Opening any URL sets finishedViewing, so the next
 * resume replaces this fragment with onboarding unless doFinishLogin cleared the flag first.
 */
package capture.app.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.util.ChromeCustomTabs;
import capture.app.util.WebViewUtils;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.logger.Logger;
import capture.lib.views.onboarding.LoginBinder;
import capture.lib.views.onboarding.LoginHelper;
import capture.lib.views.onboarding.LoginView;

public class LoginFragment extends Fragment implements LoginView {

    private LoginBinder binder;

    private ChromeCustomTabs chromeCustomTabs;
    private LoginHelper loginHelper;

    // Set once a URL was opened; on the next resume the fragment navigates back
    private boolean finishedViewing = false;

    /**
     * Replaces the overlay container's content with a new instance tagged loginFragment and
     * returns it; because commit is asynchronous, the instance is not yet attached when it is
     * returned.
     */
    public static LoginFragment navigateTo(FragmentManager fragmentManager) {
        LoginFragment loginFragment = new LoginFragment();
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.animator.fade_in_immediate, R.animator.fade_out_immediate)
                .replace(R.id.container_overlay, loginFragment, "loginFragment")
                .commit();
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
        loginHelper = serviceProvider.createLoginHelper();

        // chromeCustomTabs stays null when custom tabs are unsupported, and that null is how
        // doLoadUrl picks the intent fallback.
        if (ChromeCustomTabs.isChromeCustomTabsSupported(getContext())) {
            chromeCustomTabs = serviceProvider.getChromeCustomTabs();
        }

        // This first call to getBinder creates the binder.
        getBinder().startLogin();

        return view;
    }

    @Override
    public void loadLoginUrl(String url) {
        String host = Uri.parse(url).getHost();

        loginHelper.isHostReachable(host)
                .setCallback((isReachable, exception) -> {
                    if (exception != null) {
                        Logger.exception(exception, "error while verifying internet connection");
                    }
                    // The user may have left the login screen while the check ran.
                    if (!isAdded()) {
                        return;
                    }
                    // warmedUp is true only on this reachable path; loadUrl passes false.
                    if (exception == null && isReachable) {
                        doLoadUrl(url, true);
                    } else {
                        // Any exception or unreachable host ends in the no-internet dialog instead
                        // of opening the page.
                        WebViewUtils.showNoInternetDialog(getActivity());
                    }
                });
    }

    @Override
    public void loadUrl(String url) {
        doLoadUrl(url, false);
    }

    private void doLoadUrl(String url, boolean warmedUp) {
        if (isChromeCustomTabsEnabled()) {
            chromeCustomTabs.loadChrome(getActivity(), Uri.parse(url), warmedUp);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        // The flag is set after launching, so the next onResume navigates back.
        finishedViewing = true;
    }

    private boolean isChromeCustomTabsEnabled() {
        return chromeCustomTabs != null;
    }

    @Override
    public void showAlert(DialogDisplayer dialogDisplayer, long timeoutMillis, String alertMsg, Runnable onDismiss) {
        dialogDisplayer.showErrorDialog(timeoutMillis, alertMsg, onDismiss);
    }

    @Override
    public void showDialog(DialogDisplayer dialogDisplayer, String title, String message, Runnable onOk) {
        // The dialog offers only an OK button, labelled with the localized Generic_Ok string, and
        // onOk is passed as its action.
        dialogDisplayer.showDialog(title, message, DialogDisplayer.Button.Ok,
                CaptureStrings.getString("Generic_Ok"),
                null,
                onOk);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finishedViewing) {
            navigateBack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void doFinishLogin(String data) {
        // The flag is cleared before the data reaches the binder, so a later resume does not
        // navigate back to onboarding.
        finishedViewing = false;
        getBinder().doFinishLogin(data);
    }

    @Override
    public void navigateBack() {
        FragmentActivity activity = getActivity();
        // Does nothing when the fragment is detached; otherwise it replaces this fragment with a
        // new onboarding fragment.
        if (activity != null) {
            OnboardingFragment.navigateTo(activity.getSupportFragmentManager());
        }
    }

    private LoginBinder getBinder() {
        // The binder is created lazily, so every caller, starting with onCreateView, gets the same
        // instance.
        if (binder == null) {
            binder = App.getServiceProvider(this).createLoginBinder(this);
        }
        return binder;
    }
}
