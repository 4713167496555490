/*
 * Screen showing an album's cover image and share targets, closable by the binder.
 */
package capture.lib.views.album;

public interface ShareAlbumView {
    void bindImage(long coverFileId);
    void showShareTargets(String shareLink, String ownershipText);
    void close();
}
