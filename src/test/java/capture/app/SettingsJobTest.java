/*
 * Tests the settings screen of an app already signed in to a stub server. Each test opens a
 * SignedInApp in try-with-resources, drives SettingsActivity through Robolectric activity
 * controllers, and polls with StartApp.await until asynchronous work becomes visible. The first
 * test seeds a quota and a photo on the server and forces a timeline update so the account is
 * fetched before the screen opens. It then reads the storage line, flips the mobile data switch
 * and reopens the screen to see the choice kept. The second test taps log out, confirms, and plays
 * Android's part by building each activity the app starts until onboarding shows.
 */
package capture.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import capture.app.onboarding.OnboardingFragment;
import capture.app.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/**
 * The settings job: the settings screen shows the account as the server holds it, keeps a toggle
 * the user changes, and signs the user out back to onboarding.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /** The screens a sign-out starts, by class name. */
    private static final Map<String, Class<? extends Activity>> SCREENS = Map.of(
            LogoutActivity.class.getName(), LogoutActivity.class, TabsActivity.class.getName(), TabsActivity.class);

    /**
     * Robolectric's application; after sign-out the test reads the service provider through it, so
     * it sees the provider the app holds then rather than signedIn.serviceProvider.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheServersAccountAndKeepsTheUsersChoice() throws Exception {
        try (SignedInApp signedIn = SignedInApp.start()) {
            // the account on the server: 1.5 KB used of a 6 KB quota
            signedIn.server.setQuota(SignedInApp.USER, 6 * 1024);
            // 1536 bytes of the 6144-byte quota: the screen should show them as 1.5 KB of 6.0 KB,
            // and 1536 / 6144 gives the 25%.
            signedIn.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", new byte[1536], 1_700_000_000L);
            // the app's timeline update (as its sync does) fetches the account
            boolean[] refreshed = {false};
            // The callback sets the flag whether a value or an error arrives, so the wait only
            // proves the request finished; a failed fetch shows up as a wrong quota text below.
            signedIn.serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(true, 0)
                    .setCallback((value, error) -> refreshed[0] = true);
            StartApp.await("the app to fetch the account", () -> refreshed[0]);

            // setup() takes the activity through create, start and resume; idling the main looper
            // afterwards runs the tasks it posted that fill in the storage row.
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            ShadowLooper.idleMainLooper();
            TextView quota = settings.get().findViewById(R.id.settings_manage_storage).findViewById(R.id.description_text);
            // The whole text is compared, so its rounding (one decimal) and the percentage format
            // are part of what is tested.
            assertEquals("1.5 KB of 6.0 KB used (25%)", quota.getText().toString());

            CompoundButton mobileData = mobileDataSwitch(settings.get());
            // The switch must start off so that the single click below turns it on.
            assertFalse(mobileData.isChecked());
            mobileData.performClick();
            // Destroying the first screen before building the second means the checked state read
            // next can only come from what the app stored, not from the old view.
            settings.pause().stop().destroy();

            ActivityController<SettingsActivity> again = Robolectric.buildActivity(SettingsActivity.class).setup();
            // Polled rather than asserted at once because the new screen may fill in its switch
            // after setup returns.
            StartApp.await("the stored choice", () -> mobileDataSwitch(again.get()).isChecked());
            // The click is also kept in the state store's settings, read back here under id 1050.
            assertTrue(signedIn.serviceProvider.getStateStore().getState().settings.getSettingAsBoolean(1050L));
        }
    }

    @Test
    public void signingOutReturnsToOnboarding() throws Exception {
        try (SignedInApp signedIn = SignedInApp.start()) {
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            settings.get().findViewById(R.id.settings_log_out).performClick();
            // Confirms the sign-out dialog; without this click no logout screen is started.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Android starts each screen the app asks for: the logout screen, then the tabs.
            Activity[] tabs = {null};
            // Each poll takes at most one started intent, builds that screen with the intent, and
            // keeps going until a TabsActivity shows onboarding.
            StartApp.await("the tabs showing onboarding", () -> {
                Intent next = shadowOf(app).getNextStartedActivity();
                // Intents for screens not in SCREENS are taken off the queue and ignored.
                Class<? extends Activity> screen = next == null ? null : SCREENS.get(next.getComponent().getClassName());
                if (screen != null) {
                    Activity started = Robolectric.buildActivity(screen, next).setup().get();
                    // Only a TabsActivity replaces the kept one; the logout screen is built just
                    // so it can start the tabs.
                    tabs[0] = started instanceof TabsActivity ? started : tabs[0];
                }
                return tabs[0] != null && StartApp.overlay(tabs[0]) instanceof OnboardingFragment;
            });
            assertFalse(App.getServiceProvider(app).getStateStore().getState().settings.isLoggedIn());
            // The value under setting 1000 reads back null after sign-out.
            assertNull(App.getServiceProvider(app).getStateStore().getState().settings.getSetting(1000L, null));
            // the new service provider has learnt that the app is on screen, as the first one did
            assertTrue(App.getServiceProvider(app).getStateStore().getState().device.isAppInForeground);
        }
    }

    /**
     * Looks the switch up in the given activity each time, so a poll on the rebuilt screen reads
     * its view, not the destroyed one's.
     */
    private static CompoundButton mobileDataSwitch(Activity settings) {
        return settings.findViewById(R.id.settings_usemobiledata_photos_toggle).findViewById(R.id.view_toggle_switch);
    }
}
