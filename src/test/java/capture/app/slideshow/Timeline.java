package capture.app.slideshow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.SignedInApp;
import capture.app.TabsActivity;
import capture.app.photos.PhotosAdapter;
import capture.app.widget.ImageWithOverlayHolder;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.derived.FileGrouping;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/**
 * Test support for the media jobs of the signed-in app: opens the launcher's tabs screen, waits
 * for a synced file's cell on the photos timeline and opens the slideshow from it as a tap does;
 * picks items from the app's menus and asks the server what it holds.
 */
public final class Timeline implements AutoCloseable {
    public final ActivityController<TabsActivity> tabs;

    private Timeline(ActivityController<TabsActivity> tabs) {
        this.tabs = tabs;
    }

    /**
     * Starts the tabs screen (the launcher's). Close it at the end of the test: TabsActivity
     * finishes any new instance while an earlier one is not destroyed.
     */
    public static Timeline open() {
        // setup() takes the activity through create, start, resume and visible, so the timeline
        // can lay out at once.
        return new Timeline(Robolectric.buildActivity(TabsActivity.class).setup());
    }

    /** Starts the tabs screen and waits until the timeline shows the file named so. */
    public static Timeline open(String name) throws InterruptedException {
        Timeline timeline = open();
        // This waits for a laid-out cell, not just the file, so openSlideshow can tap it right
        // away.
        await("the timeline to show " + name, () -> timeline.cell(name) != null);
        return timeline;
    }

    @Override
    public void close() {
        // The destroy is needed: a TabsActivity opened while this one is undestroyed would finish
        // itself.
        tabs.pause().stop().destroy();
    }

    /** The timeline's file of that name, if it holds one. */
    public FileObject file(String name) {
        RecyclerView mosaic = tabs.get().findViewById(R.id.photos_mosaic);
        // This is null while the photos mosaic is not in the view tree; the loop then finds
        // nothing.
        FileGrouping.Grouping files = mosaic == null ? null : ((PhotosAdapter) mosaic.getAdapter()).getGrouping();
        if (files != null) {
            for (FileObject file : files) {
                if (name.equals(file.name)) {
                    return file;
                }
            }
        }
        return null;
    }

    /** How many files the timeline holds. */
    public int count() {
        RecyclerView mosaic = tabs.get().findViewById(R.id.photos_mosaic);
        FileGrouping.Grouping files = mosaic == null ? null : ((PhotosAdapter) mosaic.getAdapter()).getGrouping();
        int count = 0;
        if (files != null) {
            for (FileObject ignored : files) {
                count++;
            }
        }
        return count;
    }

    /** The timeline's cell showing the file of that name, once laid out. */
    public View cell(String name) {
        FileObject file = file(name);
        RecyclerView mosaic = tabs.get().findViewById(R.id.photos_mosaic);
        // A hidden mosaic counts as having no cell, so await keeps running the looper until it
        // shows.
        if (file == null || !mosaic.isShown()) {
            return null;
        }
        // Only attached children are searched, so a file scrolled out of the laid-out range gives
        // null.
        for (int i = 0; i < mosaic.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = mosaic.getChildViewHolder(mosaic.getChildAt(i));
            if (holder instanceof ImageWithOverlayHolder && ((ImageWithOverlayHolder) holder).getId() == file.id) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Taps the file's cell and waits for the slideshow it opens. */
    public SlideshowFragment openSlideshow(String name) throws InterruptedException {
        // The cell must already be laid out (see open(String)); a null cell throws here.
        tap(cell(name));
        Supplier<Fragment> slideshow = () -> tabs.get().getSupportFragmentManager().findFragmentByTag(SlideshowFragment.FRAGMENT_TAG_SLIDESHOW);
        // Waiting for resumed, not just added, lets callers use requireView on the result.
        await("the slideshow", () -> slideshow.get() != null && slideshow.get().isResumed());
        return (SlideshowFragment) slideshow.get();
    }

    /** A finger put down on the view and lifted at once. */
    public static void tap(View view) {
        // Down and up share one timestamp, so the press has zero length and stays a tap. The
        // coordinates are the view's centre in its own space.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Runs the main looper (its clock 100 ms on) while the app's background threads work, until done. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 60 s of wall time; the looper's clock moves separately, in idleFor.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The paused main looper runs only what falls due in each 100 ms step. The short sleep
            // gives background threads real time to post results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for the menu the app shows and picks the item the app tagged with that automation id. */
    public static void choose(String automationId) throws InterruptedException {
        Supplier<View> item = () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing() ? null
                : described(ShadowDialog.getLatestDialog().getWindow().getDecorView(), automationId);
        await("the menu item " + automationId, () -> item.get() != null);
        item.get().performClick();
    }

    /** A JPEG image of that size, as a camera stores it. */
    public static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is RGB with no alpha, and every pixel is black because BufferedImage starts
        // zeroed.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** A GET of that path of the server's app host, signed in as the app's user. */
    public static HttpURLConnection onServer(SignedInApp app, String path) throws IOException {
        // The path is appended as given, so it must start with "/".
        HttpURLConnection get = (HttpURLConnection) new URL("https://" + app.server.host() + "/st/4" + path).openConnection();
        String token = app.server.issueToken(SignedInApp.USER);
        // Basic credentials use the literal user name "USER" and the issued token as the password.
        get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("USER:" + token).getBytes(StandardCharsets.UTF_8)));
        return get;
    }

    /** The view under root whose content description is that text. */
    public static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // findViewsWithText matches descriptions case-insensitively, as substrings, so "..._1"
        // also finds "..._12". The first match wins.
        return found.isEmpty() ? null : found.get(0);
    }
}
