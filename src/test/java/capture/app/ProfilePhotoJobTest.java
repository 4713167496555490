/*
 * Checks the profile-photo flow end to end in Robolectric: a JPEG is registered in the test media
 * store, the Me tab's photo is tapped, the picked image comes back from the chooser, and the crop
 * screen's Done button sends it to the server. The second test opens the name dialog and then
 * recreates the activity. Both tests wait on UI and server conditions through Timeline.await. The
 * SignedInApp and Timeline resources are closed by try-with-resources when each test ends.
 */
package capture.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import capture.app.me.CropPhotoFragment;
import capture.app.me.SetNameDialogFragment;
import capture.app.slideshow.Timeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The profile photo job: on the Me tab the user picks a photo from the phone, crops it, and the
 * server then holds it as the account's profile picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMediaStore.Scanner.class)
public class ProfilePhotoJobTest {

    /**
     * Polls the server rather than the UI for the result, so it passes only once the upload has
     * finished and the server lists the file.
     */
    @Test
    public void aPickedAndCroppedPhotoBecomesTheProfilePictureOnTheServer() throws Exception {
        // Installs the test media store before anything is inserted, so the insert below and the
        // app's later read of the picked Uri both go to it.
        TestMediaStore.install();
        File photo = File.createTempFile("IMG_0001", ".jpg");
        Files.write(photo.toPath(), AlbumJobTest.jpeg(0x336699));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_0001.jpg");
        values.put(MediaStore.MediaColumns.DATA, photo.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The content Uri returned here is what the chooser result hands back as its data, so the
        // app reads the temp JPEG through the resolver rather than by file path.
        Uri picked = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // the user allowed photo access at sign-in: files go to the server only with it
        BackupJobTest.allowPhotoAccess();
        try (SignedInApp app = SignedInApp.start(); Timeline tabs = Timeline.open()) {
            Activity activity = tabs.tabs.get();
            activity.findViewById(R.id.tab_me).performClick();
            View screen = activity.getWindow().getDecorView();
            // Waits for any overlay to close and the photo view to be shown, since tapping earlier
            // could hit a screen that is still loading.
            Timeline.await("the profile photo on the Me tab", () -> StartApp.overlay(activity) == null && AlbumJobTest.shown(screen, R.id.profile_photo) != null);
            AlbumJobTest.shown(screen, R.id.profile_photo).performClick();

            // the user picks the photo in the gallery the chooser offers
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            // Answers the chooser request with RESULT_OK and the picked Uri, as a gallery would,
            // which is what opens the crop screen.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
            // The Done button is tapped only once the crop fragment is resumed, because its view
            // may not exist or respond before that.
            Timeline.await("the crop screen", () -> StartApp.overlay(activity) instanceof CropPhotoFragment && StartApp.overlay(activity).isResumed());
            StartApp.overlay(activity).requireView().findViewById(R.id.toolbar_button_done).performClick();

            // A "checksum" key in the files listing marks that the server holds at least one file
            // in the profile album.
            Timeline.await("the profile picture on the server", () -> profilePictures(app).contains("\"checksum\""));
        }
    }

    /**
     * Passes when the dialog is gone after the activity is recreated, whether it is dismissed or
     * simply not restored.
     */
    @Test
    public void theNameDialogClosesWhenTheScreenIsRebuilt() throws Exception {
        BackupJobTest.allowPhotoAccess();
        try (SignedInApp app = SignedInApp.start(); Timeline tabs = Timeline.open()) {
            tabs.tabs.get().findViewById(R.id.tab_me).performClick();
            View screen = tabs.tabs.get().getWindow().getDecorView();
            Timeline.await("the name on the Me tab", () -> StartApp.overlay(tabs.tabs.get()) == null && AlbumJobTest.shown(screen, R.id.me_username) != null);
            AlbumJobTest.shown(screen, R.id.me_username).performClick();
            Timeline.await("the name dialog", () -> nameDialog(tabs.tabs.get()) != null && nameDialog(tabs.tabs.get()).isResumed());

            // the phone is turned: the rebuilt dialog has lost what saves the name
            tabs.tabs.recreate();
            // nameDialog is looked up on tabs.tabs.get() again because recreate replaces the
            // activity instance.
            Timeline.await("the name dialog closed", () -> nameDialog(tabs.tabs.get()) == null);
        }
    }

    /**
     * Returns the first SetNameDialogFragment among the activity's fragments, or null when none is
     * attached, which is the closed state the test waits for.
     */
    private static Fragment nameDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SetNameDialogFragment) {
                return fragment;
            }
        }
        return null;
    }

    /** The files of the account's profile album on the server. */
    private static String profilePictures(SignedInApp app) {
        // The greedy leading .* makes the regex capture the value of the last "id" field in the
        // body, so {"id":"abc"} gives "abc"; if nothing matches, replaceAll returns the body
        // unchanged.
        try (InputStream album = Timeline.onServer(app, "/profile_album").getInputStream()) {
            String job = new String(album.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?s).*\"id\"\\s*:\\s*\"([^\"]+)\".*", "$1");
            try (InputStream files = Timeline.onServer(app, "/jobs/" + job + "/files").getInputStream()) {
                return new String(files.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any I/O or server failure becomes an AssertionError, so the method declares no
            // checked exception and can be called from an await condition.
            throw new AssertionError(e);
        }
    }
}
