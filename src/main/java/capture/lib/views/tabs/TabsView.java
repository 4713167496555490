/*
 * Declares what a tabs screen can do. It shows a tab or its contents and requests permissions. It
 * ensures post-login and onboarding overlays are shown or hidden, shows messages and popups, and
 * sets gamified onboarding state and progress.
 */
package capture.lib.views.tabs;

public interface TabsView {
    void hideSubViews(boolean animate);

    void showTabContents();

    void showTab(int tab, Long postId, String viewDid);

    void setTabsConstellation(int constellation);

    void requestPhotosAccessPermission();

    void requestNotificationsPermission();

    void askForFacialGrouping();

    void askForPermanentPermission();

    void askForAccessMediaLocationPermission();

    void ensurePostloginNetworkConnectionShown();

    void ensurePostloginNotificationsPermissionShown();

    void ensurePostloginPhotosAccessShown();

    void ensurePostloginFacialGroupingShown();

    void ensurePostloginChooseSubscriptionShown();

    void ensurePostloginSubscribeToCaptureShown();

    void ensureOnboardingOverlayShown();

    void ensurePostloginTutorialOverlayShown();

    void ensurePostloginOverlaysNotShown();

    void ensurePostloginOverlaysNotShownAndInitialViewShown();

    void showTimeInTimeline(double timestamp);

    void ensureLocationBasedUploadingInfoShown();

    void ensurePhotosPermissionsInfoShown();

    void ensureGenericFullscreenMessage1Shown();

    void ensureUserSunsetFullscreenMessageShown();

    void setGamifiedOnboardingEnabled(boolean enabled);

    void setGamifiedOnboardingProgressPercentage(int progressPercentage);

    void displayMobileNetworkUploadingInfoPopup(String title, String message);
}
