/*
 * Android settings screen that inflates its layout, wires each row and toggle to a SettingsBinder
 * obtained from the app's ServiceProvider, and implements SettingsView so the binder can push
 * state back. User input flows from view to binder through the listeners registered in
 * setupInteraction. The binder answers by calling the setters here or the open methods, which swap
 * fragments into the activity's content container. The host activity must be supplied through
 * setActivity before any click or navigation call, since the up button, menus, dialogs and
 * sign-out all dereference it. Several SettingsView operations are no-ops on this platform.
 */
package capture.app.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.chromecast.ChromecastManager;
import capture.app.inapppurchase.InAppPurchaseFragment;
import capture.app.util.ChromeCustomTabs;
import capture.app.util.NavigationUtil;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.ServiceProvider;
import capture.lib.views.settings.SettingsBinder;
import capture.lib.views.settings.SettingsView;

import java.util.Calendar;

public class SettingsViewImpl extends FrameLayout implements SettingsView {

    /**
     * Created in init from the service provider with this view as its target; it receives every
     * user action and drives this view back through the SettingsView methods.
     */
    SettingsBinder settingsBinder;
    /**
     * Null until setActivity runs; every navigation, dialog and sign-out path reads it, so it must
     * be set before the view is interacted with.
     */
    private FragmentActivity activity;

    private ToggleTextView autoUploadToggle;
    private ToggleTextView mobileDataPhotosToggle;
    private ToggleTextView mobileDataVideosToggle;
    private StandardSettingsItem freeUpSpaceItem;
    private StandardSettingsItem manageStorageItem;
    private StandardSettingsItem recentlyDeletedItem;
    private StandardSettingsItem deviceFoldersItem;
    private StandardSettingsItem betaItem;
    private StandardSettingsItem helpAndSupport;
    private StandardSettingsItem telenorId;
    private StandardSettingsItem privacySettings;
    private StandardSettingsItem about;
    private StandardSettingsItem signOut;

    /**
     * Used only for the network error dialog; it comes from the same service provider as the
     * binder.
     */
    DialogDisplayer dialogDisplayer;

    /**
     * Each constructor ends in init, so the view is fully inflated and wired however it is
     * created, in code or from XML.
     */
    public SettingsViewImpl(Context context) {
        super(context);
        init();
    }

    public SettingsViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SettingsViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Stores the host used for fragment transactions, dialogs and the up button; it is kept for
     * the lifetime of the view.
     */
    void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    private void init() {
        // Inflates into this FrameLayout first, so the findViewById calls below can resolve the
        // child rows.
        inflate(getContext(), R.layout.view_settings, this);

        ServiceProvider serviceProvider = App.getServiceProvider(this);
        // The binder must exist before the visibility checks and listener setup below, which both
        // query or call it.
        settingsBinder = serviceProvider.createSettingsBinder(this);
        dialogDisplayer = serviceProvider.createDialogDisplayer();

        // The lambda reads activity at click time, which is why activity may still be null while
        // init runs.
        findViewById(R.id.toolbar_button_up).setOnClickListener(v -> activity.onNavigateUp());

        autoUploadToggle = findViewById(R.id.settings_upload_toggle);
        mobileDataPhotosToggle = findViewById(R.id.settings_usemobiledata_photos_toggle);
        mobileDataVideosToggle = findViewById(R.id.settings_usemobiledata_videos_toggle);

        freeUpSpaceItem = findViewById(R.id.settings_free_up_space);
        // Text for these rows is set here from shared localized strings at runtime.
        freeUpSpaceItem.setDescription(CaptureStrings.getString("Settings_FreeUpSpaceTextPhone"));
        freeUpSpaceItem.setHeader(CaptureStrings.getString("Settings_FreeUpSpaceHeaderPhone"));
        manageStorageItem = findViewById(R.id.settings_manage_storage);
        // Visibility is decided once here; a later change in the binder's answer does not hide or
        // show the row.
        ViewUtil.setVisible(manageStorageItem, settingsBinder.inAppPurchaseEnabled());
        recentlyDeletedItem = findViewById(R.id.settings_recently_deleted);
        recentlyDeletedItem.setHeader(CaptureStrings.getString("Settings_RecentlyDeleted_Header"));
        recentlyDeletedItem.setDescription(CaptureStrings.getString("Settings_RecentlyDeleted_Description"));

        deviceFoldersItem = findViewById(R.id.settings_device_folders);
        betaItem = findViewById(R.id.settings_beta);
        helpAndSupport = findViewById(R.id.settings_help_and_support);
        telenorId = findViewById(R.id.settings_telenor_id);
        privacySettings = findViewById(R.id.privacy_settings);
        // Same one-time visibility decision for the privacy row.
        ViewUtil.setVisible(privacySettings, settingsBinder.privacySettingsEnabled());

        about = findViewById(R.id.settings_about);
        signOut = findViewById(R.id.settings_log_out);

        TextView copyrightText = findViewById(R.id.settings_copyright);
        copyrightText.setText(CaptureStrings.formatString("Settings_About_Copyright", Calendar.getInstance().get(Calendar.YEAR)));

        setupInteraction();
    }

