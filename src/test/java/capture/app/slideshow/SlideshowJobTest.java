/*
 * Tests slideshow behaviour on a signed-in app whose stub server holds the files each test puts
 * there. Each test wraps SignedInApp and Timeline in try-with-resources, opens a file's slideshow
 * from the timeline, and finds its page by content description ending in the file's local id.
 * Photo and video tests wait for the image or the player's media item and compare them with what
 * the server holds. The album test drives the overflow menu and share dialog twice in quick
 * succession with runLooper, which runs the main looper without moving its clock, and then polls
 * the server through holds. The pinch test builds raw multi-touch events with pinch and send.
 */
package capture.app.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.SignedInApp;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.services.AlbumsService;
import capture.lib.util.async.AsyncResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The slideshow and video job: a synced photo opened from the timeline shows its image from the
 * server's media hosts, and a synced video is handed to the media3 player from the server; the
 * share dialog open while the screen is rebuilt closes, and a photo added to two albums one right
 * after the other is in both.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowJobTest {

    @Test
    public void openingASyncedPhotoShowsItsImageFromTheServer() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // A 120×90 JPEG, so the image shown should keep a 4:3 shape.
            app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", Timeline.jpeg(120, 90), 1_700_000_000L);
            try (Timeline timeline = Timeline.open("IMG_0001.jpg")) {
                FileObject file = timeline.file("IMG_0001.jpg");

                SlideshowFragment slideshow = timeline.openSlideshow("IMG_0001.jpg");

                // The page is found by its content description, which ends in the file's local id.
                ImageView page = (ImageView) Timeline.described(slideshow.requireView(), "slideshow_media_image_" + file.id);
                // The width check keeps waiting while the drawable is still a tiny bitmap rather
                // than the decoded photo.
                Timeline.await("the photo's image on its slideshow page", () -> page.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() > 10);
                Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
                // Cross-multiplying checks the 4:3 ratio without division; a 60×45 bitmap gives
                // 120×45 = 5400 and 90×60 = 5400.
                assertEquals(120 * shown.getHeight(), 90 * shown.getWidth());
            }
        }
    }

    @Test
    public void theShareDialogClosesWhenTheScreenIsRebuilt() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", Timeline.jpeg(120, 90), 1_700_000_000L);
            try (Timeline timeline = Timeline.open("IMG_0001.jpg")) {
                SlideshowFragment slideshow = timeline.openSlideshow("IMG_0001.jpg");
                slideshow.requireView().findViewById(R.id.slideshow_button_share).performClick();
                // Looked up again on every call, because recreate() puts a new activity and
                // fragment manager behind timeline.tabs.
                Supplier<Fragment> dialog = () -> timeline.tabs.get().getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT");
                Timeline.await("the share dialog", () -> dialog.get() != null && dialog.get().isResumed());

                // the phone is turned: the rebuilt dialog has lost its caller's result
                timeline.tabs.recreate();
                // After the rebuild the dialog must be removed, not merely hidden, so the lookup
                // returns null.
                Timeline.await("the share dialog closed", () -> dialog.get() == null);
            }
        }
    }

    @Test
    public void aPhotoAddedToTwoAlbumsOneRightAfterTheOtherIsInBoth() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // Two photos with 100 seconds between their times; the slideshow below opens the
            // second one.
            app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", Timeline.jpeg(120, 90), 1_700_000_000L);
            app.server.putPhoto(SignedInApp.USER, "IMG_0002.jpg", Timeline.jpeg(90, 120), 1_700_000_100L);
            // the user allowed photo access at sign-in: files go into albums only with it
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
            // Makes the app read the granted permissions now instead of waiting for its own poll.
            app.serviceProvider.getDeviceService().pollPermissions();
            try (Timeline timeline = Timeline.open("IMG_0002.jpg")) {
                AlbumsService albums = app.serviceProvider.getAlbumsService();
                // Both albums start with the first photo; the test then adds the second photo to
                // each through the slideshow.
                AsyncResult<AlbumObject> beach = albums.createAlbum(List.of(timeline.file("IMG_0001.jpg").id), true);
                AsyncResult<AlbumObject> hills = albums.createAlbum(List.of(timeline.file("IMG_0001.jpg").id), true);
                Timeline.await("the albums", () -> beach.isDone() && hills.isDone());
                // These local ids are also the row ids in the share dialog's list, used below with
                // findViewHolderForItemId.
                List<Long> ids = List.of(beach.getValue().id, hills.getValue().id);
                albums.setTitle(ids.get(0), "Beach");
                albums.setTitle(ids.get(1), "Hills");
                SlideshowFragment slideshow = timeline.openSlideshow("IMG_0002.jpg");

                // The second add comes before the first one's undo bar shows (the looper runs, its
                // clock stands still), and the bar of the first goes without being tapped.
                for (long album : ids) {
                    // Opens the overflow menu; its add to album item is then found in the latest
                    // dialog's window by description.
                    slideshow.requireView().findViewById(R.id.slideshow_button_overflow).performClick();
                    Supplier<View> item = () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing() ? null
                            : Timeline.described(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "overflow_info_add_to_album");
                    // runLooper, not a wait that moves the clock, so the first album's undo bar
                    // never times out or shows before the second add starts.
                    runLooper(() -> item.get() != null);
                    item.get().performClick();
                    Supplier<Fragment> dialog = () -> timeline.tabs.get().getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT");
                    // Null until the dialog is resumed and its list has bound the row for this
                    // album's id.
                    Supplier<RecyclerView.ViewHolder> row = () -> dialog.get() == null || !dialog.get().isResumed() ? null
                            : ((RecyclerView) dialog.get().requireView().findViewById(R.id.share_target_list)).findViewHolderForItemId(album);
                    runLooper(() -> row.get() != null);
                    row.get().itemView.performClick();
                    // Each round ends only when the share dialog is gone and the slideshow is back
                    // in front, so the next overflow click reaches it.
                    runLooper(() -> dialog.get() == null && slideshow.isResumed());
                }
                // The server is polled because uploads run in the background; each album must list
                // the second photo's name.
                Timeline.await("the photo in both albums on the server", () -> holds(app, ids.get(0), "IMG_0002.jpg") && holds(app, ids.get(1), "IMG_0002.jpg"));
            }
        }
    }

    /** Runs the main looper, its clock standing still, while the app's background threads work, until done. */
    private static void runLooper(BooleanSupplier done) throws InterruptedException {
        // Measured on the wall clock, since the looper's clock never advances here.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle() runs only tasks due at the current looper time, so delayed posts stay
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post results before the next check.
            Thread.sleep(20);
        }
    }

    /** Whether the server's album holds a file of that name. */
    private static boolean holds(SignedInApp app, long album, String name) {
        try {
            // The remote id is null until the album has been created on the server, and then false
            // keeps the caller polling.
            Object id = app.serviceProvider.getObjectStore().getObjectAsync(album).getValue().getRemoteId();
            if (id == null) {
                return false;
            }
            try (InputStream files = Timeline.onServer(app, "/jobs/" + id + "/files").getInputStream()) {
                // A plain text search on the JSON reply for a path field equal to the file name.
                return new String(files.readAllBytes(), StandardCharsets.UTF_8).contains("\"path\":\"" + name + "\"");
            }
        } catch (Exception e) {
            // Any failure fails the test at once rather than reading as not yet done.
            throw new AssertionError(e);
        }
    }

    @Test
    public void openingASyncedVideoGivesThePlayerItsUrlOnTheServer() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // putPhoto returns the server's id for the file, which the player's URL must end with.
            String uuid = app.server.putPhoto(SignedInApp.USER, "VID_0001.mp4", new byte[2048], 1_700_000_000L);
            try (Timeline timeline = Timeline.open("VID_0001.mp4")) {
                FileObject file = timeline.file("VID_0001.mp4");

                SlideshowFragment slideshow = timeline.openSlideshow("VID_0001.mp4");

                PlayerView video = Timeline.described(slideshow.requireView(), "slideshow_media_video_" + file.id).findViewById(R.id.video_view);
                Timeline.await("the video in the player", () -> video.getPlayer() != null && video.getPlayer().getCurrentMediaItem() != null);
                Uri played = video.getPlayer().getCurrentMediaItem().localConfiguration.uri;
                // The player streams from the stub server itself: same host, path ending in
                // /files_by_id/ and that id.
                assertEquals(app.server.host(), played.getAuthority());
                assertTrue(played.getPath(), played.getPath().endsWith("/files_by_id/" + uuid));
            }
        }
    }

    /**
     * Two fingers put on the video's page, spread apart and lifted make a pinch, not a tap: the
     * slideshow's controls stay shown.
     */
    @Test
    public void aPinchOnAVideoLeavesTheControlsShown() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.server.putPhoto(SignedInApp.USER, "VID_0001.mp4", new byte[2048], 1_700_000_000L);
            try (Timeline timeline = Timeline.open("VID_0001.mp4")) {
                FileObject file = timeline.file("VID_0001.mp4");

                SlideshowFragment slideshow = timeline.openSlideshow("VID_0001.mp4");

                View page = Timeline.described(slideshow.requireView(), "slideshow_media_video_" + file.id);
                View up = slideshow.requireView().findViewById(R.id.slideshow_button_up);
                // The controls must be visible before the pinch, or the final check would prove
                // nothing.
                Timeline.await("the slideshow's controls", up::isShown);
                pinch(page);
                // A second of looper time lets any delayed hiding of the controls run before the
                // check.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertTrue(up.isShown());
            }
        }
    }

    /** Two fingers put down on the view, moved apart and lifted one after the other. */
    private static void pinch(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Fingers start 50 pixels either side of the centre and move to 150, spreading 100 pixels
        // apart to 300.
        float[][] fingers = {{x - 50, y}, {x + 50, y}, {x - 150, y}, {x + 150, y}};
        send(view, down, MotionEvent.ACTION_DOWN, 1, fingers[0]);
        // The pointer index shifted into the action says the second pointer, index 1, is the one
        // going down.
        send(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fingers[0], fingers[1]);
        send(view, down, MotionEvent.ACTION_MOVE, 2, fingers[2], fingers[3]);
        // The pointer-up event still carries both fingers, and the index in the action marks the
        // second as leaving.
        send(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fingers[2], fingers[3]);
        // Only the first finger remains for the final up, at its spread position.
        send(view, down, MotionEvent.ACTION_UP, 1, fingers[2]);
    }

    /**
     * Builds one finger event with count pointers, ids 0 upwards, at the positions given in at;
     * every event of a gesture shares downTime.
     */
    private static void send(View view, long downTime, int action, int count, float[]... at) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state zero, precision 1, and device, edge flags, source and flags all
        // zero.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to MotionEvent's pool once dispatch has returned.
        event.recycle();
    }
}
