package capture.app.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.AlbumJobTest;
import capture.app.R;
import capture.app.SignedInApp;
import capture.lib.objectstore.ObjectStore;

import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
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
 * The edit job: a synced photo opened in the slideshow goes to the photo editor, which offers no
 * tool without a licence; accepting returns the photo itself, which the app treats as unedited, so
 * nothing is added to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EditJobTest {

    @Test
    public void acceptingAPhotoInTheUnlicensedEditorAddsNothing() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", Timeline.jpeg(120, 90), 1_700_000_000L);
            try (Timeline timeline = Timeline.open("IMG_0001.jpg")) {
                SlideshowFragment slideshow = timeline.openSlideshow("IMG_0001.jpg");
                View edit = slideshow.requireView().findViewById(R.id.slideshow_button_edit);
                Timeline.await("the edit button", () -> edit.isShown() && edit.isEnabled());
                edit.performClick();

                Activity tabs = timeline.tabs.get();
                Intent[] started = new Intent[1];
                Timeline.await("the photo editor started", () -> {
                    for (Intent next; (next = shadowOf(tabs).getNextStartedActivity()) != null; ) {
                        if (next.getComponent() != null && PhotoEditorActivity.class.getName().equals(next.getComponent().getClassName())) {
                            started[0] = next;
                        }
                    }
                    return started[0] != null;
                });
                ActivityController<PhotoEditorActivity> editor = Robolectric.buildActivity(PhotoEditorActivity.class, started[0]).setup();

                RecyclerView tools = editor.get().findViewById(ly.img.android.pesdk.ui.R.id.optionList);
                Timeline.await("the main menu", () -> tools != null && tools.isShown() && tools.getAdapter() != null);
                assertEquals(0, tools.getAdapter().getItemCount());
                ImageSourceView source = editor.get().findViewById(ly.img.android.pesdk.ui.R.id.image);
                Timeline.await("the photo in the editor", () -> source.getDrawable() != null);

                AlbumJobTest.shown(editor.get().getWindow().getDecorView(), AcceptTextButton.class::isInstance).performClick();
                Timeline.await("the editor's result", () -> editor.get().isFinishing());
                assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
                Intent result = shadowOf(editor.get()).getResultIntent();
                EditorSDKResult editorResult = new EditorSDKResult(result);
                assertNotNull(editorResult.getSourceUri());
                assertEquals(editorResult.getSourceUri(), editorResult.getResultUri());
                editor.pause().stop().destroy();

                shadowOf(tabs).receiveResult(started[0], Activity.RESULT_OK, result);
                Timeline.await("the slideshow back", slideshow::isResumed);
                ObjectStore store = app.serviceProvider.getObjectStore();
                String files = "/jobs/" + store.getObjectAsync(2L).getValue().getRemoteId() + "/files";
                // An edited media would be added and uploaded by the app's own sync meanwhile.
                for (int i = 0; i < 30; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(50);
                }
                assertEquals(1, timeline.count());
                try (InputStream list = Timeline.onServer(app, files).getInputStream()) {
                    assertEquals(1, new JSONArray(new String(list.readAllBytes(), StandardCharsets.UTF_8)).length());
                }
            }
        }
    }
}
