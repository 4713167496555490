/*
 * Screen operations the share binder calls: going back, and showing the share overlay for one
 * file, several assets, a new share link or an existing album.
 */
package capture.lib.views.misc;

public interface ShareMediaView {

    void navigateBack();

    void showShareOverlay(long fileIdToShare);
    void showShareOverlayForExistingAlbum(String albumSimpleUriForExistingAlbum, String existingAlbumName);
    void showShareOverlay(String shareSimpleUriForNewAlbum);
    void showShareOverlay(long[] assetIds);

}
