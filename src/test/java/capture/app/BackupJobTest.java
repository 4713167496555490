/*
 * Runs the backup scenarios end to end under Robolectric. Each test first writes files into
 * DCIM/Camera and inserts matching media store rows with takePhoto, then grants media access with
 * allowPhotoAccess, and only then starts a signed-in app against the test server. The tests wait
 * through StartApp.await until the object store marks the phone's assets deduplicated. They then
 * poll the server's file listing, which serverFiles fetches in two HTTPS requests, for the
 * lowercase SHA-1 hex strings that sha1 computes. takePhoto, camera, allowPhotoAccess, serverFiles
 * and sha1 are package-visible statics, so other job tests in the package can call them.
 */
package capture.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.settings.SettingsActivity;
import capture.app.slideshow.Timeline;
import capture.app.upload.SecretUploaderActivity;
import capture.app.upload.UploadsActivity;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.derived.RemoteVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The backup job: a photo in the phone's media store is found by the app's asset detection and
 * uploaded by its upsync to the server, which then holds it; photos shared into the app are
 * uploaded too, and the settings list the phone's folders that the backup takes photos from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMediaStore.Scanner.class)
public class BackupJobTest {
    /**
     * The Robolectric application, whose shadow queues the intents of activities the app starts;
     * the tests take them from that queue to check or build the next screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installMediaStore() {
        // Runs before every test, so the content resolver inserts in takePhoto reach
        // TestMediaStore, which works alongside the Scanner shadow named in @Config.
        TestMediaStore.install();
    }

    /**
     * Three photos and a video already on the phone wait for Wi-Fi; the user opens the Photos tab,
     * then lets them upload over mobile data, and the server holds all four; the uploads screen,
     * opened from the timeline's upload card, counts them and names the connection.
     */
    @Test
    public void thePhonesPhotosAndVideoAreBackedUpToTheServer() throws Exception {
        // Four different byte arrays, so each has its own SHA-1 that the server listing can be
        // searched for; the video's bytes are only hashed and uploaded, never decoded.
        byte[][] files = {AlbumJobTest.jpeg(0x336699), AlbumJobTest.jpeg(0x993366), AlbumJobTest.jpeg(0x669933), "a video".getBytes(StandardCharsets.UTF_8)};
        String[] names = {"IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg", "VID_0001.mp4"};
        String[] sha1s = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // awaitReadyForUpload later looks up asset ids 1 to 4, so it relies on these four
            // inserts being the media store's first rows, numbered in this order.
            takePhoto(names[i], files[i]);
            sha1s[i] = sha1(files[i]);
        }
        // Granted after the files exist, so the app's first scan after sign-in already finds all
        // four.
        allowPhotoAccess();

