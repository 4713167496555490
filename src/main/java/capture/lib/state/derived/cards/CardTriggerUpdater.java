/*
 * Decides on each state update which in-app cards to trigger or dismiss, and returns the side
 * effects as a Runnable. Static selectors combine settings, device, account, timeline, sync,
 * remote-variable and collection state into trigger and dismiss flags. selectDerivedState reads
 * each flag now and in the previous state, returns noop when nothing relevant changed, and
 * otherwise captures the values in a closure that calls CardService and stores settings. Many
 * triggers write back a setting that their own selector negates, so a card fires once and then
 * stays off until that setting changes again.
 */
package capture.lib.state.derived.cards;

import static capture.lib.redux.BooleanSelectors.all;
import static capture.lib.redux.BooleanSelectors.and;
import static capture.lib.redux.BooleanSelectors.not;
import static capture.lib.redux.MappingSelector.map;
import static capture.lib.redux.UpdateCoordinator.noop;
import static capture.lib.state.derived.SettingSelector.setting;

import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.CardService;
import capture.lib.services.SettingsService;
import capture.lib.state.AccountState;
import capture.lib.state.CollectionState;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.BuyStorageInfo;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.FileListSelector;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.SafeTypeConverter;
import capture.lib.util.TimeUtil;

import com.google.common.base.Objects;

/**
 * Card-trigger updater for UpdateCoordinator. The three services are used only when the returned
 * Runnable runs, except for one settingsService write in selectDerivedState that resets the
 * battery-optimization flag during selection.
 */
public class CardTriggerUpdater implements UpdateCoordinator.Updater {
  private final SettingsService settingsService;
  private final CardService cardService;
  private final AppSettingsService appSettingsService;

  public CardTriggerUpdater(SettingsService settingsService, CardService cardService, AppSettingsService appSettingsService) {
    this.settingsService = settingsService;
    this.cardService = cardService;
    this.appSettingsService = appSettingsService;
  }

  /**
   * Groups all logical timeline files through a filter rebuilt from the undoable-deletes filter.
   * It starts from keepLocalFilter, removes files matching that filter, account files and
   * blacklisted files, and then keeps only files older than the first launch.
   */
  private static final FileListSelector olderThanFirstLaunchFilesSelector =
      new FileListSelector(
          map(FileListSelector.undoableDeletesFilterSelector,
              filter -> FileListSelector.keepLocalFilter.except(filter).except(FileListSelector.keepAccountFilter).except(
                  FileListSelector.blacklistedFilter).and(FileListSelector.keepOlderThanFirstLaunchFilter)),
          TimelineState.allLogicalFilesSelector);

  /**
   * Setting 1190 defaults to false when unset, so this selector is true unless 1190 is explicitly
   * true.
   */
  private static final Selector uploadOldOffSelector = not(setting(1190L, false));

  /**
   * An empty grouping (groupCount 0) makes this false even when 1190 is off, so the upload-old
   * card needs at least one qualifying group.
   */
  private static final Selector needToUploadAnyOldFilesSelector =
      and(
          uploadOldOffSelector,
          map(olderThanFirstLaunchFilesSelector, grouping -> grouping.groupCount() > 0));

  /**
   * Both the current and the previous value are read, so the revisions card fires only on the
   * change from false to true.
   */
  private static final Selector<Boolean> revisionsEnabledSelector = and(
          SettingsState.isInitializedSelector,
          RemoteVariableSelectors.booleanVariable(20245L));

  /**
   * 1492 defaults to 0.0 and the trigger branch stores the current time in seconds there. After
   * one trigger, 1492 is non-zero and this selector stays false.
   */
  private static final Selector<Boolean> shouldTriggerRevisionsEnabledCardSelector = and(
          SettingsState.isInitializedSelector,
          RemoteVariableSelectors.booleanVariable(20245L),
          not(setting(1130L, false)),
          map(setting(1492L, 0.0), (v) -> v == 0.0));

  /**
   * True only when both timestamps are set and the dismissal is later. Trigger 1000.0 with
   * dismissed 1200.0 gives true; dismissed 900.0 gives false; either at 0.0 gives false.
   */
  private static final Selector<Boolean> shouldDismissRevisionsEnabledCardSelector = and(
      SettingsState.isInitializedSelector,
      map
          (setting(1492L, 0.0),
           setting(1231L, 0.0),
           (trigger, dismissed) -> (trigger > 0.0 && dismissed > 0.0 && dismissed > trigger)));

