/*
 * Builds a diagnostic log (free space, sync status, platform troubleshooting info, then the device
 * log text) and sends it to the server in one of two ways. The share path creates a log share on
 * the thread pool, uploads the log to it from a completion callback, and hands the caller the
 * share uuid or its URL. The error-log path uploads only when client.shouldUploadErrorLog() is
 * true, and a lock-guarded flag keeps at most one such upload running. logSyncStatus collects
 * still-dirty objects and their sync objects from state, then logs at most 20 of them alongside
 * the active sync plan.
 */
package capture.lib.services;

import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.SyncState;
import capture.lib.state.derived.SyncSelectors;
import capture.lib.util.MiscUtil;
import capture.lib.util.async.AsyncResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class LogDumpService {
  /**
   * lock guards isUploadingErrorLogs, which stays true while an error-log upload runs so that
   * overlapping calls skip instead of starting a second one.
   */
  private final Object lock = new Object();
  private boolean isUploadingErrorLogs = false;
  private final PlatformDelegate platformDelegate;
  private final ApiClientFactory apiClientFactory;
  private final Executor threadPoolExecutor;
  private final StateStore stateStore;
  private final UpdateCoordinator updateCoordinator;

  public LogDumpService(PlatformDelegate platformDelegate, ApiClientFactory apiClientFactory,
                        Executor threadPoolExecutor, StateStore stateStore,
                        UpdateCoordinator updateCoordinator) {
    this.platformDelegate = platformDelegate;
    this.apiClientFactory = apiClientFactory;
    this.threadPoolExecutor = threadPoolExecutor;
    this.stateStore = stateStore;
    this.updateCoordinator = updateCoordinator;
  }

  /**
   * Writes the files directory's free space, the sync status and the platform troubleshooting info
   * to the log, in that order, then returns the platform's device log text. Both upload paths
   * build their payload through this method.
   */
  public String getDeviceLog() {
    String filesDir = platformDelegate.getFilesDir().getAbsolutePath();
    long freeSpace = platformDelegate.getFreeSpace(filesDir);
    Logger.info("Device free space: " + MiscUtil.createGigabyteSizeStringFromBytes(freeSpace, 1));
    logSyncStatus();
    platformDelegate.logTroubleshootingInfo();
    return platformDelegate.getDeviceLog();
  }

  /**
   * Runs as the callback of share creation; a creation error or a null uuid means nothing is
   * uploaded. On debug builds it first debug-logs the share URL, and a failed lookup there does
   * not stop the upload. The log is then uploaded as logfile.txt, and upload failures are logged
   * and swallowed.
   */
  private void uploadLogToShare(UUID jobUuid, Throwable e) {
    if (e != null || jobUuid == null) {
      Logger.exception(e, "Failed to create share for log dump, won't try to upload file");
    } else {
      ApiClient client = apiClientFactory.createAccountApiClient();

      if (ServiceProvider.isDebugBuild()) {
        try {
          String shareUrl = client.getShareUrl(jobUuid);
          Logger.debug("Uploading log to share: " + shareUrl);
        } catch (IOException | HttpStatusException ex) {
          Logger.debug("Failed to get share url for job " + jobUuid.toString());
        }
      }

      String log = getDeviceLog();
      try {
        client.uploadTextFile(jobUuid, log, "logfile.txt");
      } catch (IOException | HttpStatusException ex) {
        Logger.exception(ex, "Failed to dump log to share");
      }
    }
  }

  /**
   * Uploads the device logs to the server and returns the uuid of the newly created, shared record.
   * May return null if failed to create a record on the server, to which to upload the log.
   */
  public UUID uploadLogsAndGetLogShareUuid() {
    try {
      AsyncResult result = AsyncResult.onExecutor(
          threadPoolExecutor,
          () -> apiClientFactory.createAccountApiClient().createLogShare());

      // The upload runs in a callback on the pool, apart from getValue, which yields the uuid from
      // createLogShare or throws on failure. A returned uuid therefore does not mean the upload
      // has finished or succeeded.
      result.setCallback((uuid, error) -> uploadLogToShare((UUID) uuid, error), threadPoolExecutor);

      return (UUID) result.getValue();
    } catch (InterruptedException | ExecutionException e) {
      Logger.exception(e, "Failed to create share for log dump");
    }

    return null;
  }

  /**
   * Uploads the device logs to the server and return the url to the share.
   * Returns null if failed to create a share or retrieve its URL.  If the URL is returned, that
   * does NOT necessarily mean that the logs were successfully uploaded, only that a share record
   * was created on the server, to which  we were going to upload the file.  There is no mechanism
   * currently by which to validate that the upload was successful.
   */
  public String uploadLogsAndGetUrl() {
    try {
      UUID job = uploadLogsAndGetLogShareUuid();
      if (job == null) {
        return null;
      }

      AsyncResult urlResult = AsyncResult.onExecutor(this.threadPoolExecutor,
          () -> apiClientFactory.createAccountApiClient().getShareUrl(job));

      return (String) urlResult.getValue();
    } catch (InterruptedException | ExecutionException e) {
      Logger.exception(e, "Failed to get url of log share");
    }

    return null;
  }

  public AsyncResult uploadErrorLogsToBackend() {
    // Checking and setting the flag under one lock lets only one caller start an upload. A caller
    // arriving while an upload runs gets an already-completed null result.
    synchronized (lock) {
      if (isUploadingErrorLogs) {
        return AsyncResult.of(null);
      }
      isUploadingErrorLogs = true;
    }

    return AsyncResult.onExecutor(threadPoolExecutor, () -> {
      try {
        ApiClient client = apiClientFactory.createAccountApiClient();
        if (client.shouldUploadErrorLog()) {
          client.postErrorLog(getDeviceLog());
        }
      } finally {
        synchronized (lock) {
          isUploadingErrorLogs = false;
        }
      }
      return null;
    });
  }

  /**
   * Returns true for objects to leave out of the sync-status log. Only objects of type 4, which
   * are cast to FileObject, can be left out; objects of every other type are kept.
   */
  private boolean isIrrelevantDirtyObject(StoredObject object) {
    if (object.getObjectType() != 4) {
      return false;
    }

    FileObject file = (FileObject) object;

    // Blacklisted objects that weren't uploaded manually are left out of this log, as are objects
    // older than the first launch unless setting 1190 is enabled.
    if (file.isBlacklisted() && !file.isManualUpload()) {
      return true;
    }

    State state = stateStore.getState();
    if (file.isOlderThanFirstLaunch() && !
        state.settings.getSettingAsBoolean(1190L,
            false)) {
      return true;
    }

    return false;
  }

  public void logSyncStatus() {
    ArrayList<StoredObject> dirtyAndSync = new ArrayList<>();

    // Walks all 16 category maps of dirty objects. Each kept dirty object is followed directly by
    // the sync object whose parent is that object's id, so the log shows them in pairs.
    SyncState state = stateStore.getState().sync;
    for (int i = 0; i < 16; i++) {
      for (StoredObject obj : (Iterable<StoredObject>) state.dirtyObjectsByIdByCategory[i].values()) {
        if (!isIrrelevantDirtyObject(obj)) {
          dirtyAndSync.add(obj);
          SyncObject syncForDirty = state.syncsByParent.get(obj.id);
          if (syncForDirty != null) {
            dirtyAndSync.add(syncForDirty);
          }
        }
      }
    }

    SelectorContext context = updateCoordinator.createActiveSelectorContext();
    logSyncStatus(context, dirtyAndSync);
  }

  /**
   * Logs the sync conditions, the sync plan and at most 20 of the given objects. Objects of type 8
   * are logged as sync objects; every other object also gets its scheduling status from the plan
   * calculator and its sync category.
   */
  public static void logSyncStatus(SelectorContext context, ArrayList<StoredObject> dirtyAndSync) {
    Logger.debug("\n\n======== Sync status =========");
    SyncSelectors.SyncConditions cond =
        context.select(SyncSelectors.syncConditionsSelector);
    Logger.debug("Sync conditions: " + cond.toString());
    SyncSelectors.SyncPlan plan = context.select(SyncSelectors.syncPlanSelector);
    Logger.debug("Sync plan: " + plan.toString());
    SyncSelectors.SyncPlanCalculator calc =
        context.select(SyncSelectors.syncPlanCalculatorSelector);

    int limit = 20;
    if (dirtyAndSync.size() > limit) {
      Logger.debug("Remaining dirty+sync object count: " + dirtyAndSync.size() + ", listing first "
          + limit);
    }

    for (StoredObject obj : dirtyAndSync) {
      if (obj.getObjectType() == 8) {
        Logger.debug("Remaining sync object: " + obj);
      } else {
        Logger.debug("Remaining dirty object: " + obj
            + ", scheduling status: " + calc.getSchedulingStatus(obj)
            + ", category: " + SyncState.syncCategoryForObject(obj));
      }
      // limit counts down after each logged entry. With 25 objects the header reports 25 and the
      // loop breaks after the 20th; with 20 or fewer, every object is logged and no count line is
      // printed.
      if (--limit == 0) {
        break;
      }
    }
    Logger.debug("=================\n");
  }
}
