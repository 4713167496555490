/*
 * Drives the app under Robolectric through album jobs against a test server, and checks the
 * results both in the shown views and in the server's HTTP answers. Each test starts a
 * SignedInApp, puts photos on the server, syncs the timeline and creates an album through the
 * albums service. It then opens screens and polls with StartApp.await until the expected views or
 * server state appear. The helpers walk shown view trees, read the state and object stores, and
 * query the server's job endpoints, parsing the JSON with Jackson; jpeg and sha1 give distinct
 * photo bytes and the checksums to compare them by.
 */
package capture.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.album.AlbumActivity;
import capture.app.selectmedia.SelectContentActivity;
import capture.app.slideshow.SlideshowFragment;
import capture.app.slideshow.Timeline;
import capture.app.widget.ImageWithOverlayHolder;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.State;
import capture.lib.util.async.AsyncResult;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

/**
 * The albums job: an album made with a photo the server holds gets a phone photo through Add photos
 * and the Phone Gallery, and is renamed, loved, commented on and shared through the album screens;
 * the server ends up holding all of it and the album shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMediaStore.Scanner.class)
public class AlbumJobTest {
    /**
     * The Robolectric application, used for granting permissions and reading the activities the
     * screens start.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void albumIsRenamedLovedCommentedAndSharedThroughTheServer() throws Exception {
        // The phone's photo is taken before the app starts, in a colour unlike the server's photo,
        // so the two files have distinct bytes and checksums.
        TestMediaStore.install();
        byte[] phone = jpeg(0x993366);
        BackupJobTest.takePhoto("IMG_0002.jpg", phone);
        try (SignedInApp app = SignedInApp.start()) {
            // The user allowed photo access at sign-in: files go into albums only with it.
            shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
            // Polled right after the grant so that the device service reads the new permissions
            // now.
            app.serviceProvider.getDeviceService().pollPermissions();
            byte[] jpeg = jpeg(0x336699);
            String photo = app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", jpeg, 1_700_000_000L);
            app.serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(false, 0);
            FileObject[] file = new FileObject[1];
            // A one-slot array carries the found file out of the lambda, which cannot assign a
            // local; the lambda returns false, and polling goes on, until the synced timeline
            // holds the server's photo.
            StartApp.await("the server's photo on the timeline", () -> (file[0] = timelineFile(app, photo)) != null);
            AlbumObject album = value(app.serviceProvider.getAlbumsService().createAlbum(List.of(file[0].id), true));

            ActivityController<AlbumActivity> screen = Robolectric.buildActivity(AlbumActivity.class,
                    new Intent(context, AlbumActivity.class).putExtra(AlbumActivity.ARG_ALBUM_ID, album.id)).setup();
            View root = screen.get().getWindow().getDecorView();
            // The love target appears only once the album and its photo are loaded, so the taps
            // below act on a ready screen.
            StartApp.await("the album with its photo", () -> shown(root, R.id.love_touch_target) != null);

            // the user adds the phone's photo through Add photos -> Phone Gallery: the gallery offers it alone
            shown(root, R.id.toolbar_button_overflow).performClick();
            Timeline.choose("album_details_overflow_add");
            Timeline.choose("add_from_library");
            // The gallery is started for a result; Robolectric only records that intent, so the
            // test starts the picker from it by hand.
            Intent gallery = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            SelectContentActivity picker = StartApp.started(SelectContentActivity.class, gallery).get();
            RecyclerView grid = picker.findViewById(R.id.gesture_recycler_view);
            // Matches only the grid's direct children whose holder is a photo cell, so any other
            // kind of row is never tapped.
            Predicate<View> cell = view -> view.getParent() == grid && grid.getChildViewHolder(view) instanceof ImageWithOverlayHolder;
            StartApp.await("the phone's photo in the gallery", () -> shown(grid, cell) != null);
            Timeline.tap(shown(grid, cell));
            View done = shown(picker.getWindow().getDecorView(), R.id.toolbar_button_end);
            // The end button is enabled only after a photo is picked, so a click before that would
            // do nothing.
            StartApp.await("the photo picked", done::isEnabled);
            done.performClick();
            assertTrue(picker.isFinishing());
            // Robolectric does not pass results between activities, so the picker's result code
            // and intent are delivered to the album screen by hand.
            shadowOf(screen.get()).receiveResult(gallery, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

            shown(root, R.id.album_details_name).performClick();
            AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) rename.findViewById(R.id.album_name)).setText("Holiday");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shown(root, R.id.love_touch_target).performClick();

            StartApp.await("the album on the server", () -> album(app, "Holiday") != null);
            // The share link needs the album's server id, so the share taps below wait for it.
            StartApp.await("the album's server id in the app", () -> hasRemoteId(app, album.id));
            String[] shared = new String[1];
            // The screen learns the server id after the object store, and a tap on share before it does
            // nothing: the user taps again.
            StartApp.await("the album's link shared", () -> {
                // Each poll reads the next activity the app started; a share chooser carries the
                // send intent as its EXTRA_INTENT, and the text found on an earlier poll is kept.
                Intent chooser = shadowOf(context).getNextStartedActivity();
                Intent send = chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                shared[0] = send == null ? shared[0] : send.getStringExtra(Intent.EXTRA_TEXT);
                // Share is tapped again only while no text has been seen, so each poll gives at
                // most one new tap.
                if (shared[0] == null) {
                    shown(root, R.id.toolbar_button_select_share).performClick();
                }
                return shared[0] != null;
            });
            // the link names the server's album: its uuid's 16 bytes in URL-safe base64
            UUID id = UUID.fromString(album(app, "Holiday").get("id").toString());
            // The 16 bytes are the most significant long and then the least, each big-endian;
            // unpadded URL-safe base64 of 16 bytes is 22 characters.
            ByteBuffer uuid = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
            // matches needs the whole text to fit, so the link must follow the album name and end
            // right after the encoded id; on failure the shared text is the message.
            assertTrue(shared[0], shared[0].matches("Holiday: https://[^/]+/a/" + Base64.getUrlEncoder().withoutPadding().encodeToString(uuid.array())));

            shown(root, R.id.comment_bar).performClick();
            StartApp.await("the comment box", () -> shown(root, R.id.add_comment) != null);
            ((EditText) shown(root, R.id.add_comment)).setText("Nice one");
            shown(root, R.id.send_button).performClick();

            StartApp.await("the comment and the love on the server", () -> {
                // since=0 asks for every change the album's job has, so both the comment and the
                // love are found whatever order they arrived in.
                String changes = ask(app, "jobs/" + album(app, "Holiday").get("id") + "/changes?since=0");
                return changes.contains("\"comment\":\"Nice one\"") && changes.contains("\"reaction\":\"love\"");
            });
            String albumFiles = "jobs/" + album(app, "Holiday").get("id") + "/files";
            String phoneSha1 = sha1(phone);
            // The server lists files by checksum, here the lower-case hex SHA-1 of the exact bytes
            // the phone took.
            StartApp.await("the phone's photo in the server's album", () -> ask(app, albumFiles).contains(phoneSha1));
            List<?> files = (List<?>) new ObjectMapper().readValue(ask(app, albumFiles), List.class);
            assertEquals(2, files.size());
            // The two checksums are compared as a set, since the order of the server's list is not
            // relied on.
            assertEquals(Set.of(sha1(jpeg), phoneSha1), Set.of(((Map<?, ?>) files.get(0)).get("checksum"), ((Map<?, ?>) files.get(1)).get("checksum")));
            StartApp.await("the name in the album and the comment drawn in its list", () -> text(root, "Holiday") && drawnComment(root, "Nice one"));
            // back pressed twice while the comments slide away closes the comments and not the slideshow under them
            screen.get().getOnBackPressedDispatcher().onBackPressed();
            screen.get().getOnBackPressedDispatcher().onBackPressed();
            StartApp.await("the comments closed", () -> shown(root, R.id.comments) == null);
            // After the comments have closed, a second of the main looper's clock runs out what is
            // still pending, and the slideshow must still be the overlay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(StartApp.overlay(screen.get()) instanceof SlideshowFragment);
            screen.pause().stop().destroy();

            // the app started again: its albums list shows the album's new name and its photo
            ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
            View home = tabs.get().getWindow().getDecorView();
            // Post-login screens are answered on every poll until no overlay is left and the
            // Albums tab is shown.
            StartApp.await("the Albums tab", () -> {
                app.answerPostLoginScreens(tabs.get());
                return StartApp.overlay(tabs.get()) == null && shown(home, R.id.tab_albums) != null;
            });
            shown(home, R.id.tab_albums).performClick();
            // Masking with 0xf0f0f0 drops alpha and each channel's low nibble: 0x336699 gives
            // 0x306090, so a decoded pixel of, say, 0x32679a still passes.
            StartApp.await("the album's name and photo in the albums list", () -> {
                ImageView cover = (ImageView) shown(home, R.id.album_details_cover_photo);
                // the photo's colour, give or take the JPEG's rounding
                return text(home, "Holiday") && cover != null && cover.getDrawable() instanceof BitmapDrawable
                        && (((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(1, 1) & 0xf0f0f0) == 0x306090;
            });
            tabs.pause().stop().destroy();
        }
    }

    /** The share overlay an album opens with closes once the user copies the album's link. */
    @Test
    public void copyingTheLinkFromTheShareOverlayClosesIt() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
            app.serviceProvider.getDeviceService().pollPermissions();
            String photo = app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", jpeg(0x336699), 1_700_000_000L);
            app.serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(false, 0);
            FileObject[] file = new FileObject[1];
            StartApp.await("the server's photo on the timeline", () -> (file[0] = timelineFile(app, photo)) != null);
            AlbumObject album = value(app.serviceProvider.getAlbumsService().createAlbum(List.of(file[0].id), true));
            // Awaited before the screen opens, so the album already has its server id when the
            // share overlay offers its link.
            StartApp.await("the album's server id in the app", () -> hasRemoteId(app, album.id));

            ActivityController<AlbumActivity> screen = Robolectric.buildActivity(AlbumActivity.class,
                    new Intent(context, AlbumActivity.class).putExtra(AlbumActivity.ARG_ALBUM_ID, album.id)
                            .putExtra(AlbumActivity.ARG_SHARE_PROMPT, true)).setup();
            View root = screen.get().getWindow().getDecorView();
            // Matches a share target row: a direct child of a RecyclerView whose shown text holds
            // the copy label.
            Predicate<View> copy = view -> view.getParent() instanceof RecyclerView && text(view, "Copy to clipboard");
            StartApp.await("the share overlay's targets", () -> shown(root, copy) != null);
            shown(root, copy).performClick();
            // No overlay left on the album screen means the share overlay has closed.
            StartApp.await("the share overlay closed", () -> StartApp.overlay(screen.get()) == null);
            screen.pause().stop().destroy();
        }
    }

    /**
     * The Albums tab opened with an album as its scroll target scrolls the list, sorted by recent
     * activity, until that album's row is in view.
     */
    @Test
    public void albumsTabScrolledToAnAlbumShowsItsRow() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            AlbumObject oldest = null;
            for (int i = 0; i < 12; i++) {
                // The albums are empty and named Trip 0 to Trip 11 so each has its own row.
                AlbumObject album = value(app.serviceProvider.getAlbumsService().createAlbum(List.of(), false, "Trip " + i));
                // Keeps the first album made, which has the earliest activity time of the twelve.
                oldest = oldest == null ? album : oldest;
                // each album a later activity time than the one before
                Thread.sleep(5);
            }
            // With sorting by recent activity the oldest album comes last, so twelve rows make the
            // list scroll to reach it.
            long target = oldest.id;
            ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class,
                    new Intent(context, TabsActivity.class).putExtra(TabsActivity.RESUMED_TAB, 2)
                            .putExtra(TabsActivity.TAB_SCROLL_TARGET_ID, target)).setup();
            View home = tabs.get().getWindow().getDecorView();
            StartApp.await("the oldest album's row in view in the albums list", () -> {
                app.answerPostLoginScreens(tabs.get());
                RecyclerView list = (RecyclerView) shown(home, R.id.album_list);
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    // The row counts only when it is wholly inside the list, top at or below zero
                    // and bottom within the height, not merely attached as a child.
                    if (list.getChildItemId(row) == target && row.getTop() >= 0 && row.getBottom() <= list.getHeight()) {
                        return true;
                    }
                }
                return false;
            });
            tabs.pause().stop().destroy();
        }
    }

    /**
     * Returns null while the timeline has no months or lacks the file, so an await on it keeps
     * polling.
     */
    private static FileObject timelineFile(SignedInApp app, String remoteId) {
        State state = app.serviceProvider.getStateStore().getState();
        if (state.timeline.allFilesByMonth != null) {
            for (FileObject file : state.timeline.allFilesByMonth) {
                if (file.getRemoteId() != null && remoteId.equals(file.getRemoteId().toString())) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the checked exceptions so it can be called inside an await lambda.
     */
    private static boolean hasRemoteId(SignedInApp app, long id) {
        try {
            return value(app.serviceProvider.getObjectStore().getObjectAsync(id)).hasRemoteId();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls until the async result is done, so getValue returns it without blocking the test
     * thread.
     */
    private static <T> T value(AsyncResult<T> result) throws Exception {
        StartApp.await("a result", result::isDone);
        return result.getValue();
    }

    /** The server's entry for the album of that name, from its job list. */
    private static Map<?, ?> album(SignedInApp app, String name) {
        try {
            for (Object job : new ObjectMapper().readValue(ask(app, "jobs"), List.class)) {
                if (name.equals(((Map<?, ?>) job).get("name"))) {
                    return (Map<?, ?>) job;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** What the server answers the account on its app host. */
    private static String ask(SignedInApp app, String path) {
        try {
            // A new connection per call, with a token issued for the account on each call and sent
            // as HTTP Basic credentials.
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + app.server.host() + "/st/4/" + path).openConnection();
            String credentials = "USER:" + app.server.issueToken(SignedInApp.USER);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            // HttpURLConnection's getInputStream throws on an error status, which becomes a
            // RuntimeException and fails the calling test.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The first view with that id that is shown. */
    static View shown(View view, int id) {
        // Depth-first, in child order, so the first match in the tree wins.
        return shown(view, candidate -> candidate.getId() == id);
    }

    /** The first shown view that matches. */
    public static View shown(View view, Predicate<View> match) {
        // A view that is not shown ends the search below it, so hidden subtrees are never matched.
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a shown text view holds the text. */
    private static boolean text(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        // Uses contains, so a view whose text includes the words, such as a title around the album
        // name, also matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (text(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the comment list has room and draws a row holding the text within it. */
    private static boolean drawnComment(View root, String text) {
        // Null or a non-group list makes the loop run zero times, so the answer is false until the
        // comments are shown.
        View list = shown(root, R.id.comments);
        for (int i = 0; list instanceof ViewGroup && i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            // A row counts only when it has laid out with height and its top lies inside the
            // list's height, so it is drawn within the visible list.
            if (row.getHeight() > 0 && row.getTop() < list.getHeight() && text(row, text)) {
                return true;
            }
        }
        return false;
    }

    private static String sha1(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            // Two lower-case hex digits per byte give the 40-character SHA-1 string the server
            // reports.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A small JPEG of one colour (colours make distinct files). */
    static byte[] jpeg(int rgb) throws Exception {
        // A 64 by 48 image filled with one colour; different colours give different JPEG bytes.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