  /**
   * Requires 1181 and 1280 to be true, old files to need uploading, and 1361 to be unset. The
   * runnable stores 1361 as true after triggering, which turns this selector false.
   */
  private static final Selector<Boolean> shouldTriggerUploadOldCardSelector =
      all(
          true,
          setting(1181L, false),
          setting(1280L, false),
          uploadOldOffSelector,
          needToUploadAnyOldFilesSelector,
          not(setting(1361L, false)));

  /**
   * iOS only, and only after settings, device and account info are loaded. It needs a location
   * permission value of 0 and 1352 unset. Triggering stores 1352 as true, so the card fires once.
   */
  private static final Selector<Boolean> shouldTriggerBackgroundUploadingCardSelector =
      and(
              DeviceState.isIosSelector,
              SettingsState.isInitializedSelector,
              DeviceState.isInitializedSelector,
              AccountState.hasRetrievedAccountInfoSelector,
              not(setting(1352L, false)),
              map(DeviceState.locationPermissionSelector, permission -> permission == 0));

  /**
   * Same gates as the background-uploading trigger, but it needs a permission value of 1 and uses
   * 1353 as its once-only flag.
   */
  private static final Selector<Boolean> shouldTriggerCelebrateLocationBasedUploadingCardSelector =
      and(
              DeviceState.isIosSelector,
              SettingsState.isInitializedSelector,
              DeviceState.isInitializedSelector,
              AccountState.hasRetrievedAccountInfoSelector,
              not(setting(1353L, false)),
              map(DeviceState.locationPermissionSelector, permission -> permission == 1));

  /**
   * 1480 acts as a one-shot request: the runnable stores it as false after triggering, so the card
   * appears only once per request.
   */
  private static final Selector<Boolean> shouldTriggerCelebratePhotosPermissionsCardSelector =
      and(
              setting(1480L, false),
              DeviceState.hasFullReadPermissionSelector);

  /**
   * Counterpart of the background-uploading trigger. It is true once 1352 records that the card
   * was shown and the permission value is no longer 0.
   */
  private static final Selector<Boolean> shouldDismissBackgroundUploadingCardSelector =
      and(
          DeviceState.isIosSelector,
          SettingsState.isInitializedSelector,
          DeviceState.isInitializedSelector,
          setting(1352L, false),
          map(DeviceState.locationPermissionSelector, permission -> permission != 0));

  /**
   * Counterpart of the celebrate-location trigger. Its branch stores 1353 as false, which clears
   * this selector and lets the trigger fire again if the permission returns to 1.
   */
  private static final Selector<Boolean> shouldDismissCelebrateLocationBasedUploadingCardSelector =
      and(
          DeviceState.isIosSelector,
          SettingsState.isInitializedSelector,
          DeviceState.isInitializedSelector,
          setting(1353L, false),
          map(DeviceState.locationPermissionSelector, permission -> permission != 1));

  /**
   * 1360 is set when this card fires. selectDerivedState resets 1360 when the device stops
   * ignoring battery optimization, so the card can fire again later.
   */
  private static final Selector<Boolean> shouldTriggerAndroidBatteryOptimizationCardSelector =
      and(
          DeviceState.isAndroidSelector,
          AccountState.hasRetrievedAccountInfoSelector,
          not(DeviceState.doesIgnoreBatteryOptimizationSelector),
          not(setting(1360L, false)));

  /**
   * True once the card has been recorded in 1360 and the device now ignores battery optimization,
   * so the shown card is dismissed.
   */
  private static final Selector<Boolean> shouldDismissAndroidBatteryOptimizationCardSelector =
      and(
          DeviceState.isAndroidSelector,
          DeviceState.doesIgnoreBatteryOptimizationSelector,
          setting(1360L, false));

  /**
   * Android only. It needs account info, an active unused-app restriction and 1362 unset.
   * Triggering stores 1362 as true.
   */
  private static final Selector<Boolean> shouldTriggerUnusedAppRestrictionCardSelector =
      and(
          DeviceState.isAndroidSelector,
          AccountState.hasRetrievedAccountInfoSelector,
          DeviceState.unusedAppRestrictionSelector,
          not(setting(1362L, false)));

