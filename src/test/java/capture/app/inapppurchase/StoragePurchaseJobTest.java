/*
 * Opens the settings screen directly on its buy-more-space option for a signed-in account. It
 * waits for the quota text to come from the server and for the purchase dialog, checks that the
 * dialog reports in-app purchase as unavailable, and taps its positive button. It then waits until
 * the subscription view is gone. Last, it asks the server's /user_grants list, expecting a single
 * grant still, so no purchase was recorded.
 */
package capture.app.inapppurchase;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import capture.app.R;
import capture.app.SignedInApp;
import capture.app.settings.SettingsActivity;
import capture.app.slideshow.Timeline;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The storage purchase job: the buy-more-storage screen shows the account's storage from the
 * server and asks the store for the server's products; with no store (Robolectric has none) it
 * says so, closes, and the account stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class StoragePurchaseJobTest {

    @Test
    public void withNoStoreBuyMoreStorageClosesAndTheAccountStaysUnpaid() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                    .putExtra(SettingsActivity.ARG_OPTION, SettingsActivity.OPTION_BUY_MORE_SPACE);
            // setup() takes the activity through create, start and resume, so its views exist
            // straight away.
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();

            TextView quota = settings.get().findViewById(R.id.current_subscription);
            // The quota view is polled until its text begins with the account's 5 GB figure from
            // the server.
            Timeline.await("the account's storage", () -> quota.getText().toString().startsWith("5 GB"));
            Timeline.await("the store's answer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog unavailable = ShadowDialog.getLatestDialog();
            assertEquals("In app purchase unavailable", ((TextView) unavailable.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // button1 is the dialog's positive button.
            unavailable.findViewById(android.R.id.button1).performClick();
            // The lookup returns null once the buy screen's layout is no longer shown.
            Timeline.await("the buy screen closed", () -> settings.get().findViewById(R.id.current_subscription) == null);

            try (InputStream grants = Timeline.onServer(app, "/user_grants").getInputStream()) {
                assertEquals(1, new JSONObject(new String(grants.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONObject("result").getJSONArray("grants").length());
            }
            // The activity is torn down inside the try, so it ends before the app is closed.
            settings.pause().stop().destroy();
        }
    }
}
