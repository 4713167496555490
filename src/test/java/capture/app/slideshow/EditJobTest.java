package capture.app.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.AlbumJobTest;
import capture.app.R;
import capture.app.SignedInApp;
import capture.lib.objectstore.ObjectStore;

import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.activity.VideoEditorActivity;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;
import ly.img.android.pesdk.ui.widgets.buttons.AcceptTextButton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The edit job: a synced photo or video opened in the slideshow goes to the photo or video editor,
 * with the intent parcelled as on a phone; the editor offers no tool without a licence, and
 * accepting returns the media itself, which the app treats as unedited, so nothing is added to the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class EditJobTest {

    @Test
    public void acceptingAPhotoInTheUnlicensedEditorAddsNothing() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", Timeline.jpeg(120, 90), 1_700_000_000L);
            try (Timeline timeline = Timeline.open("IMG_0001.jpg")) {
                SlideshowFragment slideshow = timeline.openSlideshow("IMG_0001.jpg");
                Intent started = edit(timeline, slideshow, PhotoEditorActivity.class);
                // The editor gets only what survives parcelling, as on a phone.
                ActivityController<PhotoEditorActivity> editor = Robolectric.buildActivity(PhotoEditorActivity.class, crossed(started)).setup();
                Intent result = accept(editor.get());
                // The editor is destroyed before its result reaches the tabs, as after it
                // finishes.
                editor.pause().stop().destroy();

                // Delivered to onActivityResult as if the editor had returned to the tabs.
                shadowOf(timeline.tabs.get()).receiveResult(started, Activity.RESULT_OK, result);
                Timeline.await("the slideshow back", slideshow::isResumed);
                ObjectStore store = app.serviceProvider.getObjectStore();
                String files = "/jobs/" + store.getObjectAsync(2L).getValue().getRemoteId() + "/files";
                // An edited media would be added and uploaded by the app's own sync meanwhile.
                for (int i = 0; i < 30; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(50);
                }
                // Still one file, both in the timeline and on the server.
                assertEquals(1, timeline.count());
                try (InputStream list = Timeline.onServer(app, files).getInputStream()) {
                    assertEquals(1, new JSONArray(new String(list.readAllBytes(), StandardCharsets.UTF_8)).length());
                }
            }
        }
    }

    @Test
    public void acceptingAVideoInTheUnlicensedEditorGivesTheVideoBack() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.server.putPhoto(SignedInApp.USER, "VID_0001.mp4", new byte[2048], 1_700_000_000L);
            try (Timeline timeline = Timeline.open("VID_0001.mp4")) {
                Intent started = edit(timeline, timeline.openSlideshow("VID_0001.mp4"), VideoEditorActivity.class);
                ActivityController<VideoEditorActivity> editor = Robolectric.buildActivity(VideoEditorActivity.class, crossed(started)).setup();
                // Only that accepting gives the source back is checked here; the result is not
                // delivered.
                accept(editor.get());
                editor.pause().stop().destroy();
            }
        }
    }

    /** Taps the slideshow's edit button and returns the intent the app starts the editor with. */
    private static Intent edit(Timeline timeline, SlideshowFragment slideshow, Class<? extends Activity> editor) throws InterruptedException {
        View edit = slideshow.requireView().findViewById(R.id.slideshow_button_edit);
        Timeline.await("the edit button", () -> edit.isShown() && edit.isEnabled());
        edit.performClick();
        Intent[] started = new Intent[1];
        Timeline.await("the editor started", () -> {
            // Drains every started intent, keeping the last one for the editor class.
            for (Intent next; (next = shadowOf(timeline.tabs.get()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && editor.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The intent as the editor gets it on a phone: written to a parcel and read back. */
    private static Intent crossed(Intent intent) {
        Parcel sent = Parcel.obtain();
        intent.writeToParcel(sent, 0);
        byte[] bytes = sent.marshall();
        sent.recycle();
        Parcel received = Parcel.obtain();
        received.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end, so it must be reset before reading.
        received.setDataPosition(0);
        Intent crossed = Intent.CREATOR.createFromParcel(received);
        received.recycle();
        return crossed;
    }

    /** Checks the editor offers no tool and shows its source, accepts, and returns the result: the source itself. */
    private static Intent accept(Activity editor) throws InterruptedException {
        RecyclerView tools = editor.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
        Timeline.await("the main menu", () -> tools != null && tools.isShown() && tools.getAdapter() != null);
        // With no licence, the main menu offers no tool.
        assertEquals(0, tools.getAdapter().getItemCount());
        ImageSourceView source = editor.findViewById(ly.img.android.pesdk.ui.R.id.image);
        // The source must have loaded before accepting, or there is no source to return.
        Timeline.await("the source in the editor", () -> source.getDrawable() != null);

        AlbumJobTest.shown(editor.getWindow().getDecorView(), AcceptTextButton.class::isInstance).performClick();
        // Accepting finishes the editor with its result.
        Timeline.await("the editor's result", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        EditorSDKResult editorResult = new EditorSDKResult(result);
        assertNotNull(editorResult.getSourceUri());
        // The same result and source URI is what the app treats as unedited.
        assertEquals(editorResult.getSourceUri(), editorResult.getResultUri());
        return result;
    }
}
