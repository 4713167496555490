/*
 * Builds a JSON snapshot of device, settings and sync-queue statistics and posts it through the
 * account API client on a background executor. reportStats checks login and connectivity on the
 * caller's thread, then queues a job that calls calcStatsJson twice: once without device_name for
 * the debug log, and once with it for the upload. calcStatsJson reads its derived values from one
 * selector context, including the static uploadStatsSelector, which tallies the checksum, dedup
 * and upload queues of the sync plan. UploadStats carries those tallies from the selector to the
 * JSON writer.
 */
package capture.lib.util;

import capture.lib.AssetLoader;
import capture.lib.json.JsonWriterFactory;
import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.SyncSelectors;

import com.google.common.base.Strings;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import static capture.lib.json.JsonUtil.withWriter;
import static capture.lib.json.JsonUtil.writeField;

public class ClientStatsReporter {
  private final StateStore stateStore;
  private final ApiClientFactory apiClientFactory;
  private final PlatformDelegate platformDelegate;
  /**
   * Runs the report job, so reportStats returns without waiting for the post.
   */
  private final Executor threadPoolExecutor;
  private final JsonWriterFactory writerFactory;
  private final UpdateCoordinator updateCoordinator;
  private final AssetLoader assetLoader;

  /**
   * Walks the three dirty-object categories in the same way and skips objects whose scheduling
   * status is 10 or more. The oldest positive insertion time and the manual-upload count span all
   * three categories, while count, size and retrying tallies are kept per category. Each object in
   * these maps is cast to FileObject, so any other type there throws ClassCastException.
   */
  private final static Selector uploadStatsSelector =
      new MappingSelector2<SyncSelectors.SyncPlanCalculator, SyncSelectors.SyncPlan, UploadStats>(
          SyncSelectors.syncPlanCalculatorSelector, SyncSelectors.syncPlanSelector) {
        @Override
        public UploadStats map(SyncSelectors.SyncPlanCalculator syncPlanCalculator, SyncSelectors.SyncPlan syncPlan) {

          // Starts at the largest double so the first positive insertion time always replaces it;
          // a name that is still null later shows that no replacement happened.
          double oldestPendingInsertionTime = Double.MAX_VALUE;
          String nameOfOldestPending = null;
          int manualUploadCount = 0;
          int checksumCount = 0;
          int checksumRetrying = 0;
          long checksumSize = 0;
          // Category 8: files waiting for checksum. Scheduling statuses of 10 and above are not counted as pending.
          for (StoredObject obj : syncPlan.syncState.dirtyObjectsByIdByCategory[8].values()) {
            FileObject fileObj = (FileObject) obj;
            int schedulingStatus = syncPlanCalculator.getSchedulingStatus(fileObj);
            if (schedulingStatus >= 10) {
              continue;
            }
            double insertionTime = fileObj.objectInsertionTime;
            // Times of zero or below are ignored, and the strict less-than keeps the first object
            // seen when two share a time. Example: times 0, 500 and 300 leave 300 and the name of
            // that object.
            if (insertionTime < oldestPendingInsertionTime && insertionTime > 0) {
              nameOfOldestPending = fileObj.name;
              oldestPendingInsertionTime = insertionTime;
            }
            // Sizes are summed in a long, so large queues do not overflow an int total.
            checksumSize += fileObj.getSize();
            checksumCount++;
            if (fileObj.isManualUpload()) {
              manualUploadCount++;
            }
            // Status 3 is tallied as retrying, and such objects are still included in the count
            // and size above.
            if (schedulingStatus == 3) {
              checksumRetrying++;
            }
          }

          int dedupCount = 0;
          int dedupRetrying = 0;
          long dedupSize = 0;
          // Category 9: files waiting for dedup.
          for (StoredObject obj : syncPlan.syncState.dirtyObjectsByIdByCategory[9].values()) {
            FileObject fileObj = (FileObject) obj;
            int schedulingStatus = syncPlanCalculator.getSchedulingStatus(fileObj);
            if (schedulingStatus >= 10) {
              continue;
            }
            // Same oldest-pending check as in the checksum loop, so the winner may come from any
            // of the three categories.
            double insertionTime = fileObj.objectInsertionTime;
            if (insertionTime < oldestPendingInsertionTime && insertionTime > 0) {
              nameOfOldestPending = fileObj.name;
              oldestPendingInsertionTime = insertionTime;
            }
            dedupSize += fileObj.getSize();
            dedupCount++;
            if (fileObj.isManualUpload()) {
              manualUploadCount++;
            }
            if (schedulingStatus == 3) {
              dedupRetrying++;
            }
          }

          long uploadSize = 0;
          int uploadCount = 0;
          int uploadRetrying = 0;
          // Category 11: files waiting for upload.
          for (StoredObject obj : syncPlan.syncState.dirtyObjectsByIdByCategory[11].values()) {
            FileObject fileObj = (FileObject) obj;
            int schedulingStatus = syncPlanCalculator.getSchedulingStatus(fileObj);
            if (schedulingStatus >= 10) {
              continue;
            }
            double insertionTime = fileObj.objectInsertionTime;
            if (insertionTime < oldestPendingInsertionTime && insertionTime > 0) {
              nameOfOldestPending = fileObj.name;
              oldestPendingInsertionTime = insertionTime;
            }
            uploadSize += fileObj.getSize();
            uploadCount++;
            if (fileObj.isManualUpload()) {
              manualUploadCount++;
            }
            if (schedulingStatus == 3) {
              uploadRetrying++;
            }
          }

          // The name stays null when no counted object had a positive insertion time, including
          // when objects are pending but all have time 0. In that case the report shows an empty
          // name and -1.
          if (nameOfOldestPending == null) {
            nameOfOldestPending = "";
            // -1 marks that nothing is pending
            oldestPendingInsertionTime = -1;
          }

          // The cast truncates toward zero, so 1234.9 becomes 1234 and the -1 marker stays -1.
          // isInitialized is taken from the sync state so calcStatsJson can decide whether to
          // write the queue block.
          return new UploadStats(syncPlan.syncState.isInitialized,
                                 manualUploadCount,
                                 checksumCount, checksumRetrying, checksumSize,
                                 dedupCount, dedupRetrying, dedupSize,
                                 uploadCount, uploadRetrying, uploadSize,
                                 (long)oldestPendingInsertionTime, nameOfOldestPending);
        }
      };

