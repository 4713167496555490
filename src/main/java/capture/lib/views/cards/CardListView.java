/*
 * Declares the navigation and dialog targets of the card list screen. Most methods take the
 * CardListItemView that triggered them. showSettingDialog, goToDeeplink,
 * openUnusedAppRestrictionsSettings, scrollToTop and goToIgnoreBatteryOptimizationView take none.
 */
package capture.lib.views.cards;

import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.views.misc.NavigatableView;

public interface CardListView extends NavigatableView {
    void goToUploads(CardListItemView sourceView);

    void goToPhotosWithSearch(CardListItemView view);
    void goToPhotosWithImportFavorite(CardListItemView view);

    /**
     * Takes the dialog's title, message and two button labels, together with a deeplink flag and
     * the card's long id.
     */
    void showSettingDialog(
            String title, String message, String positiveButtonText, String negativeButtonText, boolean deeplink, long cardId);

    void goToDeeplink(DeeplinkRequest encodedDeeplink);

    void openUnusedAppRestrictionsSettings();

    void goToFreeUpSpace(CardListItemView sourceView);

    void goToCreateAlbum(boolean multiSelect, CardListItemView sourceView);

    void goToCollection(String collectionId, CardListItemView sourceView);

    void goToAlbum(long sourceId, CardListItemView sourceView);

    void goToAlbumPhoto(long albumId, long photoId, CardListItemView sourceView);

    void goToSettings(CardListItemView view);

    void scrollToTop();
    
    void goToIgnoreBatteryOptimizationView();

    void goToBuyMoreStorage(CardListItemView sourceView);

    void gotoFailedDownloadFiles(CardListItemView sourceView);

    void showLearnMoreLocationBasedUploading(CardListItemView sourceView);
}
