/*
 * Derives the single upload card shown to the user from sync plan, sync state, settings and time
 * selectors. createCardEntry picks the card by a fixed priority of conditions and builds it
 * through UploadCardEntryFactory. uploadCardSelector then compares that card with its own previous
 * result: it holds a progress card through brief interruptions until the time interval ticks, and
 * returns the previous instance when nothing changed. Helpers map a card to an UploadStatus and
 * read its minimized summary text.
 */
package capture.lib.state.derived.cards;

import capture.lib.CaptureStrings;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.SyncState;
import capture.lib.state.TimeState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.SettingSelector;
import capture.lib.state.derived.SyncSelectors;
import capture.lib.util.MapWrapper;
import capture.lib.util.MiscUtil;

public class UploadCardSelector {
    public static final String CONTENT_KEY_MINIMIZED_TEXT = "minimized_text";

    /**
     * Yields -1.0 while any non-retry upload is preparing, which the progress card treats as
     * having no numeric progress; otherwise it computes the fraction in visibleProgress.
     */
    public static final Selector visibleProgressSelector = BooleanSelectors.conditional(
            SyncState.anyPreparingNotRetrySelector,
            -1.0,
            MappingSelector.map(
                    SyncState.pendingUploadFilesCountSelector,
                    TimelineState.doneMasterAndNonGroupedUploadFilesCountSelector,
                    TimelineState.doneNonMasterUploadFilesCountSelector,
                    SyncState.pendingProcessingFilesCountSelector,
                    SyncState.activeTimelineUploadProgressSelector,
                    (pendingUploads, doneMasterUploads, doneNonMasterUploads, pendingProcessing, uploadProgress) -> visibleProgress(
                            (Integer) pendingUploads, (Integer) doneMasterUploads, (Integer) doneNonMasterUploads,
                            (Integer) pendingProcessing, (Double) uploadProgress)
            )
    );

    /**
     * Lowest value the computed progress starts from; it is also returned when no uploads are
     * counted.
     */
    public static final double INITIAL_PROGRESS = 0.02;
    /**
     * Length handed to the time selector that bounds how long an interrupted progress card is
     * held.
     */
    private static final double KEEP_PROGRESS_CARD_FOR = 10.0;

    // settings 1090 and 1080 hold the used and total storage sizes in bytes
    private static final Selector missingStorageDescriptionSelector = MappingSelector.map(
            SettingSelector.setting(1090L, 0L),
            SettingSelector.setting(1080L, 1L),
            (freeSpace, totalSpace) -> CaptureStrings.formatString(
                    "Activity_Upload_SpaceUsed",
                    MiscUtil.createSizeStringFromBytes(freeSpace.longValue()),
                    MiscUtil.createSizeStringFromBytes(totalSpace.longValue()),
                    MiscUtil.createPercentageStringOf(freeSpace.longValue(), totalSpace.longValue())
            )
    );

    /**
     * Setting 1231 holds the in-sync time that SyncStatusUpdater stores in seconds; it reads 0.0
     * when never set.
     */
    private static final Selector lastUploadTimeSelector = SettingSelector.setting(1231L, 0.0);

    /**
     * Keeps the thumbnail steady. The next scheduled upload is re-read only when there is no
     * positive previous id or the second has changed, and a new id replaces the old one only when
     * it is non-negative and different. Without a valid previous id, the fresh value is returned
     * even if it is negative.
     */
    private static final Selector currentUploadThumbSelector = new Selector() {
        @Override
        public Long selectDerivedState(SelectorContext ctx) {
            Long prevThumbId = (Long) ctx.selectPrev(this);
            Double second = ctx.select(TimeState.secondSelector);
            boolean hasPrevThumbId = prevThumbId != null && prevThumbId > 0;
            if (!hasPrevThumbId || second != ctx.selectPrev(TimeState.secondSelector)) {
                Long thumbId = (Long) ctx.select(SyncState.nextScheduledTimelineUploadSelector);
                if (!hasPrevThumbId || (thumbId >= 0 && prevThumbId.longValue() != thumbId)) return thumbId;
            }
            return prevThumbId;
        }
    };

