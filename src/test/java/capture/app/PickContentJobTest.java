package capture.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.selectmedia.SelectContentActivity;
import capture.app.slideshow.Timeline;
import capture.app.widget.ImageWithOverlayHolder;
import capture.app.widget.sectioned.BaseSelectionGalleryAdapter;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.async.AsyncResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Picking content for another app: its GET_CONTENT for several images opens the app's picker,
 * which shows the account's photos; two are tapped and confirmed, and the URIs handed back read
 * those photos' bytes. The photos are the server's, not on the phone, so the URIs are the app's
 * file provider's, which downloads them on opening.
 */
@RunWith(RobolectricTestRunner.class)
public class PickContentJobTest {
    /**
     * The application context serves both the package manager lookup and the content resolver that
     * reads the returned URIs.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void twoPickedPhotosAreReturnedAsReadableUris() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // Each photo gets its own colour, so each has distinct bytes and a distinct SHA-1. The
            // set comparison at the end depends on that.
            byte[] first = AlbumJobTest.jpeg(0x336699);
            byte[] second = AlbumJobTest.jpeg(0x993366);
            app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", first, 1_700_000_000L);
            app.server.putPhoto(SignedInApp.USER, "IMG_0002.jpg", second, 1_700_000_100L);
            // A third photo is shown but never tapped, so a result of two items shows that only
            // the taps count.
            app.server.putPhoto(SignedInApp.USER, "IMG_0003.jpg", AlbumJobTest.jpeg(0x669933), 1_700_000_200L);
            // The photos must be synced before the picker opens, or the grid has nothing of the
            // account's to show.
            AsyncResult<?> synced = app.serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(false, 0);
            StartApp.await("the server's photos synced", synced::isDone);

            // another app asks for images, several allowed; Android starts the activity that answers it
            Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Resolving through the package manager checks that the manifest answers GET_CONTENT.
            // started() then checks that the answer is SelectContentActivity.
            String picker = context.getPackageManager().resolveActivity(get, 0).activityInfo.name;
            Activity screen = StartApp.started(SelectContentActivity.class, get.setClassName(context, picker)).get();
            View root = screen.getWindow().getDecorView();
            // The grid fills asynchronously, so all three cells are awaited before any tap.
            StartApp.await("the picker to show the photos", () -> cell(root, "IMG_0001.jpg") != null
                    && cell(root, "IMG_0002.jpg") != null && cell(root, "IMG_0003.jpg") != null);

            Timeline.tap(cell(root, "IMG_0001.jpg"));
            Timeline.tap(cell(root, "IMG_0002.jpg"));
            // Confirming only once the count reads two ensures both taps have registered.
            StartApp.await("the count of two picked", () -> "2 selected".contentEquals(((TextView) AlbumJobTest.shown(root, R.id.toolbar_select_count)).getText()));
            AlbumJobTest.shown(root, R.id.toolbar_button_end).performClick();

            ShadowActivity result = shadowOf(screen);
            // The result code and intent are read only once the picker is finishing.
            StartApp.await("the picker to finish", screen::isFinishing);
            assertEquals(Activity.RESULT_OK, result.getResultCode());
            ClipData picked = result.getResultIntent().getClipData();
            assertEquals(2, picked.getItemCount());
            // the order is the picker's (its grid's), not the taps'
            assertEquals(Set.of(BackupJobTest.sha1(first), BackupJobTest.sha1(second)),
                    Set.of(BackupJobTest.sha1(read(picked.getItemAt(0))), BackupJobTest.sha1(read(picked.getItemAt(1)))));
        }
    }

    /** The picker's cell of the file of that name, wholly on screen. */
    private static View cell(View root, String name) {
        return AlbumJobTest.shown(root, view -> {
            Rect seen = new Rect();
            // Only views that are direct grid children and wholly on screen are accepted, so a tap
            // lands on a cell that is fully shown.
            if (!(view.getParent() instanceof RecyclerView) || !view.getGlobalVisibleRect(seen)
                    || seen.width() != view.getWidth() || seen.height() != view.getHeight()) {
                return false;
            }
            RecyclerView grid = (RecyclerView) view.getParent();
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(view);
            if (!(holder instanceof ImageWithOverlayHolder) || !(grid.getAdapter() instanceof BaseSelectionGalleryAdapter)) {
                return false;
            }
            // The holder's id is matched against the adapter's grouping. The first file with that
            // id decides the outcome.
            for (FileObject file : ((BaseSelectionGalleryAdapter) grid.getAdapter()).getGrouping()) {
                if (file.id == ((ImageWithOverlayHolder) holder).getId()) {
                    return name.equals(file.name);
                }
            }
            return false;
        });
    }

    /** What the calling app reads from the returned URI, as it opens it off its main thread. */
    private byte[] read(ClipData.Item item) throws Exception {
        // The read runs on a pool thread while await below keeps the main looper turning. A read
        // on this thread would block with the looper stopped.
        CompletableFuture<byte[]> bytes = CompletableFuture.supplyAsync(() -> {
            try (InputStream in = context.getContentResolver().openInputStream(item.getUri())) {
                return in.readAllBytes();
            } catch (IOException e) {
                // The supplier cannot throw checked exceptions. join() rethrows this as a
                // CompletionException.
                throw new UncheckedIOException(e);
            }
        });
        StartApp.await("the bytes of " + item.getUri(), bytes::isDone);
        return bytes.join();
    }
}
