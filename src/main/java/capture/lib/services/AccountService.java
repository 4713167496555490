/*
 * Keeps the account owner's state in step with the local object store and the server. Local
 * changes (owner name, profile photo) run as object-store transactions on the store's executor.
 * Beta-program changes and service-status checks run on apiRequestExecutor. Every outcome reaches
 * the UI only through AccountActions dispatched to the shared StateStore. initState needs the user
 * object with id 3 to exist before it is called.
 */
package capture.lib.services;

import capture.lib.CaptureStrings;
import capture.lib.DisplayableException;
import capture.lib.actions.AccountActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.services.cache.CacheService;
import capture.lib.state.StateStore;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.async.AsyncResult;

import java.util.concurrent.Executor;

public class AccountService {
    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final CacheService cacheService;
    private final ApiClientFactory apiClientFactory;
    /**
     * Runs network-bound work and every follow-up step of the beta-program chain, so these calls
     * do not block the caller's thread.
     */
    private final Executor apiRequestExecutor;
    private final PlatformDelegate platformDelegate;
    private final SettingsService settingsService;

    public AccountService(
        StateStore stateStore,
        ObjectStore objectStore,
        CacheService cacheService,
        ApiClientFactory apiClientFactory,
        Executor apiRequestExecutor,
        PlatformDelegate platformDelegate,
        SettingsService settingsService) {

        this.stateStore = stateStore;
        this.objectStore = objectStore;
        this.cacheService = cacheService;
        this.apiClientFactory = apiClientFactory;
        this.apiRequestExecutor = apiRequestExecutor;
        this.platformDelegate = platformDelegate;
        this.settingsService = settingsService;
    }

    /**
     * Seeds the account state from the stored user object with id 3, passing an empty string as
     * the second Initialize argument. It throws ObjectNotFoundException rather than dispatching
     * when that object is missing.
     */
    public void initState() {

        UserObject ownerObject = (UserObject) objectStore.getObject(3L);
        if (ownerObject == null) {
            throw new ObjectNotFoundException(3L);
        }

        stateStore.dispatch(
            new AccountActions.Initialize(ownerObject.getName(), "", ownerObject.getRemoteId()));
    }

    /**
     * Runs inside an object-store transaction labelled with the untrimmed name. A blank input such
     * as "   " trims to "" and returns without writing; otherwise the trimmed name is written to
     * user 3.
     */
    public AsyncResult setOwnerName(String ownerName) {

        return objectStore.runTransactionOnExecutor(
            () -> {

                String trimmedName = ownerName.trim();
                if (trimmedName.isEmpty()) {
                    return null;
                }

                UserObject.changeUser(objectStore, 3L, trimmedName, null, null, true);
                return null;
            },
            "Setting owner name: " + ownerName);
    }

    /**
     * Passes album id 5, which makes setProfileOrCoverPhoto choose the profile-photo cache key
     * instead of the cover key.
     */
    public AsyncResult setProfilePhoto(
        byte[] photoData, String mimeType, String fileName, long size, double lat, double lng) {

        return setProfileOrCoverPhoto(5L, photoData, mimeType, fileName, size, lat, lng);
    }

    public AsyncResult setBetaProgramActivated(boolean newValue) {

        return AsyncResult
            // Long-running potentially network-bound code goes on API thread pool
            .onExecutor(
                this.apiRequestExecutor,
                () -> {

                    // StartChangingBetaStatus is dispatched first. When any later step throws, the
                    // except handler dispatches ChangeBetaStatusFailed; otherwise
                    // ChangeBetaStatusSucceeded is dispatched after the setting is stored.
                    stateStore.dispatch(new AccountActions.StartChangingBetaStatus(newValue));

                    if (this.platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
                        // Early out before making network call if there's no network connection
                        String errorText = CaptureStrings.getString("Error_Connection");
                        // Thrown before any API client is created, so the except handler shows the
                        // connection message instead of the generic one.
                        throw new DisplayableException(errorText);
                    }

                    try {
                        ApiClient client = apiClientFactory.createAccountApiClient();
                        if (newValue) {
                            client.joinBetaGroup();
                        }
                        else {
                            client.leaveBetaGroup();
                        }
                    }
                    catch (Exception ex) {
                        // Any server failure is rethrown as a DisplayableException with the
                        // generic message and the original as its cause, so the user sees readable
                        // text while the log keeps the detail.
                        Logger.exception(ex, "Error joining or leaving beta program");
                        String errorString = CaptureStrings.getString("Error_Unexpected");
                        throw new DisplayableException(errorString, ex);
                    }

                    return null;
                })
            // Store the setting locally once the server call succeeded
            .thenAsync(prev -> settingsService.storeSetting(1370L, newValue),
                apiRequestExecutor)
            // Handle result of the above promise
            .then(
                prev -> {
                    // Reached only after both the server call and storeSetting have completed, so
                    // success is never reported for a value that was not persisted locally.
                    stateStore.dispatch(new AccountActions.ChangeBetaStatusSucceeded(newValue));
                    // No value to return necessarily
                    return null;
                },
                apiRequestExecutor)
            // Handle exception - in either of the above promise steps
            .except(
                ex -> {
                    // Exceptions that are not DisplayableException, such as a failure inside
                    // storeSetting, fall back to the generic unexpected-error text.
                    String displayError = (ex instanceof DisplayableException)
                        ? ((DisplayableException) ex).getDisplayMessage()
                        : CaptureStrings.getString("Error_Unexpected");

                    stateStore.dispatch(new AccountActions.ChangeBetaStatusFailed(newValue, displayError));
                    return null;
                });
    }

