package capture.app;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.photos.PhotosAdapter;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.async.AsyncResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The search job: the search lip offers the people and places the server knows; picking a person
 * leaves on the timeline only the photos they are in, and picking a place as well only those of
 * them taken there, as the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Test
    public void pickedFaceAndPlaceFilterTheTimelineToTheServersAnswer() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // the lip offers a place only with at least three photos (FilterSelectors)
            List<String> bergen = new ArrayList<>();
            for (int i = 1; i <= 3; i++) {
                // This gives names IMG_0001 to IMG_0003, colours 0x111111, 0x222222 and 0x333333,
                // and times one, two and three seconds apart. The returned ids feed the place and
                // the face.
                bergen.add(app.server.putPhoto(SignedInApp.USER, "IMG_000" + i + ".jpg", AlbumJobTest.jpeg(0x111111 * i), 1_700_000_000L + i));
            }
            // The fourth photo is outside Bergen, so picking the place must drop it.
            String fourth = app.server.putPhoto(SignedInApp.USER, "IMG_0004.jpg", AlbumJobTest.jpeg(0x993366), 1_700_000_100L);
            app.server.addPlace(SignedInApp.USER, "Bergen", 2_364_680L, bergen);
            // Kari is in IMG_0002, IMG_0003 and IMG_0004. Her photos in Bergen are therefore
            // IMG_0002 and IMG_0003, which gives the count of 2 awaited below.
            app.server.addFace(SignedInApp.USER, "Kari", List.of(bergen.get(1), bergen.get(2), fourth));
            // the user allowed facial recognition (on the web): the app's sync reads it
            app.server.setConsent(SignedInApp.USER, "facial_recognition", true);
            // search is on for the account: the app reads that when it next asks for its variables
            app.server.setRemoteVariable("search.filter", true);
            // The variables are awaited before the sync and the tabs start, so the search button
            // is there when the tabs read them.
            AsyncResult<?> variables = app.serviceProvider.getRemoteVariablesService().updateRemoteVariables();
            StartApp.await("the remote variables", variables::isDone);
            // This is not awaited here: the wait for the four photos below covers its end.
            app.serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(false, 0);

            ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
            View root = tabs.get().getWindow().getDecorView();
            StartApp.await("the four photos on the timeline", () -> {
                // Post-login screens come one after another, so they are answered on every pass of
                // the wait.
                app.answerPostLoginScreens(tabs.get());
                return StartApp.overlay(tabs.get()) == null && timeline(tabs).size() == 4;
            });
            StartApp.await("the search button", () -> AlbumJobTest.shown(root, R.id.fab_button) != null);
            AlbumJobTest.shown(root, R.id.fab_button).performClick();

            // An array, so the wait's lambda can hand the found view out.
            View[] item = new View[1];
            StartApp.await("the server's person in the search lip", () -> (item[0] = named(root, "Kari")) != null);
            tapped(item[0]).performClick();
            // Set.copyOf compares names regardless of the timeline's order.
            StartApp.await("only the photos she is in on the timeline", () -> Set.copyOf(timeline(tabs)).equals(Set.of("IMG_0002.jpg", "IMG_0003.jpg", "IMG_0004.jpg")));
            // Bergen was offered before: tap it once the lip shows her pick, the two of her photos taken there
            StartApp.await("the server's place in the search lip, within her photos", () -> (item[0] = named(root, "Bergen")) != null
                    && "2".contentEquals(((TextView) tapped(item[0]).findViewById(R.id.filter_item_count)).getText()));
            tapped(item[0]).performClick();
            StartApp.await("only those of them taken there on the timeline", () -> Set.copyOf(timeline(tabs)).equals(Set.of("IMG_0002.jpg", "IMG_0003.jpg")));
            // The activity is destroyed before close() stops the server.
            tabs.pause().stop().destroy();
        }
    }

    /** The names of the files the timeline shows. */
    private static List<String> timeline(ActivityController<TabsActivity> tabs) {
        List<String> names = new ArrayList<>();
        RecyclerView mosaic = tabs.get().findViewById(R.id.photos_mosaic);
        // With no mosaic or no grouping yet, the list is empty and the waits above keep looping.
        FileGrouping.Grouping files = mosaic == null ? null : ((PhotosAdapter) mosaic.getAdapter()).getGrouping();
        if (files != null) {
            for (FileObject file : files) {
                names.add(file.name);
            }
        }
        return names;
    }

    /** The shown filter item whose name is that text. */
    private static View named(View view, String name) {
        return AlbumJobTest.shown(view, candidate -> candidate.getId() == R.id.filter_item_name
                && name.contentEquals(((TextView) candidate).getText()));
    }

    /** The view a tap on this one reaches: the nearest one that takes clicks. */
    private static View tapped(View view) {
        // Climbs from the name's text to the row that carries the click listener.
        while (!view.hasOnClickListeners()) {
            ViewParent parent = view.getParent();
            view = (View) parent;
        }
        return view;
    }
}