    private void setupInteraction() {
        // The method references capture the current settingsBinder value when registered, whereas
        // the click lambdas below read the field on each click; both are set up only after the
        // binder exists.
        autoUploadToggle.setValueChangedListener(settingsBinder::autoUploadWasPressed);
        mobileDataPhotosToggle.setValueChangedListener(settingsBinder::mobileDataPhotosWasPressed);
        mobileDataVideosToggle.setValueChangedListener(settingsBinder::mobileDataVideosWasPressed);
        freeUpSpaceItem.setOnClickListener(v -> settingsBinder.freeUpSpaceWasPressed());
        manageStorageItem.setOnClickListener(v -> settingsBinder.manageStorageWasPressed());
        recentlyDeletedItem.setOnClickListener(v -> settingsBinder.recentlyDeletedWasPressed());
        deviceFoldersItem.setOnClickListener(v -> settingsBinder.deviceFoldersWasPressed());
        betaItem.setOnClickListener(v -> settingsBinder.betaWasPressed());
        helpAndSupport.setOnClickListener(v -> settingsBinder.helpAndSupportWasPressed());
        telenorId.setOnClickListener(v -> settingsBinder.telenorIdWasPressed());
        privacySettings.setOnClickListener(v -> settingsBinder.privacySettingsWasPressed());
        about.setOnClickListener(v -> settingsBinder.aboutWasPressed());
        signOut.setOnClickListener(v -> settingsBinder.signOutWasPressed());
    }

    @Override
    public void setNotificationsToggled(boolean isChecked) {
        //not supported on Android
    }

    @Override
    public void setNotificationsEnabled(boolean isEnabled) {
        //not supported on Android
    }

    @Override
    public void setAutoUploadEnabled(boolean autoUploadToggleEnabled) {
        autoUploadToggle.setEnabled(autoUploadToggleEnabled);
    }

    @Override
    public void setAutoUploadChecked(boolean autoUploadToggleChecked) {
        autoUploadToggle.setChecked(autoUploadToggleChecked);
    }

    @Override
    public void setMobileDataChecked(boolean isChecked) {
        // Only the photos toggle backs the generic mobile-data setting; videos have their own pair
        // of setters.
        mobileDataPhotosToggle.setChecked(isChecked);
    }

    @Override
    public void setMobileDataEnabled(boolean isEnabled) {
        mobileDataPhotosToggle.setEnabled(isEnabled);
    }

    @Override
    public void setMobileDataForVideoChecked(boolean isChecked) {
        mobileDataVideosToggle.setChecked(isChecked);
    }

    @Override
    public void setMobileDataForVideoEnabled(boolean isEnabled) {
        mobileDataVideosToggle.setEnabled(isEnabled);
    }

    @Override
    public void setFreeUpSpaceEnabled(boolean isEnabled) {
        freeUpSpaceItem.setEnabled(isEnabled);
    }

    @Override
    public void setDeviceFoldersEnabled(boolean isEnabled) {
        deviceFoldersItem.setEnabled(isEnabled);
    }

    @Override
    public void setLocationBasedUploadEnabled(boolean isEnabled) {
        //not supported on Android
    }

    @Override
    public void setLocationBasedUploadVisible(boolean isVisible) {
        //not supported on Android
    }

    @Override
    public void setLocationBasedUploadChecked(boolean isChecked) {
        //not supported on Android
    }

    @Override
    public void setQuota(String quotaText) {
        // The quota text becomes the manage-storage row's description, and StandardSettingsItem
        // hides that line when the text is null or empty.
        manageStorageItem.setDescription(quotaText);
    }

    @Override
    public void setBetaDescription(String betaText) {
        betaItem.setDescription(betaText);
    }