  /**
   * Both consent settings are read as strings and converted with SafeTypeConverter.toBoolean. The
   * result is true only after the consent migration and when neither converted value is true. The
   * runnable dismisses the card whenever this is false, so the card follows this selector in both
   * directions.
   */
  private static final Selector<Boolean> shouldTriggerFacialGroupingCardSelector = map(
      SettingsState.isMigratedToNewConsentSelector,
      setting(1535L, ""),
      setting(1540L, ""),
      (isMigratedToNewConsent, uploadingConsent, cloudFacialTagsConsent) ->
          isMigratedToNewConsent && !SafeTypeConverter.toBoolean(uploadingConsent) && !SafeTypeConverter.toBoolean(cloudFacialTagsConsent));

  /**
   * True when the restriction is gone and 1362 shows the card was triggered.
   */
  private static final Selector<Boolean> shouldDismissUnusedAppRestrictionCardSelector =
      and(
          not(DeviceState.unusedAppRestrictionSelector),
          setting(1362L, false));

  // Skipped onboarding tutorial steps are shown as cards in order 0, 1, 2; -1 means none pending
  private static final Selector<Boolean> shouldTriggerFullResolutionBackupTutorialCardSelector = and(
      ClientExperiment.TUTORIAL_LATER.isExperimentalGroupSelector,
      map(SettingSelector.setting(1502L, -1),
          id -> id == 0));

  /**
   * Each tutorial selector matches one value of 1502. The runnable moves 1502 from 0 to 1, 1 to 2,
   * and 2 to -1 after each trigger. So the three cards fire one per rebuild, in order, and then
   * stop.
   */
  private static final Selector<Boolean> shouldTriggerDeletPhotosTutorialCardSelector = and(
      ClientExperiment.TUTORIAL_LATER.isExperimentalGroupSelector,
      map(SettingSelector.setting(1502L, -1),
          id -> id == 1));

  /**
   * Last step of the sequence: the branch stores -1, after which none of the three tutorial
   * selectors match.
   */
  private static final Selector<Boolean> shouldTriggerFastUpdateTutorialCardSelector = and(
      ClientExperiment.TUTORIAL_LATER.isExperimentalGroupSelector,
      map(SettingSelector.setting(1502L, -1),
          id -> id == 2));

  /**
   * Requires non-empty highlights and a non-empty subtitle that differs from the one stored in
   * 1551. The runnable stores the current subtitle in 1551, so each distinct subtitle triggers the
   * card once.
   */
  private static final Selector<Boolean> shouldTriggerCollectionCardSelector = and(
      CollectionState.initializedSelector,
      RemoteVariableSelectors.booleanVariable(20350L),
      map(CollectionState.subtitleSelector,
          setting(1551L, ""),
          (subtitle, setting) -> !subtitle.equals(setting)),
      map(CollectionState.subtitleSelector,
          subtitle -> !subtitle.equals("")),
      map(CollectionState.highlightsSelector,
          highlights -> highlights.size() > 0)
  );

