/*
 * Tests the first start of the app end to end, with a stub server on port 443 standing in for the
 * real backend. Before each test the server gets one generated JPEG and StartApp.launch starts the
 * tabs screen against it; after each test both are torn down. signInInBrowser taps continue on
 * onboarding, catches the browser intent and fetches the sign-in page itself, and deliver routes
 * the redirect URL back the way Android would. The success test then repeatedly answers permission
 * requests and post-login screens with answerAsUser until the synced photo is on the timeline; the
 * failure test alters the code and expects an error dialog and onboarding again.
 */
package capture.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.onboarding.OnboardingFragment;
import capture.app.photos.PhotosAdapter;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.derived.FileGrouping;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/**
 * The start job: the app starts as Android starts it, signs in through the replacement server and
 * shows the photos synced from it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    private static final String PHOTO = "IMG_0001.jpg";

    /** The button a user taps on each post-login screen, by the screen's tag. */
    private static final Map<String, Integer> NEXT = Map.of(
            TabsActivity.FRAGMENT_TAG_POSTLOGIN_PHOTO_ACCESS, R.id.allow_access,
            TabsActivity.FRAGMENT_TAG_POSTLOGIN_NOTIFICATIONS_PERMISSION, R.id.allow_access,
            TabsActivity.FRAGMENT_TAG_POSTLOGIN_NETWORK_CONNECTION, R.id.use_wifi,
            TabsActivity.FRAGMENT_TAG_POSTLOGIN_TUTORIAL_OVERLAY, R.id.postlogin_skip_button);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Identity-based so each permission request and each fragment instance is answered once, even
     * if another instance would compare equal.
     */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private StubServer server;
    private ActivityController<? extends Activity> tabs;

    @Before
    public void start() throws Exception {
        // A real 64×48 JPEG is encoded so the app has image bytes it can decode, not empty data.
        server = StubServer.start(443);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        server.putPhoto("user", PHOTO, jpeg.toByteArray(), 1_700_000_000L);
        // tabs may later be replaced by deliver, so every helper reads the current controller
        // through this field.
        tabs = StartApp.launch(server.host());
    }

    @After
    public void stop() {
        // TabsActivity finishes a new instance of itself while an older one is not destroyed
        if (tabs != null && !tabs.get().isDestroyed()) {
            // Skipped when already destroyed, because destroying a controller twice would fail in
            // teardown.
            tabs.destroy();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void signsInThroughTheServerAndShowsTheSyncedPhotos() throws Exception {
        // The redirect target carries the server's code back into the app.
        deliver(signInInBrowser());

        StartApp.await("the synced photo on the photos timeline, past the post-login screens", () -> {
            // Answering inside the poll lets each permission dialog and post-login screen be
            // handled as it appears, in whatever order the app shows them; the test ends when no
            // overlay is left and the photo is listed.
            answerAsUser();
            return StartApp.overlay(tabs.get()) == null && timelineHolds(PHOTO);
        });
    }

    @Test
    public void refusedSignInShowsAnErrorAndGoesBackToOnboarding() throws Exception {
        // Only the code query value is changed, so the rest of the redirect still reaches the app
        // unchanged.
        deliver(signInInBrowser().replaceFirst("code=[^&]*", "code=refused"));

        StartApp.await("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // Only the start of the message is fixed, so any text after the error code may vary.
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Error code: 2005."));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the error dialog must lead back to onboarding, and the settings must not be
        // logged in.
        StartApp.await("onboarding again", () -> StartApp.overlay(tabs.get()) instanceof OnboardingFragment);
        assertFalse(App.getServiceProvider(app).getStateStore().getState().settings.isLoggedIn());
    }

    /**
     * Taps continue on onboarding, then does what the browser that the app opens does: loads the
     * sign-in page, which signs in and redirects; returns the redirect's target.
     */
    private String signInInBrowser() throws Exception {
        // Waits for resumed as well, since a click on a fragment not yet resumed may not be
        // handled.
        StartApp.await("onboarding", () -> StartApp.overlay(tabs.get()) instanceof OnboardingFragment
                && StartApp.overlay(tabs.get()).isResumed());
        StartApp.overlay(tabs.get()).requireView().findViewById(R.id.tap_to_continue_telenor).performClick();

        Intent[] browser = new Intent[1];
        StartApp.await("the sign-in page to be opened", () -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            // Other started intents are taken off the queue and dropped; only an https view intent
            // counts as the browser.
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction()) && "https".equals(started.getData().getScheme())) {
                browser[0] = started;
            }
            return browser[0] != null;
        });
        // The tabs screen goes to the background as it would behind a browser, which also lets
        // deliver restart it.
        tabs.pause().stop();
        HttpsURLConnection page = (HttpsURLConnection) new URL(browser[0].getDataString()).openConnection();
        // Redirects are not followed so the 302 and its Location header can be read directly.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    /**
     * Opens the URL as Android does when the browser goes to it: the activity whose intent filter
     * takes it starts; one that forwards it hands it on to TabsActivity, which comes back to the
     * front with it as a new intent, or is replaced by a new instance, as its launch mode and the
     * flags say.
     */
    private void deliver(String url) throws Exception {
        // BROWSABLE and the app's own package restrict resolution to the app's activities that
        // accept links from a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity of the app takes " + url, target);
        intent.setClassName(app, target.activityInfo.name);
        ActivityController<? extends Activity> forwarder = null;
        // When the link lands on another activity, that one runs first and its next started intent
        // must target TabsActivity.
        if (!TabsActivity.class.getName().equals(target.activityInfo.name)) {
            forwarder = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup();
            intent = shadowOf(forwarder.get()).getNextStartedActivity();
            assertEquals(TabsActivity.class.getName(), intent.getComponent().getClassName());
            // The forwarder pauses before the tabs resume and stops only afterwards, in the order
            // Android uses when switching activities.
            forwarder.pause();
        }
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, TabsActivity.class), 0);
        // Any launch mode other than standard, or a SINGLE_TOP flag, means the existing tabs
        // screen receives the intent instead of a new instance.
        if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            // restart() works because signInInBrowser left this activity stopped.
            tabs.restart().newIntent(intent).resume();
        } else {
            // In the standard case the old instance is destroyed first and a fresh one built with
            // the intent, and the field then points to it.
            tabs.destroy();
            tabs = Robolectric.buildActivity(TabsActivity.class, intent).setup();
        }
        if (forwarder != null) {
            forwarder.stop().destroy();
        }
    }

    /** Allows what the system asks, and taps on through each post-login screen, once each. */
    private void answerAsUser() {
        Activity activity = tabs.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // add returns false for a request already answered, so the same request is not granted
        // twice across polls.
        if (request != null && answered.add(request)) {
            // the system's permission dialog answers: allowed
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // An all-zero results array means every permission granted, because
            // PackageManager.PERMISSION_GRANTED is zero.
            Intent result = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
            // Delivers the result under the prefix Activity uses for permission requests, so the
            // activity handles it as a permission result.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                    Activity.RESULT_OK, result);
        }
        Fragment screen = StartApp.overlay(activity);
        // The fragment must be resumed and listed in NEXT, and each instance is tapped only once,
        // so a screen still fading out is not tapped again.
        if (screen != null && screen.isResumed() && NEXT.containsKey(screen.getTag()) && answered.add(screen)) {
            screen.requireView().findViewById(NEXT.get(screen.getTag())).performClick();
        }
    }

    private boolean timelineHolds(String name) {
        View mosaic = tabs.get().findViewById(R.id.photos_mosaic);
        // isShown is false while the mosaic or any parent is hidden, so a timeline behind an
        // overlay does not count.
        if (mosaic == null || !mosaic.isShown()) {
            return false;
        }
        FileGrouping.Grouping files = ((PhotosAdapter) ((RecyclerView) mosaic).getAdapter()).getGrouping();
        // The grouping is null until the adapter has data; the loop then looks for the file by
        // name.
        if (files != null) {
            for (FileObject file : files) {
                if (name.equals(file.name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
