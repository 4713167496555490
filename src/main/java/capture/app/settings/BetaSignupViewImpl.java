/*
 * Implements the beta sign-up view. It inflates its layout, creates a BetaSignupBinder, and routes
 * the toggle, the activate button and the learn-more link to it. The binder drives the toggle
 * state and the activate button's visibility back through the BetaSignupView methods, and it can
 * open a URL in an ExternalWebViewFragment on the back stack. Before navigating, the up button
 * also records a settings flag.
 */
package capture.app.settings;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.platform.AppSettingsService;
import capture.lib.views.settings.BetaSignupBinder;
import capture.lib.views.settings.BetaSignupView;

public class BetaSignupViewImpl extends FrameLayout implements BetaSignupView {

    FragmentActivity activity;

    TextView activateButton;
    ToggleTextView activatedToggle;

    AppSettingsService appSettingsService;
    BetaSignupBinder betaSignupBinder;

    /**
     * Each constructor calls init, which casts the context to FragmentActivity, so only an
     * activity context works.
     */
    public BetaSignupViewImpl(Context context) {
        super(context);
        init();
    }

    public BetaSignupViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BetaSignupViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_beta, this, true);
        activity = (FragmentActivity) getContext();

        betaSignupBinder = App.getServiceProvider(this).createBetaSignupBinder(this);
        appSettingsService = App.getServiceProvider(this).getAppSettingsService();

        findViewById(R.id.toolbar_button_up).setOnClickListener(v -> {
            // Writes the flag only while it still reads 0, the default when unset. The first exit
            // through the up button sets it to 1, and later exits leave it unchanged.
            if (appSettingsService.getInt("highlightBetaWhenShowingSettings", 0) == 0) {
                appSettingsService.edit().setInt("highlightBetaWhenShowingSettings", 1).apply();
            }

            activity.onNavigateUp();
        });

        ViewUtil.setTextFromHtml((TextView) findViewById(R.id.settings_beta_body1), CaptureStrings.getString("Settings_Beta_Body1"));
        ViewUtil.setTextFromHtml((TextView) findViewById(R.id.settings_beta_body7), CaptureStrings.getString("Settings_Beta_Body7"));
        TextView learnMoreButton = (TextView) findViewById(R.id.learn_more_beta_button);
        // OR-ing in the underline flag adds it while keeping whatever paint flags are already set.
        learnMoreButton.setPaintFlags(learnMoreButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        activatedToggle = (ToggleTextView) findViewById(R.id.settings_beta_toggle);
        // The toggle reports value changes straight to the binder, and setActivatedToggleChecked
        // pushes the binder's state back to it.
        activatedToggle.setValueChangedListener(betaSignupBinder::activatedToggleWasPressed);

        activateButton = (TextView) findViewById(R.id.activate_beta_button);
        activateButton.setOnClickListener((v) -> betaSignupBinder.activateButtonWasPressed());

        findViewById(R.id.learn_more_beta_button).setOnClickListener((v) -> betaSignupBinder.learnMoreButtonWasPressed());
    }

    @Override
    public void setActivatedToggleChecked(boolean checked) {
        activatedToggle.setChecked(checked);
    }

    @Override
    public void setActivateButtonVisible(boolean visible) {
        ViewUtil.setVisible(activateButton, visible);
    }

    @Override
    public void openInWebView(String url) {
        // Same navigation as the About screen: the URL goes in the arguments bundle, and the web
        // fragment replaces the content on the back stack.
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

}
