/*
 * Checks that a server-side collection reaches the UI. Three photos are put on the test server,
 * and the timeline is downloaded until the state store counts them. A collection of two of them is
 * added, the needed remote variables are enabled, and variables and backend cards are refreshed in
 * that order. The test then drives the views: the Updates tab, the collection's card, the
 * highlights fragment's title and the grid. timelineCount reads state, while shownText and
 * photoCells search the view tree and the grid adapter.
 */
package capture.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import capture.lib.state.State;
import capture.lib.state.derived.RemoteVariable;
import capture.lib.util.async.AsyncResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The collections job: a collection that the server holds shows as a card in the Updates tab;
 * tapping it opens the collection with its title, and its grid shows its photos.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsJobTest {

    @Test
    public void collectionCardOpensTheServersCollection() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // putPhoto returns the server's id for each photo, which names the collection's
            // members below; the three photos are 100 seconds apart.
            String first = app.server.putPhoto(SignedInApp.USER, "IMG_0001.jpg", AlbumJobTest.jpeg(0x336699), 1_700_000_000L);
            String second = app.server.putPhoto(SignedInApp.USER, "IMG_0002.jpg", AlbumJobTest.jpeg(0x993366), 1_700_000_100L);
            app.server.putPhoto(SignedInApp.USER, "IMG_0003.jpg", AlbumJobTest.jpeg(0x669933), 1_700_000_200L);
            app.serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(false, 0);
            // The timeline must hold all three photos before the collection is added.
            StartApp.await("the server's photos on the timeline", () -> timelineCount(app) == 3);
            // The third photo stays outside the collection, so the grid count of 2 checks
            // membership rather than the whole timeline.
            app.server.addCollection(SignedInApp.USER, "Autumn walks", List.of(first, second), List.of(second));
            // Server variables reach the app only through the updateRemoteVariables call below.
            app.server.setRemoteVariable("collection.support", true);
            app.server.setRemoteVariable("me.backend_cards", true);
            // The Updates tab comes with the Braze variable Updates.Alternative; Braze has no server here,
            // so it is set as the app's secret settings screen does.
            app.serviceProvider.getRemoteVariablesService().overrideVariable(RemoteVariable.UPDATE_AB, 1);
            // as the app does each time it comes to the foreground
            AsyncResult<?> variables = app.serviceProvider.getRemoteVariablesService().updateRemoteVariables();
            StartApp.await("the remote variables", variables::isDone);
            // The cards are refreshed only after the variables have finished.
            AsyncResult<?> cards = app.serviceProvider.getCardService().updateBackendCardSections();
            StartApp.await("the backend cards", cards::isDone);

            ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
            View screen = tabs.get().getWindow().getDecorView();
            StartApp.await("the Updates tab", () -> {
                app.answerPostLoginScreens(tabs.get());
                return StartApp.overlay(tabs.get()) == null && AlbumJobTest.shown(screen, R.id.tab_updates) != null;
            });
            tabs.get().findViewById(R.id.tab_updates).performClick();
            StartApp.await("the collection's card in the Updates tab",
                    () -> shownText(AlbumJobTest.shown(screen, R.id.card_recycler), "Autumn walks") != null);

            View card = shownText(AlbumJobTest.shown(screen, R.id.card_recycler), "Autumn walks");
            // Climbs from the matched text view to the RecyclerView's direct child, so the click
            // lands on the card's item view.
            while (!(card.getParent() instanceof RecyclerView)) {
                card = (View) card.getParent();
            }
            card.performClick();
            // The title is searched only inside the fragment tagged highlightsFragment, not across
            // the whole window.
            StartApp.await("the collection's title", () -> {
                Fragment highlights = tabs.get().getSupportFragmentManager().findFragmentByTag("highlightsFragment");
                return highlights != null && highlights.getView() != null && shownText(highlights.getView(), "Autumn walks") != null;
            });
            // requireView throws if the fragment has no view; the wait above has just confirmed
            // that it has one.
            tabs.get().getSupportFragmentManager().findFragmentByTag("highlightsFragment").requireView()
                    .findViewById(R.id.gotoGridView).performClick();
            StartApp.await("the collection's two photos in its grid", () -> {
                View grid = AlbumJobTest.shown(screen, R.id.collection_mosaic);
                // instanceof also rejects a null result while the grid is not yet shown.
                return grid instanceof RecyclerView && photoCells((RecyclerView) grid) == 2;
            });
            tabs.pause().stop().destroy();
        }
    }

    private static int timelineCount(SignedInApp app) {
        State state = app.serviceProvider.getStateStore().getState();
        int n = 0;
        // A null allFilesByMonth counts as zero; the loop only counts the entries.
        for (Object ignored : state.timeline.allFilesByMonth != null ? state.timeline.allFilesByMonth : List.of()) {
            n++;
        }
        return n;
    }

    /** The first shown text view under the view that holds the text. */
    private static View shownText(View view, String text) {
        // Hidden subtrees are skipped, and the search is depth-first in child order, so it returns
        // the first visible match.
        if (view == null || !view.isShown()) {
            return null;
        }
        // contains means a partial match is enough, e.g. "Autumn walks" also matches "Autumn walks
        // (2)".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The grid's cells that show a photo (type 0 is a section header). */
    private static int photoCells(RecyclerView grid) {
        int n = 0;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Every row whose view type is not 0 counts as a photo.
            n += grid.getAdapter().getItemViewType(i) != 0 ? 1 : 0;
        }
        return n;
    }
}
