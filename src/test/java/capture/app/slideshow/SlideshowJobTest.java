package capture.app.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;

import capture.app.R;
import capture.app.SignedInApp;
import capture.lib.objectstore.objects.FileObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

/**
 * The slideshow and video job: a synced photo opened from the timeline shows its image from the
 * server's media hosts, and a synced video is handed to the media3 player from the server; the
 * share dialog open while the screen is rebuilt closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowJobTest {

    @Test
    public void openingASyncedPhotoShowsItsImageFromTheServer() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", Timeline.jpeg(120, 90), 1_700_000_000L);
            try (Timeline timeline = Timeline.open("IMG_0001.jpg")) {
                FileObject file = timeline.file("IMG_0001.jpg");

                SlideshowFragment slideshow = timeline.openSlideshow("IMG_0001.jpg");

                ImageView page = (ImageView) Timeline.described(slideshow.requireView(), "slideshow_media_image_" + file.id);
                Timeline.await("the photo's image on its slideshow page", () -> page.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() > 10);
                Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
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
                Supplier<Fragment> dialog = () -> timeline.tabs.get().getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT");
                Timeline.await("the share dialog", () -> dialog.get() != null && dialog.get().isResumed());

                // the phone is turned: the rebuilt dialog has lost its caller's result
                timeline.tabs.recreate();
                Timeline.await("the share dialog closed", () -> dialog.get() == null);
            }
        }
    }

    @Test
    public void openingASyncedVideoGivesThePlayerItsUrlOnTheServer() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            String uuid = app.server.putPhoto(SignedInApp.USER, "VID_0001.mp4", new byte[2048], 1_700_000_000L);
            try (Timeline timeline = Timeline.open("VID_0001.mp4")) {
                FileObject file = timeline.file("VID_0001.mp4");

                SlideshowFragment slideshow = timeline.openSlideshow("VID_0001.mp4");

                PlayerView video = Timeline.described(slideshow.requireView(), "slideshow_media_video_" + file.id).findViewById(R.id.video_view);
                Timeline.await("the video in the player", () -> video.getPlayer() != null && video.getPlayer().getCurrentMediaItem() != null);
                Uri played = video.getPlayer().getCurrentMediaItem().localConfiguration.uri;
                assertEquals(app.server.host(), played.getAuthority());
                assertTrue(played.getPath(), played.getPath().endsWith("/files_by_id/" + uuid));
            }
        }
    }
}
