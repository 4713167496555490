/*
 * Supplies profile display values: the number of non-deleted albums, a profile photo id taken as
 * the cover file id of a fixed album id once album state is initialised, and the account owner's
 * name.
 */
package capture.lib.state.derived;

import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.state.AccountState;
import capture.lib.state.AlbumsState;
import capture.lib.state.derived.album.AlbumListSelectors;

public interface ProfileDisplaySelector {
    /**
     * Returned before album state is initialised, so callers can tell a "not loaded" result from a
     * real cover file id.
     */
    long UNINITIALISED_PHOTO_ID = -1;

    Selector<Integer> albumCountSelector = CollectionSelectors.sparseArraySize(
        AlbumListSelectors.nonDeletedAlbumsSelector
    );

    Selector<Long> profilePhotoSelector = new MappingSelector<AlbumsState, Long>(AlbumsState.selector) {
        @Override
        public Long map(AlbumsState albumListState) {
            if (albumListState.isInitialized) {
                return albumListState.getCoverFileIdForAlbum(5L);
            } else {
                return UNINITIALISED_PHOTO_ID;
            }
        }
    };

    Selector<String> userNameSelector = new MappingSelector<AccountState, String>(AccountState.selector) {
        @Override
        public String map(AccountState accountState) {
            String ownerName = accountState.ownerName;
            // A null owner name becomes an empty string, so this selector never yields null.
            return ownerName == null ? "" : ownerName;
        }
    };

}
