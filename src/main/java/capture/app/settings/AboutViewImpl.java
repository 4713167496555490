/*
 * Implements the About screen's view. It inflates the layout, asks the service provider for an
 * AboutBinder, and forwards every tap and long press to that binder. The binder calls back through
 * the AboutView methods to fill in version, ID and e-mail text, to show or hide the e-mail row,
 * and to open the licenses, web view or secret settings screens. Each of those screens replaces
 * the content container and goes on the back stack, so Back returns here. The owning fragment
 * starts and stops the binder's updates.
 */
package capture.app.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.settings.secret.SecretSettingsActivator;
import capture.app.settings.secret.SecretSettingsFragment;
import capture.app.util.NavigationUtil;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.lib.views.settings.AboutBinder;
import capture.lib.views.settings.AboutView;

public class AboutViewImpl extends FrameLayout implements AboutView {

    private TextView clientVersionNumber, serverVersionNumber, telenorIdString, emailString, emailLabel, telenorIdLabel;
    private LinearLayout email;
    private View terms, licenses, releaseNotes;
    /**
     * Used for up navigation and fragment transactions; init sets it from the context, and
     * setActivity can replace it later.
     */
    private FragmentActivity activity;

    /**
     * Package-private so the owning fragment can start and stop update listening on it.
     */
    AboutBinder aboutBinder;

    /**
     * Every constructor runs init, so the context passed here must be a FragmentActivity or the
     * cast in init fails.
     */
    public AboutViewImpl(Context context) {
        super(context);
        init();
    }

    public AboutViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AboutViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_about, this, true);
        activity = (FragmentActivity) getContext();
        // Created before the listeners below, which all call into it; the SnackbarDelegate lets
        // the binder show snackbars on this view.
        aboutBinder =
                App.getServiceProvider(this).createAboutBinder(this, new SnackbarDelegate(this));

        findViewById(R.id.toolbar_button_up).setOnClickListener(v -> {
            activity.onNavigateUp();
        });

        terms = findViewById(R.id.settings_terms);
        licenses = findViewById(R.id.settings_licenses);
        releaseNotes = findViewById(R.id.settings_release_notes);

        clientVersionNumber = (TextView) findViewById(R.id.settings_client_version_number);
        serverVersionNumber = (TextView) findViewById(R.id.settings_server_version_number);
        telenorIdLabel = (TextView) findViewById(R.id.settings_telenor_id_title);
        telenorIdString = (TextView) findViewById(R.id.settings_telenor_id_string);
        email = (LinearLayout) findViewById(R.id.settings_email);
        emailLabel = (TextView) findViewById(R.id.settings_email_title);
        emailString = (TextView) findViewById(R.id.settings_email_string);

        terms.setOnClickListener((v) -> {
            aboutBinder.termsOfServiceWasPressed();
        });

        licenses.setOnClickListener((v) -> {
            aboutBinder.licensesWasPressed();
        });

        releaseNotes.setOnClickListener((v) -> {
            aboutBinder.releaseNotesWasPressed();
        });

        // Copies the pressed view's own text. Returning true consumes the long press. When there
        // is no clipboard service it returns false, so the event falls through and the binder is
        // not notified.
        OnLongClickListener telenorCopyClickListener = v -> {
            if (copyToClipboard(((TextView) v).getText().toString(), "Telenor ID")) {
                aboutBinder.onTelenorIdCopiedToClipboard();
                return true;
            }

            return false;
        };

        OnLongClickListener emailCopyClickListener = v -> {
            if (copyToClipboard(((TextView) v).getText().toString(), "e-mail")) {
                aboutBinder.onEmailCopiedToClipboard();
                return true;
            }

            return false;
        };

        telenorIdLabel.setOnLongClickListener(telenorCopyClickListener);
        telenorIdString.setOnLongClickListener(telenorCopyClickListener);
        emailLabel.setOnLongClickListener(emailCopyClickListener);
        emailString.setOnLongClickListener(emailCopyClickListener);

        // Two activators, so secret settings can be activated from either of the two version touch areas.
        new SecretSettingsActivator(findViewById(R.id.settings_client_version_title), findViewById(R.id.settings_client_version_number),
                aboutBinder::secretSettingsWasActivated);
        new SecretSettingsActivator(findViewById(R.id.settings_client_version), findViewById(R.id.settings_server_version),
                aboutBinder::secretSettingsWasActivated);
    }

    @Override
    public void setClientVersion(String clientVersionString) {
        clientVersionNumber.setText(clientVersionString);
    }

    @Override
    public void setServerVersion(String serverVersionString) {
        serverVersionNumber.setText(serverVersionString);
    }

    @Override
    public void setTelenorIDString(String telenorIDString) {
        telenorIdString.setText(telenorIDString);
    }

    @Override
    public void setEmailString(String emailString) {
        this.emailString.setText(emailString);
    }

    @Override
    public void setEmailVisible(boolean visible) {
        ViewUtil.setVisible(email, visible);
    }

    @Override
    public void openLicensesMenu() {
        // The enter transition is configured before the commit so it applies when the fragment
        // appears. Replacing the content container and adding to the back stack means Back returns
        // to About.
        LicensesFragment fragment = new LicensesFragment();
        NavigationUtil.configureEnterTransition(activity, fragment);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openInWebView(String url) {
        // The URL travels in the arguments bundle under ARG_URL, which ExternalWebViewFragment
        // reads in onCreateView; a null back-stack name leaves the entry unnamed.
        FragmentManager fragMan = activity.getSupportFragmentManager();
        Fragment fragment = new ExternalWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ExternalWebViewFragment.ARG_URL, url);
        fragment.setArguments(args);

        fragMan.beginTransaction()
                .replace(R.id.container_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openSecretSettingsMenu() {
        SecretSettingsFragment fragment = new SecretSettingsFragment();
        NavigationUtil.configureEnterTransition(activity, fragment);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Puts the text on the system clipboard as plain text under the given label and returns true.
     * It returns false without copying when getSystemService gives no clipboard.
     */
    private boolean copyToClipboard(String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }

        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        return true;
    }
}