    /**
     * In one transaction, clears earlier files under the album, gets or creates the album, adds
     * the new local file, and makes it the album's cover. It then stores the raw bytes in the
     * cache under a key derived from user 3.
     */
    private AsyncResult setProfileOrCoverPhoto(
        long parentAlbumId, byte[] photoData, String mimeType, String fileName, long size, double lat, double lng) {

        return objectStore.runTransactionOnExecutor(
            () -> {
                // Find and orphan existing profile or cover photo from previous upload
                pruneProfileOrCoverPhotos(parentAlbumId);
                StoredObject album = AlbumObject.getOrCreateUserAlbum(objectStore, parentAlbumId);
                StoredObject file =
                    FileObject.addLocalFileUnderParent(objectStore, album.id, mimeType, fileName, size, lat,
                        lng, true);
                AlbumObject.setCoverFileIdLocally(objectStore, album.id, file.id);

                // With parentAlbumId 5 the key is getProfilePhotoCacheKey(3L, 1); any other id,
                // for example a cover album, uses getCoverPhotoCacheKey(3L, 2).
                long cacheKey = parentAlbumId == 5L
                    ? UserObject.getProfilePhotoCacheKey(3L, 1)
                    : UserObject.getCoverPhotoCacheKey(3L, 2);

                // Wait for cache insertion to finish before continuing, but this shouldn't
                // take perceptible time locally
                cacheService.insertValue(cacheKey, photoData).getValue();
                Logger.debug("Inserted cover or profile photo: cache key: " + cacheKey);
                return null;
            }, "Trying to set a profile or cover photo for album ID " + parentAlbumId + " with file " + fileName);
    }

    private void pruneProfileOrCoverPhotos(long parentId) {
        // Visits every object of type 4 under the parent. Files without a remote id are deleted
        // outright. Synced files are re-inserted with an empty local path, so the store no longer
        // points at the old local copy.
        for (long fileId : objectStore.getDatabase().selectObjectsOfTypeUnderParent(4, parentId)) {
            // Only prunes files that can safely be "forgotten" without preventing them from being garbage collected
            // later
            FileObject stored = (FileObject) objectStore.getObject(fileId);
            if (!stored.hasRemoteId()) {
                // Not synced yet, so it can be deleted directly
                objectStore.deleteObject(fileId);
            }
            else {
                // Forget local pointer so that it can later on be GC-ed
                objectStore.insertObject(FileObject.withLocalFilePath(stored, ""));
            }
        }
    }

    /**
     * Fire-and-forget: nothing is returned. Either the live status or the fallback status is
     * dispatched, and a failure on the fallback path is only logged.
     */
    public void checkServiceStatus() {
        // We want this call to be in fact async so we don't care about the promise
        AsyncResult
            .onExecutor(
                apiRequestExecutor,
                () -> {

                    // Created outside the try block so the catch block can still use the same
                    // client to fetch the fallback status.
                    ApiClient apiClient = apiClientFactory.createAccountApiClient();

                    try {
                        stateStore.dispatch(new AccountActions.UpdateServiceStatus(apiClient.getServiceStatus()));
                    }
                    catch (Exception ex) {
                        // Intermittent network failures log only the message; any other failure
                        // logs the full exception. Both cases then dispatch the fallback status.
                        if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
                            Logger.error(
                                "Network error when getting info from service status endpoint: " + ex.getMessage());
                        }
                        else {
                            Logger.exception(ex, "Failed to get info from service status endpoint!");
                        }
                        stateStore.dispatch(new AccountActions.UpdateServiceStatus(apiClient.getFallbackServiceStatus()));
                    }

                    return null;

                })
            .logException("Failed to update service status from fallback!");
    }
}
