package capture.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import capture.lib.objectstore.objects.FileObject;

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

import javax.imageio.ImageIO;

/**
 * The backup job: a photo in the phone's media store is found by the app's asset detection and
 * uploaded by its upsync to the server, which then holds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMediaStore.Scanner.class)
public class BackupJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestMediaStore mediaStore = TestMediaStore.install();

    /**
     * Three photos and a video already on the phone wait for Wi-Fi; the user opens the Photos tab,
     * then lets them upload over mobile data, and the server holds all four.
     */
    @Test
    public void thePhonesPhotosAndVideoAreBackedUpToTheServer() throws Exception {
        byte[][] files = {AlbumJobTest.jpeg(0x336699), AlbumJobTest.jpeg(0x993366), AlbumJobTest.jpeg(0x669933), "a video".getBytes(StandardCharsets.UTF_8)};
        String[] names = {"IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg", "VID_0001.mp4"};
        String[] sha1s = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            takePhoto(names[i], files[i]);
            sha1s[i] = sha1(files[i]);
        }
        allowPhotoAccess();

        try (SignedInApp signedIn = SignedInApp.start()) {
            StartApp.await("the phone's files to be ready for upload", () -> {
                for (int id = 1; id <= files.length; id++) {
                    FileObject file = signedIn.serviceProvider.getObjectStore().getAccountFileForAssetId(Integer.toString(id));
                    if (file == null || !file.isDedupDone()) {
                        return false;
                    }
                }
                return true;
            });
            ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
            StartApp.await("the photos tab", () -> {
                signedIn.answerPostLoginScreens(tabs.get());
                return StartApp.overlay(tabs.get()) == null && tabs.get().findViewById(R.id.photos_mosaic).isShown();
            });
            // Robolectric's phone is on mobile data; the user lets photos and videos upload over it
            signedIn.serviceProvider.getSettingsService().setMobileDataEnabled(true);
            String auth = "?auth=" + signedIn.server.issueToken(SignedInApp.USER);
            StartApp.await("the server to hold the phone's files", () -> {
                String held = serverFiles(signedIn, auth);
                for (int i = 0; i < files.length; i++) {
                    if (!held.contains(sha1s[i]) || !held.contains(names[i])) {
                        return false;
                    }
                }
                return true;
            });
            tabs.pause().stop().destroy();
        }
    }

    /**
     * The photo is edited in place after the app checksummed it and before its upload: the server
     * refuses the upload's checksum, and the app checksums the photo again and uploads the edit.
     */
    @Test
    public void aPhotoEditedBeforeItsUploadIsUploadedAsEdited() throws Exception {
        byte[] jpeg = jpeg();
        File photo = takePhoto("IMG_0002.jpg", jpeg);
        allowPhotoAccess();

        try (SignedInApp signedIn = SignedInApp.start()) {
            // checksummed and deduplicated, the upload waits for Wi-Fi or the user's leave to use mobile data
            StartApp.await("the photo to be ready for upload", () -> {
                FileObject file = signedIn.serviceProvider.getObjectStore().getAccountFileForAssetId("1");
                return file != null && file.isDedupDone();
            });
            jpeg[jpeg.length / 2] ^= 0x55;
            Files.write(photo.toPath(), jpeg);
            signedIn.serviceProvider.getSettingsService().setMobileDataForPhotosEnabled(true);

            String auth = "?auth=" + signedIn.server.issueToken(SignedInApp.USER);
            String edited = sha1(jpeg);
            StartApp.await("the server to hold the edited photo", () -> serverFiles(signedIn, auth).contains(edited));
        }
    }

    /** Stores a photo (or video) in DCIM/Camera and adds it to the media store, as the camera app does. */
    private File takePhoto(String name, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        boolean video = name.endsWith(".mp4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.MediaColumns.SIZE, (long) content.length);
        values.put(MediaStore.MediaColumns.WIDTH, 64);
        values.put(MediaStore.MediaColumns.HEIGHT, 48);
        app.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** The user has allowed the app to read photos and videos; the app polls it as its screens do. */
    private void allowPhotoAccess() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        App.getApp(app).waitForServiceProvider().getDeviceService().pollPermissions();
    }

    /** The server's file list of the account's timeline, as fetched with the account's token. */
    private static String serverFiles(SignedInApp signedIn, String auth) {
        try {
            String job = get(signedIn, "/st/4/jobs/default" + auth).replaceAll("(?s).*\"id\"\\s*:\\s*\"([^\"]+)\".*", "$1");
            return get(signedIn, "/st/4/jobs/" + job + "/files" + auth);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String get(SignedInApp signedIn, String path) throws Exception {
        try (InputStream in = new URL("https://" + signedIn.server.host() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String sha1(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
