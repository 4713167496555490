package capture.lib.state.derived.cards;

import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SettingsState;
import capture.lib.state.SyncState;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.SyncSelectors;

import com.google.j2objc.annotations.ObjectiveCName;

/**
 * Sets the app icon badge and turns upload communication mode on or off in the app settings.
 */
public class AppIconBadgeCountUpdater implements UpdateCoordinator.Updater {
    private static final int UPLOAD_COUNT_THRESHOLD_FOR_NEW_COMMUNICATION_MODE = 500;

    @FunctionalInterface
    @ObjectiveCName("AppIconBadgeView")
    public interface AppIconBadgeView {
        @ObjectiveCName("setAppIconBadgeCount:")
        void setAppIconBadgeCount(int count);
    }

    private final AppIconBadgeView view;
    private final AppSettingsService appSettingsService;
    private final Analytics analytics;

    @ObjectiveCName("initWithAppIconBadgeView:appSettingsService:analytics:")
    public AppIconBadgeCountUpdater(AppIconBadgeView view, AppSettingsService appSettingsService, Analytics analytics) {
        this.view = view;
        this.appSettingsService = appSettingsService;
        this.analytics = analytics;
    }

    /**
     * With remote variable 20265 at 0 the badge shows unread cards only. Otherwise the mode turns
     * on when auto upload is enabled and uploads are pending, and either the initial timeline
     * upsync has not completed or at least 500 uploads are pending. It turns off once auto upload
     * is disabled or that upsync completes.
     */
    Selector userCommunicationStateSelector = MappingSelector.map(
            RemoteVariableSelectors.intVariable(20265L),
            SettingsState.appSetting("uploadCommunicationModeOn", false),
            SyncState.pendingOrPreparingUploadMasterAndNonGroupedFilesCountSelector,
            SyncSelectors.syncConditionsSelector,
            CardListSelector.unreadCardCountSelector,
            SettingsState.appSetting("lastIntoBackgroundTime", 0L),

            (Integer modeVariable, Boolean uploadCommunicationModeOn, Integer pendingUploadCount, SyncSelectors.SyncConditions syncConditions, Integer unreadCardCount, Long lastIntoBackgroundTime) -> {
                if (modeVariable == 0) {
                    // Feature disabled: switch the mode off if it is on and badge only unread cards
                    maybeLog(-1, unreadCardCount, false, uploadCommunicationModeOn);
                    // Mode on passes as the turn-off flag, so a stale setting gets cleared.
                    return new UserCommunicationState(false, uploadCommunicationModeOn, unreadCardCount, lastIntoBackgroundTime);
                }
                boolean shouldTurnOnUploadCommunicationMode =
                        !uploadCommunicationModeOn &&
                        syncConditions.autoUploadEnabled &&
                        (pendingUploadCount > 0) &&
                        (!syncConditions.hasCompletedInitialTimelineUpsync || pendingUploadCount >= UPLOAD_COUNT_THRESHOLD_FOR_NEW_COMMUNICATION_MODE);
                boolean shouldTurnOffUploadCommuncationMode =
                        uploadCommunicationModeOn &&
                        (!syncConditions.autoUploadEnabled || syncConditions.hasCompletedInitialTimelineUpsync);

                maybeLog(pendingUploadCount, unreadCardCount, shouldTurnOnUploadCommunicationMode, uploadCommunicationModeOn);
                // The badge falls back to unread cards unless the mode stays or comes on with
                // uploads pending.
                if (shouldTurnOffUploadCommuncationMode || (!shouldTurnOnUploadCommunicationMode && !uploadCommunicationModeOn) || pendingUploadCount <= 0) {
                    // turn off, or not turning on and not on now, or no pending uploads
                    return new UserCommunicationState(shouldTurnOnUploadCommunicationMode, shouldTurnOffUploadCommuncationMode, unreadCardCount, lastIntoBackgroundTime);
                }
                // turning on or staying on: badge shows the pending uploads
                return new UserCommunicationState(shouldTurnOnUploadCommunicationMode, shouldTurnOffUploadCommuncationMode, pendingUploadCount, lastIntoBackgroundTime);
            });