        // The try block closes the signed-in app when the test ends, including when an await
        // fails.
        try (SignedInApp signedIn = SignedInApp.start()) {
            // the user turns the uploads screen on in the secret settings' remote variables, which
            // override it through the app's remote variables service
            signedIn.serviceProvider.getRemoteVariablesService().overrideVariable(RemoteVariable.UPLOADS_VIEW, true);
            // Runs before the tabs open and before mobile data is allowed, so all four assets are
            // checksummed but none has been uploaded yet.
            awaitReadyForUpload(signedIn, files.length);
            // setup() takes the activity through create, start and resume.
            ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
            // Each poll answers any post-login screen that appeared, and the wait ends only when
            // no overlay covers the tabs and the mosaic is on screen.
            StartApp.await("the photos tab", () -> {
                signedIn.answerPostLoginScreens(tabs.get());
                return StartApp.overlay(tabs.get()) == null && tabs.get().findViewById(R.id.photos_mosaic).isShown();
            });
            // Robolectric's phone is on mobile data; the user lets photos and videos upload over it
            signedIn.serviceProvider.getSettingsService().setMobileDataEnabled(true);
            // The token goes into the query string and is reused by both requests that serverFiles
            // makes.
            String auth = "?auth=" + signedIn.server.issueToken(SignedInApp.USER);
            // Every poll fetches the listing again; a file counts as held only when both its
            // digest and its display name occur somewhere in the raw response text, which is never
            // parsed.
            StartApp.await("the server to hold the phone's files", () -> {
                String held = serverFiles(signedIn, auth);
                for (int i = 0; i < files.length; i++) {
                    if (!held.contains(sha1s[i]) || !held.contains(names[i])) {
                        return false;
                    }
                }
                return true;
            });
            // the user taps the timeline's upload card: it starts the uploads screen, which counts
            // the four uploaded and names the phone's connection
            RecyclerView mosaic = tabs.get().findViewById(R.id.photos_mosaic);
            // Adapter position 2 is taken as the upload card; the wait also needs the UPLOADS_VIEW
            // override to have reached the state store and the card's header to be shown.
            StartApp.await("the upload card", () -> signedIn.serviceProvider.getStateStore().getState().settings.getVariableAsBoolean(RemoteVariable.UPLOADS_VIEW)
                    && mosaic.findViewHolderForAdapterPosition(2) != null
                    && AlbumJobTest.shown(mosaic.findViewHolderForAdapterPosition(2).itemView, R.id.header) != null);
            // The click only queues an intent; StartApp.started builds UploadsActivity from it so
            // its views can be read.
            mosaic.findViewHolderForAdapterPosition(2).itemView.performClick();
            View uploads = StartApp.started(UploadsActivity.class, shadowOf(app).getNextStartedActivity()).get().getWindow().getDecorView();
            // The count "4" equals files.length, and the connection label must be shown and not
            // empty.
            StartApp.await("the uploads screen's count and connection", () -> text(uploads, R.id.numOfUploads).equals("4")
                    && AlbumJobTest.shown(uploads, R.id.connection) != null && !text(uploads, R.id.connection).isEmpty());
            // The first tabs activity is torn down before the deep link opens another
            // TabsActivity.
            tabs.pause().stop().destroy();

            // the upload status screen, from capture-app://uploader as the browser opens it, shows
            // its conditions
            ActivityController<TabsActivity> linked = DeepLinkJobTest.open("capture-app://uploader");
            // A one-element array lets the lambda store its result; since getNextStartedActivity
            // removes each intent it returns, a match found on one poll is kept for the polls that
            // follow.
            Intent[] status = {null};
            StartApp.await("the upload status screen", () -> {
                signedIn.answerPostLoginScreens(linked.get());
                Intent next = shadowOf(app).getNextStartedActivity();
                // Intents for other activities are dropped, and a null intent leaves the earlier
                // match in place.
                status[0] = next != null && next.getComponent().getClassName().equals(SecretUploaderActivity.class.getName()) ? next : status[0];
                return status[0] != null;
            });
            // Robolectric does not launch started activities itself, so the uploader is built by
            // hand from the captured intent.
            Activity uploader = Robolectric.buildActivity(SecretUploaderActivity.class, status[0]).setup().get();
            // The toggle expands the conditions; the wait needs the logged_in view to be both
            // shown and selected.
            uploader.findViewById(R.id.expansion_toggle).performClick();
            StartApp.await("the upload conditions", () -> uploader.findViewById(R.id.logged_in).isShown() && uploader.findViewById(R.id.logged_in).isSelected());
        }
    }

    /**
     * The photo is edited in place after the app checksummed it and before its upload: the server
     * refuses the upload's checksum, and the app checksums the photo again and uploads the edit.
     */
    @Test
    public void aPhotoEditedBeforeItsUploadIsUploadedAsEdited() throws Exception {
        // A 64×48 image from jpeg(), in which one pixel is set.
        byte[] jpeg = jpeg();
        takePhoto("IMG_0002.jpg", jpeg);
        allowPhotoAccess();

        try (SignedInApp signedIn = SignedInApp.start()) {
            // checksummed and deduplicated, the upload waits for Wi-Fi or the user's leave to use mobile data
            awaitReadyForUpload(signedIn, 1);
            // XOR with 0x55 always changes the byte, so the digest changes while the file keeps
            // its length.
            jpeg[jpeg.length / 2] ^= 0x55;
            // Only the bytes on disk change; the media store row, including its SIZE, is left as
            // it was.
            Files.write(camera("IMG_0002.jpg").toPath(), jpeg);
            // Uploads are allowed only now, after the checksum of the unedited bytes, so the
            // upload starts from a stale checksum.
            signedIn.serviceProvider.getSettingsService().setMobileDataForPhotosEnabled(true);

            String auth = "?auth=" + signedIn.server.issueToken(SignedInApp.USER);
            // Only the edited digest is awaited; the test never checks the server for the unedited
            // one.
            String edited = sha1(jpeg);
            StartApp.await("the server to hold the edited photo", () -> serverFiles(signedIn, auth).contains(edited));
        }
    }

    /**
     * Another app shares two photos with the app, through the manifest's share target, while the
     * automatic backup is off: the server receives both.
     */
    @Test
    public void photosSharedIntoTheAppAreBackedUp() throws Exception {
        byte[] first = AlbumJobTest.jpeg(0x336699);
        byte[] second = AlbumJobTest.jpeg(0x993366);
        // takePhoto returns the content URIs created by the inserts; they go into an ArrayList
        // because putParcelableArrayListExtra takes one.
        ArrayList<Uri> photos = new ArrayList<>(List.of(takePhoto("IMG_0003.jpg", first), takePhoto("IMG_0004.jpg", second)));
        allowPhotoAccess();

        try (SignedInApp signedIn = SignedInApp.start()) {
            // With automatic backup off, the share is the only thing left that can start these
            // uploads.
            signedIn.serviceProvider.getSettingsService().setAutoUploadEnabled(false);
            signedIn.serviceProvider.getSettingsService().setMobileDataForPhotosEnabled(true);
            // the sending app's Android puts the streams in the intent's ClipData too
            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
            // A ClipData with no label that starts with the first URI; the second is added as a
            // separate item.
            ClipData streams = ClipData.newRawUri(null, photos.get(0));
            streams.addItem(new ClipData.Item(photos.get(1)));
            share.setClipData(streams);
            // The package manager resolves the share to whichever manifest activity accepts it, so
            // the test never names that class.
            ActivityInfo target = app.getPackageManager().resolveActivity(share, 0).activityInfo;
            // The resolved class name is loaded by reflection and must be an Activity subclass.
            Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), share).setup();
            // The share activity is expected to start TabsActivity next; StartApp.started takes
            // that intent from the queue.
            StartApp.started(TabsActivity.class, shadowOf(app).getNextStartedActivity());

            String auth = "?auth=" + signedIn.server.issueToken(SignedInApp.USER);
            String firstSha1 = sha1(first);
            String secondSha1 = sha1(second);
            StartApp.await("the server to hold the shared photos", () -> {
                String files = serverFiles(signedIn, auth);
                return files.contains(firstSha1) && files.contains(secondSha1);
            });
        }
    }

    /** The settings' device folders, opened from the Me tab, list DCIM/Camera once with its two photos. */
    @Test
    public void theCameraFolderIsListedOnceWithItsPhotos() throws Exception {
        // Both photos go into the one DCIM/Camera folder.
        takePhoto("IMG_0005.jpg", AlbumJobTest.jpeg(0x336699));
        takePhoto("IMG_0006.jpg", AlbumJobTest.jpeg(0x993366));
        allowPhotoAccess();

        try (SignedInApp signedIn = SignedInApp.start()) {
            // checksumming takes a photo's folder away until the app scans the phone again, as it
            // does when it comes on screen
            awaitReadyForUpload(signedIn, 2);
            // Timeline.open is closed when the try block ends.
            try (Timeline tabs = Timeline.open()) {
                tabs.tabs.get().findViewById(R.id.tab_me).performClick();
                tabs.tabs.get().findViewById(R.id.me_settings).performClick();
                // Opening the Me tab's settings queues a SettingsActivity intent, and the test
                // builds that activity from it.
                Activity settings = StartApp.started(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).get();
                settings.findViewById(R.id.settings_device_folders).performClick();
                StartApp.await("the camera folder with its two photos", () -> {
                    RecyclerView folders = settings.findViewById(R.id.device_folder_list);
                    // The list may not exist yet, and a second entry for the same folder would
                    // make the count 2, so either case leaves folder null.
                    View folder = folders == null || folders.getAdapter().getItemCount() != 1 ? null : folders.getChildAt(0);
                    // The "2 " prefix with its space keeps a count such as 20 from matching.
                    return folder != null && text(folder, R.id.header).equals("Camera")
                            && text(folder, R.id.description).endsWith("/DCIM/Camera") && text(folder, R.id.photo_count).startsWith("2 ");
                });
            }
        }
    }

    /** Waits until the phone's first count files are checksummed and deduplicated. */
    private static void awaitReadyForUpload(SignedInApp signedIn, int count) throws InterruptedException {
        // Asset ids are the decimal strings "1" to count; a file is null until the app records
        // that asset.
        StartApp.await("the phone's files to be ready for upload", () -> {
            for (int id = 1; id <= count; id++) {
                FileObject file = signedIn.serviceProvider.getObjectStore().getAccountFileForAssetId(Integer.toString(id));
                // Both checks are needed: a recorded file whose dedup is not yet done still fails
                // the wait.
                if (file == null || !file.isDedupDone()) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Throws if the id is missing or the view is not a TextView, which ends the test instead of
     * returning empty text.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Stores a photo in DCIM/Camera and adds it to the media store, as the camera app does. */
    static Uri takePhoto(String name, byte[] content) throws Exception {
        File file = camera(name);
        // Creates DCIM/Camera when the first photo is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // DATE_TAKEN is stored in milliseconds, while DATE_ADDED and DATE_MODIFIED are divided
        // down to seconds, e.g. 1_700_000_000_123 ms becomes 1_700_000_000.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // Only names ending in .mp4 count as video; every other name is stored as a JPEG image.
        boolean video = name.endsWith(".mp4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.MediaColumns.SIZE, (long) content.length);
        // Width and height are always 64×48, whatever the content holds.
        values.put(MediaStore.MediaColumns.WIDTH, 64);
        values.put(MediaStore.MediaColumns.HEIGHT, 48);
        // Returns the content URI the resolver assigns, which the share test passes on as a
        // stream.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    static File camera(String name) {
        // Resolves to DCIM/Camera/name under the public external storage directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
    }

    /** The user has allowed the app to read photos and videos; the app polls it as its screens do. */
    static void allowPhotoAccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // pollPermissions makes the device service read the granted permissions again now, instead
        // of waiting for a screen to do it.
        App.getApp(app).waitForServiceProvider().getDeviceService().pollPermissions();
    }

    /** The server's file list of the account's timeline, as fetched with the account's token. */
    static String serverFiles(SignedInApp signedIn, String auth) {
        try {
            // With (?s), dot also matches newlines, and the greedy .* picks the last quoted "id"
            // value, which replaces the whole response; if nothing matches, the response comes
            // back unchanged and the next request fails.
            String job = get(signedIn, "/st/4/jobs/default" + auth).replaceAll("(?s).*\"id\"\\s*:\\s*\"([^\"]+)\".*", "$1");
            return get(signedIn, "/st/4/jobs/" + job + "/files" + auth);
        } catch (Exception e) {
            // Checked failures are rethrown as AssertionError, so callers, the await lambdas among
            // them, need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static String get(SignedInApp signedIn, String path) throws Exception {
        // The path already carries the auth query string; the stream is closed after the body has
        // been read.
        try (InputStream in = new URL("https://" + signedIn.server.host() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] jpeg() throws Exception {
        // Matches the 64×48 that takePhoto records; with one pixel set, the image is not a single
        // flat colour.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Yields 40 lowercase hex characters; %02x prints a negative byte such as -1 as its unsigned
     * form "ff".
     */
    static String sha1(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
