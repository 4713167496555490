/*
 * Runs after the user picks a target in the share chooser. It does nothing unless the chosen
 * component is in the intent. It then logs one of two share analytics events, records the
 * album-share onboarding completion in app settings, and increments the album summary share
 * counter.
 */
package capture.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import capture.lib.analytics.Analytics;
import capture.lib.analytics.ContextEvent;
import capture.lib.platform.AppSettingsUtil;
import capture.lib.views.gamified.GamifiedOnboardingBinder;

/**
 * Receives the component the user picked in the share chooser and records the share.
 */
public class ShareTargetReceiver extends BroadcastReceiver {

    /**
     * When this boolean extra is absent it defaults to false, so the share is recorded as a new
     * shared album share.
     */
    public static final String EXTRA_EXISTING_ALBUM = "EXTRA_EXISTING_ALBUM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intent.EXTRA_CHOSEN_COMPONENT holds a ComponentName and is present only on API >= 22
        ComponentName cn = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // Without a chosen component nothing is recorded, neither analytics nor onboarding
        // progress.
        if (cn != null) {
            boolean shareToExistingAlbum = intent.getBooleanExtra(EXTRA_EXISTING_ALBUM, false);

            Analytics analytics = App.getServiceProvider(context).getAnalytics();

            if (shareToExistingAlbum) {
                analytics.shareExisting(cn.getClassName());
            } else {
                analytics.createSharedAlbumShareSuccess(cn.getClassName());
            }

            // Stores the completion enum's name under the "gamifiedOnboardingCompletions" settings
            // key.
            AppSettingsUtil.addToSet(
                    App.getServiceProvider(context).getAppSettingsService(),
                    "gamifiedOnboardingCompletions", GamifiedOnboardingBinder.Completion.ALBUM_SHARE.name());

            analytics.getContext(ContextEvent.ALBUM_SUMMARY).increment(ContextEvent.AlbumSummary.N_TIMES_SHARED);
        }
    }
}
