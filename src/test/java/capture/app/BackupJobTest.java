package capture.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import capture.app.upload.SecretUploaderActivity;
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

    @Test
    public void aPhotoOnThePhoneIsBackedUpToTheServer() throws Exception {
        byte[] jpeg = jpeg();
        TestMediaStore.install();
        takePhoto("IMG_0001.jpg", jpeg);
        allowPhotoAccess();

        try (SignedInApp signedIn = SignedInApp.start()) {
            // Robolectric's phone is on mobile data; the user lets photos upload over it
            signedIn.serviceProvider.getSettingsService().setMobileDataForPhotosEnabled(true);
            String auth = "?auth=" + signedIn.server.issueToken(SignedInApp.USER);
            String sha1 = sha1(jpeg);
            StartApp.await("the server to hold the photo", () -> serverFiles(signedIn, auth).contains(sha1));
            assertTrue(serverFiles(signedIn, auth).contains("IMG_0001.jpg"));

            // the upload status screen, from capture-app://uploader as the browser opens it, shows
            // its conditions
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("capture-app://uploader"))
                    .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
            String forwarder = app.getPackageManager().resolveActivity(link, 0).activityInfo.name;
            Activity opened = Robolectric.buildActivity(Class.forName(forwarder).asSubclass(Activity.class),
                    link.setClassName(app, forwarder)).setup().get();
            ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class,
                    shadowOf(opened).getNextStartedActivity()).setup();
            Intent[] status = {null};
            StartApp.await("the upload status screen", () -> {
                signedIn.answerPostLoginScreens(tabs.get());
                Intent next = shadowOf(app).getNextStartedActivity();
                status[0] = next != null && next.getComponent().getClassName().equals(SecretUploaderActivity.class.getName()) ? next : status[0];
                return status[0] != null;
            });
            Activity uploader = Robolectric.buildActivity(SecretUploaderActivity.class, status[0]).setup().get();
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
        byte[] jpeg = jpeg();
        TestMediaStore.install();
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

    /** Stores a photo in DCIM/Camera and adds it to the media store, as the camera app does. */
    static File takePhoto(String name, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.MediaColumns.SIZE, (long) content.length);
        values.put(MediaStore.MediaColumns.WIDTH, 64);
        values.put(MediaStore.MediaColumns.HEIGHT, 48);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** The user has allowed the app to read photos and videos; the app polls it as its screens do. */
    private void allowPhotoAccess() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        App.getApp(app).waitForServiceProvider().getDeviceService().pollPermissions();
    }

    /** The server's file list of the account's timeline, as fetched with the account's token. */
    static String serverFiles(SignedInApp signedIn, String auth) {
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

    static String sha1(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
