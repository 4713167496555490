/*
 * Declares the callbacks a multi-selection media screen implements: opening sharing, adding assets
 * to an album or opening an album, switching its three action buttons on or off, refreshing its
 * items and setting its count label.
 */
package capture.lib.views.misc;

import capture.lib.views.misc.share.ShareDialogBinder;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.util.async.AsyncResult;

import com.google.common.collect.ImmutableSet;

public interface SelectableShareMediaView {

    void goToShare(ImmutableSet<Long> filesIdsToShare, boolean asAttachments);

    void goToAddToAlbum(ImmutableSet<Long> addAssetIds, AsyncResult<ShareDialogBinder.ShareDialogResult> addedCallback);

    void goToAlbum(long albumId);

    void enableAddToAlbumButton(boolean enabled);

    void enableShareAttachmentButton(boolean enabled);

    void enableShareLinkButton(boolean enabled);

    void refreshItems();

    void setCountLabel(String text);

}