    @Override
    public void setBetaVisible(boolean isVisible) {
        ViewUtil.setVisible(betaItem, isVisible);
        // The separator under the beta row is shown or hidden together with it, so no stray
        // divider remains.
        ViewUtil.setVisible(findViewById(R.id.settings_list_separator_below_beta), isVisible);

        // The highlight runs only when the row is being shown and the binder asks for it, so
        // hiding never animates.
        if (isVisible && settingsBinder.shouldHighlightBeta()) {
            int highlightColor = getResources().getColor(R.color.CaptureBlue300);
            final int colorTo = getResources().getColor(R.color.White);
            // The background switches to the highlight at once, is held for 650 ms, then blends to
            // white over 350 ms; ArgbEvaluator interpolates each channel, so at fraction 0.5 every
            // channel sits halfway between the two colors.
            betaItem.setBackgroundColor(highlightColor);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), highlightColor, colorTo);
            colorAnimation.setStartDelay(650);
            colorAnimation.setDuration(350);
            colorAnimation.addUpdateListener(animator -> betaItem.setBackgroundColor((int) animator.getAnimatedValue()));
            // Sets the exact end color once finished, so the row ends on white regardless of the
            // last interpolated frame.
            colorAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    betaItem.setBackgroundColor(colorTo);
                }
            });
            colorAnimation.start();
        }
    }

    @Override
    public void setBetaEnabled(boolean isEnabled) {
        betaItem.setEnabled(isEnabled);
    }

    @Override
    public void openFreeUpSpaceMenu() {
        FreeUpSpaceCategoriesFragment fragment = new FreeUpSpaceCategoriesFragment();
        NavigationUtil.configureEnterTransition(activity, fragment);

        // Replaces the settings content and records the transaction on the back stack so Back
        // returns to this screen; the enter transition is configured on the fragment before
        // commit.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container_content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void openManageStorageMenu() {
        InAppPurchaseFragment fragment = new InAppPurchaseFragment();
        NavigationUtil.configureEnterTransition(activity, fragment);

        // Same replace-and-back-stack pattern, here opening the purchase screen.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container_content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void openDeviceFoldersMenu() {
        DeviceFoldersFragment fragment = new DeviceFoldersFragment();
        NavigationUtil.configureEnterTransition(activity, fragment);

        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container_content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void openBetaMenu() {
        BetaFragment fragment = new BetaFragment();
        NavigationUtil.configureEnterTransition(activity, fragment);

        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container_content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void openHelpAndSupportMenu() {
        HelpAndSupportFragment fragment = new HelpAndSupportFragment();
        NavigationUtil.configureEnterTransition(activity, fragment);

        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container_content, fragment).addToBackStack(null).commit();
    }

    public void setBackgroundUploadingLearnMoreOverlayVisible(boolean isVisible) {
        //not supported on Android
    }

    @Override
    public void openAboutMenu() {
        AboutFragment fragment = new AboutFragment();
        NavigationUtil.configureEnterTransition(activity, fragment);

        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container_content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void showSignOutPrompt() {
        // The binder learns of acceptance only through the positive button; cancel just closes the
        // dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.LogOut_Confirm_Header)
                .setMessage(R.string.LogOut_Confirm_Text)
                .setPositiveButton(R.string.LogOut_Title, (dialog, which) -> {
                    dialog.dismiss();
                    settingsBinder.signOutWasAccepted();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void initiateSignOut() {
        ChromecastManager sharedChromecastManager = ChromecastManager.getSharedInstance();
        // Any active cast session is ended before the UI fades out.
        if(sharedChromecastManager.isConnectedToTV()) {
            sharedChromecastManager.disconnectWithCurrentDevice();
        }

        // Fades the whole content container from opaque to transparent with the default animator
        // duration; the actual sign-out runs in onAnimationEnd, so it happens after the fade
        // rather than during it.
        ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(activity.findViewById(R.id.container_content), "alpha", 1f, 0f);
        fadeAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                settingsBinder.doSignOut();
            }
        });
        fadeAnimation.start();
    }

    @Override
    public void openInWebView(String url) {
        // When custom tabs are supported, the page opens in an in-app fragment that reads the
        // address from the "url" argument; otherwise a generic VIEW intent hands it to whatever
        // app handles the URI.
        if(ChromeCustomTabs.isChromeCustomTabsSupported(getContext())) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment externalWebView = new ExternalWebViewFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            externalWebView.setArguments(args);
            fragmentManager.beginTransaction().replace(R.id.container_content, externalWebView).addToBackStack(null).commit();
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    public void showNetworkConnectionError(String message) {
        // Shows the message with DialogDisplayer.Button.Ok and null for every other argument.
        dialogDisplayer.showDialog(null, message, DialogDisplayer.Button.Ok, null, null, null);
    }
}
