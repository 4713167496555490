/*
 * Drives the free-up-space flow end to end under Robolectric. A camera photo is backed up, then
 * the test goes from the Me tab to settings and then free up space, chooses the remove-all
 * category, and waits for the photo to be offered. The first system delete request is cancelled;
 * the second is allowed. CameraMediaStore, registered as the MediaStore provider, refuses direct
 * deletes and answers delete-request calls with a PendingIntent, recording the requested uris.
 * allow() then deletes the rows and files. askToRemove taps delete and waits for a request
 * different from the earlier one.
 */
package capture.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The free-up-space job: a phone photo that is backed up is offered for removal, and removed from
 * the phone once the user allows the system's delete request (a first request is cancelled, which
 * leaves it); the server keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMediaStore.Scanner.class)
public class FreeUpSpaceJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aBackedUpPhotoIsRemovedFromThePhoneAndKeptOnTheServer() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the app's media queries, deletes and calls
        // to CameraMediaStore.
        CameraMediaStore phone = Robolectric.setupContentProvider(CameraMediaStore.class, MediaStore.AUTHORITY);
        byte[] jpeg = AlbumJobTest.jpeg(0x884422);
        BackupJobTest.takePhoto("IMG_0001.jpg", jpeg);
        File photo = BackupJobTest.camera("IMG_0001.jpg");
        // Granted before the app starts; pollPermissions below lets the running app see the grant.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);

        try (SignedInApp signedIn = SignedInApp.start()) {
            signedIn.serviceProvider.getDeviceService().pollPermissions();
            signedIn.serviceProvider.getSettingsService().setMobileDataForPhotosEnabled(true);
            String auth = "?auth=" + signedIn.server.issueToken(SignedInApp.USER);
            String sha1 = BackupJobTest.sha1(jpeg);
            // Server files are matched by the photo's SHA-1, so the wait ends only once those
            // exact bytes are stored. The same check at the end shows the server kept them.
            StartApp.await("the photo backed up", () -> BackupJobTest.serverFiles(signedIn, auth).contains(sha1));

            // Me, its settings, and there free up space
            ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
            View home = tabs.get().getWindow().getDecorView();
            // Post-login screens are answered on each poll until no overlay remains and the Me tab
            // is shown.
            StartApp.await("the Me tab", () -> {
                signedIn.answerPostLoginScreens(tabs.get());
                return StartApp.overlay(tabs.get()) == null && AlbumJobTest.shown(home, R.id.tab_me) != null;
            });
            AlbumJobTest.shown(home, R.id.tab_me).performClick();
            StartApp.await("the settings button", () -> AlbumJobTest.shown(home, R.id.me_settings) != null);
            AlbumJobTest.shown(home, R.id.me_settings).performClick();
            // The settings button starts SettingsActivity by intent; StartApp.started builds it
            // from that intent so the test can drive it.
            ActivityController<SettingsActivity> settings = StartApp.started(SettingsActivity.class, shadowOf(app).getNextStartedActivity());
            View screen = settings.get().getWindow().getDecorView();
            settings.get().findViewById(R.id.settings_free_up_space).performClick();

            // Each poll selects the category by its row text if it is shown, then taps continue
            // once both exist. The wait ends when the candidate grid holds exactly one item, the
            // single photo.
            StartApp.await("the photo offered for removal", () -> {
                ListView categories = (ListView) AlbumJobTest.shown(screen, R.id.category_list);
                boolean chosen = false;
                for (int i = 0; categories != null && i < categories.getChildCount(); i++) {
                    View row = categories.getChildAt(i);
                    if (((TextView) row.findViewById(R.id.info_text)).getText().toString().equals("Remove all photos and videos")) {
                        // performItemClick returns true only when a click listener handled the
                        // row, so continue is tapped only after the category was really chosen.
                        chosen = categories.performItemClick(row, i, categories.getItemIdAtPosition(i));
                    }
                }
                View next = AlbumJobTest.shown(screen, R.id.continue_to_selection);
                if (chosen && next != null) {
                    next.performClick();
                }
                RecyclerView offered = (RecyclerView) AlbumJobTest.shown(screen, R.id.candidate_grid);
                return offered != null && offered.getAdapter().getItemCount() == 1;
            });
            // With null as the earlier request, any intent-sender request ends the wait.
            ShadowActivity.IntentSenderRequest cancelled = askToRemove(screen, settings.get(), null);
            // A cancelled result must end in the error overlay with the camera file still present.
            shadowOf(settings.get()).callOnActivityResult(cancelled.requestCode, Activity.RESULT_CANCELED, null);
            StartApp.await("the removal failed", () -> AlbumJobTest.shown(screen, R.id.error_overlay) != null);
            assertTrue(photo.exists());

            AlbumJobTest.shown(screen, R.id.error_overlay_return_button).performClick();
            StartApp.await("the photo offered again", () -> {
                RecyclerView offered = (RecyclerView) AlbumJobTest.shown(screen, R.id.candidate_grid);
                return offered != null && offered.getAdapter().getItemCount() == 1;
            });
            // Passing the cancelled request makes the wait ignore it until this tap starts a new
            // one.
            ShadowActivity.IntentSenderRequest allowed = askToRemove(screen, settings.get(), cancelled);
            // The deletion is done before RESULT_OK is delivered, so the rows and file are already
            // gone when the app handles the result.
            phone.allow();
            shadowOf(settings.get()).callOnActivityResult(allowed.requestCode, Activity.RESULT_OK, null);
            StartApp.await("the space freed", () -> AlbumJobTest.shown(screen, R.id.success_overlay) != null);

            assertFalse(photo.exists());
            // Zero rows shows that allow removed the image's row, not just its file.
            assertEquals(0, phone.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
            assertTrue(BackupJobTest.serverFiles(signedIn, auth).contains(sha1));
            settings.pause().stop().destroy();
            tabs.pause().stop().destroy();
        }
    }

    /** Taps delete on the selection and waits for the system's delete request that it starts. */
    private static ShadowActivity.IntentSenderRequest askToRemove(View screen, Activity settings,
            ShadowActivity.IntentSenderRequest earlier) throws InterruptedException {
        AlbumJobTest.shown(screen, R.id.toolbar_button_delete).performClick();
        StartApp.await("the system's delete request", () -> {
            ShadowActivity.IntentSenderRequest request = shadowOf(settings).getLastIntentSenderRequest();
            // Compared by identity, because getLastIntentSenderRequest keeps returning the last
            // request. Without this, the cancelled first request would end the second wait at
            // once.
            return request != null && request != earlier;
        });
        return shadowOf(settings).getLastIntentSenderRequest();
    }

    /**
     * Test support: the media store as Android 11 and later keep it for another app's media (the
     * camera's photos): the app may not delete them itself but asks the user with the system's
     * delete request, and the system deletes them (rows and files) when the user allows it.
     */
    public static class CameraMediaStore extends TestMediaStore {
        /**
         * Uris of the latest delete request; each request replaces them, and allow reads them.
         */
        private final List<Uri> requested = new ArrayList<>();

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Every direct delete throws, carrying an Allow action with a PendingIntent; rows and
            // files are removed only in allow.
            PendingIntent request = request();
            throw new RecoverableSecurityException(new SecurityException(uri + " is the camera's"), "Allow Capture to delete this photo?",
                    new RemoteAction(Icon.createWithData(new byte[0], 0, 0), "Allow", "Allow", request));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Calls other than the delete request go on to TestMediaStore unchanged.
            if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) {
                return super.call(method, arg, extras);
            }
            // The app's delete request carries its uris as ClipData in the extras.
            ClipData uris = extras.getParcelable("clip_data", ClipData.class);
            requested.clear();
            for (int i = 0; i < uris.getItemCount(); i++) {
                requested.add(uris.getItemAt(i).getUri());
            }
            Bundle result = new Bundle();
            // The app launches the returned PendingIntent as an intent-sender request, which the
            // activity shadow records for askToRemove.
            result.putParcelable(MediaStore.EXTRA_RESULT, request());
            return result;
        }

        /** The user allows the last delete request: the system deletes its media. */
        void allow() {
            for (Uri uri : requested) {
                // The file path is read from the DATA column while the row still exists, because
                // the path cannot be looked up once super.delete removes the row.
                try (Cursor row = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    if (row.moveToFirst()) {
                        new File(row.getString(0)).delete();
                    }
                }
                // Calls TestMediaStore's delete directly, bypassing this class's throwing
                // override.
                super.delete(uri, null, null);
            }
        }

        private PendingIntent request() {
            // Android 12 and later require a mutability flag on a PendingIntent; every call builds
            // the same request code and action.
            return PendingIntent.getActivity(getContext(), 0, new Intent("android.provider.action.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE);
        }
    }
}