  /**
   * Selects every flag and count now and in the previous state, and returns noop when all of them
   * match. Otherwise it resets the battery flag if needed and returns a closure that applies each
   * true flag. Values are captured before the closure is built, but the closure still calls sc for
   * the done-download count and the collection subtitle.
   */
  @Override
  public Runnable selectDerivedState(SelectorContext sc) {
    // Kept as Boolean because selectPrev may return null when there is no previous state. The
    // revisions branch treats null as "not a transition".
    Boolean prevRevisionsEnabled = sc.selectPrev(revisionsEnabledSelector);
    Boolean revisionsEnabled = sc.select(revisionsEnabledSelector);
    boolean shouldTriggerRevisionsCard = sc.select(shouldTriggerRevisionsEnabledCardSelector);
    boolean shouldDismissRevisionsCard = sc.select(shouldDismissRevisionsEnabledCardSelector);

    boolean shouldTriggerUploadOld = sc.select(shouldTriggerUploadOldCardSelector);
    boolean shouldTriggerBackgroundUploading = sc.select(shouldTriggerBackgroundUploadingCardSelector);
    boolean shouldTriggerCelebrateLocation = sc.select(
        shouldTriggerCelebrateLocationBasedUploadingCardSelector);
    boolean shouldTriggerPhotosPermissions = sc.select(
        shouldTriggerCelebratePhotosPermissionsCardSelector);

    boolean shouldDismissBackgroundUploading = sc.select(
        shouldDismissBackgroundUploadingCardSelector);
    boolean shouldDismissCelebrateLocation = sc.select(
        shouldDismissCelebrateLocationBasedUploadingCardSelector);

    boolean shouldTriggerBatteryOptimization = sc.select(
        shouldTriggerAndroidBatteryOptimizationCardSelector);
    boolean shouldDismissBatteryOptimization = sc.select(
        shouldDismissAndroidBatteryOptimizationCardSelector);

    boolean shouldTriggerUnusedAppRestriction = sc.select(
        shouldTriggerUnusedAppRestrictionCardSelector);
    boolean shouldDismissUnusedAppRestriction = sc.select(
        shouldDismissUnusedAppRestrictionCardSelector);

    boolean shouldTriggerFullResolutionTutorial = sc.select(
        shouldTriggerFullResolutionBackupTutorialCardSelector);
    boolean shouldTriggerDeletePhotosTutorial = sc.select(
        shouldTriggerDeletPhotosTutorialCardSelector);
    boolean shouldTriggerFastUpdateTutorial = sc.select(
        shouldTriggerFastUpdateTutorialCardSelector);
    boolean shouldTriggerFacialGrouping = sc.select(
        shouldTriggerFacialGroupingCardSelector);

    Integer pendingDownloadFilesCount = sc.select(SyncState.pendingDownloadFilesCountSelector);
    Integer masterAndNonGroupedFilesToDownloadCount = sc.select(
        DownloadCardSelector.masterAndNonGroupedFilesToDownloadCountSelector);
    // The default of 0 means the first run reports no previous pending downloads, so the
    // downloads-finished branch cannot fire on startup.
    Integer prevPendingDownloadsCount = sc.selectPrev(SyncState.pendingDownloadFilesCountSelector, 0);
    BuyStorageInfo currentBuyStorageInfo = sc.select(BuyStorageInfo.selector);
    BuyStorageInfo prevBuyStorageInfo = sc.selectPrev(BuyStorageInfo.selector);
    // Only the size is compared and captured; the previous set is also sized inside the change
    // check.
    int failedDownloadFilesCount = sc.select(TimelineState.failedDownloadFileIdsSelector).size();
    Double largestProgress = sc.select(DownloadCardSelector.progressSelector);

    boolean shouldTriggerCollectionCard = sc.select(shouldTriggerCollectionCardSelector);

    // Has prev and triggering rules didn't change
    if (sc.selectPrev(this) != null
        && sc.selectPrev(TimelineState.failedDownloadFileIdsSelector) != null
        && Objects.equal(revisionsEnabled, prevRevisionsEnabled)
        && Objects.equal(shouldTriggerRevisionsCard, sc.selectPrev(shouldTriggerRevisionsEnabledCardSelector))
        && Objects.equal(shouldDismissRevisionsCard, sc.selectPrev(shouldDismissRevisionsEnabledCardSelector))
        && Objects.equal(shouldTriggerUploadOld, sc.selectPrev(shouldTriggerUploadOldCardSelector))
        && Objects.equal(shouldTriggerBackgroundUploading,
        sc.selectPrev(shouldTriggerBackgroundUploadingCardSelector))
        && Objects.equal(shouldTriggerCelebrateLocation,
        sc.selectPrev(shouldTriggerCelebrateLocationBasedUploadingCardSelector))
        && Objects.equal(shouldTriggerPhotosPermissions,
        sc.selectPrev(shouldTriggerCelebratePhotosPermissionsCardSelector))
        && Objects.equal(shouldDismissBackgroundUploading,
        sc.selectPrev(shouldDismissBackgroundUploadingCardSelector))
        && Objects.equal(shouldDismissCelebrateLocation,
        sc.selectPrev(shouldDismissCelebrateLocationBasedUploadingCardSelector))
        && Objects.equal(shouldTriggerBatteryOptimization,
        sc.selectPrev(shouldTriggerAndroidBatteryOptimizationCardSelector))
        && Objects.equal(shouldDismissBatteryOptimization,
        sc.selectPrev(shouldDismissAndroidBatteryOptimizationCardSelector))
        && Objects.equal(shouldTriggerUnusedAppRestriction,
        sc.selectPrev(shouldTriggerUnusedAppRestrictionCardSelector))
        && Objects.equal(shouldDismissUnusedAppRestriction,
        sc.selectPrev(shouldDismissUnusedAppRestrictionCardSelector))
        && Objects.equal(shouldTriggerFullResolutionTutorial,
        sc.selectPrev(shouldTriggerFullResolutionBackupTutorialCardSelector))
        && Objects.equal(shouldTriggerDeletePhotosTutorial,
        sc.selectPrev(shouldTriggerDeletPhotosTutorialCardSelector))
        && Objects.equal(shouldTriggerFastUpdateTutorial,
        sc.selectPrev(shouldTriggerFastUpdateTutorialCardSelector))
        && Objects.equal(shouldTriggerFacialGrouping,
        sc.selectPrev(shouldTriggerFacialGroupingCardSelector))
        && Objects.equal(masterAndNonGroupedFilesToDownloadCount,
        sc.selectPrev(DownloadCardSelector.masterAndNonGroupedFilesToDownloadCountSelector))
        && Objects.equal(failedDownloadFilesCount, sc.selectPrev(
        TimelineState.failedDownloadFileIdsSelector).size())
        && Objects.equal(pendingDownloadFilesCount, sc.selectPrev(SyncState.pendingDownloadFilesCountSelector))
        && Objects.equal(shouldTriggerCollectionCard, sc.selectPrev(shouldTriggerCollectionCardSelector))
        && Objects.equal(currentBuyStorageInfo, prevBuyStorageInfo)
        && Objects.equal(largestProgress,
        sc.selectPrev(DownloadCardSelector.progressSelector))) {
      // Reached only when a previous result exists and every compared value equals its previous
      // one. Any single difference, such as pending downloads going from 3 to 2, rebuilds the
      // whole runnable. Every branch below must therefore tolerate running again with unchanged
      // flags.
      return noop;
    }

    // Runs during selection, not in the runnable. When the device goes from ignoring battery
    // optimization to not ignoring it, 1360 is reset to false so the battery card can be triggered
    // again. With no previous value (null), nothing is reset.
    if (!sc.select(DeviceState.doesIgnoreBatteryOptimizationSelector)) {
      Boolean doesIgnoreBatteryPrev =
          sc.selectPrev(DeviceState.doesIgnoreBatteryOptimizationSelector);
      if (doesIgnoreBatteryPrev != null && doesIgnoreBatteryPrev) {
        settingsService.storeSetting(1360L, false)
            .logException("Failed to update battery optimization setting");
      }
    }

    // The grouping is used only for the file count in the upload-old log message.
    FileGrouping.Grouping olderThanFirstLaunchFiles = sc.select(olderThanFirstLaunchFilesSelector);
    return () -> {
      // Needs a real transition: the previous revisions flag must be non-null and false. On the
      // first run the previous value is null, so the card is not triggered even if the other
      // conditions hold.
      if (shouldTriggerRevisionsCard && prevRevisionsEnabled != null && !prevRevisionsEnabled) {
        Logger.info("Triggering revisions enabled card");
        cardService.trigger(413);
        settingsService.storeSetting(1492L, TimeUtil.currentTimeSeconds())
            .logException("Error storing REVISIONS_ENABLED_CARD_TRIGGERED true");
      }

      if (shouldDismissRevisionsCard) {
        Logger.info("\"Revisions enabled\"-card is dismissed after becoming in-sync");
        cardService.dismissCardObject(5023L);
      }

      // size() of the captured grouping is logged; the trigger condition itself uses groupCount
      // through the selector.
      if (shouldTriggerUploadOld) {
        Logger.info(
            "Triggering upload old card, found old files: " + olderThanFirstLaunchFiles.size());
        cardService.trigger(110);
        settingsService.storeSetting(1361L, true)
            .logException("Error storing COPY_OLD_CARD_TRIGGERED true");
      }

      if (shouldTriggerBackgroundUploading) {
        cardService.trigger(114);
        settingsService
            .storeSetting(1352L, true)
            .logException("Error storing IOS_BACKGROUND_UPLOADING_CARD_TRIGGERED true");
      }

      // Dismisses card object 5008 before triggering the celebrate card; the background-uploading
      // dismiss branch dismisses the same object.
      if (shouldTriggerCelebrateLocation) {
        cardService.dismissCardObject(5008L);

        cardService.trigger(120);
        settingsService
            .storeSetting(1353L, true)
            .logException("Error storing IOS_CELEBRATE_LOCATION_BASED_UPLOADING_CARD_TRIGGERED true");
      }

      // Storing 1480 as false consumes the request, which turns the trigger selector false on the
      // next update.
      if (shouldTriggerPhotosPermissions) {
        cardService.dismissCardObject(5022L);
        cardService.trigger(123);
        settingsService
            .storeSetting(1480L, false)
            .logException(
                "Error storing SHOULD_TRIGGER_CARD_ON_RECEIVING_PHOTOS_PERMISSIONS false");
      }

      if (shouldDismissBackgroundUploading) {
        cardService.dismissCardObject(5008L);
      }

      // Resetting 1353 makes this dismiss selector false and re-arms the celebrate-location
      // trigger.
      if (shouldDismissCelebrateLocation) {
        cardService.dismissCardObject(5019L);
        settingsService
            .storeSetting(1353L, false)
            .logException("Error storing IOS_CELEBRATE_LOCATION_BASED_UPLOADING_CARD_TRIGGERED false");
      }

      if (shouldTriggerBatteryOptimization) {
        cardService.trigger(116);
        settingsService
            .storeSetting(
                1360L,
                true)
            .logException("Error storing ANDROID_BATTERY_OPTIMIZATIONS_WHITELIST_CARD_TRIGGERED true");
      }

      if (shouldDismissBatteryOptimization) {
        cardService.dismissCardObject(5010L);
      }

      if (shouldTriggerUnusedAppRestriction) {
        cardService.trigger(124);
        settingsService
            .storeSetting(1362L, true)
            .logException("Error storing ANDROID_UNUSED_APP_RESTRICTION_CARD_TRIGGERED true");
      }

      if (shouldDismissUnusedAppRestriction) {
        cardService.dismissCardObject(5024L);
      }

      // One of the two calls happens on every rebuild, so the facial-grouping card is triggered or
      // dismissed again whenever any other tracked value changes.
      if (shouldTriggerFacialGrouping) {
        cardService.trigger(127);
      } else {
        cardService.dismissCardObject(5027L);
      }

      // Re-triggered on every rebuild while downloads are pending. The count is stored only when
      // positive, so 1450 keeps its last positive value once the count reaches 0.
      if (pendingDownloadFilesCount > 0) {
        cardService.trigger(502);
        if (masterAndNonGroupedFilesToDownloadCount > 0) {
          settingsService
              .storeSetting(
                  1450L,
                  masterAndNonGroupedFilesToDownloadCount)
              .logException("Error storing CARD_TO_DOWNLOAD_FILE_COUNT "
                  + masterAndNonGroupedFilesToDownloadCount);
        }
      }

      // show downloaded files card if prev non-zero which means prev isn't first run.
      if (prevPendingDownloadsCount > 0 && pendingDownloadFilesCount == 0) {
        // Read through sc at run time rather than captured during selection.
        int doneMasterAndNonGroupedDownloadFilesCount = sc.select(
            TimelineState.doneMasterAndNonGroupedDownloadFilesCountSelector);
        // Failures take precedence. For example, with a previous pending count of 5, a current
        // count of 0 and 2 failed downloads, card 506 fires and 1440 is left unchanged. The done
        // count is stored before card 504 is triggered.
        if (failedDownloadFilesCount > 0) {
          cardService.trigger(506);
        } else if (doneMasterAndNonGroupedDownloadFilesCount >= 0) {
          settingsService
              .storeSetting(
                  1440L,
                  doneMasterAndNonGroupedDownloadFilesCount)
              .logException("Error storing CARD_DONE_DOWNLOAD_FILE_COUNT "
                  + doneMasterAndNonGroupedDownloadFilesCount);
          cardService.trigger(504);
        }
      }

      // Objects.equal treats two nulls as equal, so the buy-storage card is updated only when the
      // info actually differs.
      if (!Objects.equal(currentBuyStorageInfo, prevBuyStorageInfo)) {
        cardService.updateBuyStorageCard(currentBuyStorageInfo);
      }

      // Advances the tutorial sequence to step 1 so the delete-photos tutorial can fire next.
      if (shouldTriggerFullResolutionTutorial) {
        cardService.trigger(126);
        settingsService
            .storeSetting(
                1502L,
                1)
            .logException("Error storing ONBOARDING_TUTURIAL_SKIP");
      }

      if (shouldTriggerDeletePhotosTutorial) {
        cardService.trigger(125);
        settingsService
            .storeSetting(
                1502L,
                2)
            .logException("Error storing ONBOARDING_TUTURIAL_SKIP");
      }

      if (shouldTriggerFastUpdateTutorial) {
        cardService.trigger(119);
        settingsService
            .storeSetting(
                1502L,
                -1)
            .logException("Error storing ONBOARDING_TUTURIAL_SKIP");
      }

      // Storing the current subtitle in 1551 makes the collection selector false until the
      // subtitle changes.
      if (shouldTriggerCollectionCard) {
        cardService.trigger(414);

        String collectionSubtitle = sc.select(CollectionState.subtitleSelector);
        settingsService
            .storeSetting(
                1551L,
                collectionSubtitle)
            .logException("Error storing COLLECTION_CARD_TRIGGERED_FOR");
      }
    };
  }
}
