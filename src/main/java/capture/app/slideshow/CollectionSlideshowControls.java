/*
 * Connects the collection slideshow's toolbar buttons to a SlideshowBinder. The constructor looks
 * up five views and routes each tap to a single binder call. Of the interface updates, only the
 * share and favorite setters and the favorite icon change anything here. The autoplay,
 * current-file, tooltip, visibility and back-icon updates are empty, so calling them has no effect
 * in this control set.
 */
package capture.app.slideshow;

import android.view.View;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.views.slideshow.SlideshowBinder;
import capture.lib.views.slideshow.SlideshowControls;
import capture.lib.views.slideshow.SlideshowView;

public class CollectionSlideshowControls extends SlideshowControls implements SlideshowView.CollectionControls {

    private final View close;
    private final View favoriteButton;
    private final View share;
    private final View photoInTimeline;
    private final View more;

    private final SlideshowBinder binder;

    CollectionSlideshowControls(View view, SlideshowBinder binder) {
        this.binder = binder;
        close = view.findViewById(R.id.close);
        favoriteButton = view.findViewById(R.id.favorite);
        share = view.findViewById(R.id.share);
        more = view.findViewById(R.id.more);
        photoInTimeline = view.findViewById(R.id.inTimeline);
        // Each listener calls the binder directly, so the binder passed in must stay usable for as
        // long as these views can be tapped.
        close.setOnClickListener(v -> binder.navigateBack());
        favoriteButton.setOnClickListener(v -> binder.onFavoriteTapped());
        // Share from this toolbar always passes false to onShareTapped.
        share.setOnClickListener(v -> binder.onShareTapped(false));
        more.setOnClickListener(v -> binder.onOverflowTapped());
        photoInTimeline.setOnClickListener(v -> binder.showImageInTimeline());
    }

    @Override
    public void setShareEnabled(boolean shareEnabled) {
        ViewUtil.setEnabled(share, shareEnabled);
    }

    @Override
    public void setFavoriteEnabled(boolean favoriteEnabled) {
        ViewUtil.setEnabled(favoriteButton, favoriteEnabled);
    }

    @Override
    public void updateFavoriteIcon(boolean hasFavorite) {
        // Favorite state is shown through the view's activated flag rather than by swapping its
        // image.
        favoriteButton.setActivated(hasFavorite);
    }

    /**
     * The overrides from here to the end are left empty in this control set.
     */
    @Override
    public void updateAutoplayVisibility(boolean visibility) {
    }

    @Override
    public void updateForCurrentFile(FileObject currentFile) {
    }

    @Override
    public void maybeShowChromecastTooltip() {
    }

    @Override
    public void updateVisibility() {
    }

    @Override
    public void updateNavigateBackIcon(boolean hasParents) {
    }

}
