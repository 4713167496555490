/*
 * Builds one CardEntry.Builder for each upload card state, filling in header, secondary text,
 * icon, image, progress and tap action from localized strings. Each method sets the card type
 * number that UploadCardSelector.getStatus later maps to an UploadStatus. The no-Wi-Fi and
 * no-network states have an overload with a count, which adds a pluralized waiting line, and a
 * plain overload without it. The caller finishes each card by calling build on the returned
 * builder.
 */
package capture.lib.state.derived.cards;

import capture.lib.CaptureStrings;
import capture.lib.util.TimeUtil;

import com.google.common.collect.ImmutableMap;

/**
 * Default upload card entries used by the {@link UploadCardSelector}.
 */
class UploadCardEntryFactory {
    /**
     * Type 2 card. A non-negative progress adds the pluralized remaining count and stores it under
     * CONTENT_KEY_MINIMIZED_TEXT, so 3 pending gives the text "3". A negative progress, as
     * visibleProgressSelector yields while preparing, adds a checking line only when isPreparing
     * is set and otherwise leaves just header, progress and image.
     */
    static CardEntry.Builder uploadProgressCard(int pendingCount, double progress, long thumbId, boolean isPreparing) {
        CardEntry.Builder builder = CardEntry.Builder.upload(2)
                .withHeader(CaptureStrings.getString("Activity_Upload_Uploading"))
                .withProgress(progress)
                .withImageId(thumbId);
        if (progress >= 0) {
            return builder
                    .withSecondary(CaptureStrings.getMaybePlural(pendingCount, "Activity_Upload_X_Left_Single", "Activity_Upload_X_Left"))
                    .withContent(ImmutableMap.of(UploadCardSelector.CONTENT_KEY_MINIMIZED_TEXT, Integer.toString(pendingCount)));
        } else if (isPreparing) {
            return builder.withSecondary(CaptureStrings.getMaybePlural(pendingCount, "Activity_Upload_Checking_1_Item", "Activity_Upload_Checking_X_Items"));
        } else {
            return builder;
        }
    }

    /**
     * Type 14 card with action 1 and icon 2; the count chooses the singular or plural waiting
     * text.
     */
    static CardEntry.Builder noWifiCard(int pendingCount) {
        return CardEntry.Builder.upload(14)
                .withCardAction(1)
                .withHeader(CaptureStrings.getString("Activity_Upload_NoWifi"))
                .withSecondary(CaptureStrings.getMaybePlural(pendingCount, "Activity_Upload_ItemsWaiting_Single", "Activity_Upload_ItemsWaiting"))
                .withIcon(2);
    }

    /**
     * Same card without the secondary line, for when no count is shown.
     */
    static CardEntry.Builder noWifiCard() {
        return CardEntry.Builder.upload(14)
                .withCardAction(1)
                .withHeader(CaptureStrings.getString("Activity_Upload_NoWifi"))
                .withIcon(2);
    }

    /**
     * Type 16 counterpart of noWifiCard, using the no-connection header.
     */
    static CardEntry.Builder noNetworkCard(int pendingCount) {
        return CardEntry.Builder.upload(16)
                .withCardAction(1)
                .withHeader(CaptureStrings.getString("Activity_Upload_NoConnection"))
                .withSecondary(CaptureStrings.getMaybePlural(pendingCount, "Activity_Upload_ItemsWaiting_Single", "Activity_Upload_ItemsWaiting"))
                .withIcon(2);
    }

    /**
     * Count-free variant, returned by the selector in its legacy mode.
     */
    static CardEntry.Builder noNetworkCard() {
        return CardEntry.Builder.upload(16)
                .withCardAction(1)
                .withHeader(CaptureStrings.getString("Activity_Upload_NoConnection"))
                .withIcon(2);
    }

    /**
     * Type 12 card with a fixed charging hint and icon 3; it takes no count.
     */
    static CardEntry.Builder lowPowerCard() {
        return CardEntry.Builder.upload(12)
                .withCardAction(1)
                .withHeader(CaptureStrings.getString("Activity_Upload_LowBattery"))
                .withSecondary(CaptureStrings.getString("Activity_Upload_ChargePhone"))
                .withIcon(3);
    }