    /**
     * App setting that makes the pending count include preparing uploads and turns off the legacy
     * card variants.
     */
    private static final Selector isUploadCommunicationModeOnSelector = SettingsState.appSetting("uploadCommunicationModeOn", false);

    private static final Selector intervalSelector = new TimeState.TimeSelector(KEEP_PROGRESS_CARD_FOR);

    /**
     * Post-processes the result of createCardEntry against the previous result so the card does
     * not flicker.
     */
    public static final Selector uploadCardSelector = new Selector() {
        @Override
        public CardEntry selectDerivedState(SelectorContext ctx) {
            CardEntry card = createCardEntry(ctx);
            CardEntry prevCard = (CardEntry) ctx.selectPrev(this);

            // On the first evaluation there is nothing to hold or compare against.
            if (prevCard == null) {
                return card;
            }
            if (card.type == 2) {
                ctx.select(intervalSelector); // update interval only when progress card is shown
            }
            // Example: a progress card was shown, and the next evaluation produces an in-sync card
            // or a progress card with no usable image. While the interval value matches the
            // previous one, the old progress card is returned; the new card appears once the
            // interval ticks.
            if (prevCard.type == 2 && (card.type != 2 || isProgressCardWithInvalidImageId(card))) {
                // if progress is interrupted, keep the previous card until the interval ticks
                double interval = (Double) ctx.select(intervalSelector);
                Double prevInterval = (Double) ctx.selectPrev(intervalSelector);
                // With no previous interval value, the hold is skipped and the new card is used at
                // once.
                if (prevInterval != null && interval == prevInterval) {
                    return prevCard;
                }
            }
            // Returning prevCard when the two are equal keeps the same instance as the previous
            // result.
            if (!card.equals(prevCard)) {
                return card;
            }
            return prevCard;
        }
    };

    /**
     * Checks conditions in priority order: timeline upload activity, missing read permission,
     * quota, power, network, Wi-Fi, auto upload off, nothing uploaded yet, then preparing. Any
     * branch that returns nothing falls through to the in-sync card at the end.
     */
    private static CardEntry createCardEntry(SelectorContext ctx) {
        SyncSelectors.SyncPlan syncPlan = ctx.select(SyncSelectors.syncPlanSelector);
        SyncState syncState = ctx.select(SyncState.selector);

        boolean hasUploadsInProgress = syncPlan.hasAnyActiveTimelineUploads();
        boolean hasTimelineUploadActivity = hasUploadsInProgress || syncPlan.hasTimelineUploadsWaitingForProcessing();
        boolean isUploadCommunicationModeOn = (Boolean) ctx.select(isUploadCommunicationModeOnSelector);
        // With communication mode on, preparing uploads count as pending too.
        int pendingCount = isUploadCommunicationModeOn ? syncPlan.calcMasterTimelinePendingOrPreparingUploadCount() : syncPlan.calcMasterTimelinePendingUploadCount();
        if (hasTimelineUploadActivity) {
            double progress = (Double) ctx.select(visibleProgressSelector);
            long thumbId = (Long) ctx.select(currentUploadThumbSelector);
            // The mode flag is also passed as isPreparing, so a negative progress shows the
            // checking text only in communication mode.
            return UploadCardEntryFactory.uploadProgressCard(pendingCount, progress, thumbId, isUploadCommunicationModeOn).build();
        } else if (syncPlan.syncConditions.readPermission < 2) { // not allowed to read
            return UploadCardEntryFactory.noPermissionCard().build();
        } else if (syncPlan.hasAnyTimelineUploadsWaitingForQuota()) { // insufficient space
            String message = (String) ctx.select(missingStorageDescriptionSelector);
            return UploadCardEntryFactory.manageStorageCard(message).build();
        } else if (syncPlan.hasAnyTimelineUploadsWaitingForPower()) { // low power warning
            return UploadCardEntryFactory.lowPowerCard().build();
        } else {
            // Legacy mode means iOS without communication mode; its network and Wi-Fi cards leave
            // out the waiting count.
            boolean isLegacyMode = ctx.select(DeviceState.isIosSelector) && !isUploadCommunicationModeOn;
            if (syncPlan.hasTimelineUploadsWaitingForNetwork()) { // warn about no network
                return isLegacyMode
                        ? UploadCardEntryFactory.noNetworkCard().build()
                        : UploadCardEntryFactory.noNetworkCard(pendingCount).build();
            } else if (syncPlan.hasTimelineUploadsWaitingForWiFi()) { // warn about no wifi
                return isLegacyMode
                        ? UploadCardEntryFactory.noWifiCard().build()
                        : UploadCardEntryFactory.noWifiCard(pendingCount).build();
            } else if (syncPlan.hasTimelineUploadsWaitingForAutoUploadEnabled()) { // upsync not enabled
                return UploadCardEntryFactory.autoUploadOffCard().build();
            } else if (syncPlan.isTimelineInSync() && syncPlan.hasNoTimelineFiles()) {
                return UploadCardEntryFactory.noItemsUploadedYetCard().build();
            } else if (!syncPlan.isTimelineInSync() || syncState.isAssetScanInProgress) {
                SyncSelectors.SyncConditions syncConditions = syncPlan.syncConditions;
                // This branch is reached only with a readPermission of 2 or more, so only values
                // above 2 build the preparing card; with exactly 2, control drops to the in-sync
                // card.
                if (syncConditions.readPermission != 2) {
                    // Until the initial asset load completes, the count is passed as 0, which
                    // gives the header-only preparing card.
                    return UploadCardEntryFactory.preparingToUploadCard(syncConditions.hasCompletedInitialAssetLoad ? pendingCount : 0, syncConditions.hasCompletedInitialTimelineUpsync).build();
                }
            }
        }
        // Default and fall-through result; it shows the last upload time when one is stored.
        double lastUploadTime = (Double) ctx.select(lastUploadTimeSelector);
        return UploadCardEntryFactory.inSyncCard(lastUploadTime).build();
    }