            /**
             * Last logged values. maybeLog writes only when one of them changes, so repeated
             * recomputation does not flood the log.
             */
            int repUploadCount;
            int repUnreadCards;
            boolean repTurnOn;
            boolean repModeOn;
            private void maybeLog(int uploadCount, int unreadCards, boolean turnOn, boolean modeOn) {
                if (uploadCount != repUploadCount || unreadCards != repUnreadCards || turnOn != repTurnOn || modeOn != repModeOn) {
                    Logger.debug("NewUserComm badge uploadCount:" + uploadCount + " unreadCards:" + unreadCards + " turnOn:" + turnOn + " modeOn:" + modeOn);
                    repUploadCount = uploadCount;
                    repUnreadCards = unreadCards;
                    repTurnOn = turnOn;
                    repModeOn = modeOn;
                }
    }


    @Override
    public Runnable selectDerivedState(SelectorContext ctx) {
        UserCommunicationState state = (UserCommunicationState) ctx.select(userCommunicationStateSelector);
        // Acts whenever a settings write is due, on the first run, or when the state differs from
        // the previous one. Otherwise nothing is done.
        if ((state.shouldTurnOnUploadCommunicationMode || state.shouldTurnOffUploadCommuncationMode) ||
            ((ctx.selectPrev(this)==null) || !state.equals(ctx.selectPrev(userCommunicationStateSelector)))){
            final UserCommunicationState 	prevState = (UserCommunicationState) ctx.selectPrev(userCommunicationStateSelector);
            Boolean hasBadgeChanged = null;
            // The badge change is reported only on a 0 to nonzero or nonzero to 0 transition. The
            // first run reports nothing.
            if(prevState != null){
                if(prevState.appBadgeCount == 0 && state.appBadgeCount > 0){
                    hasBadgeChanged = true;
                }
                else if(prevState.appBadgeCount > 0 && state.appBadgeCount == 0){
                    hasBadgeChanged = false;
                }
            }
            final Boolean badgeChangedValue = hasBadgeChanged;
            // Settings writes and view updates happen in the returned runnable, not during
            // selection.
            return () -> {
                if (state.shouldTurnOnUploadCommunicationMode) {
                    // Writing the setting feeds back into the selector through appSetting, which
                    // clears the turn-on or turn-off flag on the next pass.
                    appSettingsService.edit().setBoolean("uploadCommunicationModeOn", true).commit();
                } else if (state.shouldTurnOffUploadCommuncationMode) {
                    appSettingsService.edit().setBoolean("uploadCommunicationModeOn", false).commit();
                }
                if(badgeChangedValue != null){
                    analytics.backend().hasAppBadgeChanged(badgeChangedValue);
                }
                view.setAppIconBadgeCount(state.appBadgeCount);
            };
        }
        return UpdateCoordinator.noop;
    }

    /**
     * Compared field by field, so a changed lastIntoBackgroundTime alone counts as a new state and
     * reapplies the badge.
     */
    static class UserCommunicationState {
        final boolean shouldTurnOnUploadCommunicationMode;
        final boolean shouldTurnOffUploadCommuncationMode;
        final int appBadgeCount;
        final long lastIntoBackgroundTime;

        UserCommunicationState(boolean shouldTurnOnUploadCommunicationMode, boolean shouldTurnOffUploadCommuncationMode, int appBadgeCount, long lastIntoBackgroundTime) {
            this.shouldTurnOnUploadCommunicationMode = shouldTurnOnUploadCommunicationMode;
            this.shouldTurnOffUploadCommuncationMode = shouldTurnOffUploadCommuncationMode;
            this.appBadgeCount = appBadgeCount;
            this.lastIntoBackgroundTime = lastIntoBackgroundTime;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj.getClass().equals(UserCommunicationState.class))) {
                return false;
            }

            UserCommunicationState other = (UserCommunicationState) obj;
            return shouldTurnOnUploadCommunicationMode == other.shouldTurnOnUploadCommunicationMode &&
                    shouldTurnOffUploadCommuncationMode == other.shouldTurnOffUploadCommuncationMode &&
                    appBadgeCount == other.appBadgeCount &&
                    lastIntoBackgroundTime == other.lastIntoBackgroundTime;
        }
    }
}