  /**
   * Only stores its collaborators; no work happens until reportStats is called.
   */
  public ClientStatsReporter(StateStore stateStore,
                             ApiClientFactory apiClientFactory,
                             PlatformDelegate platformDelegate,
                             Executor threadPoolExecutor,
                             JsonWriterFactory writerFactory,
                             UpdateCoordinator updateCoordinator,
                             AssetLoader assetLoader) {
    this.stateStore = stateStore;
    this.apiClientFactory = apiClientFactory;
    this.platformDelegate = platformDelegate;
    this.threadPoolExecutor = threadPoolExecutor;
    this.writerFactory = writerFactory;
    this.updateCoordinator = updateCoordinator;
    this.assetLoader = assetLoader;
  }

  /**
   * Fire-and-forget form that discards the result saying whether a job was queued.
   */
  public void reportStats() {
    reportStats(null);
  }

  /**
   * Returns false when the user is logged out or there is no network connection; nothing is queued
   * and onFinished is not run. True only means the job was handed to the executor, not that the
   * post succeeded.
   */
  public boolean reportStats(Runnable onFinished) {
    // Read once here and captured by the job, so settings-derived fields reflect the call time,
    // while selector-derived fields are read when the job runs.
    SettingsState settingsState = stateStore.getState().settings;
    boolean loggedIn = settingsState.isLoggedIn();
    if (!loggedIn) {
      return false;
    }

    if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
      return false;
    }