    /**
     * Type 10 card; the three arguments are already formatted strings placed into the space-used
     * text.
     */
    static CardEntry.Builder manageStorageCard(String usedSize, String totalSize, String percent) {
        return CardEntry.Builder.upload(10)
                .withHeader(CaptureStrings.getString("Activity_Upload_NoSpace"))
                .withSecondary(CaptureStrings.formatString("Activity_Upload_SpaceUsed", usedSize, totalSize, percent))
                .withAction(CaptureStrings.getString("Activity_Upload_ManageStorage"), 3);
    }

    /**
     * Same card with a secondary line built by the caller, such as the text from
     * missingStorageDescriptionSelector.
     */
    static CardEntry.Builder manageStorageCard(String message) {
        return CardEntry.Builder.upload(10)
                .withHeader(CaptureStrings.getString("Activity_Upload_NoSpace"))
                .withSecondary(message)
                .withAction(CaptureStrings.getString("Activity_Upload_ManageStorage"), 3);
    }

    /**
     * Type 18 card whose action 9 is given the setting id 1040 and the value true as extra
     * arguments.
     */
    static CardEntry.Builder autoUploadOffCard() {
        return CardEntry.Builder.upload(18)
                .withHeader(CaptureStrings.getString("Activity_Upload_AutoUploadOff"))
                .withAction(CaptureStrings.getString("Activity_Upload_TurnOn"), 9, 1040L, Boolean.TRUE);
    }

    /**
     * Type 22 card with action 15 and no secondary line.
     */
    static CardEntry.Builder noPermissionCard() {
        return CardEntry.Builder.upload(22)
                .withHeader(CaptureStrings.getString("Activity_Upload_Photos_Access_Denied"))
                .withAction(CaptureStrings.getString("Activity_Upload_Fix"), 15);
    }

    /**
     * Type 4 card; a timestamp of 0 or less, which is the default of the last-upload setting,
     * leaves the secondary text null, so no latest-upload line is built.
     */
    static CardEntry.Builder inSyncCard(double lastUploadTimestamp) {
        String upToDateText;
        if (lastUploadTimestamp > 0) {
            String timestampText = TimeUtil.getTimeStampedLabel(lastUploadTimestamp);
            upToDateText = CaptureStrings.formatString("Activity_Upload_LatestUpload", timestampText);
        } else {
            upToDateText = null;
        }
        return CardEntry.Builder.upload(4)
                .withHeader(CaptureStrings.getString("Activity_Upload_UpToDate"))
                .withSecondary(upToDateText)
                .withIcon(1);
    }

    /**
     * Type 20 card. When the flag is set, its header wins and the count is ignored. Otherwise a
     * count of 0 or less gives the header alone, 1 gives a single-item line, and any larger count,
     * such as 5, gives the line formatted with that count.
     */
    static CardEntry.Builder preparingToUploadCard(int pendingCount, boolean createFoldersInProgress) {
        CardEntry.Builder builder = CardEntry.Builder.upload(20)
                .withIcon(5);
        if (createFoldersInProgress) {
            return builder.withHeader(CaptureStrings.getString("Activity_Upload_Checking_New_Photos"));
        }

        if (pendingCount <= 0) {
            return builder.withHeader(CaptureStrings.getString("Activity_Upload_Preparing"));
        } else if (pendingCount == 1) {
            return builder.withHeader(CaptureStrings.getString("Activity_Upload_Preparing"))
                    .withSecondary(CaptureStrings.formatString("Activity_Upload_Checking_1_Item"));
        } else {
            return builder.withHeader(CaptureStrings.getString("Activity_Upload_Preparing"))
                    .withSecondary(CaptureStrings.formatString("Activity_Upload_Checking_X_Items", pendingCount));
        }
    }

    /**
     * Also type 4, so getStatus reports it as FINISHED, like the in-sync card.
     */
    static CardEntry.Builder noItemsUploadedYetCard() {
        return CardEntry.Builder.upload(4)
                .withHeader(CaptureStrings.getString("Activity_Upload_GetStarted"))
                .withSecondary(CaptureStrings.getString("Activity_Upload_Options"));
    }
}
