/*
 * What SharingOptionsBinder needs from its screen: reading and setting the sharing switches,
 * section visibility, share targets and an owner-name dialog, plus the inherited album-name popup.
 */
package capture.lib.views.album;

import capture.lib.util.async.Function;

public interface SharingOptionsView extends AlbumNameChangeView {
    boolean isShareAlbumSwitchChecked();
    boolean isLetOthersAddPhotosSwitchChecked();
    boolean isLetOthersAddCommentsSwitchChecked();

    void setEnabledShareAlbum(boolean isSharingSwitchEnabled);

    void setSharingDetailsVisible(boolean isVisible);
    void setShareTargetsVisible(boolean isVisible);

    /**
     * Note the order: comments come before uploads.
     */
    void setToggleButtons(boolean isAlbumSharingAllowed, boolean canComment, boolean canUpload);
    void setUpShareTargets(String albumUrl, String ownershipText);
    void openEditUserNameDialog(String ownerName, Function setOwnerNameCall);
}
