/*
 * Supplies selectors and a state updater for a photo-of-the-month album: a photo filter, the inbox
 * id, whether the feature is on, whether the current album is the winners album, and a one-time
 * enabler. The enabler combines the feature selector with a stored flag. Once enabling succeeds it
 * sets that flag, which turns its own selector false.
 */
package capture.lib.services;

import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.state.AccountState;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.derived.FileListSelector;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.util.MiscUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.UUID;

public abstract class PotmHelper {

    /**
     * Starts from the reachable-files filter and excludes whatever the undoable-deletes and
     * current-album filters match.
     */
    public static final Selector selectForPotmFilterSelector = MappingSelector.map(
            FileListSelector.undoableDeletesFilterSelector,
            FileListSelector.currentAlbumFilterSelector,
            (undoableDeletesFilter, currentAlbumFilter) -> FileListSelector.keepReachableFilter
                    .except(undoableDeletesFilter)
                    .except(currentAlbumFilter)
    );

    private static final UUID POTM_INBOX = MiscUtil.decodeUuid("MWPPECsCR46JIVgbRobmqg");
    public static final UUID POTM_WINNERS = MiscUtil.decodeUuid("A4gWyND3QKiTajUmvbC6zw");

    /**
     * Uses the id from settings variable 20317 when it is non-empty and decodes to a UUID.
     * Otherwise, including when decoding gives null, it falls back to the built-in inbox id.
     */
    public static UUID getPotmInbox(SettingsState settingsState) {
        String inboxId = settingsState.getVariableAsString(20317L);
        if (!Strings.isNullOrEmpty(inboxId)) {
            UUID id = MiscUtil.decodeUuid(inboxId);
            if (id != null) return id;
        }
        return POTM_INBOX;
    }

    /**
     * True only when all of these hold: logged in, account info retrieved, an iOS device, remote
     * variable 20316 at 1 or more, and the potmHasKeptOrLeft setting still false.
     */
    public static final Selector enablePhotoOfTheMonthSelector = BooleanSelectors.and(
            SettingsState.isLoggedInSelector,
            AccountState.hasRetrievedAccountInfoSelector ,
            DeviceState.isIosSelector,
            MappingSelector.map(
                    RemoteVariableSelectors.intVariable(20316L),
                    (value) -> value >= 1
            ),
            BooleanSelectors.not( SettingsState.appSetting("potmHasKeptOrLeft", false) )
    );

    public static final Selector isPotmAlbum = MappingSelector.map(
            CurrentAlbumSelectors.currentAlbumObjectSelector,
            (album) -> {
                // An empty Optional gives null and therefore false; otherwise the album's remote
                // id must equal POTM_WINNERS.
                StoredObject albumObject = (AlbumObject) ((Optional) album).orNull();
                if (albumObject == null) return false;
                return Objects.equal(POTM_WINNERS, albumObject.getRemoteId());
            }
    );

    public static UpdateCoordinator.Updater makePhotoOfTheMonthEnabler(ServiceProvider serviceProvider) {
        // Adding the potmDidEnable flag makes this selector stop being true after one successful
        // enable.
        Selector shouldEnableSelector = BooleanSelectors.and(
                enablePhotoOfTheMonthSelector,
                BooleanSelectors.not( SettingsState.appSetting("potmDidEnable", false))
        );

        SimpleUpdater.OnInitOrChange enableCallback = (initialValue, shouldEnableValue) -> {
            Boolean shouldEnable = (Boolean) shouldEnableValue;
            Logger.debug("PotM should enable: " + shouldEnable);
            // Only a true selected value starts the work.
            if (!shouldEnable) return;

            UUID potmWinners = POTM_WINNERS;

            Logger.debug("PotM uuid: " + potmWinners );
            // The job lookup and album update run on the service provider's thread pool, and any
            // exception is logged under the given message.
            AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
                ApiClient api = serviceProvider.createAccountApiClient();
                ApiClient.JobEntry jobEntry = api.getJobInfo(potmWinners);
                // A missing job or an empty job name ends the attempt without setting
                // potmDidEnable, so the flag stays false.
                if (jobEntry == null || Strings.isNullOrEmpty(jobEntry.name)) {
                    Logger.warning("Could not get PotM job info. Will not be enabled.");
                    return null;
                }

                Logger.debug("PotM album owner: " + jobEntry.owner);

                // The fetched job entry is passed as the only album to update, with an empty
                // second set and no cancellation.
                serviceProvider.getBackendChangeDownloader().updateAlbums(
                        Lists.newArrayList(jobEntry),
                        new HashSet<>(),
                        CancellationToken.none
                );

                serviceProvider.getAnalytics().backend().potmEnable();

                // Set last, after the album update and analytics call, so the flag marks a
                // completed enable.
                serviceProvider.getAppSettingsService().edit().setBoolean("potmDidEnable", true).apply();
                return null;
            }).logException("Error enabling PotM album");
        };

        return new SimpleUpdater(shouldEnableSelector, enableCallback);
    }

}
