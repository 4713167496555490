/*
 * Collects an owner name and an album name, keeps the continue button enabled only while both are
 * non-empty after trimming, and on continue completes the supplied AsyncResult with both names
 * before navigating back. Cancel navigates back without setting the result.
 */
package capture.lib.views.misc.share;

import capture.lib.util.async.AsyncResult;

import com.google.common.base.Strings;

public class AddOwnerAndAlbumNamesBinder {
    private final AddOwnerAndAlbumNamesView view;
    /**
     * Completed only by onContinueClicked; cancelling leaves it untouched.
     */
    AsyncResult result;
    private String ownerName;
    private String albumName;

    public AddOwnerAndAlbumNamesBinder(AddOwnerAndAlbumNamesView view, AsyncResult result) {
        this.view = view;
        this.result = result;
        ownerName = "";
        albumName = "";
    }

    public void onCancelClicked() {
        view.navigateBack();
    }

    public void onContinueClicked() {
        // Sanity check.
        if (!canContinue()) {
            return;
        }

        result.setValue(new AddOwnerAndAlbumNamesResult(ownerName, albumName));
        view.navigateBack();
    }

    public void setOwnerName(String ownerName) {
        // The argument must be non-null since trim is called on it; trimming means "  " becomes ""
        // and disables continue.
        this.ownerName = ownerName.trim();
        updateContinueButton();
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName.trim();
        updateContinueButton();
    }

    private void updateContinueButton() {
        this.view.setContinueButtonEnabled(canContinue());
    }

    /**
     * Both names are needed: owner "Ann" with album "" returns false.
     */
    private boolean canContinue() {
        return !Strings.isNullOrEmpty(ownerName) && !Strings.isNullOrEmpty(albumName);
    }

    public static final class AddOwnerAndAlbumNamesResult {
        public final String ownerName;
        public final String albumName;

        public AddOwnerAndAlbumNamesResult(String ownerName, String albumName) {
            this.ownerName = ownerName;
            this.albumName = albumName;
        }
    }
}
