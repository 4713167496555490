/*
 * Screen actions that DeeplinkResolver calls after reading a link; implementations perform the
 * actual navigation, taking tab indexes, local ids, remote UUIDs, timestamps or URLs as the
 * resolver passes them.
 */
package capture.lib.deeplink;

import java.util.UUID;

public interface Navigator {
    void goToTab(int index);
    void goToTab(int index, String startModalOnTab);
    void goToCard(long cardId);
    void goToFreeUpSpace();
    void goToBuyMoreStorage();
    void goToDeviceFolders();
    void goToSettings();
    void goToCreateAlbum(boolean shareOnSave);
    void goToAlbum(long localId);
    void subscribeToAlbum(UUID remoteId);
    void goToAlbumPhoto(long albumId, long photoLocalId);
    void goToBeta();
    void goToSecretUploader();
    void goToUploads();
    void goToTimestamp(double timestamp);
    void browseUrl(String url);
    void goToInstants(String url);
    void goToCollection(String url);
}
