/*
 * Operations the settings binder calls on the screen. One group holds setters for each toggle's
 * checked, enabled or visible state and for text; another holds navigation requests and the
 * sign-out prompt and action.
 */
package capture.lib.views.settings;

public interface SettingsView {

    void openFreeUpSpaceMenu();
    void openManageStorageMenu();
    /**
     * Receives complete URLs, already carrying any query parameters the binder appended.
     */
    void openInWebView(String url);

    void setQuota(String quotaText);

    void openDeviceFoldersMenu();

    void openBetaMenu();

    void setBetaDescription(String betaDescription);
    void setBetaVisible(boolean visible);
    void setBetaEnabled(boolean enabled);

    void openHelpAndSupportMenu();

    void openAboutMenu();

    void showSignOutPrompt();
    void initiateSignOut();

    void setAutoUploadChecked(boolean checked);
    void setAutoUploadEnabled(boolean enabled);

    void setMobileDataChecked(boolean checked);
    void setMobileDataEnabled(boolean enabled);

    void setMobileDataForVideoChecked(boolean checked);
    void setMobileDataForVideoEnabled(boolean enabled);

    void setLocationBasedUploadVisible(boolean visible);
    void setLocationBasedUploadChecked(boolean checked);
    void setLocationBasedUploadEnabled(boolean enabled);

    void setFreeUpSpaceEnabled(boolean enabled);

    void setNotificationsEnabled(boolean enabled);
    /**
     * "Toggled" sets the switch position, and "Enabled" sets whether the user can interact with
     * it.
     */
    void setNotificationsToggled(boolean on);

    void setDeviceFoldersEnabled(boolean enabled);
}
