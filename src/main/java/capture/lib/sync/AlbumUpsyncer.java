/*
 * Reconciles one locally changed album with the server and makes at most one remote change per
 * pass. Albums pending deletion are deleted on the server, unsubscribed from, or only purged.
 * Albums without a remote id are created or bound to a special job. Modified albums owned by id 3
 * get one of these pushed: cover, share URL, name, permissions, layout or sorting. All remote
 * calls happen inside performOperation, and the returned TransactionRunnable writes the server's
 * answer back or deletes the record; dirty states with nothing to push only send an analytics
 * warning and return a no-op.
 */
package capture.lib.sync;

import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileCollectionObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.common.base.Objects;
import lombok.SneakyThrows;

import java.net.ProtocolException;

class AlbumUpsyncer extends AbstractSynchronousSyncer {
    AlbumUpsyncer(Delegate delegate) {
        super(delegate);
    }

    @Override
    @SneakyThrows
    TransactionRunnable performOperation(StoredObject object, CancellationToken cancellationToken) throws ProtocolException {
        final AlbumObject a = (AlbumObject) object;
        final long albumObjectId = a.id;

        boolean isRegularShare = a.isRegularShare();

        ApiClient client = apiClientFactory.createApiClient(a);

        if (a.isPendingDeletion()) {
            // A deleted album that never reached the server has nothing to remove remotely, so
            // only the local record is dropped.
            if (!a.hasRemoteId()) {
                Logger.error("Purging remoteId-less album pending deletion");
                return () -> objectStore.deleteObject(albumObjectId);
            } else if (a.isRemotelyDeleted()) {
                Logger.warning("Album already remotely deleted: " + a);
                return () -> {};
            }
            // Owner 3, the id AccountOwnerNameUpsyncer treats as the main user, deletes the job on
            // the server. A regular share owned by someone else is only purged locally. Any other
            // foreign album is unsubscribed.
            if (a.owner == 3L) {
                client.deleteJob(a.getRemoteId());
                Logger.debug("album deleted OK: " + a);
            } else if (isRegularShare){
                // Just purge the record.
                Logger.debug("purging regular share album from DB");
            } else {
                apiClientFactory.createAccountApiClient().unsubscribeFromAlbum(a.getRemoteId());
                Logger.debug("album un-subscribed OK: " + a);

                // reset the album's last synced properties
                objectStore.runTransactionOnExecutor(() -> {
                    FileCollectionObject.Builder albumBuilder = (FileCollectionObject.Builder) StoredObject.createBuilder(a.getObjectType());
                    albumBuilder.reset(a);
                    albumBuilder.lastSyncedSerial = -1;
                    albumBuilder.lastSyncedUserSerial = -1;
                    return objectStore.insertObject(albumBuilder.createObject());
                }, "Clearing the album's last synced properties").ignore();
            }
            // Every owner case above ends by deleting the local record.
            return () -> objectStore.deleteObject(albumObjectId);
        } else if (!a.hasRemoteId()) {
            ApiClient.JobEntry jobEntry;
            // albums 5 and 6 map to the special jobs 3 and 4
            if (albumObjectId == 5L || albumObjectId == 6L) {
                int specialJobId;
                if (albumObjectId == 5L) {
                    specialJobId = 3;
                } else {
                    specialJobId = 4;
                }
                jobEntry = client.getSpecialJob(specialJobId);
            } else {
                // Any other album is created from its current name, share type, permissions and
                // modification time.
                jobEntry = client.createAlbum(a.getName(), isRegularShare, a.getPermissionFlags(), a.modificationTime);
            }
            Logger.debug("album created OK: " + jobEntry);
            final String shareURL;
            // Only regular shares fetch a share URL; the other album types store null.
            if (isRegularShare) {
                shareURL = client.getShareUrl(jobEntry.id);
                Logger.debug("share URL: " + shareURL);
            } else {
                shareURL = null;
            }
            return () -> objectStore.modifyObject(a, (obj) -> {
                AlbumObject.Builder userBuilder = new AlbumObject.Builder();
                userBuilder.reset((AlbumObject) obj);
                userBuilder.setRemoteId(jobEntry.id);
                userBuilder.remoteName = jobEntry.name;
                userBuilder.remotePermissionFlags = jobEntry.permissions;
                // A server ctime of 0 keeps the local creation time. modificationTime keeps the
                // later of the two values, so local 200 and server 150 stays 200.
                if (jobEntry.ctime != 0) {
                    userBuilder.creationTime = jobEntry.ctime;
                }
                userBuilder.modificationTime = Math.max(jobEntry.mtime, userBuilder.modificationTime);
                userBuilder.shareUrl = shareURL;
                return new AlbumObject(userBuilder);
            });
        } else {
            // At this point the album is dirty and has a remote id; if it reports no modification
            // or is not owned by id 3, only a warning is sent and nothing changes.
            if (!a.isModified()) {
                delegate.getAnalytics().backend().warningUpsyncAlbum("dirty_album_not_modified");
                return () -> {};
            }
            if (a.owner != 3L) {
                delegate.getAnalytics().backend().warningUpsyncAlbum("not_owner_of_dirty_album");
                return () -> {};
            }
            boolean possiblyWaitingForCoverPhotoUpsync = false;
            long coverID = a.getCoverFileId();
            // A cover change is pushed only once the cover file has its own remote id; otherwise
            // the album waits for that file to upload.
            if (coverID != a.remoteCoverFileId) {
                AsyncResult<StoredObject> objectResult = objectStore.getObjectAsync(coverID);
                StoredObject obj = objectResult.getValue();
                if (obj != null && obj.hasRemoteId()) {
                    client.setAlbumCover(a.getRemoteId(), obj.getRemoteId());
                    Logger.debug("album cover changed OK: " + coverID);
                    final long finalCoverID = coverID;
                    return () -> objectStore.modifyObject(a, (o) -> {
                        AlbumObject.Builder userBuilder = new AlbumObject.Builder();
                        userBuilder.reset((AlbumObject) o);
                        userBuilder.remoteCoverFileId = finalCoverID;
                        return new AlbumObject(userBuilder);
                    });
                } else {
                    delegate.getAnalytics().backend().warningUpsyncAlbumWaitingCoverFileToUpload();
                    possiblyWaitingForCoverPhotoUpsync = true;
                    // Gives up when the cover file object is missing or its sync object shows more
                    // than 10 failures. A failureCount of 11 clears localCoverFileId, while 10 or
                    // a missing sync object keeps waiting and falls through to the checks below.
                    boolean permanent = true;
                    if (obj != null) {
                        SyncObject syncObject = (SyncObject) getSyncObjectAsync(obj.id).getValue();
                        if (syncObject == null || syncObject.failureCount <= 10) {
                            permanent = false;
                        }
                    }
                    if (permanent) {
                        Logger.error("Giving up changing cover photo");
                        delegate.getAnalytics().backend().warningUpsyncAlbum("cover_photo_cannot_be_uploaded");
                        return () -> objectStore.modifyObject(a, (obj2) -> {
                            AlbumObject.Builder builder = new AlbumObject.Builder();
                            builder.reset((AlbumObject) obj2);
                            builder.localCoverFileId = 0L;
                            return new AlbumObject(builder);
                        });
                    }
                }
            }
            // Albums 5 and 6 get no further updates here; a warning is sent unless this pass was
            // waiting on a cover upload.
            if (albumObjectId == 5L || albumObjectId == 6L) {
                if (!possiblyWaitingForCoverPhotoUpsync) {
                    delegate.getAnalytics().backend().warningUpsyncAlbum("dirty_profile_or_cover_album_has_changes_that_are_not_related_to_cover_photo");
                }
            } else if (isRegularShare && a.shareUrl == null) {
                String shareURL = client.getShareUrl(a.getRemoteId());
                Logger.debug("got share URL: " + shareURL);
                return () -> objectStore.modifyObject(a, (o) -> {
                    AlbumObject.Builder userBuilder = new AlbumObject.Builder();
                    userBuilder.reset((AlbumObject) o);
                    userBuilder.shareUrl = shareURL;
                    return new AlbumObject(userBuilder);
                });
            } else if (!Objects.equal(a.getName(), a.remoteName)) {
                String currentName = a.getName();
                client.setAlbumName(a.getRemoteId(), currentName);
                Logger.debug("album name changed OK: " + a);
                return () -> objectStore.modifyObject(a, (obj) -> {
                    AlbumObject.Builder userBuilder = new AlbumObject.Builder();
                    userBuilder.reset((AlbumObject) obj);
                    userBuilder.remoteName = currentName;
                    return new AlbumObject(userBuilder);
                });
            } else if (a.getPermissionFlags() != a.remotePermissionFlags) {
                int currentPermissionFlags = a.getPermissionFlags();
                client.setAlbumPermissions(a.getRemoteId(), currentPermissionFlags);
                Logger.debug("album permissions changed OK");
                return () -> objectStore.modifyObject(a, (obj) -> {
                    AlbumObject.Builder userBuilder = new AlbumObject.Builder();
                    userBuilder.reset((AlbumObject) obj);
                    userBuilder.remotePermissionFlags = currentPermissionFlags;
                    return new AlbumObject(userBuilder);
                });
            } else if (a.remoteLayout != a.localLayout && a.localLayout != 0) {
                client.setAlbumDefaultLayout(a.getRemoteId(), a.localLayout);
                Logger.debug("album default layout changed OK");
                return () -> objectStore.modifyObject(a, (obj) -> {
                    AlbumObject.Builder userBuilder = new AlbumObject.Builder();
                    userBuilder.reset((AlbumObject) obj);
                    // Records a.localLayout as it was read before the remote call, so the stored
                    // remote value matches what was sent.
                    userBuilder.remoteLayout = a.localLayout;
                    return new AlbumObject(userBuilder);
                });
            } else if (a.remoteSorting != a.localSorting && a.localSorting != -1) {
                client.setAlbumDefaultSorting(a.getRemoteId(), a.localSorting);
                Logger.debug("album default sorting changed OK");
                return () -> objectStore.modifyObject(a, (obj) -> {
                    AlbumObject.Builder userBuilder = new AlbumObject.Builder();
                    userBuilder.reset((AlbumObject) obj);
                    userBuilder.remoteSorting = a.localSorting;
                    return new AlbumObject(userBuilder);
                });
            } else if (!possiblyWaitingForCoverPhotoUpsync) {
                delegate.getAnalytics().backend().warningUpsyncAlbum("dirty_album_has_changes_that_we_are_not_covering_in_album_upsyncer");
            }
        }
        // Paths that pushed nothing end with a no-op runnable.
        return () -> {};
    }

    /**
     * Looks up the file's sync child object on the store executor and yields null when the
     * database returns an id of zero or below.
     */
    private AsyncResult getSyncObjectAsync(long fileId) {
        return objectStore.runOnExecutor(() -> {
            StoredObject syncObject;
            // 8 is the sync object type
            long syncObjectId = objectStore.getDatabase().selectObjectIdForChildOfTypeUnderParent(8, fileId);
            if (syncObjectId <= 0L) {
                syncObject = null;
            } else {
                syncObject = (SyncObject) objectStore.getObject(syncObjectId);
            }
            return syncObject;
        }, "Getting sync object for ID " + fileId);
    }
}
