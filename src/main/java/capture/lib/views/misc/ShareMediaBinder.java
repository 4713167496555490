/*
 * Runs one share flow for a fixed set of files. A single non-video file or an attachment set goes
 * straight to the view's share overlay. Other sets either become a newly created share album or
 * are shown through an existing album when a positive album id is given. The binder reacts to
 * state-store updates in selectDerivedState: the first update action starts sharing, and later
 * updates show the share link once the target album is present and its content is no longer dirty.
 * A progress dialog stays up in between, and its cancel path deletes any share already created.
 * The view's completion callbacks set a flag that makes the next update navigate back.
 */
package capture.lib.views.misc;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.DisplayableException;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.AnalyticsEventContext;
import capture.lib.analytics.ContextEvent;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.AlbumsService;
import capture.lib.services.UrlService;
import capture.lib.state.AccountState;
import capture.lib.state.AlbumsState;
import capture.lib.state.SelectionState;
import capture.lib.state.StateStore;
import capture.lib.state.SyncState;
import capture.lib.util.CaptureShareUtil;
import capture.lib.util.async.CancellationToken;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class ShareMediaBinder extends BaseUpdatingViewBinder {
    /**
     * Local id of the share album created by shareAsShare. It is 0 until the creation callback
     * succeeds, and is reset to 0 once its link is shown or it is cleaned up after a cancel, so it
     * is positive only while a created share is pending.
     */
    private long albumIdOfShare;
    /**
     * Null until the first update action runs. That null check is what limits startSharing to the
     * first action, and shareAsShare reads the owner name from it.
     */
    private ViewProps currProps;
    /**
     * Set by each of the three onShare callbacks; from then on every update returns navigateBack
     * instead of doing share work.
     */
    private boolean sharingDone;
    private final boolean doShareAsAttachments;
    /**
     * Existing album to present instead of creating a share; 0 or less means none. It is zeroed
     * after its overlay is shown so the overlay is not shown again.
     */
    private long albumIdToShare;

    private final ShareMediaView view;
    private final ImmutableSet<Long> filesIdsToShare;
    private final Runnable onCancel;
    /**
     * Created in startSharing only when a connection is available, so it stays null if the
     * no-network dialog was shown.
     */
    private CancellationToken cancellationToken;

    private final AlbumsService albumsService;
    private final UrlService urlService;
    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final Analytics analytics;
    private final PlatformDelegate platformDelegate;
    private final DialogDisplayer dialogDisplayer;

    /**
     * Maps the account owner name into ViewProps for the share note.
     */
    private static final Selector<ViewProps> viewPropsSelector = new MappingSelector<String, ViewProps>(AccountState.ownerNameSelector) {
        @Override
        public ViewProps map(String ownerName) {
            return new ViewProps(ownerName);
        }
    };

    /**
     * Builds a selector that yields the album with the given local id only when it exists in
     * albums state and sync state says its content is not dirty; otherwise it yields absent. For
     * example, with id 42 the result stays absent while album 42 is missing or still syncing, and
     * becomes present on the update after it settles.
     */
    private static Selector<Optional<AlbumObject>> syncedShareWithIdSelector(long albumIdOfShare) {
        return MappingSelector.map(
                AlbumsState.albumsSelector,
                SyncState.selector,
                ConstSelector.constant(albumIdOfShare),
                (albums, syncState, albumId) -> {
                    // A non-positive id means there is nothing to watch, which is how a reset id
                    // of 0 stops further overlays.
                    if (albumId <= 0) {
                        return Optional.absent();
                    }
                    AlbumObject album = albums.get(albumId);
                    if (album == null || AlbumObject.isAlbumContentDirty(albumId, syncState)) {
                        return Optional.absent();
                    }
                    return Optional.of(album);
                });
    }

    public ShareMediaBinder(ShareMediaView view, ImmutableSet<Long> filesIdsToShare, long albumIdToShare, boolean asAttachments, Runnable onCancel, UpdateCoordinator dispatcher, AlbumsService albumsService, UrlService urlService, StateStore stateStore, ObjectStore objectStore, Analytics analytics, PlatformDelegate platformDelegate, DialogDisplayer dialogDisplayer) {
        super(dispatcher);

        this.view = view;
        this.filesIdsToShare = filesIdsToShare != null ? filesIdsToShare : ImmutableSet.of();
        this.albumIdToShare = albumIdToShare;
        doShareAsAttachments = asAttachments;
        this.onCancel = onCancel;
        this.albumsService = albumsService;
        this.urlService = urlService;
        this.stateStore = stateStore;
        this.objectStore = objectStore;
        this.analytics = analytics;
        this.platformDelegate = platformDelegate;
        this.dialogDisplayer = dialogDisplayer;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        final ViewProps props = selectorContext.select(viewPropsSelector);
        // Both album selectors are rebuilt from the current ids, so once an id is zeroed its
        // selector yields absent on the following updates.
        final Selector<Optional<AlbumObject>> shareAlbumSelector = syncedShareWithIdSelector(albumIdOfShare);
        final Optional<AlbumObject> newAlbumOfShare = selectorContext.select(shareAlbumSelector);
        final Selector<Optional<AlbumObject>> albumToAppendSelector = syncedShareWithIdSelector(albumIdToShare);
        final Optional<AlbumObject> albumToAppend = selectorContext.select(albumToAppendSelector);
        // After completion, cancellation or failure the binder only navigates back, whatever else
        // changed.
        if (sharingDone) {
            return view::navigateBack;
        }
        // Skips work when this binder was selected before and the props and both album results are
        // the same instances as last time; the comparison is by reference, not by value.
        if (selectorContext.selectPrev(this) != null
                && props == selectorContext.selectPrev(viewPropsSelector)
                && newAlbumOfShare == selectorContext.selectPrev(shareAlbumSelector)
                && albumToAppend == selectorContext.selectPrev(albumToAppendSelector)) {
            return UpdateCoordinator.noop;
        }
        return () -> {
            // currProps is assigned before startSharing because shareAsShare builds its note from
            // it.
            boolean isInitialState = currProps == null;
            currProps = props;
            if (isInitialState) {
                startSharing();
            }
            if (newAlbumOfShare.isPresent()) {
                // Zeroing the id first stops the cancel listener from deleting this share and
                // keeps later updates from showing the overlay again.
                albumIdOfShare = 0;
                onProcessingComplete();
                String shareUrl = newAlbumOfShare.get().shareUrl;
                if (shareUrl == null) {
                    // Without a stored share URL, the link is generated from the album's remote
                    // id, which must be non-null here.
                    shareUrl = CaptureShareUtil.generateUrlForAlbum(platformDelegate, Objects.requireNonNull(newAlbumOfShare.get().getRemoteId()));
                }
                view.showShareOverlay(shareUrl);
            } else if (albumToAppend.isPresent()) {
                // Zeroed for the same reason, so the existing album's overlay is shown once.
                albumIdToShare = 0;
                onProcessingComplete();

                String shareUrl = albumToAppend.get().shareUrl;
                String albumName = albumToAppend.get().getName();
                if (shareUrl == null) {
                    shareUrl = CaptureShareUtil.generateUrlForAlbum(platformDelegate, Objects.requireNonNull(albumToAppend.get().getRemoteId()));
                }
                view.showShareOverlayForExistingAlbum(shareUrl, albumName);
            }
        };
    }

    private AnalyticsEventContext getAnalyticsContext() {
        return analytics.getContext(ContextEvent.PHOTOS_SUMMARY);
    }

    /**
     * Shows the progress dialog and picks the share path. With no network it only shows a dialog
     * whose dismissal runs onCancel, and it returns before any token or share exists.
     */
    private void startSharing() {
        if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
            dialogDisplayer.showDialog(
                    CaptureStrings.getString("Generic_NoInternet"),
                    CaptureStrings.getString("Generic_ShareNoNetwork"),
                    DialogDisplayer.Button.Ok, null, null, onCancel);
            return;
        }

        cancellationToken = new CancellationToken();
        // Cancelling from the progress dialog dismisses it, deletes a share that was already
        // created and recorded, then runs onCancel if one was given.
        cancellationToken.addListener(cancellationToken1 -> {
            dialogDisplayer.dismiss();
            if (albumIdOfShare > 0) {
                Logger.debug("Cleaning up share after cancel: " + albumIdOfShare);
                albumsService.leaveOrDeleteAlbum(albumIdOfShare).logException("could not clean up created share");
                albumIdOfShare = 0;
            }
            if (onCancel != null) {
                onCancel.run();
            }
        });

        // TODO: We should access the objects in an async way.
        boolean isVideo = false;
        // Only a lone file is checked for video; a failed lookup leaves it treated as non-video.
        if (filesIdsToShare.size() == 1) {
            long fileObjectId = filesIdsToShare.asList().get(0);
            try {
                isVideo = ((FileObject) objectStore.getObjectAsync(fileObjectId).getValue()).isVideo();
            } catch (InterruptedException | ExecutionException e) {
                Logger.info("Failed to look up file object for sharing");
            }
        }
        // A single non-video file is shared directly; a single video, like several files, goes
        // through the attachment or album path.
        boolean shareSingleFile = filesIdsToShare.size() == 1 && !isVideo;

        String progressMessage = CaptureStrings.getString("Album_WaitingForSync");
        // On the multi-file paths the message switches to the still-uploading text as soon as one
        // stored file object has no remote id yet. A failed lookup aborts with an unchecked
        // exception.
        if (!shareSingleFile) {
            for (long fileId : filesIdsToShare) {
                try {
                    StoredObject storedObject = objectStore.getObjectAsync(fileId).getValue();
                    // object type 4 is a file
                    if (storedObject != null && storedObject.getObjectType() == 4 && !((FileObject) storedObject).hasRemoteId()) {
                        progressMessage = CaptureStrings.getString("Generic_SomeItemsStillUploading");
                        break;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    Logger.exception(e, "Failed to get a stored object with ID " + fileId + " when starting sharing!");
                    throw new RuntimeException(e);
                }
            }
        }
        // The dialog's cancel action cancels the token, which fires the listener set above.
        dialogDisplayer.showProgressDialog(CaptureStrings.getString("Generic_PreparingToShare"), progressMessage, cancellationToken::cancel);

        if (shareSingleFile) {
            shareAsFile(filesIdsToShare.asList().get(0));
        } else if (doShareAsAttachments) {
            shareAsFiles(filesIdsToShare.stream().mapToLong(l -> l).toArray());
        } else if(albumIdToShare <= 0){
            shareAsShare();
        }
    }

    private void shareAsShare() {
        // The note text is the owner name, a space, then the localized share message.
        String note = currProps.ownerName + " " + CaptureStrings.getString("Album_ShareMessage");
        albumsService.createShare(note, filesIdsToShare.asList()).setCallback((share, e) -> {
            if (e != null) {
                Logger.exception(e, "error creating share");
                dialogDisplayer.dismiss();
                dialogDisplayer.showErrorDialog(3001, new DisplayableException("Failed to create share", e), null);
            } else if (cancellationToken.isCancellationRequested()) {
                Logger.debug("Album sharing has been canceled");
                albumsService.leaveOrDeleteAlbum(share.id).logException("could not clean up created share");
            } else {
                // Recording the id lets the next update's selector watch for the synced album and
                // lets a later cancel clean it up.
                albumIdOfShare = share.id;
                Logger.debug("Share created locally: " + albumIdOfShare);
                getAnalyticsContext().increment(ContextEvent.PhotosSummary.N_SHARED, filesIdsToShare.size());
            }
        });
    }

    private void shareAsFile(long fileIdToShare) {
        view.showShareOverlay(fileIdToShare);
    }

    private void shareAsFiles(long[] filesToShare) {
        view.showShareOverlay(filesToShare);
    }

    /**
     * Dismisses the progress dialog once a share link is ready to show.
     */
    public void onProcessingComplete() {
        dialogDisplayer.dismiss();
    }

    /**
     * Called by the view after a share finishes. It records analytics, clears the selection and
     * marks sharing done so the next update navigates back.
     */
    public void onShareComplete() {
        analytics.backend().shareFinish(filesIdsToShare.size());
        analytics.photoShared();
        exitSelectionMode();
        sharingDone = true;
    }

    /**
     * Records the cancel and marks sharing done; no dialog is dismissed here.
     */
    public void onShareCancelled() {
        analytics.backend().shareCancel(filesIdsToShare.size());
        sharingDone = true;
    }

    /**
     * Records the failure, replaces the progress dialog with an error dialog and marks sharing
     * done.
     */
    public void onShareFailed() {
        analytics.backend().shareFail(filesIdsToShare.size());
        dialogDisplayer.dismiss();
        dialogDisplayer.showErrorDialog(3002, CaptureStrings.getString("Generic_SharingFailed"), null);
        sharingDone = true;
    }

    private void exitSelectionMode() {
        // Dispatches a selection cancel action to leave selection mode.
        stateStore.dispatch(new SelectionState.SelectionAction.Cancel(0));
    }

    /**
     * Holds the owner name used in the share note.
     */
    private static class ViewProps {
        String ownerName;

        private ViewProps(String ownerName) {
            this.ownerName = ownerName;
        }
    }

}
