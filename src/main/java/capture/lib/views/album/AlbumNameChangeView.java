/*
 * Shows a rename popup built from an AlbumNameChangeProps bundle.
 */
package capture.lib.views.album;

public interface AlbumNameChangeView {
    void showAlbumNameChangePopup(AlbumNameChangeProps props);
}
