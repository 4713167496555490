/*
 * Downloads remote changes from the backend API and writes them into the local object store, with
 * at most one download run active at a time. updateTimelineAndStories is the main path: it reads
 * account info and the job list, sorts the jobs into timeline, album and story groups, and applies
 * story and album jobs through StorySyncWorkItem. The timeline is brought up to date by a full
 * load, a month-by-month load, or an incremental change feed starting from its last synced serial.
 * Store writes run as objectStore transactions on the store's executor while network calls run on
 * the calling thread, so downloading the next batch overlaps with applying the previous one. A
 * shared lock guards the active cancellation token, an update counter and pending stop results,
 * and stopService cancels the running update and blocks all later ones. The remaining public
 * methods query trips, search filters, service messages and remote variables against the same
 * timeline collection.
 */
package capture.lib.serverapi;

import capture.lib.AssetLoader;
import capture.lib.actions.AccountActions;
import capture.lib.actions.FreeUpSpaceActions;
import capture.lib.actions.SyncActions;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.RemoteIdConflictException;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileCollectionObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.services.AccountService;
import capture.lib.services.SettingsService;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.ClientExperimentUpdater;
import capture.lib.state.derived.FileGrouping;
import capture.lib.sync.ChangeInserter;
import capture.lib.sync.SyncService;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.google.common.base.Objects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class BackendChangeDownloader {
  private final ApiClientFactory apiClientFactory;
  private final ChangeInserter changeInserter;
  private final ObjectStore objectStore;
  private final StateStore stateStore;
  private final SyncService syncService;
  private final Executor threadPoolExecutor;
  private final SettingsService settingsService;
  private final AssetLoader assetLoader;
  private final AccountService accountService;
  private final Analytics analytics;
  private final ClientExperimentUpdater clientExperimentUpdater;
  /**
   * Guards activeCt, updateSequence, shutdownResults and isPermanentlyStopped, and is also the
   * monitor that waiting callers of updateTimelineAndStories block on until notifyAll in its
   * finally block.
   */
  private final Object lock = new Object();
  /**
   * Token of the update that is running now, or null when none runs; an update starts only while
   * this is null, which keeps runs from overlapping.
   */
  private CancellationToken activeCt;
  /**
   * Incremented each time an update starts; a caller that waited compares it with the value it saw
   * first to tell whether another run started while it was blocked.
   */
  private int updateSequence;
  /**
   * Results handed out by stopService while an update was running; the finally block of that
   * update swaps in a new list and completes each old one with null.
   */
  private ArrayList shutdownResults = new ArrayList();
  /**
   * Set by stopService and never cleared, so every later updateTimelineAndStories call returns
   * null.
   */
  private boolean isPermanentlyStopped;

  /**
   * Collects items streamed by an ApiClient into lists of batchSize and hands each list to
   * handleBatch, keeping at most one batch in flight: a new batch is submitted only after the
   * previous result has been awaited. A batch failure is stored instead of thrown so streaming
   * continues, and only the most recent failure is kept for finish to rethrow.
   */
  private abstract static class BatchedItemHandler implements ApiClient.ItemHandler {
    protected final CancellationToken ct;
    private final int batchSize;
    private ArrayList items = new ArrayList();
    /**
     * Runnables queued by runWithNextBatch; they travel with the next submitted batch and run
     * after its items.
     */
    private ArrayList runWithBatch = new ArrayList();
    private AsyncResult lastResult;
    private Exception lastError;

    BatchedItemHandler(int batchSize, CancellationToken ct) {
      this.batchSize = batchSize;
      this.ct = ct;
    }

    /**
     * Checks cancellation before storing the item, so a cancelled token stops the API stream with
     * a CancellationException. With batchSize 2000, the 2000th item triggers the first submit.
     */
    @Override public void handleItem(Object item) {
      ct.throwIfCancellationRequested();
      items.add(item);
      maybeSubmitBatch();
    }

    /**
     * Must be called after the last item arrives: it flushes a partial batch, or a batch holding
     * only queued runnables, waits for it, and rethrows the last stored failure unchanged. Without
     * it, items below batchSize and queued runnables would never be handed to handleBatch.
     */
    public void finish() {
      if (items.size() > 0 || runWithBatch.size() > 0) {
        submitBatch();
      }
      maybeWaitForLastResult();
      if (lastError != null) {
        throw sneakyThrow(lastError);
      }
    }

    /**
     * The runnable joins whichever batch is submitted next, so it runs after every item received
     * so far and in the same handleBatch call as the last of them.
     */
    public void runWithNextBatch(Runnable runnable) {
      runWithBatch.add(runnable);
    }

    private void maybeSubmitBatch() {
      if (items.size() >= batchSize) {
        submitBatch();
      }
    }

    /**
     * Waits for the previous batch first, then swaps in fresh lists before calling handleBatch, so
     * items arriving while the batch is processed go into the new list and never into the one
     * being applied.
     */
    private void submitBatch() {
      maybeWaitForLastResult();
      ArrayList items = this.items;
      ArrayList runWithBatch = this.runWithBatch;
      this.items = new ArrayList();
      this.runWithBatch = new ArrayList();
      lastResult = handleBatch(items, runWithBatch);
    }

    /**
     * Blocks on the in-flight batch; a failure is recorded rather than thrown so the stream keeps
     * feeding items, and it surfaces only from finish.
     */
    private void maybeWaitForLastResult() {
      if (lastResult != null) {
        try {
          lastResult.getValue();
        } catch (Exception e) {
          lastError = e;
        }
        lastResult = null;
      }
    }

    /**
     * Receives ownership of both lists; the handler never touches them again after submitting.
     */
    protected abstract AsyncResult handleBatch(ArrayList items, ArrayList runWithBatch);

    // Rethrows the given exception unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Batches of 2000 remote files, each written in one object store transaction through
   * changeInserter.remoteFileAdded, followed by the batch's queued runnables inside the same
   * transaction.
   */
  private static class FileInserter extends BatchedItemHandler {
    private final ObjectStore objectStore;
    private final ChangeInserter changeInserter;
    private final String message;

    FileInserter(ObjectStore objectStore, ChangeInserter changeInserter,
        CancellationToken ct, String message) {
      super(2000, ct);
      this.objectStore = objectStore;
      this.changeInserter = changeInserter;
      this.message = message;
    }

    @Override
    protected AsyncResult handleBatch(ArrayList items, ArrayList runWithBatch) {
      if (items.size() > 0) {
        // Batches holding only runnables are not logged.
        Logger.debug(message + ": " + items.size());
      }
      // Cancellation is checked outside the per-file try, so it aborts the transaction, while any
      // other failure of a single file is logged and the loop moves on to the next file.
      return objectStore.runTransactionOnExecutor(() -> {
        for (RemoteFile file : (ArrayList<RemoteFile>) items) {
          ct.throwIfCancellationRequested();
          try {
            changeInserter.remoteFileAdded(file, 2L, 3L);
          } catch (Exception ex) {
            Logger.exception(ex, "Failed to add remote file: " + file);
          }
        }
        for (Runnable runnable : (ArrayList<Runnable>) runWithBatch) {
          runnable.run();
        }
        return null;
      }, "handling file batch");
    }
  }

  /**
   * Sorts jobs by mtime, largest first, by comparing right against left; mtimes 5.0 and 9.0 come
   * out as 9.0 then 5.0.
   */
  private final Ordering<ApiClient.JobEntry> LAST_MODIFIED_JOBS_FIRST_ORDERING =
      new Ordering<ApiClient.JobEntry>() {
        @Override public int compare(ApiClient.JobEntry left, ApiClient.JobEntry right) {
          return Double.compare(right.mtime, left.mtime);
        }
      };

  public BackendChangeDownloader(ApiClientFactory apiClientFactory, ChangeInserter changeInserter,
      ObjectStore objectStore, StateStore stateStore, SyncService syncService,
      Executor threadPoolExecutor, SettingsService settingsService, AssetLoader assetLoader,
      AccountService accountService, Analytics analytics,
      ClientExperimentUpdater clientExperimentUpdater) {
    this.apiClientFactory = apiClientFactory;
    this.changeInserter = changeInserter;
    this.objectStore = objectStore;
    this.stateStore = stateStore;
    this.syncService = syncService;
    this.threadPoolExecutor = threadPoolExecutor;
    this.settingsService = settingsService;
    this.assetLoader = assetLoader;
    this.accountService = accountService;
    this.analytics = analytics;
    this.clientExperimentUpdater = clientExperimentUpdater;
  }

  /**
   * Marks the service stopped under the lock. With no update running it resolves at once;
   * otherwise it registers a result that the running update completes in its finally block, and
   * cancels that update's token after leaving the lock.
   */
  public AsyncResult stopService() {
    CancellationToken ct;
    AsyncResult result;
    synchronized (lock) {
      isPermanentlyStopped = true;
      ct = activeCt;
      if (ct == null) {
        return AsyncResult.of(null);
      }
      result = new AsyncResult();
      shutdownResults.add(result);
    }
    ct.cancel();
    return result;
  }

  /**
   * Disables album upsync in the state and then blocks in syncService.waitUntilAlbumsDone before
   * the download begins; resumeAlbumUpsync in the finally block of updateTimelineAndStories turns
   * it back on even when the run fails or is cancelled.
   */
  private void suspendAlbumUpsync() {
    stateStore.dispatch(new SyncActions.SetAlbumUpsyncEnabled(false));
    syncService.waitUntilAlbumsDone(3);
  }

  private void resumeAlbumUpsync() {
    stateStore.dispatch(new SyncActions.SetAlbumUpsyncEnabled(true));
  }

  /**
   * Runs updateTimelineAndStories on the thread pool; the result resolves to the synced job set or
   * null.
   */
  public AsyncResult updateTimelineAndStoriesAsync(boolean wait, int assetsToSync) {
    return AsyncResult.onExecutor(threadPoolExecutor, () -> updateTimelineAndStories(wait, assetsToSync));
  }

  /**
   * Runs the update and then syncService.waitUntilAllDone with the given seconds on the same pool
   * thread; resolves to null whatever the update returned.
   */
  public AsyncResult updateTimelineAndStoriesThenWaitForSync(boolean wait, int assetsToSync, double seconds) {
    return AsyncResult.onExecutor(threadPoolExecutor, () -> {
      updateTimelineAndStories(wait, assetsToSync);
      syncService.waitUntilAllDone(seconds);
      return null;
    });
  }

  /**
   * Updates the timeline and all stories. Returns the set of synced job ids, or null if the update
   * did not run or failed.
   */
  public Set updateTimelineAndStories(boolean wait, int assetsToSync) {
    Logger.debug("Updating timeline and stories...");
    // Created before taking the lock, but published into activeCt only if this call becomes the
    // running update.
    CancellationToken ct = new CancellationToken();
    synchronized (lock) {
      // With wait set and another update running, the call blocks until that run ends or the
      // service stops. It then returns null if any update started meanwhile: for example it sees
      // updateSequence 4 from the active run; if that run ends and nothing else starts, the value
      // is still 4 and this call runs as number 5, but if another waiter already started run 5, 5
      // > 4 and this call returns null.
      if (wait && activeCt != null) {
        int currentSeq = updateSequence;
        // wait for the active update to complete, then return if another update ran meanwhile.
        while (activeCt != null && !isPermanentlyStopped) {
          try {
            // wait releases the lock while blocked; an interrupt is swallowed and the loop simply
            // rechecks its condition.
            lock.wait();
          } catch (InterruptedException e) {}
        }
        if (updateSequence > currentSeq) {
          return null;
        }
      }
      // Without wait, a call made while an update runs, or after stopService, returns null at
      // once.
      if (activeCt != null || isPermanentlyStopped) {
        return null;
      }
      activeCt = ct;
      updateSequence++;
    }
    try {
      // Asset loading is started before the download and awaited near the end, so both run side by
      // side; a failure to start it is only logged.
      AsyncResult assetUpdate = null;
      try {
        if (assetsToSync != 0) {
          Logger.debug("Starting asset load");
          assetUpdate = assetLoader.loadAssets(assetsToSync, ct);
        }
      } catch (Exception ex) {
        Logger.exception(ex, "Failed to load assets");
      }
      try {
        Stopwatch stopwatch = Stopwatch.createStarted();

        suspendAlbumUpsync();

        // Snapshot of the state read on the object store executor; its album map is used below to
        // index albums by remote id.
        State state = objectStore.runOnExecutor(
            stateStore::getState, "Getting state store state").getValue();

        // Returning null here still passes through the finally block, so activeCt is cleared and
        // waiters are woken.
        ApiClient accountApiClient = apiClientFactory.createAccountApiClient();
        if (!accountApiClient.isAuthenticated()) {
          Logger.error("not authenticated");
          return null;
        }
        ApiClient.AccountInfo remoteAccountInfo;
        // An intermittent network failure is rethrown to the outer catch and logged there; any
        // other failure falls back to accountService.checkServiceStatus and ends the run with
        // null.
        try {
          remoteAccountInfo = accountApiClient.getAccountInfo(false);
          stateStore.dispatch(new AccountActions.UpdateServiceStatus(remoteAccountInfo.serviceStatus));
        } catch (Exception ex) {
          if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
            throw ex;
          }
          Logger.exception(ex, "Retrieving account info failed, trying service status endpoint...");
          accountService.checkServiceStatus();
          return null;
        }
        // getValue blocks until the account check has committed, so it finishes before the job
        // list is fetched.
        objectStore.runTransactionOnExecutor(() -> {
          changeInserter.checkRemoteAccountChanged(remoteAccountInfo, accountApiClient);
          return null;
        }, "Checking for changed remote account info").getValue();
        ct.throwIfCancellationRequested();

        // Remote id to album for local albums that already have a remote id; used to admit type 2
        // jobs and handed to checkRemoteDeletedJobs.
        HashMap albumsById = new HashMap();
        for (AlbumObject albumObject : state.albums.albums.values()) {
          if (albumObject.hasRemoteId()) {
            albumsById.put(albumObject.getRemoteId(), albumObject);
          }
        }

        ArrayList<ApiClient.JobEntry> jobs = accountApiClient.getJobs();

        ArrayList storyJobs = new ArrayList();
        ArrayList albumJobs = new ArrayList();
        ArrayList timelineJobs = new ArrayList();
        // Type 0 goes to the timeline, type 1 to albums, type 2 to albums only when the id is
        // already in albumsById, types 3 and 4 to stories; any other type is not synced here but
        // is still part of jobs passed to checkRemoteDeletedJobs.
        for (ApiClient.JobEntry job : jobs) {
          switch(job.type) {
            case 0: timelineJobs.add(job); break;
            case 1: albumJobs.add(job); break;
            case 2: {
              if (albumsById.containsKey(job.id)) {
                // Only albums already known locally.
                albumJobs.add(job);
              }
              break;
            }
            case 3: {
              storyJobs.add(job);
              break;
            }
            case 4: {
              storyJobs.add(job);
              break;
            }
          }
        }
        // Most recently modified jobs are applied first.
        Collections.sort(storyJobs, LAST_MODIFIED_JOBS_FIRST_ORDERING);
        Collections.sort(albumJobs, LAST_MODIFIED_JOBS_FIRST_ORDERING);

        // Collects remote ids of jobs whose download finished; this set is what the run returns.
        Set syncedJobs = new HashSet();

        // Stories are synced before the timeline and albums after it; each updateAlbums call waits
        // for its last apply before returning.
        updateAlbums(storyJobs, syncedJobs, ct);

        try {
          // Exactly one timeline job is used directly; zero or several fall back to a lookup
          // through the API.
          ApiClient.JobEntry timelineJob = ensureDefaultJobExists(timelineJobs);

          FileCollectionObject timelineCollection = updateTimelineCollectionRemoteId(timelineJob);

          // A negative serial means the timeline was never synced: it is populated and the deleted
          // files are loaded; otherwise only changes after that serial are fetched.
          long lastSynced = timelineCollection.lastSyncedSerial;
          if (lastSynced < 0) {
            populateTimeline(timelineCollection, timelineJob, ct);
            populateDeletedFiles(timelineCollection, ct);
          } else {
            updateTimeline(timelineCollection, timelineJob, lastSynced, false, ct);
          }

          // timelineCollection still holds the serial read before this sync, so a job lastUpdate
          // of 120 against a stored 100 passes true.
          boolean hasNewerChanges = timelineJob.lastUpdate > timelineCollection.lastSyncedSerial;
          stateStore.dispatch(new SyncActions.JobDownsyncsCompleted(
              ImmutableList.of(timelineCollection.getRemoteId()), hasNewerChanges));

          syncedJobs.add(timelineCollection.getRemoteId());
        } catch (CancellationException ex) {
          // Cancellation aborts the whole run; any other timeline failure is only logged so that
          // album jobs are still synced.
          throw ex;
        } catch (Exception ex) {
          if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
            Logger.error("timeline update failed with network exception: " + ex.getMessage());
          } else {
            Logger.exception(ex, "timeline update failed");
          }
        }
        // Setting 1280 is stored true once the story and timeline phase is over, whether the
        // timeline succeeded or not; 1281 follows after the album phase.
        settingsService.storeSetting(1280L, true).getValue();
        updateAlbums(albumJobs, syncedJobs, ct);
        // Receives the full job list, including jobs skipped by the routing above.
        objectStore.runTransactionOnExecutor(() -> {
          changeInserter.checkRemoteDeletedJobs(jobs, albumsById);
          return null;
        }, "Checking for remote deleted jobs").getValue();
        // Only logs when the run took longer than 15 seconds.
        if (stopwatch.elapsed(TimeUnit.SECONDS) > 15) {
          Logger.info("unexpected delay when updating timeline/stories, fetch took " + stopwatch.stop());
        }
        settingsService.storeSetting(1281L, true).getValue();
        // A failed asset load surfaces here and makes the run return null through the catch below.
        if (assetUpdate != null) assetUpdate.getValue();
        assetLoader.maybeMarkMissingLiveBurstParts(ct);
        Logger.debug("Downsync complete.");
        return syncedJobs;
      } catch (Exception ex) {
        if (ex instanceof CancellationException) {
          Logger.error("Timeline/stories update canceled");
        } else if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
          Logger.error(ex.getClass().getSimpleName() + " while downloading timeline/stories: " + ex.getMessage());
        } else if (ex instanceof HttpStatusException) {
          Logger.exception(ex, "HTTP status error while updating timeline/stories: " + ex.getMessage());
        } else if (ex instanceof RemoteIdConflictException) {
          Logger.exception(ex, "Remote id conflict while updating timeline/stories: " + ex.getMessage());
        } else {
          Logger.exception(ex, "Unexpected error while updating timeline/stories: " + ex.toString());
        }
        Logger.error("update failed, returning no synced jobs");
        return null;
      }
    } finally {
      // Clears activeCt before notifyAll so woken waiters see no running update, swaps out the
      // stop results under the lock and completes them after leaving it, then re-enables album
      // upsync.
      ArrayList _shutdownResults;
      synchronized (lock) {
        activeCt = null;
        _shutdownResults = shutdownResults;
        shutdownResults = new ArrayList();
        lock.notifyAll();
      }
      for (AsyncResult future : (ArrayList<AsyncResult>) _shutdownResults) {
        future.setValue(null);
      }
      resumeAlbumUpsync();
    }
  }

  /**
   * Returns the only timeline job, or asks the API via getSpecialJob(0) when the list holds zero
   * or more than one.
   */
  private ApiClient.JobEntry ensureDefaultJobExists(ArrayList timelineJobs) {
    if (timelineJobs.size() == 1) {
      return (ApiClient.JobEntry) timelineJobs.get(0);
    }
    ApiClient accountApiClient = apiClientFactory.createAccountApiClient();
    return accountApiClient.getSpecialJob(0);
  }

  /**
   * Reads object 2 inside a transaction; when its remote id differs from the job id, a copy with
   * the new remote id is stored and the stored object is returned instead of the old one.
   */
  @SneakyThrows
  private FileCollectionObject updateTimelineCollectionRemoteId(final ApiClient.JobEntry timelineJob) {
    return objectStore.runTransactionOnExecutor(() -> {
      FileCollectionObject timelineCollection = (FileCollectionObject)
          objectStore.getObject(2L);
      if (!Objects.equal(timelineJob.id, timelineCollection.getRemoteId())) {
        timelineCollection = FileCollectionObject.setRemoteId(timelineCollection, timelineJob.id);
        timelineCollection = (FileCollectionObject)
            objectStore.insertObject(timelineCollection, true);
      }
      return timelineCollection;
      }, "Updating time line collection remote ID").getValue();
  }

  /**
   * Populates the timeline month by month, newest first, skipping months that are already loaded.
   * Small timelines are loaded in full.
   */
  @SneakyThrows
  private void populateTimeline(FileCollectionObject timelineCollection,
      ApiClient.JobEntry timelineJob, CancellationToken ct) {
    // A client bound to the timeline collection serves the month list, the interval downloads and
    // the favorites request.
    ApiClient jobApiClient = apiClientFactory.createApiClient(timelineCollection);

    List<ApiClient.MonthInfo> months = jobApiClient.getMonths(timelineCollection.getRemoteId());

    final int BATCH_TARGET = 2000;

    // Sums the file counts of all months; below 5000 the whole timeline is fetched in one pass
    // with populateTimelineFull and the month batching below is skipped.
    int total = 0;
    for (ApiClient.MonthInfo month : months) {
      total += month.totalCount;
    }
    Logger.debug("Total number of timeline files: " + total);
    if (total < 5000) {
      populateTimelineFull(timelineCollection, ct, false);
      return;
    }

    // this is in reverse order (old first), but we want to read from newest to oldest.
    Collections.reverse(months);

    // Resume from the oldest month loaded by an earlier run, if any.
    int oldestLoadedMonth = settingsService.getSettingAsInt(
        1390L, Integer.MAX_VALUE).getValue();
    // The serial from which the month-by-month load started; it is stored once so a resumed load
    // later replays changes from the same point. For example a first run at lastUpdate 500 stores
    // 500, and a resumed run at lastUpdate 700 still calls updateTimeline from 500.
    long loadedUntil = settingsService.getSettingAsLong(
        1391L, -1).getValue();
    if (loadedUntil < 0) {
      loadedUntil = timelineJob.lastUpdate;
      settingsService.storeSetting(1391L, loadedUntil).getValue();
    }

    // One inserter is shared by all month groups, so a batch of 2000 files can span a group
    // boundary.
    BatchedItemHandler fileInserter = new FileInserter(objectStore, changeInserter, ct,
        "inserting timeline files");
    // Groups consecutive months, newest first, until the group holds at least BATCH_TARGET files:
    // counts 1500, 300, 400 give 1500 + 300 = 1800 and then 2200, so all three months form one
    // group, while a single month above 2000 forms a group by itself.
    int startMonthIndex = 0;
    while (startMonthIndex < months.size()) {
      ApiClient.MonthInfo startMonth = months.get(startMonthIndex);
      int monthKey = FileGrouping.getMonthKey(startMonth.year, startMonth.month);
      // Months whose key is not below the stored oldest loaded month were written by an earlier
      // run and are skipped; the default Integer.MAX_VALUE leaves none marked as loaded.
      if (monthKey >= oldestLoadedMonth) {
        Logger.debug("Skipping already loaded month: " + monthKey);
        startMonthIndex++;
        continue;
      }

      Logger.debug("Loading month: " + monthKey);
      int numberInBatch = startMonth.totalCount;
      int endMonthIndex = startMonthIndex + 1;
      while (endMonthIndex < months.size() && numberInBatch < BATCH_TARGET) {
        ApiClient.MonthInfo month = months.get(endMonthIndex);
        numberInBatch += month.totalCount;
        endMonthIndex++;
      }
      // With the list reversed, endMonth is the oldest month of the group and the month at
      // startMonthIndex is its newest.
      ApiClient.MonthInfo endMonth = months.get(endMonthIndex - 1);

      ApiClient.MonthInfo oldestMonth = months.get(startMonthIndex);

      int newOldestLoadedMonth = FileGrouping.getMonthKey(endMonth.year, endMonth.month);

      // Streams the files of the whole group into the shared inserter, which commits a transaction
      // each time 2000 files have arrived.
      jobApiClient.getFilesInInterval(timelineCollection.getRemoteId(),
          endMonth.year, endMonth.month, oldestMonth.year, oldestMonth.month, fileInserter);

      final int lastLoadedMonthForFinalCallback = newOldestLoadedMonth;
      // Queued after the group's download, so setting 1390 is written with this group's oldest
      // month key in the same transaction that stores the group's last files.
      fileInserter.runWithNextBatch(() -> {
        String monthName = Integer.toString(lastLoadedMonthForFinalCallback);
        SettingObject.updateSetting(objectStore, 1390L, monthName);
      });

      startMonthIndex = endMonthIndex;
    }
    // Marking the group info complete travels with the final batch, and finish flushes that batch
    // and rethrows any stored batch failure.
    fileInserter.runWithNextBatch(() -> markGroupInfoComplete());
    fileInserter.finish();
    // Forced, so the changes since loadedUntil are applied even when the job's lastUpdate is not
    // newer.
    updateTimeline(timelineCollection, timelineJob, loadedUntil, true, ct);
    applyFavoriteReactionsFromBackend(jobApiClient, timelineCollection.getRemoteId());
  }

  @SneakyThrows
  private void populateTimelineFull(FileCollectionObject timelineCollection,
      CancellationToken ct, boolean forceSync) {
    ApiClient jobApiClient = apiClientFactory.createApiClient(timelineCollection);
    ArrayList files = new ArrayList();
    // Collects every remote file of the timeline in memory; the returned serial becomes the
    // collection's new lastSyncedSerial.
    long lastSyncedSerial = jobApiClient.getFiles(timelineCollection.getRemoteId(),
        (item) -> files.add(item));
    ct.throwIfCancellationRequested();
    Logger.debug("Got " + files.size() + " files in timeline.");
    // In force-sync mode each local account file that has no remote id, or whose remote id is
    // absent from the remote listing, is handed to changeInserter.forceSync in a single
    // transaction.
    if (forceSync) {
      Set filesSet = (Set) files.stream().map(file -> ((RemoteFile) file).id).collect(Collectors.toSet());
      // Force sync local files that are missing from the remote timeline
      objectStore.runTransactionOnExecutor(() -> {
        List<FileObject> localFiles = new ArrayList<>();
        localFiles.addAll(objectStore.getAccountFiles(false).values());
        for (FileObject localFile : localFiles) {
          UUID remoteId = localFile.getRemoteId();
          if (remoteId == null || !filesSet.contains(remoteId)) {
            changeInserter.forceSync(localFile);
          }
        }
        return null;
      }, "force sync").getValue();
    }

    // Identify any file ids that no longer exist in the backend but are still in our db, mark them for deletion
    HashSet<UUID> foundNoLongerExistingObjectIds = new HashSet<>();
    // A read-only task on the store executor collecting every remote id known locally; remote ids
    // from the listing are removed from this set below.
    objectStore.runOnExecutor(() -> {
      List<FileObject> localFiles = new ArrayList<>();
      localFiles.addAll(objectStore.getAccountFiles(false).values());
      for (FileObject localFile : localFiles) {
        UUID remoteId = localFile.getRemoteId();
        if (remoteId != null) {
          foundNoLongerExistingObjectIds.add(remoteId);
        }
      }
      return null;
    }, "identify existing timeline file UUIDs").getValue();
    // Remove all found objects from the found UUIDs. At the end, only the object ids unique to the local db remain
    for (RemoteFile file : (ArrayList<RemoteFile>) files) {
      foundNoLongerExistingObjectIds.remove(file.id);
    }
    // Files are inserted before deletions and serial updates, in partitions of 2000.
    insertTimelineFilesPartitioned(files, ct);
    objectStore.runTransactionOnExecutor(() -> {
      // In force-sync mode the leftover ids are not deleted, since those files were just passed to
      // forceSync instead.
      if (!forceSync) {
        for (UUID uuid : foundNoLongerExistingObjectIds) {
          changeInserter.remoteObjectDeleted(uuid);
        }
      }
      // The serial update and the group info flags commit in the same transaction as the
      // deletions.
      updateLastSyncedFromDbThread(timelineCollection.getRemoteId(), lastSyncedSerial, null);
      markGroupInfoComplete();
      return null;
    }, "Updating last synced one from the DB thread").getValue();
    applyFavoriteReactionsFromBackend(jobApiClient, timelineCollection.getRemoteId());
  }

  /**
   * Writes "true" to settings 1341 and 1340, the two flags read by shouldRequestGroupInfo; every
   * caller here runs it inside an object store transaction.
   */
  private void markGroupInfoComplete() {
    SettingObject.updateSetting(objectStore, 1341L, Boolean.toString(true));
    SettingObject.updateSetting(objectStore, 1340L, Boolean.toString(true));
  }

  /**
   * Each partition is committed in its own transaction: 4500 files split into 2000, 2000 and 500,
   * and are inserted as files 4000 to 4499, then 2000 to 3999, then 0 to 1999.
   */
  private void insertTimelineFilesPartitioned(List files, CancellationToken ct) {
    // Batches are inserted starting from the end of the list.
    for (List batch : (List<List>) Lists.reverse(Lists.partition(files, 2000))) {
      insertTimelineFiles(batch, ct);
    }
  }

  /**
   * Blocks until the batch transaction finishes; cancellation aborts the batch, while any other
   * failure of a single file is only logged.
   */
  @SneakyThrows
  private void insertTimelineFiles(List files, CancellationToken ct) {
    ct.throwIfCancellationRequested();
    Logger.debug("inserting timeline files: " + files.size());
    objectStore.runTransactionOnExecutor(() -> {
      for (RemoteFile file : (List<RemoteFile>) files) {
        ct.throwIfCancellationRequested();
        try {
          changeInserter.remoteFileAdded(file, 2L, 3L);
        } catch (Exception ex) {
          Logger.exception(ex, "Failed to add remote file: " + file);
        }
      }
      return null;
    }, "Inserting time line files").getValue();
  }

  /**
   * Streams the deleted files of the timeline through a FileInserter, so they reach
   * remoteFileAdded in batches of 2000 like other files.
   */
  private void populateDeletedFiles(FileCollectionObject timelineCollection,
      CancellationToken ct) {
    ApiClient jobApiClient = apiClientFactory.createApiClient(timelineCollection);
    BatchedItemHandler fileInserter = new FileInserter(objectStore, changeInserter, ct,
        "inserting deleted timeline files");
    jobApiClient.getDeletedFiles(timelineCollection.getRemoteId(), fileInserter);
    // Rethrows the last batch failure, if any.
    fileInserter.finish();
  }

  /**
   * Applies the change feed after lastSyncedSerial to the timeline, optionally preceded by a
   * grouped file listing, and falls back to a full forced load when the feed requests a client
   * sync.
   */
  @SneakyThrows
  private void updateTimeline(FileCollectionObject timelineCollection,
      ApiClient.JobEntry lastState, long lastSyncedSerial, boolean force, CancellationToken ct) {
    // Unless forced, nothing is fetched when the job's lastUpdate is not beyond the synced serial;
    // lastUpdate 100 with serial 100 returns here.
    if (!force && lastState.lastUpdate <= lastSyncedSerial) {
      return;
    }
    ApiClient accountApiClient = apiClientFactory.createAccountApiClient();
    ArrayList groupedFiles = null;

    // The grouped listing is requested until both group info flags are set; if it fails it is
    // dropped, so the change feed is still applied.
    if (shouldRequestGroupInfo()) {
      try {
        groupedFiles = new ArrayList();
        ArrayList _groupedFilesForCallback = groupedFiles;
        accountApiClient.getFiles(timelineCollection.getRemoteId(), 1,
            item -> _groupedFilesForCallback.add(item));
      } catch (Exception ex) {
        Logger.exception(ex, "error fetching grouped files");
        groupedFiles = null;
      }
    }

    ArrayList changes = new ArrayList();
    ArrayList uploadProgress = new ArrayList();
    // One call streams both the changes and the async upload progress, and returns the next serial
    // to store.
    long nextLastSyncedSerial = accountApiClient.getChangesAndAsyncUploadStatus(
        timelineCollection.getRemoteId(), lastSyncedSerial, (item) -> changes.add(item),
        (item) -> uploadProgress.add(item));
    ct.throwIfCancellationRequested();
    final ArrayList _groupedFiles = groupedFiles;
    // Grouped files are applied first, then each change; cancellation is checked outside the
    // per-change try and aborts the transaction, while other per-change failures are only logged.
    boolean clientShouldSync = objectStore.runTransactionOnExecutor(() -> {
      if (_groupedFiles != null) {
        for (RemoteFile file : (ArrayList<RemoteFile>) _groupedFiles) {
          changeInserter.remoteFileAdded(file, 2L, 3L);
        }
        markGroupInfoComplete();
      }
      for (ApiClient.Change change : (ArrayList<ApiClient.Change>) changes) {
        ct.throwIfCancellationRequested();
        try {
          if (change.addedFile != null) {
            changeInserter.remoteFileAdded(change.addedFile, 2L, 3L);
          } else if (change.removedFile != null) {
            changeInserter.remoteObjectDeleted(change.removedFile.id);
          } else if (change.properties != null) {
            changeInserter.updateGroupInfoFromProperties(change.properties);
          } else if (change.addedReaction != null) {
            changeInserter.remoteReactionAdded(change.addedReaction);
          } else if (change.forceClientSync) {
            // Leaves the task at once, before the remaining changes and the serial update, and
            // triggers the full forced load further down.
            return true;
          }
        } catch (Exception ex) {
          Logger.exception(ex, "Failed to add change to timeline: " + change.toString());
        }
      }
      // Stores whichever is larger, the returned serial or the job's lastUpdate: 150 and 160 store
      // 160; updateLastSyncedFromDbThread never lowers a serial.
      updateLastSyncedFromDbThread(timelineCollection.getRemoteId(),
          Math.max(nextLastSyncedSerial, lastState.lastUpdate), null);
      return false;
    }, "Adding changes to the time line").getValue();

    // Upload progress is written in its own transaction, using the sync state read right now.
    SyncState syncState = stateStore.getState().sync;
    objectStore.runTransactionOnExecutor(() -> {
      changeInserter.updateAsyncUploadProgress(uploadProgress, syncState.syncsByParent);
      return null;
    }, "Updating async upload status").getValue();

    // A failed forced reload is only logged, except cancellation, which is rethrown.
    if (clientShouldSync) {
      try {
        populateTimelineFull(timelineCollection, ct, true);
        populateDeletedFiles(timelineCollection, ct);
      } catch (CancellationException ex) {
        throw ex;
      } catch (Exception ex) {
        if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
          Logger.error("forceSync timeline update failed with network exception: " + ex.getMessage());
        } else {
          Logger.exception(ex, "forceSync timeline update failed");
        }
      }
    }
  }

  /**
   * The network request for favorites runs inside the transaction task, and any failure there,
   * including the request itself, is only logged.
   */
  private void applyFavoriteReactionsFromBackend(ApiClient jobApiClient, UUID collectionId) {
    objectStore.runTransactionOnExecutor(() -> {
      try {
        List<ApiClient.Reaction> favoriteReactions = jobApiClient.getFavoriteReactions(collectionId);
        for (ApiClient.Reaction favoriteReaction : favoriteReactions) {
          changeInserter.remoteReactionAdded(favoriteReaction);
        }
      } catch (Exception ex) {
        Logger.exception(ex, "Failed to add a remote favorite reaction!");
      }
      return null;
    }, "Updating favorite items from the server");
  }

  /**
   * Update albums. This goes one by one for each album, downloads changes from the backend and
   * then adds these objects one by one. This can take long.
   */
  public void updateAlbums(ArrayList jobs, Set syncedJobs, CancellationToken ct) {
    // Holds the apply result of the previous job, so the next job's download in prepareData runs
    // while the previous changes are still being written.
    AsyncResult storyResult = null;
    try {
      for (ApiClient.JobEntry job : (ArrayList<ApiClient.JobEntry>) jobs) {
        ct.throwIfCancellationRequested();
        try {
          // overlap preparing data and applying changes.
          StorySyncWorkItem work = new StorySyncWorkItem(job, syncedJobs, ct);
          work.prepareData();
          ct.throwIfCancellationRequested();
          // A failure of the previous apply surfaces here. It is logged, and the current job is
          // still applied.
          if (storyResult != null) {
            AsyncResult previousResult = storyResult;
            storyResult = null;
            awaitAlbumUpdate(previousResult); // wait for any in-flight story update to finish.
          }
          ct.throwIfCancellationRequested();
          storyResult = work.applyChanges();
        } catch (CancellationException ex) {
          throw ex;
        } catch (Exception ex) {
          if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
            Logger.error("album update for " + job + " failed with network exception: " + ex.getMessage());
          } else {
            Logger.exception(ex, "album update for " + job + " failed");
          }
        }
      }
    } finally {
      // Waits for the last apply even after cancellation or a failure, so no story transaction is
      // left running when this method returns.
      if (storyResult != null) {
        awaitAlbumUpdate(storyResult);
      }
    }
  }

  /** Waits for an album's applied changes; a failure is logged, a cancellation passed on. */
  private static void awaitAlbumUpdate(AsyncResult storyResult) {
    // Any failure other than cancellation is logged and not rethrown, so one album never stops the
    // loop.
    try {
      storyResult.getValue();
    } catch (CancellationException ex) {
      throw ex;
    } catch (Exception ex) {
      if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
        Logger.error("album update failed with network exception: " + ex.getMessage());
      } else {
        Logger.exception(ex, "album update failed");
      }
    }
  }

  /**
   * Downloads the changes and users of one album job and applies them to the object store.
   */
  private class StorySyncWorkItem {
    /**
     * Written once by the constructor; prepareData fills the remaining fields on the calling
     * thread and applyChanges reads them on the store executor.
     */
    final ApiClient.JobEntry job;
    final Set syncedJobs;
    final CancellationToken ct;
    /**
     * Serial returned by getChanges; only used when storyChanges is not null.
     */
    private long lastSerial;
    private ArrayList storyChanges;
    private ApiClient.Users storyUsers;

    StorySyncWorkItem(ApiClient.JobEntry job, Set syncedJobs, CancellationToken ct) {
      this.job = job;
      this.syncedJobs = syncedJobs;
      this.ct = ct;
    }

    void prepareData() {
      try {
        ApiClient jobApiClient = apiClientFactory.createApiClient(job);
        FileCollectionObject jobCollection = getFileCollection(job.id);
        // A job without a local collection starts from -1 for both serials.
        long lastSyncedSerial = -1;
        long lastSyncedUserSerial = -1;
        if (jobCollection != null) {
          lastSyncedSerial = jobCollection.lastSyncedSerial;
          lastSyncedUserSerial = jobCollection.lastSyncedUserSerial;
        }
        // Changes are fetched only when the job's lastUpdate is beyond the local serial; otherwise
        // storyChanges stays null and applyChanges leaves the serial untouched.
        boolean story_has_changes = job.lastUpdate > lastSyncedSerial;

        storyChanges = null;
        if (story_has_changes) {
          ArrayList _storyChanges = new ArrayList();
          storyChanges = _storyChanges;
          lastSerial = jobApiClient.getChanges(job.id, lastSyncedSerial, (item) -> _storyChanges.add(item));
        }
        if (storyChanges != null) {
          // Collections.sort is stable, so additions and removals move to the front while every
          // group keeps its own order: [reaction, add A, comment, remove B] becomes [add A, remove
          // B, reaction, comment].
          Collections.sort((ArrayList<ApiClient.Change>) storyChanges, (left, right) -> {
            // Apply file additions and removals before all other changes.
            boolean leftIsAdd = left.addedFile != null || left.removedFile != null;
            boolean rightIsAdd = right.addedFile != null || right.removedFile != null;
            if (leftIsAdd == rightIsAdd) {
              return 0;
            }
            return leftIsAdd ? -1 : 1;
          });
        }
        ct.throwIfCancellationRequested();
        storyUsers = null;
        // Users are fetched only for type 1 jobs whose user update is newer than the local one.
        if (job.type == 1
            && job.lastUserUpdate > lastSyncedUserSerial) {
          // get users for story, in case story sharing changed.
          storyUsers = jobApiClient.getUsers(job.id);
        }
      } catch (HttpStatusException ex) {
        // HTTP errors are only logged and not rethrown, so updateAlbums still goes on to
        // applyChanges for this job.
        if (ex.statusCode == 403) {
          Logger.info("Could not get password protected story " + job);
        } else if (ex.statusCode == 404) {
          // Backend thinks story exists but then can't find it.
          Logger.error("Job in job-list, but doesn't exist " + job);
        } else if (ex.statusCode == 410) {
          Logger.error("Job in job-list, but has been deleted " + job);
        } else {
          Logger.exception(ex, "Updating story " + job + " failed " + ex.statusCode + " " + ex.statusMessage);
        }
      }
    }

    /**
     * Writes the album in one transaction: remoteAlbumModified before and after the changes, the
     * users if fetched, then the serial update. Changes have no per-change catch, so any exception
     * ends the task and surfaces through awaitAlbumUpdate.
     */
    AsyncResult applyChanges() {
      return objectStore.runTransactionOnExecutor(() -> {
        changeInserter.remoteAlbumModified(job);
        if (storyUsers != null) {
          changeInserter.updateAlbumUsers(job.id, storyUsers.users);
        }
        if (storyChanges != null) {
          for (ApiClient.Change change : (ArrayList<ApiClient.Change>) storyChanges) {
            ct.throwIfCancellationRequested();
            if (change.addedFile != null) {
              changeInserter.remoteFileInAlbumAdded(job.id, change.addedFile);
            } else if (change.removedFile != null) {
              changeInserter.remoteObjectDeleted(change.removedFile.id);
            } else if (change.addedComment != null) {
              changeInserter.remoteCommentAdded(change.addedComment);
            } else if (change.removedComment != null) {
              changeInserter.remoteObjectDeleted(change.removedComment);
            } else if (change.addedReaction != null) {
              changeInserter.remoteReactionAdded(change.addedReaction);
            } else if (change.properties != null) {
              changeInserter.updateGroupInfoFromProperties(change.properties);
            }
          }
          changeInserter.remoteAlbumModified(job);
        }

        // This will update the get-change serial and the get-users serial for this job, depending
        // on whether we've changed the serial above.
        Long serial = storyChanges != null ? lastSerial : null;
        // A null serial leaves the stored one unchanged.
        Long userSerial = storyUsers != null ? storyUsers.lastUserUpdate : null;
        updateLastSyncedFromDbThread(job.id, serial, userSerial);
        return null;
      }, "Applying changes")
          .then(result -> {
            // True when at least one change was downloaded for this job; the job id is then added
            // to the shared syncedJobs set.
            boolean hasLocalChanges = storyChanges != null && storyChanges.size() > 0;
            stateStore.dispatch(new SyncActions.JobDownsyncsCompleted(ImmutableList.of(job.id), hasLocalChanges));
            syncedJobs.add(job.id);
            return null;
          });
    }
  }

  /**
   * Blocks on the store executor; prepareData treats a null result as a job that was never synced.
   */
  @SneakyThrows
  private FileCollectionObject getFileCollection(final UUID jobId) {
    return objectStore.runOnExecutor(() -> (FileCollectionObject)
        objectStore.getObjectByRemoteId(jobId),
        "Getting file collection for job ID " + jobId).getValue();
  }

  /**
   * Raises the synced serials of a job collection if the given ones are newer. Runs on the
   * database thread.
   */
  private void updateLastSyncedFromDbThread(UUID id, Long serial, Long userSerial) {
    // Throws when no collection exists for the remote id. With a stored serial of 100, a serial of
    // 90 changes nothing while 120 raises it; the object is rewritten only when a serial actually
    // rose.
    FileCollectionObject jobCollection = (FileCollectionObject)
        objectStore.getObjectByRemoteId(id);
    if (jobCollection == null) {
      throw new RuntimeException("file collection not found: " + id);
    }
    boolean changed = false;
    FileCollectionObject.Builder builder = (FileCollectionObject.Builder)
        StoredObject.createBuilder(jobCollection.getObjectType());
    builder.reset(jobCollection);
    if (serial != null && serial > builder.lastSyncedSerial) {
      builder.lastSyncedSerial = serial;
      changed = true;
    }
    if (userSerial != null && userSerial > builder.lastSyncedUserSerial) {
      builder.lastSyncedUserSerial = userSerial;
      changed = true;
    }
    if (changed) {
      objectStore.insertObject(builder.createObject());
    }
  }

  // Returns a map of remotefiles, keyed by id.
  public Map getTimelineEntries() {
    // Runs a full update with wait set and no assets, then lists the timeline files again and
    // returns them by id; progress goes 0.1, 0.6, 0.7, 0.9, 0.95.
    try {
      Stopwatch stopwatch = Stopwatch.createStarted();
      dispatchProgress(0.1);

      // Returns an empty map when the update could not run, for example because another waiter
      // already ran it.
      Set syncedJobs = updateTimelineAndStories(true, 0);
      if (syncedJobs == null) {
        Logger.error("timeline and stories not updated");
        return ImmutableMap.of();
      }
      dispatchProgress(0.6);

      FileCollectionObject timelineCollection = (FileCollectionObject)
          objectStore.getObjectAsync(2L).getValue();
      // An empty map is also returned when the timeline phase failed inside an otherwise finished
      // run.
      if (!syncedJobs.contains(timelineCollection.getRemoteId())) {
        Logger.error("timeline unexpectedly not in sync");
        return ImmutableMap.of();
      }
      dispatchProgress(0.7);

      ImmutableMap.Builder builder = ImmutableMap.builder();
      try {
        // A failed listing is only logged, so the map then holds whatever entries were added
        // before the failure.
        ApiClient jobApiClient = apiClientFactory.createApiClient(timelineCollection);
        ArrayList files = new ArrayList();
        jobApiClient.getFiles(timelineCollection.getRemoteId(),
            (item) -> files.add(item));
        Logger.debug("Got " + files.size() + " files in timeline.");
        for (RemoteFile file : (ArrayList<RemoteFile>) files) {
          builder.put(file.id, file);
        }
        dispatchProgress(0.9);
      } catch (Exception ex) {
        if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
          Logger.error("reading timeline failed with network exception: " + ex.getMessage());
        } else {
          Logger.exception(ex, "reading timeline failed");
        }
      }
      if (stopwatch.elapsed(TimeUnit.SECONDS) > 15) {
        Logger.info("unexpected delay while verifying timeline, took " + stopwatch.stop());
      }
      dispatchProgress(0.95);
      return builder.build();
    } catch (Exception ex) {
      // ImmutableMap.Builder.build throws on duplicate ids, which also ends up here and returns
      // null.
      Logger.error("Verifying timeline failed " + ex.toString());
      return null;
    }
  }

  /**
   * Queries trips for the timeline collection at its stored serial; a 403 answers with an empty
   * list and the flag set, any other failure is logged and rethrown, and calls over 2 seconds are
   * logged.
   */
  @SneakyThrows
  public SearchApiClient.TripResult getFastscrollerTrips() throws HttpStatusException, JsonParseException, StreamConstraintsException {
    Stopwatch stopwatch = Stopwatch.createStarted();
    try {
      FileCollectionObject timelineCollection = (FileCollectionObject)
              objectStore.getObjectAsync(2L).getValue();
      SearchApiClient jobApiClient = apiClientFactory.createSearchApiClient(timelineCollection);
      return jobApiClient.getFastscrollerTrips(timelineCollection.getRemoteId(), timelineCollection.lastSyncedSerial);
    } catch (HttpStatusException ex) {
      if (ex.statusCode == 403) {
        Logger.info("Clearing trips because of 403 response");
        return new SearchApiClient.TripResult(new ArrayList<>(), true);
      }
      throw ex;
    } catch (Exception ex) {
      if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
        Logger.error("Network error getting fastscroller trips: " + ex.getMessage());
      } else {
        Logger.exception(ex, "Get fastscroller trips failed");
      }
      throw ex;
    } finally {
      if (stopwatch.elapsed(TimeUnit.SECONDS) > 2) {
        Logger.info("fetching fastscroller trips took " + stopwatch);
      }
    }
  }

  /**
   * Face and location filter ids split from the timeline filters, in their original order.
   */
  private static class TimelineFilterIds {
    final List faceFilterIds;
    final List locationFilterIds;
    TimelineFilterIds(List faceFilterIds, List locationFilterIds) {
      this.faceFilterIds = faceFilterIds;
      this.locationFilterIds = locationFilterIds;
    }
  }

  /**
   * A filter with both a face and a location counts only as a face; one with neither is logged and
   * dropped.
   */
  private TimelineFilterIds getTimelineFilterIds(ImmutableList filters) {
    List faceIds = new ArrayList();
    List locationIds = new ArrayList();
    for (TimelineState.TimelineFilter filter : (ImmutableList<TimelineState.TimelineFilter>) filters) {
      if (filter.face != null) {
        faceIds.add(filter.face);
      } else if (filter.location != null) {
        locationIds.add(filter.location);
      } else {
        // Unknown filter kind, skipped.
        Logger.error("Unexpected filter: " + filter);
      }
    }
    return new TimelineFilterIds(faceIds, locationIds);
  }

  /**
   * Same pattern as getFastscrollerTrips: 403 yields empty face and location lists with the flag
   * set, every other failure is logged and rethrown.
   */
  @SneakyThrows
  public SearchApiClient.TimelineFilters getAvailableTimelineFilters(ImmutableList filters) throws HttpStatusException, IOException {
    Stopwatch stopwatch = Stopwatch.createStarted();
    try {
      FileCollectionObject timelineCollection = (FileCollectionObject)
              objectStore.getObjectAsync(2L).getValue();
      SearchApiClient jobApiClient = apiClientFactory.createSearchApiClient(timelineCollection);
      TimelineFilterIds timelineFilterIds = getTimelineFilterIds(filters);
      return jobApiClient.getFilters(timelineCollection.getRemoteId(),
              timelineFilterIds.faceFilterIds, timelineFilterIds.locationFilterIds,
              timelineCollection.lastSyncedSerial);
    } catch (HttpStatusException ex) {
      if (ex.statusCode == 403) {
        Logger.info("Clearing search filters because of 403 response");
        return new SearchApiClient.TimelineFilters(new ArrayList<>(), new ArrayList<>(), true);
      }
      throw ex;
    } catch (Exception ex) {
      if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
        Logger.error("Network error getting available timeline filters: " + ex.getMessage());
      } else {
        Logger.exception(ex, "Get available timeline filters failed");
      }
      throw ex;
    } finally {
      if (stopwatch.elapsed(TimeUnit.SECONDS) > 2) {
        Logger.info("getting available timeline filters took " + stopwatch);
      }
    }
  }

  // Returns a set of remotefile UUIDs.
  @SneakyThrows
  public Set getFilteredTimeline(ImmutableList filters) throws IOException {
    // No status code is special here; every failure is logged and rethrown.
    Stopwatch stopwatch = Stopwatch.createStarted();
    try {
      FileCollectionObject timelineCollection = (FileCollectionObject)
              objectStore.getObjectAsync(2L).getValue();
      SearchApiClient jobApiClient = apiClientFactory.createSearchApiClient(timelineCollection);
      TimelineFilterIds timelineFilterIds = getTimelineFilterIds(filters);
      return jobApiClient.getFilteredFiles(timelineCollection.getRemoteId(),
          timelineFilterIds.faceFilterIds, timelineFilterIds.locationFilterIds,
          timelineCollection.lastSyncedSerial);
    } catch (Exception ex) {
      if (ExceptionUtil.isIntermittentNetworkFailure(ex)) {
        Logger.error("Network error getting filtered timeline: " + ex.getMessage());
      } else {
        Logger.exception(ex, "Get filtered timeline failed");
      }
      throw ex;
    } finally {
      if (stopwatch.elapsed(TimeUnit.SECONDS) > 2) {
        Logger.warning("fetching filters took " + stopwatch);
      }
    }
  }

  /**
   * Progress fraction from 0 to 1, shown while getTimelineEntries runs.
   */
  private void dispatchProgress(double frac) {
    stateStore.dispatch(new FreeUpSpaceActions.SetFetchTimelineProgress(frac));
  }

  /**
   * Stays true until both settings 1340 and 1341 read true, which markGroupInfoComplete sets
   * together.
   */
  private boolean shouldRequestGroupInfo() {
    return !hasIosLiveAndBurstGroupInfo() || !hasSamsungMotionGroupInfo();
  }

  private boolean hasIosLiveAndBurstGroupInfo() {
    return stateStore.getState().settings.getSettingAsBoolean(1340L,
        false);
  }

  private boolean hasSamsungMotionGroupInfo() {
    return stateStore.getState().settings.getSettingAsBoolean(1341L,
        false);
  }

  /**
   * Fetches the service messages on the thread pool and passes them to the change inserter.
   * Resolves to false if the feature is off or the messages could not be fetched.
   */
  public AsyncResult updateServiceMessagesAsync() {
    SettingsState settings = stateStore.getState().settings;
    // Checked on the calling thread; an uninitialized settings state or a missing
    // "service_message" flag resolves to false without a request.
    if (!settings.isInitialized || !settings.featureFlags.hasFeature("service_message")) {
      return AsyncResult.of(false);
    }
    return AsyncResult.onExecutor(threadPoolExecutor, () -> {
          // Resolves to false later when the remote card state is not initialized yet.
          if (!stateStore.getState().remoteCard.isInitialized) {
            return null;
          }
          try {
            return maybeGetUpdatedServiceMessages();
          } catch (Exception ex) {
            // Failures are only logged here.
            Logger.exception(ex, "Failed to fetch service messages!");
            return null;
          }
        })
        .thenAsync(messages -> {
          if (messages == null) {
            return AsyncResult.of(false);
          }
          // Passes the fetched messages together with the current messages by id, and resolves to
          // whatever updateServiceMessages resolves to.
          return changeInserter.updateServiceMessages(messages,
              stateStore.getState().remoteCard.serviceMessagesById);
        });
  }

  // May return null if the request failed.
  private ArrayList maybeGetUpdatedServiceMessages() {
    // A thrown request and a null list both yield null, which updateServiceMessagesAsync turns
    // into false.
    ArrayList messages;
    try {
      messages = apiClientFactory.createAccountApiClient().getServiceMessages();
    } catch (Exception ex) {
      Logger.exception(ex, "Failed to fetch list of messages");
      return null;
    }
    if (messages == null) {
      Logger.error("Failed to fetch list of messages");
    }
    return messages;
  }

  public AsyncResult updateRemoteVariables() {
    // Each step feeds the next: the fetched variables go to updateBackendOverrides, its return
    // value to changeInserter.updateRemoteVariables, and that result says whether anything
    // changed; not being authenticated passes null down the chain.
    return AsyncResult.onExecutor(threadPoolExecutor, () -> {
      ApiClient accountApiClient = apiClientFactory.createAccountApiClient();
      if (!accountApiClient.isAuthenticated()) {
        Logger.info("not authenticated when getting remote variables");
        return null;
      }
      return accountApiClient.getRemoteVariables();
    })
        .then(remoteVariables -> clientExperimentUpdater.updateBackendOverrides(remoteVariables))
        .thenAsync(remoteVariables -> changeInserter.updateRemoteVariables(remoteVariables))
        .then(hasChanged -> {
          if (hasChanged) {
            SettingsState variables = stateStore.getState().settings;
            // Two analytics events are sent only when variable 20044 is true after a change.
            if (variables.getVariableAsBoolean(20044L)) {
              analytics.backend().slideshowEditEnabled();
              analytics.editMediaEnabled();
            }
          }
          return hasChanged;
        })
        .thenAsync(hasChanged -> {
          // On the first change, setting 1503 is stored as "true", and the chain then resolves to
          // whether that store finished without an exception instead of passing hasChanged on.
          if (hasChanged && !stateStore.getState().settings.getSettingAsBoolean(
              1503L, false)) {
            AsyncResult result1 = settingsService.storeSetting(1503L,
                Boolean.toString(true));
            AsyncResult result2 = new AsyncResult();
            // Converts the store result into a boolean, so a failed store resolves to false
            // instead of failing the chain.
            result1.setCallback((dontCare, ex) -> result2.setValue(ex == null));
            return result2;
          }
          return AsyncResult.of(hasChanged);
        });
  }

}
