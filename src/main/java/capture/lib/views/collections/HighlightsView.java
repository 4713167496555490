/*
 * Display operations the highlights binder drives; it calls most setters only when the matching
 * derived value changes, and images arrive in setPhoto through an ImageBinder.
 */
package capture.lib.views.collections;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.media.Image;
import capture.lib.util.async.Consumer;

import java.util.List;

public interface HighlightsView {

    void hideTopCover();

    void close();

    void share(long id);

    /**
     * Given the current index and whether playback is running.
     */
    void progress(int idx, boolean playing);

    void gotoGridView();

    void showYearAnimation(String year);

    void showFirstHighlightAnimation(String year, int coverColor);

    void setPhotos(List<FileObject> photos);

    void setPhoto(Image photo);

    void setTitle(String title);

    void setSubtitle(String subtitle);

    void setPlaybackDuration(int duration);

    void showTutorial();

    void updateFavoriteButton(boolean favorite);

    void performNavigation(Consumer consumer);

    void setFavoriteEnabled(boolean enabled);

    void setShareEnabled(boolean enabled);
}