    /**
     * Type 4 covers both the in-sync and the nothing-uploaded-yet cards; every warning card type
     * falls to STALLED.
     */
    public static UploadStatus getStatus(CardEntry card) {
        switch (card.type) {
            case 2:
                return UploadStatus.UPLOADING;
            case 4:
                return UploadStatus.FINISHED;
            case 20:
                return UploadStatus.PREPARING;
            default:
                return UploadStatus.STALLED;
        }
    }

    /**
     * Only a progress card with non-negative progress carries this content, so other cards yield
     * an empty string.
     */
    public static String getSummaryText(CardEntry card) {
        MapWrapper cardContent = card.contentWrapper;
        return cardContent != null ? cardContent.getString(CONTENT_KEY_MINIMIZED_TEXT, "") : "";
    }

    /**
     * Example: 3 pending, 1 done master, 0 done non-master, 0 processing and 0.5 progress on the
     * active file give 0.02 + 0.98 × 1.5 / 4 = 0.3875; with nothing pending or done, it returns
     * 0.02.
     */
    private static double visibleProgress(int pendingUploadCount, int doneMasterUploadCount, int doneNonMasterUploadCount, int pendingProcessCount, double uploadProgress) {
        double startingProgress = INITIAL_PROGRESS;
        int doneUploads = doneMasterUploadCount + doneNonMasterUploadCount;
        int totaluploads = pendingUploadCount + doneUploads;
        if (totaluploads == 0) {
            return startingProgress;
        } else {
            return startingProgress + (1.0 - startingProgress) * ((double) (doneUploads + pendingProcessCount) + uploadProgress) / (double) (totaluploads);
        }
    }

    /**
     * A progress card counts as invalid when it has no image id or its first id is negative, such
     * as a negative id from the thumbnail selector.
     */
    private static boolean isProgressCardWithInvalidImageId(CardEntry card) {
        if (card.type != 2) return false;
        long[] imageIds = card.imageIds;
        return imageIds == null || imageIds.length < 1 || imageIds[0] < 0;
    }
}
