package capture.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.collections.CollectionHighlightsFragment;
import capture.app.collections.CollectionTutorialFragment;
import capture.app.misc.share.SelectableShareMediaFragment;
import capture.app.photos.InstantsFragment;
import capture.app.photos.InstantsTutorialFragment;
import capture.app.slideshow.Timeline;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.EventObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.async.AsyncResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The deep-link jobs: a capture-app://collections link to a collection on one of the hosts the app
 * accepts (photoapp.example, which the tests' hosts file gives this machine) starts the app on the
 * collection, and its grid shows its photos; a capture-app://instants link starts the instants
 * player on its photos, whose share picker opens and closes back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {

    @Test
    public void collectionLinkOpensTheCollectionsGrid() throws Exception {
        try (SignedInApp app = SignedInApp.start("photoapp.example")) {
            String first = app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", AlbumJobTest.jpeg(0x336699), 1_700_000_000L);
            String second = app.server.putPhoto(SignedInApp.USER, "IMG_0002.jpg", AlbumJobTest.jpeg(0x993366), 1_700_000_100L);
            app.server.putPhoto(SignedInApp.USER, "IMG_0003.jpg", AlbumJobTest.jpeg(0x669933), 1_700_000_200L);
            AsyncResult<?> synced = app.serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(false, 0);
            StartApp.await("the server's photos synced", synced::isDone);
            String url = app.server.addCollection(SignedInApp.USER, "Autumn walks", List.of(first, second), List.of(second));

            ActivityController<TabsActivity> tabs = open("capture-app://collections?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8));

            View screen = tabs.get().getWindow().getDecorView();
            StartApp.await("the collection's tutorial", () -> {
                if (StartApp.overlay(tabs.get()) instanceof CollectionTutorialFragment) {
                    return StartApp.overlay(tabs.get()).isResumed();
                }
                app.answerPostLoginScreens(tabs.get());
                return false;
            });
            StartApp.overlay(tabs.get()).requireView().findViewById(R.id.confirm_button).performClick();
            StartApp.await("the collection's title", () -> StartApp.overlay(tabs.get()) instanceof CollectionHighlightsFragment
                    && StartApp.screen(StartApp.overlay(tabs.get()).requireView(), "").contains("Autumn walks"));
            tabs.get().getSupportFragmentManager().findFragmentByTag("highlightsFragment").requireView()
                    .findViewById(R.id.gotoGridView).performClick();
            StartApp.await("the collection's two photos in its grid", () -> {
                View grid = AlbumJobTest.shown(screen, R.id.collection_mosaic);
                int photos = 0;
                for (int i = 0; grid instanceof RecyclerView && i < ((RecyclerView) grid).getAdapter().getItemCount(); i++) {
                    photos += ((RecyclerView) grid).getAdapter().getItemViewType(i) != 0 ? 1 : 0;  // 0: a section header
                }
                return photos == 2;
            });
            tabs.pause().stop().destroy();
        }
    }

    @Test
    public void instantsLinkPlaysTheInstant() throws Exception {
        try (SignedInApp app = SignedInApp.start("photoapp.example")) {
            String first = app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", Timeline.jpeg(700, 525), 1_700_000_000L);
            String second = app.server.putPhoto(SignedInApp.USER, "IMG_0002.jpg", AlbumJobTest.jpeg(0x993366), 1_700_000_100L);
            ActivityController<TabsActivity> tabs = openInstantsTutorial(app, first, second);
            // The first photo is in the frame while the tutorial holds playback: whole (700x525 is
            // within the player's size, 768 px on a device of little memory as Robolectric's is),
            // not its 384 px placeholder. Robolectric's ViewAnimator shadow counts the shown child
            // apart from ImageSwitcher's own, so the photo may sit in either child.
            ViewGroup frame = tabs.get().getSupportFragmentManager().findFragmentByTag(InstantsFragment.FRAGMENT_TAG_INSTANTS)
                    .requireView().findViewById(R.id.photoFrame);
            StartApp.await("the first photo in the frame", () -> {
                for (int i = 0; i < frame.getChildCount(); i++) {
                    if (((ImageView) frame.getChildAt(i)).getDrawable() instanceof BitmapDrawable) {
                        Bitmap photo = ((BitmapDrawable) ((ImageView) frame.getChildAt(i)).getDrawable()).getBitmap();
                        if (photo.getWidth() == 700 && photo.getHeight() == 525) {
                            return true;
                        }
                    }
                }
                return false;
            });
            StartApp.overlay(tabs.get()).requireView().findViewById(R.id.confirm_button).performClick();
            StartApp.await("the instant's title and photo count", () -> StartApp.overlay(tabs.get()) instanceof InstantsFragment
                    && StartApp.screen(StartApp.overlay(tabs.get()).requireView(), "").contains("A year ago")
                    && StartApp.screen(StartApp.overlay(tabs.get()).requireView(), "").contains("2 photos"));
            tabs.pause().stop().destroy();
        }
    }

    @Test
    public void closingTheInstantsSharePickerRecordsOneCancel() throws Exception {
        try (SignedInApp app = SignedInApp.start("photoapp.example")) {
            ActivityController<TabsActivity> tabs = openInstantsSharePicker(app);
            // a server may have the app send its events (setting 1460; the stand-in does not);
            // they are taken as the app stores them
            ObjectStore store = app.serviceProvider.getObjectStore();
            store.runTransactionOnExecutor(() -> SettingObject.updateSetting(store, 1460L, "true"), "events on").getValue();
            StartApp.await("events on", () -> {
                app.serviceProvider.getUpdateCoordinator().updateSynchronously();
                return app.serviceProvider.getUpdateCoordinator().createActiveSelectorContext().select(SettingSelector.setting(1460L, true));
            });
            List<String> cancels = Collections.synchronizedList(new ArrayList<>());
            store.addChangeListener(new ChangeSet.ChangeListener() {
                @Override
                public void objectStoreWillChange(ChangeSet changes) {
                }

                @Override
                public void objectStoreChanged(ChangeSet changes) {
                    for (Object change : changes) {
                        StoredObject event = ((ChangeSet.Change) change).after;
                        if (event instanceof EventObject && ((EventObject) event).name.endsWith("_cancel")) {
                            cancels.add(((EventObject) event).name);
                        }
                    }
                }
            });

            StartApp.overlay(tabs.get()).requireView().findViewById(R.id.close_button).performClick();
            StartApp.await("the instant again", () -> StartApp.overlay(tabs.get()) instanceof InstantsFragment && !cancels.isEmpty());
            // the store writes one transaction at a time: one queued now runs after the events
            AsyncResult<?> written = store.runTransactionOnExecutor(() -> null, "events written");
            StartApp.await("the events written", written::isDone);
            assertEquals(List.of("instants_share_selection_cancel"), cancels);
            tabs.pause().stop().destroy();
        }
    }

    /** Syncs the two photos, opens an instant of them by its link and waits for its tutorial. */
    private static ActivityController<TabsActivity> openInstantsTutorial(SignedInApp app, String first, String second) throws Exception {
        AsyncResult<?> synced = app.serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(false, 0);
        StartApp.await("the server's photos synced", synced::isDone);
        String url = app.server.addInstants(SignedInApp.USER, "A year ago", List.of(first, second));

        ActivityController<TabsActivity> tabs = open("capture-app://instants?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
        StartApp.await("the instants' tutorial", () -> {
            if (StartApp.overlay(tabs.get()) instanceof InstantsTutorialFragment) {
                return StartApp.overlay(tabs.get()).isResumed();
            }
            app.answerPostLoginScreens(tabs.get());
            return false;
        });
        return tabs;
    }

    /** Opens an instant of two photos by its link and taps its share button. */
    private static ActivityController<TabsActivity> openInstantsSharePicker(SignedInApp app) throws Exception {
        // frames come as the clock moves, as on a device: the paused instant's progress bar asks
        // for a new one each frame
        ShadowChoreographer.setPaused(true);
        String first = app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", AlbumJobTest.jpeg(0x336699), 1_700_000_000L);
        String second = app.server.putPhoto(SignedInApp.USER, "IMG_0002.jpg", AlbumJobTest.jpeg(0x993366), 1_700_000_100L);
        ActivityController<TabsActivity> tabs = openInstantsTutorial(app, first, second);
        StartApp.overlay(tabs.get()).requireView().findViewById(R.id.confirm_button).performClick();
        StartApp.await("the instant's share button", () -> StartApp.overlay(tabs.get()) instanceof InstantsFragment
                && StartApp.overlay(tabs.get()).requireView().findViewById(R.id.share).isEnabled());
        StartApp.overlay(tabs.get()).requireView().findViewById(R.id.share).performClick();
        StartApp.await("the share picker", () -> StartApp.overlay(tabs.get()) instanceof SelectableShareMediaFragment
                && StartApp.overlay(tabs.get()).isResumed());
        return tabs;
    }

    /**
     * The user opens the link: Android starts the activity whose intent filter takes it, which
     * hands it on to TabsActivity.
     */
    static ActivityController<TabsActivity> open(String uri) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        ActivityController<? extends Activity> forwarder = Robolectric.buildActivity(
                Class.forName(target.activityInfo.name).asSubclass(Activity.class), link).setup();
        ActivityController<TabsActivity> tabs = StartApp.started(TabsActivity.class, shadowOf(forwarder.get()).getNextStartedActivity());
        forwarder.pause().stop().destroy();
        return tabs;
    }
}
