/*
 * Shows the current album's cover and, once the album has a remote id, its share link and name as
 * share targets. selectDerivedState compares the album and cover id with the last pair applied and
 * schedules performUpdate only when one of them differs. The share targets are shown at most once
 * per binder.
 */
package capture.lib.views.album;

import capture.lib.analytics.Analytics;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.AlbumsState;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.util.CaptureShareUtil;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Optional;

public class ShareAlbumBinder extends BaseUpdatingViewBinder {
    private final ShareAlbumView view;
    private final Analytics analytics;
    private final PlatformDelegate platformDelegate;
    private AlbumObject currentAlbum;
    private long currentCoverFileId;
    /**
     * Latches true after the share targets are first shown, so later album or cover changes only
     * rebind the image.
     */
    private boolean haveBegunReveal;

    public ShareAlbumBinder(ShareAlbumView view, UpdateCoordinator updateCoordinator,
        Analytics analytics, PlatformDelegate platformDelegate) {
        super(updateCoordinator);
        this.view = view;
        this.analytics = analytics;
        this.platformDelegate = platformDelegate;
    }

    public void onClosePressed() {
        analytics.createSharedAlbumShareSkip();
        view.close();
    }

    public void onBackPressed() {
        // Records the skip but, unlike onClosePressed, does not call view.close().
        analytics.createSharedAlbumShareSkip();
    }

    @Override public void startListeningForUpdates() {
        super.startListeningForUpdates();
        // Forces an update right away so the cover is bound as soon as listening starts.
        updateCoordinator.updateSynchronously();
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        Optional<AlbumObject> currentAlbum =
            selectorContext.select(CurrentAlbumSelectors.currentAlbumObjectSelector);
        if (!currentAlbum.isPresent()) {
            return UpdateCoordinator.noop;
        }

        AlbumsState albumsState = selectorContext.select(AlbumsState.selector);
        long coverFileId = albumsState.getCoverFileIdForAlbum(currentAlbum.get().id);
        AlbumObject albumObject = currentAlbum.get();
        // The album is compared with equals and the cover id by value, each against what
        // performUpdate last stored.
        boolean shouldUpdate = !albumObject.equals(this.currentAlbum) || coverFileId != currentCoverFileId;
        return shouldUpdate ? () -> performUpdate(albumObject, coverFileId) : UpdateCoordinator.noop;
    }

    private void performUpdate(AlbumObject albumObject, long coverFileId) {
        currentAlbum = albumObject;
        currentCoverFileId = coverFileId;

        view.bindImage(coverFileId);

        // Without a remote id no link can be built, so the reveal waits for a later update that
        // brings one.
        if (currentAlbum.hasRemoteId() && !haveBegunReveal) {
            haveBegunReveal = true;

            String albumUrl = CaptureShareUtil.generateUrlForAlbum(
                platformDelegate, currentAlbum.getRemoteId());

            String ownershipText = currentAlbum.getName();
            view.showShareTargets(albumUrl, ownershipText);
        }
    }
}
