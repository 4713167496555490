/*
 * Checks the slideshow's save-to-phone and delete actions against a test server. One JPEG is put
 * on the server for the signed-in user, and the timeline is opened until it shows that photo. The
 * test then picks the overflow menu's save item and polls the local file object until it gains an
 * asset id. It reads that row of the images store and compares its bytes with the original.
 * Finally it picks the delete item and polls the server until the file's path answers 404.
 */
package capture.app.download;

import static org.junit.Assert.assertArrayEquals;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import capture.app.R;
import capture.app.SignedInApp;
import capture.app.slideshow.SlideshowFragment;
import capture.app.slideshow.Timeline;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.FileObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

/**
 * The download and delete job: a synced photo saved to the phone from the slideshow is stored
 * there with its bytes; deleting it from the slideshow removes it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    private static final String NAME = "IMG_0002.jpg";

    @Test
    public void savedPhotoHoldsItsBytesAndDeletedPhotoIsGoneFromTheServer() throws Exception {
        // Installed before the app starts, so that the save's insert reaches this provider under
        // the media store authority and can be read back below.
        DeviceMediaStore.install();
        // External storage reports 100,000 blocks in total, free and available, so any free-space
        // query the save makes sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        try (SignedInApp app = SignedInApp.start()) {
            byte[] photo = Timeline.jpeg(160, 120);
            String uuid = app.server.putPhoto(SignedInApp.USER, NAME, photo, 1_700_000_000L);
            try (Timeline timeline = Timeline.open(NAME)) {
                // This is the local object id, not the server uuid; assetId uses it to read the
                // file object back from the store.
                long id = timeline.file(NAME).id;
                ObjectStore store = app.serviceProvider.getObjectStore();
                SlideshowFragment slideshow = timeline.openSlideshow(NAME);

                slideshow.requireView().findViewById(R.id.slideshow_button_overflow).performClick();
                Timeline.choose("overflow_item_save_to_device");
                Timeline.await("the photo stored on the phone", () -> assetId(store, id) != null);
                // The asset id is a decimal row id appended to the images URI, so an id of "7"
                // gives the images media row 7.
                Uri asset = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(assetId(store, id)));
                try (InputStream saved = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(asset)) {
                    assertArrayEquals(photo, saved.readAllBytes());
                }

                slideshow.requireView().findViewById(R.id.slideshow_button_delete).performClick();
                Timeline.choose("overflow_delete_from_capture");
                // The remote id of store object 2 names the job in the path, and the uuid from
                // putPhoto names the file within it.
                String onServer = "/jobs/" + store.getObjectAsync(2L).getValue().getRemoteId() + "/files_by_id/" + uuid;
                Timeline.await("the photo deleted on the server", () -> status(app, onServer) == 404);
            }
        }
    }

    /**
     * Rethrows the store's checked exceptions as AssertionError, so that this helper can run
     * inside await's BooleanSupplier.
     */
    private static String assetId(ObjectStore store, long id) {
        try {
            return ((FileObject) store.getObjectAsync(id).getValue()).assetId;
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The same wrapping is done for IOException. getResponseCode returns a 404 status instead of
     * throwing, so the poll can compare it.
     */
    private static int status(SignedInApp app, String path) {
        try {
            return Timeline.onServer(app, path).getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