    threadPoolExecutor.execute(() -> {
      try {
        Logger.debug("Sending device stats...");

        // Any Exception from creating the client, building the JSON or posting is caught below, so
        // the task does not throw one into the executor.
        ApiClient accountApiClient = apiClientFactory.createAccountApiClient();
        // The logged copy leaves out device_name. The posted copy is built separately, so values
        // such as the timestamp can differ between the two.
        Logger.debug("Device stats: "+ new String(calcStatsJson(settingsState,true), StandardCharsets.UTF_8));
        accountApiClient.postStats(calcStatsJson(settingsState,false));

        Logger.debug("Device stats sent!");
      }
      catch (Exception e) {
        // Intermittent network failures log only the message, while other failures log the full
        // exception.
        if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
          Logger.error("Network error while reporting client stats: " + e.getMessage());
        } else {
          Logger.exception(e, "Error while reporting client stats");
        }
      } finally {
        // Runs in finally, so the callback fires after both success and failure on the executor
        // thread; its own exceptions are logged and swallowed.
        if (onFinished != null) {
          try {
            onFinished.run();
          }
          catch (Exception e) {
            Logger.exception(e, "onFinished failed");
          }
        }
      }
    });

    return true;
  }

  /**
   * Creates one newest selector context so every selected value in the payload comes from the same
   * state snapshot.
   */
  private byte[] calcStatsJson(SettingsState settingsState, boolean filterOutDeviceName) {
    SelectorContext selectorContext = updateCoordinator.createNewestSelectorContext();

    UploadStats uploadStats = (UploadStats) selectorContext.select(uploadStatsSelector);
    // The report is still built; only the upload_queue block is left out below.
    if (!uploadStats.isInitialized) {
      Logger.warning("Sending clientStats before SyncState has been initialized");
    }

    SyncSelectors.SyncPlan syncPlan = selectorContext.select(SyncSelectors.syncPlanSelector);
    SyncSelectors.SyncConditions syncConditions = selectorContext.select(SyncSelectors.syncConditionsSelector);

    String clientVersion = platformDelegate.getVersion();
    String advertisingId = platformDelegate.getAdvertisingId();

    String os = platformDelegate.getPlatform();
    String osRelease = platformDelegate.getOsVersion();
    String deviceName = platformDelegate.getDeviceName();
    // Total space reported for the absolute path of the files directory.
    long totalStorageSpace = platformDelegate.getTotalSpace(platformDelegate.getFilesDir().getAbsolutePath());

    TimelineState.AssetLibraryStats assetLibraryStats = selectorContext.select(TimelineState.assetLibraryStatsSelector);

    // -1 is the default passed in when the setting has no value.
    int assetCount = settingsState.getSettingAsInt(1185L, -1);

    boolean areNotificationsEnabled = selectorContext.select(DeviceState.areNotificationsEnabledSelector);
    boolean areNotificationsEnabledInitialized = selectorContext.select(DeviceState.areNotificationsEnabledInitializedSelector);

    boolean uploadEnabledSetting = settingsState.getSettingAsBoolean(1040L);
    boolean uploadMobileConnectionEnabledSetting = settingsState.getSettingAsBoolean(1050L);
    // Upload off gives "off" whatever the mobile flag is. Upload on with mobile allowed gives
    // "always", and upload on without it gives "wifi".
    String autoupload = uploadEnabledSetting ? (uploadMobileConnectionEnabledSetting ? "always" : "wifi") : "off";

    boolean uploadVideoMobileConnectionEnabledSetting = settingsState.getSettingAsBoolean(1052L);
    // Uses the same master switch but its own mobile flag, so pictures can be "wifi" while videos
    // are "always".
    String videoAutoupload = uploadEnabledSetting ? (uploadVideoMobileConnectionEnabledSetting ? "always" : "wifi") : "off";

    // Derived from the mobile flag alone, so it can be true even when auto upload is off.
    boolean wifiOnlyUpload = !uploadMobileConnectionEnabledSetting;

    long lastForegroundSeconds = settingsState.getLastForegroundEpoch();
    long lastEngagedEpochSeconds = settingsState.getLastEngagedEpoch();

    // time_last_in_sync is stored as a double setting but reported as a long
    long timeLastInSync = (long) settingsState.getSettingAsDouble(1231L, 0);

    boolean photosPermission = selectorContext.select(DeviceState.hasFullReadPermissionSelector);

    // The location permission value becomes true only when it equals 1.
    boolean iosLocationBasedUpload = selectorContext.select(DeviceState.locationPermissionSelector) == 1;
    boolean androidWhitelist = selectorContext.select(DeviceState.doesIgnoreBatteryOptimizationSelector);
    boolean androidUnusedAppRestriction = selectorContext.select(DeviceState.unusedAppRestrictionSelector);
    boolean initialAssetScanComplete = settingsState.getSettingAsBoolean(1181L);
    boolean assetScanInProgress = assetLoader.isAssetScanInProgress();

    // withWriter runs this callback against a writer from the factory, and its byte array is the
    // method's result.
    return withWriter(writerFactory, writer -> {
      writer.writeStartObject();

      // Taken when the JSON is written, not when the values above were read.
      writeField(writer,"timestamp", TimeUtil.currentTimeInSecondsAsLong());
      writeField(writer,"client_stats_version", 2L);
      writeField(writer,"system_uptime", platformDelegate.getSystemUptime());
      writeField(writer,"client_version", clientVersion);
      writeField(writer,"manufacturer", platformDelegate.getManufacturer());
      writeField(writer,"device_model", platformDelegate.getDeviceModel());

      // Omitted entirely when the id is null or empty.
      if (!Strings.isNullOrEmpty(advertisingId)) {
        writeField(writer,"advertising_id", advertisingId);
      }

      // auto_upload and auto_upload_pictures always carry the same value.
      writeField(writer,"auto_upload", autoupload);
      writeField(writer,"auto_upload_pictures", autoupload);
      writeField(writer,"auto_upload_videos", videoAutoupload);
      writeField(writer,"wifi_only_upload", wifiOnlyUpload);
      writeField(writer,"total_space", totalStorageSpace);
      writeField(writer,"asset_size_total", assetLibraryStats.sumAssetSize);
      writeField(writer,"asset_size_safe", assetLibraryStats.sumSafeAssetSize);
      writeField(writer,"asset_count", assetCount);

      writeField(writer,"last_foreground", lastForegroundSeconds);
      writeField(writer,"last_engaged", lastEngagedEpochSeconds);
      writeField(writer,"photos_permission", photosPermission);


      // Left out until the value is initialized, so a missing key means something different from
      // false.
      if (areNotificationsEnabledInitialized) {
        writeField(writer,"notification_enabled", areNotificationsEnabled);
      }

      // Only the exact platform string "iOS" gets the location field. Every other value, including
      // null, gets the two Android fields.
      if ("iOS".equals(os)) {
        writeField(writer,"ios_location_based_upload", iosLocationBasedUpload);
      } else {
        writeField(writer,"android_background_whitelist", androidWhitelist);
        writeField(writer,"android_unused_app_restriction", androidUnusedAppRestriction);
      }

      // A fixed five-slot array whose empty strings keep the OS version in the third slot, after
      // the platform and one empty slot.
      writer.writeFieldName("uname");
      writer.writeStartArray();
      writer.writeString(os);
      writer.writeString("");
      writer.writeString(osRelease);
      writer.writeString("");
      writer.writeString("");
      writer.writeEndArray();

      // Written only when the selector saw an initialized SyncState; otherwise the key is absent.
      if(uploadStats.isInitialized == true) {
      writer.writeFieldName("upload_queue");
        writer.writeStartObject();
        writeField(writer,"initial_asset_scan_complete", initialAssetScanComplete);
        writeField(writer,"asset_scan_in_progress", assetScanInProgress);
        writeField(writer, "manual_count", uploadStats.manualUploadCount);
        writeField(writer,"checksum_count", uploadStats.checksumCount);
        writeField(writer,"checksum_retrying", uploadStats.checksumRetrying);
        writeField(writer,"checksum_size", uploadStats.checksumSize);
        writeField(writer,"dedup_count", uploadStats.dedupCount);
        writeField(writer,"dedup_retrying", uploadStats.dedupRetrying);
        writeField(writer,"dedup_size", uploadStats.dedupSize);        
        writeField(writer,"upload_count", uploadStats.uploadCount);
        writeField(writer,"upload_retrying", uploadStats.uploadRetrying);
        writeField(writer,"upload_size", uploadStats.uploadSize);
        writeField(writer,"time_last_in_sync", timeLastInSync);
        // -1 here means no pending object had a positive insertion time.
        writeField(writer, "oldest_pending_mtime", uploadStats.mtimeOfOldestPendingInSeconds);
        writeField(writer, "oldest_pending_name", uploadStats.nameOfOldestPending);
        writer.writeEndObject();
      }

      // sync_plan is opened here but closed only near the end, so sync_conditions,
      // object_counts_by_category_by_status and device_name all nest inside it.
      writer.writeFieldName("sync_plan");
      writer.writeStartObject();
      writeField(writer,"time_in_seconds", syncPlan.timeInSeconds);
      writeField(writer,"oldest_planned", syncPlan.oldestPlanned);
      writeField(writer,"has_anything_to_do", syncPlan.hasAnythingToDo);
      writeField(writer,"has_operations_to_start", syncPlan.hasOperationsToStart);

      writer.writeFieldName("sync_conditions");
      writer.writeStartObject();
      writeField(writer,"is_logged_in", syncConditions.isLoggedIn);
      writeField(writer,"is_sync_service_ready", syncConditions.isSyncServiceReady);
      writeField(writer,"has_downsynced_timeline", syncConditions.hasDownsyncedTimeline);
      writeField(writer,"has_completed_initial_asset_load",syncConditions.hasCompletedInitialAssetLoad);
      writeField(writer,"has_completed_initial_timeline_upsync", syncConditions.hasCompletedInitialTimelineUpsync);
      writeField(writer,"has_low_power", syncConditions.hasLowPower);
      writeField(writer,"has_available_space", syncConditions.hasAvailableSpace);
      writeField(writer,"has_network", syncConditions.hasNetwork);
      writeField(writer,"has_wifi", syncConditions.hasWiFi);
      // readPermission is reported as true only when it equals 3.
      writeField(writer,"has_read_permission", syncConditions.readPermission == 3);
      writeField(writer,"has_write_permission", syncConditions.hasWritePermission);
      writeField(writer,"auto_upload_enabled", syncConditions.autoUploadEnabled);
      writeField(writer,"mobile_enabled", syncConditions.mobileEnabled);
      writeField(writer,"mobile_enabled_for_video", syncConditions.mobileEnabledForVideo);
      writeField(writer,"use_mobile_for_missing_group_items", syncConditions.useMobileForMissingGroupItems);
      writeField(writer,"has_done_onboarding", syncConditions.hasDoneOnboarding);
      writeField(writer,"should_sync_old_files", syncConditions.shouldSyncOldFiles);
      writeField(writer,"is_album_upsync_enabled", syncConditions.isAlbumUpsyncEnabled);
      writeField(writer,"has_dirty_albums", syncConditions.hasDirtyAlbums);
      writeField(writer,"is_ios", syncConditions.isIOS);
      writeField(writer,"is_above_timeline_checksum_inhibition_limit",syncConditions.isAboveTimelineChecksumInhibitionLimit);
      writeField(writer,"is_above_album_checksum_inhibition_limit", syncConditions.isAboveAlbumChecksumInhibitionLimit);
      writeField(writer,"has_timeline_files", syncConditions.hasTimelineFiles);
      writer.writeEndObject();

      writer.writeFieldName("object_counts_by_category_by_status");
      writer.writeStartObject();
      // Each declared field of SyncCategory is read as an int by reflection, and its lowercased
      // name becomes the JSON key. getInt ignores its target argument when the field is static.
      for (Field categoryField : SyncState.SyncCategory.class.getDeclaredFields()) {
        try {
          int category = categoryField.getInt(categoryField);
          // Categories of 16 or more are not looked up, and a category whose status counts are all
          // zero writes no key at all.
          if (category < 16 && !isArrayAllZeroes(syncPlan.objectCountsByCategoryByStatus[category])) {
            writer.writeFieldName(categoryField.getName().toLowerCase());
            writer.writeStartObject();
            try {
              for (Field schedulingStatusField : SyncSelectors.SchedulingStatus.class.getDeclaredFields()) {
                int status = schedulingStatusField.getInt(schedulingStatusField);
                // Same bound for statuses, and zero counts are skipped. Example: counts {0, 4, 0}
                // write a single field, for status 1.
                if (status < 16) {
                  int count = syncPlan.objectCountsByCategoryByStatus[category][status];
                  if (count == 0) {
                    continue;
                  }

                  writeField(writer, schedulingStatusField.getName().toLowerCase(), count);
                }
              }
            }
            catch (IllegalAccessException e) {
              Logger.exception(e, "Exception on writing of scheduling statuses!");
            }
            writer.writeEndObject();
          }
        } catch (IllegalAccessException e) {
          Logger.exception(e, "Exception on writing of sync categories!");
        }
      }
      writer.writeEndObject();


      // Left out of the logged copy and written in the posted copy.
      if ( !filterOutDeviceName) {
      writeField(writer,"device_name",deviceName);
      }
      
      // Closes sync_plan; the next line closes the root object.
      writer.writeEndObject();

      writer.writeEndObject();
    });
  }

  /**
   * Returns true for an empty array, so a category with no status slots is skipped like an
   * all-zero one.
   */
  private boolean isArrayAllZeroes(int[] array)  {
   for(int v : array) if(v != 0) return false;
   return true;
  }

  /**
   * Immutable result of uploadStatsSelector. mtimeOfOldestPendingInSeconds is -1 and
   * nameOfOldestPending is empty when no object qualified.
   */
  private static class UploadStats {
    final boolean isInitialized;
    final int manualUploadCount;
    final int checksumCount;
    final int checksumRetrying;
    final long checksumSize;
    final int dedupCount;
    final int dedupRetrying;
    final long dedupSize;        
    final int uploadCount;
    final int uploadRetrying;
    final long uploadSize;
    final long mtimeOfOldestPendingInSeconds;
    final String nameOfOldestPending;

    private UploadStats(boolean isInitialized,
                        int manualUploadCount,
                        int checksumCount,
                        int checksumRetrying,
                        long checksumSize,
                        int dedupCount,
                        int dedupRetrying,
                        long dedupSize,                        
                        int uploadCount,
                        int uploadRetrying,
                        long uploadSize,
                        long mtimeOfOldestPendingInSeconds,
                        String nameOfOldestPending) {
      this.isInitialized = isInitialized;
      this.manualUploadCount = manualUploadCount;
      this.checksumCount = checksumCount;
      this.checksumRetrying = checksumRetrying;
      this.checksumSize = checksumSize;
      this.dedupCount = dedupCount;
      this.dedupRetrying = dedupRetrying;
      this.dedupSize = dedupSize;     
      this.uploadCount = uploadCount;
      this.uploadRetrying = uploadRetrying;
      this.uploadSize = uploadSize;
      this.mtimeOfOldestPendingInSeconds = mtimeOfOldestPendingInSeconds;
      this.nameOfOldestPending = nameOfOldestPending;
    }
  }

}
