/*
 * Scans the device's asset library and mirrors it into the local object store, either
 * incrementally from a stored offset and mtime position or fully, and on full scans reports assets
 * that are no longer present to the change inserter. loadAssets arbitrates concurrent requests
 * under one lock: a higher scan type cancels and replaces the running scan, a forced incremental
 * request during a scan runs a small side query for new assets, and other requests are dropped.
 * Scan bookkeeping such as counts, check times and query positions lives in numbered settings read
 * from the state store and written through settingsService before and after inserting. Separate
 * entry points add user-chosen assets or local files to a file collection, expanding group items
 * first.
 */
package capture.lib;

import capture.lib.actions.FreeUpSpaceActions;
import capture.lib.actions.SyncActions;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ImportedFavoriteObject;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.CardService;
import capture.lib.services.SettingsService;
import capture.lib.services.cache.TextCacheService;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.sync.ChangeInserter;
import capture.lib.util.ClientStatsReporterFactory;
import capture.lib.util.DefaultHashMap;
import capture.lib.util.Either;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.SynchronousExecutor;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class AssetLoader {
	/**
	 * Guards isShutDown, activeCt, activeResult, activeScanType, additionalNewAssetsResult and
	 * assetLoadDisableTime; every read and write of those fields happens inside synchronized
	 * (lock).
	 */
	private final Object lock = new Object();
	protected final AssetStore assetStore;
	protected final StateStore stateStore;
	protected final ChangeInserter changeInserter;
	protected final ObjectStore objectStore;
	protected final Executor threadPoolExecutor;
	private final SettingsService settingsService;
	private final PlatformDelegate platformDelegate;
	private final TextCacheService textCacheService;
	private final AppSettingsService appSettingsService;
	private final CardService cardService;
	private final Analytics analytics;
	private final ClientStatsReporterFactory clientStatsReporterFactory;
	private final UpdateCoordinator updateCoordinator;
	private boolean isShutDown;
	/**
	 * Token of the scan that currently holds the slot; non-null from the moment loadAssets claims
	 * the slot until the scan's completion callback clears it.
	 */
	private CancellationToken activeCt;
	/**
	 * The result handed to the caller that started the running scan; a higher-priority caller
	 * blocks on it after cancelling, and it completes only after the slot fields are cleared.
	 */
	private AsyncResult activeResult;
	// 0 = none, 1 = forced incremental, 2 = regular, 3 = forced full.
	private int activeScanType;
	/**
	 * Non-null while a side query from checkForAdditionalNewAssets is running, which limits these
	 * queries to one at a time; its callback resets it to null.
	 */
	private AsyncResult additionalNewAssetsResult;
	/**
	 * Seconds timestamp of the last disableAssetLoad call, or 0 when enabled; loadAssets refuses
	 * to start scans for 120 seconds after it.
	 */
	private double assetLoadDisableTime;

	public AssetLoader(AssetStore assetStore, StateStore stateStore,
			ChangeInserter changeInserter, ObjectStore objectStore,
			Executor threadPoolExecutor, SettingsService settingsService,
			PlatformDelegate platformDelegate, TextCacheService textCacheService,
			AppSettingsService appSettingsService, CardService cardService, Analytics analytics,
			ClientStatsReporterFactory clientStatsReporterFactory, UpdateCoordinator updateCoordinator) {
		this.assetStore = assetStore;
		this.stateStore = stateStore;
		this.changeInserter = changeInserter;
		this.objectStore = objectStore;
		this.threadPoolExecutor = threadPoolExecutor;
		this.settingsService = settingsService;
		this.platformDelegate = platformDelegate;
		this.textCacheService = textCacheService;
		this.appSettingsService = appSettingsService;
		this.cardService = cardService;
		this.analytics = analytics;
		this.clientStatsReporterFactory = clientStatsReporterFactory;
		this.updateCoordinator = updateCoordinator;
	}

	// Shuts down the loader and cancels the active load.
	public void shutdown() {
		// The token is taken under the lock but cancelled after releasing it; once isShutDown is
		// set, every later loadAssets call returns immediately.
		final CancellationToken ct;
		synchronized (lock) {
			isShutDown = true;
			ct = activeCt;
		}
		if (ct != null) {
			ct.cancel();
		}
	}

	/**
	 * A scan whose token was cancelled but which has not yet finished reports false here, and a
	 * running side query for new assets is not counted.
	 */
	public boolean isAssetScanInProgress() {
		synchronized (lock) {
			CancellationToken ct = activeCt;
			return ct != null && !ct.isCancellationRequested();
		}
	}

	/**
	 * Scans are refused until two minutes have passed since this call or until enableAssetLoad
	 * clears the timestamp.
	 */
	public void disableAssetLoad() {
		synchronized (lock) {
			assetLoadDisableTime = TimeUtil.currentTimeSeconds();
		}
	}

	/**
	 * Does nothing unless loading was disabled; otherwise clears the timestamp and requests a
	 * forced incremental scan (type 1), whose errors are only logged.
	 */
	public void enableAssetLoad() {
		synchronized (lock) {
			if (assetLoadDisableTime <= 0) {
				return;
			}
			assetLoadDisableTime = 0;
		}
		loadAssets(1,
		           CancellationToken.none).logException("Error during forced incremental scan");
	}

	/**
	 * Returns a result that completes when the requested work ends, or one already completed with
	 * null when the request is dropped for type 0, shutdown, recent disable or lower priority.
	 * Example: a regular scan (2) is running; a forced full request (3) has 3 > 2, so it cancels
	 * the scan, waits and claims the slot; a forced incremental request (1) starts a side query if
	 * none is running; another regular request is dropped.
	 */
	public AsyncResult loadAssets(int scanType,
	                                      final CancellationToken ct) {
		if (scanType == 0) {
			return AsyncResult.of(null);
		}

		// Loops because after waiting for a cancelled scan another caller may have claimed the
		// slot; every pass re-checks all conditions under the lock.
		while (true) {
			AsyncResult newResult = null;
			AsyncResult activeResult = null;
			CancellationToken activeCt;
			boolean isForNewAssets = false;
			synchronized (lock) {
				if (isShutDown) {
					Logger.debug("Asset scan not performed because asset loader is shut down.");
					return AsyncResult.of(null);
				}

				// 2 * 60 is 120 seconds; with assetLoadDisableTime at 0 the difference is the
				// whole current time, so scans are allowed.
				if (TimeUtil.currentTimeSeconds() - assetLoadDisableTime < 2 * 60) {
					Logger.debug("Asset scan not performed because camera-activity is active.");
					return AsyncResult.of(null);
				}

				// Copied to a local so the cancel and the wait below can happen outside the lock.
				activeCt = this.activeCt;
				if (activeCt == null) {
					// No scan in progress. Start a new scan.
					this.activeCt = ct;
					this.activeResult = newResult = new AsyncResult();
					activeScanType = scanType;
				} else if (scanType > activeScanType) {
					// Higher priority - replace the active scan with this new scan.
					activeResult = this.activeResult;
				} else if (scanType == 1 && additionalNewAssetsResult == null) {
					// Forced incremental request during a scan. Check for additional new assets.
					additionalNewAssetsResult = newResult = new AsyncResult();
					isForNewAssets = true;
				} else {
					Logger.debug("Asset scan not performed because higher or equal priority scan already in progress.");
					return AsyncResult.of(null);
				}
			}

			// newResult stays null only in the replace branch. getValue blocks this thread until
			// the old scan ends; cancellation is expected and ignored, and any other error is
			// logged rather than returned.
			if (newResult == null) {
				// Cancel the active scan, wait for it to end and try again.
				activeCt.cancel();
				try {
					activeResult.getValue();
				} catch (CancellationException ignored) {
				} catch (Exception e) {
					Logger.exception(e, "error in cancelled asset load: " + e);
				}
				// The old scan's callback clears the slot fields before completing activeResult,
				// so the next pass normally finds no scan in progress.
				continue;
			} else if (isForNewAssets) {
				// The side query completes newResult itself; nothing here touches the active scan.
				checkForAdditionalNewAssets(newResult, ct);
				return newResult;
			}

			final AsyncResult newResultFinal = newResult;
			// The scan body runs on the thread pool; result completes with null or with whatever
			// exception the body throws, including cancellation.
			AsyncResult result = AsyncResult.onExecutor(threadPoolExecutor, () -> {
				ct.throwIfCancellationRequested();

				// A scan skipped here completes successfully with null, and the callback still
				// releases the slot.
				if (!readyToScan()) {
					return null;
				}

				Stopwatch stopwatch = Stopwatch.createStarted();
				stateStore.dispatch(new SyncActions.SetAssetScanInProgress(true));
				double currentTimeSeconds = TimeUtil.currentTimeSeconds();
				double fullScanTime;
				double lastCheckTime;
				int currentCount;
				int lastCount;
				boolean fullScan;
				AssetStore.RawAssetQueryResult firstFullScanQueryResult = null;
				// Settings are read once from the state at scan start, and every later read in
				// this scan uses this same object.
				SettingsState settings = stateStore.getState().settings;
				// Defaults of 0 make the first regular scan full, since fullScanTime 0 is earlier
				// than 22 hours before now.
				lastCheckTime = settings.getSettingAsDouble(1183L, 0);
				fullScanTime = settings.getSettingAsDouble(1182L, 0);
				lastCount = settings.getSettingAsInt(1184L, 0);
				currentCount = lastCount;
				// Type 3 is always full and type 1 always incremental; a regular scan is full when
				// the last full scan was more than 79200 seconds (22 hours) ago.
				if (scanType == 3) {
					Logger.info("Forced full asset scan");
					fullScan = true;
				} else if (scanType == 1) {
					Logger.info("Forced incremental asset scan");
					fullScan = false;
				} else if (fullScanTime < (currentTimeSeconds - 60 * 60 * 22)) {
					Logger.info("Triggering full asset scan because it has been too long since last time");
					fullScan = true;
				} else {
					// The library count is checked at most once every 900 seconds (15 minutes);
					// between checks a plain incremental scan runs.
					if (lastCheckTime < (currentTimeSeconds - 15 * 60)) {
						Stopwatch queryTime = Stopwatch.createStarted();
						// Offset 0 and mtime 0 is the same query a full scan uses, so it is kept
						// in firstFullScanQueryResult for reuse if a full scan follows.
						firstFullScanQueryResult = assetStore.getAssets(new AssetStore.AssetQuery(0, 0));
						currentCount = firstFullScanQueryResult.getCount();
						// Example: lastCount 500 and currentCount 503; if the query from the
						// stored position finds exactly 3 assets, the change is explained by them
						// and an incremental scan suffices, while any other number triggers a full
						// scan.
						if (lastCount != currentCount) {
							// A full scan is needed unless the change matches the pending new assets.
							int offset = settings.getSettingAsInt(1180L, 0);
							long mtime = settings.getSettingAsLong(1170L, 0);
							fullScan = currentCount - lastCount
									!= assetStore.getAssets(new AssetStore.AssetQuery(offset, mtime)).getCount();
						} else {
							fullScan = false;
						}
						if (fullScan) {
							Logger.info("Triggering full asset scan because " +
							                    "count is reported as different from last time: " +
							                    lastCount + " -> " + currentCount + " (query took " + queryTime.stop() + ")");
						} else {
							Logger.debug("Asset count same as last time: " + currentCount + " (query took " + queryTime.stop() + ")");
						}
						// lastCheckTime advances only when a count check actually ran; it is
						// persisted with the other stats below.
						lastCheckTime = currentTimeSeconds;
					} else {
						Logger.debug("Performing incremental asset scan");
						fullScan = false;
					}
				}

				dispatchProgress(0.1);
				ct.throwIfCancellationRequested();

				// Setting 1181 is written true by every scan that reaches a storeSettings call, so
				// finishedFirstFullScan is true only for a full scan that runs before any scan has
				// stored results.
				boolean wereFullScanResultsLoaded = settings.getSettingAsBoolean(1181L, false);
				final boolean finishedFirstFullScan = (fullScan && !wereFullScanResultsLoaded);

				AssetStore.AssetQueryResult queryResult;
				long highestMtime;
				if (fullScan) {
					// Reuses the count query when one already ran in this scan, which avoids
					// querying the library twice.
					if (firstFullScanQueryResult == null) {
						firstFullScanQueryResult = assetStore.getAssets(new AssetStore.AssetQuery(0, 0));
						currentCount = firstFullScanQueryResult.getCount();
					}
					queryResult = firstFullScanQueryResult.loadResult();
					Logger.debug("Full asset scan returned " + queryResult.assets.size() + " assets in " + stopwatch);
					// highestMtime is only used in the log line after insertion.
					highestMtime = -1;
					fullScanTime = currentTimeSeconds;
				} else {
					int offset = settings.getSettingAsInt(1180L, 0);
					long mtime = settings.getSettingAsLong(1170L, 0);
					queryResult = assetStore.getAssets(new AssetStore.AssetQuery(offset, mtime)).loadResult();
					highestMtime = mtime;
					// Without a count query, the count is estimated as the previous count plus the
					// new assets; after a count query currentCount already holds the real count.
					if (firstFullScanQueryResult == null) currentCount += queryResult.assets.size();
					Logger.debug("Incremental asset scan returned " + queryResult.assets.size() + " assets in " + stopwatch);
				}

				// An empty result still stores setting 1181 as true along with the counts, check
				// times and setting 1185, but leaves the position settings 1180 and 1170
				// unchanged, and reports zero added and removed assets.
				if (queryResult.assets.size() == 0) {
					// Nothing to insert; just update the scan stats.
					settingsService.storeSettings(
							1181L,
							Boolean.toString(true),
							1184L,
							Integer.toString(currentCount),
							1183L,
							Double.toString(lastCheckTime),
							1182L,
							Double.toString(fullScanTime),
							1185L,
							Integer.toString(currentCount)).getValue();

					analytics.backend().assetScanFinish(finishedFirstFullScan,
							!fullScan,
							0,
							0,
							currentCount,
							stopwatch.elapsed(TimeUnit.MILLISECONDS));
					return null;
				}

				// Store the position reached by this query before inserting.
				settingsService.storeSettings(
						1185L,
						Integer.toString(currentCount),
						1173L,
						Integer.toString(queryResult.lastOffset),
						1171L,
						Long.toString(queryResult.lastMtime + 1)).getValue();

				// Settings 1173 and 1171, written just above, are the start position
				// checkForAdditionalNewAssets reads, so a side query during the insertion below
				// starts after this batch; the scan's own position in 1180 and 1170 is stored only
				// after all partitions are inserted.
				dispatchProgress(0.3);

				// Example: 2500 assets split into chunks of 1000, 1000 and 500, which are inserted
				// in reverse order, starting with the chunk of 500.
				List<List<Asset>> assetPartitions = Lists.reverse(Lists.partition(queryResult.assets, 1000));


				boolean isLocationBackfillComplete = settings.getSettingAsBoolean(1186L, false);
				// The location backfill check runs only on a forced full scan on Android, after a
				// first full scan has loaded, with variable 20245 set and location permission
				// required and granted; afterwards setting 1186 is stored true so it does not
				// repeat.
				boolean doLocationBackfillCheck = !isLocationBackfillComplete &&
						                                  platformDelegate.requiresMediaLocationPermission() &&
				                                  wereFullScanResultsLoaded &&
				                                  settings.getVariableAsBoolean(20245L) &&
				                                  "Android".equals(platformDelegate.getPlatform()) &&
				                                  platformDelegate.hasMediaLocationPermission() &&
						                                  scanType == 3;


				// The login time is the cutoff that decides needsUpload for group assets below.
				double lastKnowledgebaseTimestamp = settings.getLoginTimeInSeconds();

				// Null on non-iOS platforms, where prepareAssets returns before reading it.
				HashMap<UUID, Integer> localGroupCounts = getLocalGroupCounts();
				int groupNum = 0;
				int totalGroups = assetPartitions.size();
				int newAssetCount = 0;

				for (List<Asset> assets : assetPartitions) {
					Stopwatch prepareStopwatch = Stopwatch.createStarted();
					// On iOS prepareAssets can drop assets or replace them with their group items,
					// so a partition's size can change here.
					assets = prepareAssets(assets, localGroupCounts, false, ct);
					// Insert each partition in its own transaction.
					final List<Asset> finalAssets = assets;
					// getValue waits for each transaction before the next partition starts; only
					// assets that changeInserter reports as new discoveries are added to
					// newAssetCount.
					newAssetCount += objectStore.runTransactionOnExecutor(() -> {
						int newAssets = 0;
						for (Asset asset: finalAssets) {
							// On the first full scan, existing library assets are marked as older
							// than the first launch (part of the initial set); later ones are not.
							boolean needsUpload = !wereFullScanResultsLoaded;
							if (asset.getGroupType() != 0) {
								// Group assets depend on whether they were created before the login time.
								needsUpload = asset.getCreationDateInSeconds() < lastKnowledgebaseTimestamp;
							}
							ChangeInserter.LocalAssetAddedResult addedResult = changeInserter.
									localAssetAdded(asset, asset.isUserPickBurst(), needsUpload, doLocationBackfillCheck);

							if (addedResult.wasNewDiscovery) {
								newAssets++;
							}

							// The favorite reaction is added only on iOS with the user's import
							// setting on, for a newly discovered file or one with a remote id; the
							// ImportedFavoriteObject record keeps later scans from adding it
							// again.
							if (platformDelegate.getPlatform().equals("iOS") &&
									    appSettingsService.getBoolean("userEnableImportFavoritePhoto", false) &&
									    asset.isFavorite()) {

								StoredObject fileObject = addedResult.fileObject;
								boolean wasNewDiscovery = addedResult.wasNewDiscovery;
								if (fileObject != null && (wasNewDiscovery || fileObject.hasRemoteId())) {
									long id = fileObject.getId();
									boolean hasImportedFavoriteReaction = ImportedFavoriteObject.hasFileImportedAsFavorite(objectStore, id);
									if (!hasImportedFavoriteReaction) {
										ReactionObject.addReactionToFileLocally(objectStore, id, "favorite");
										ImportedFavoriteObject.addImportedFavorite(objectStore, id);
									}
								}
							}
						}
						return newAssets;
					}, "Inserting " + assets.size() + " local assets during asset load").getValue();
					groupNum += 1;
					// Progress moves from 0.3 to 0.6 across partitions; with 3 partitions it
					// reports 0.4, 0.5 and 0.6.
					dispatchProgress(0.3 + 0.3 * groupNum / totalGroups);
					Logger.debug("Inserting " + assets.size() + " local assets in " + prepareStopwatch);
				}

				if (!fullScan && !queryResult.assets.isEmpty()) {
					Logger.debug("Finished scan for assets after " + highestMtime +
							             ", with last mtime " + queryResult.lastMtime);
				}

				// If cancellation happens here, the position in settings 1180 and 1170 is not
				// advanced, so the next incremental scan queries from the old position.
				ct.throwIfCancellationRequested();

				// Persists the scan stats and the new position; setting 1186 becomes true once the
				// backfill check has run in any scan.
				settingsService.storeSettings(
						1181L,
						Boolean.toString(true),
						1184L,
						Integer.toString(currentCount),
						1183L,
						Double.toString(lastCheckTime),
						1182L,
						Double.toString(fullScanTime),
						1180L,
						Integer.toString(queryResult.lastOffset),
						1170L,
						// The next incremental scan starts after the last mtime seen.
						Long.toString(queryResult.lastMtime + 1),
						1186L,
						Boolean.toString(isLocationBackfillComplete || doLocationBackfillCheck)).getValue();

				ct.throwIfCancellationRequested();

				dispatchProgress(0.6);
				int removedCount = 0;
				// Pruning runs only on full scans, because only their result lists every asset in
				// the library.
				if (fullScan) {
					removedCount = pruneDeletedAssets(queryResult, ct);

					dispatchProgress(0.8);
					maybeMarkMissingLiveBurstParts(ct);
				}


				// This is the net change in count and can be negative; it is not the same as
				// newAssetCount, which counts new discoveries.
				int addedAssets = currentCount - lastCount;
				Logger.debug((fullScan ? "Full" : "Incremental") + " asset load added " + addedAssets + " assets in " + stopwatch);

				dispatchProgress(1);


				// Reached only when the scan returned assets, since the empty case returns
				// earlier.
				maybeShowImportFavoriteCard();

				if(fullScan){
					analytics.fullAssetScanCompleted((int) stopwatch.elapsed(TimeUnit.SECONDS),
							currentCount,
							addedAssets);

					// Client stats are reported only for full scans triggered by a regular scan
					// request, not by forced ones.
					if(scanType==2) {
						clientStatsReporterFactory.createClientStatsReporter().reportStats();
					}
				}

				analytics.backend().assetScanFinish(finishedFirstFullScan,
						!fullScan,
						newAssetCount,
						removedCount,
						currentCount,
						stopwatch.elapsed(TimeUnit.MILLISECONDS));
				return null;
			});

			// Runs on success, failure and cancellation alike, so the slot is always released and
			// the in-progress flag reset before the caller's result completes.
			result.setCallback((value, exception) -> {
				synchronized (lock) {
					this.activeCt = null;
					this.activeResult = null;
					this.activeScanType = 0;
					stateStore.dispatch(new SyncActions.SetAssetScanInProgress(false));
				}

				setResultOrError(newResultFinal, exception);
			}, SynchronousExecutor.instance);

			// The caller gets newResult rather than result, so it sees completion only after the
			// slot has been cleared.
			return newResult;
		}
	}

	/**
	 * iOS only, behind variable 20045. On first use, card 122 is shown when favorites exist,
	 * import is off, more than 100 files are synced and the app has gone to background at least
	 * once. Afterwards it shows again when the stored timestamp is 0 or more than 1209600 seconds
	 * old; the timestamp is then set to -1, which satisfies neither condition, so this repeat
	 * happens at most once.
	 */
	private void maybeShowImportFavoriteCard() {
		SettingsState settings = stateStore.getState().settings;
		boolean isImportReactionsEnabled = settings.getVariableAsBoolean(20045L);
		if (platformDelegate.getPlatform().equals("iOS") && isImportReactionsEnabled) {
			List<Asset> favoriteAssets = assetStore.getFavoriteAssets();
			boolean importFavoritesEnabled = appSettingsService.getBoolean("userEnableImportFavoritePhoto", false);
			boolean hasShownImportFavoriteCard = appSettingsService.getBoolean("userHasShownImportFavoriteCard", false);
			if (hasShownImportFavoriteCard) {
				long lastCardTime = appSettingsService.getLong("userHasShownImportFavoriteCardTimestamp", 0);
				// Two weeks in seconds.
				boolean assetsHaveBeenFetched = lastCardTime > 0 && (TimeUtil.currentTimeInSecondsAsLong() - lastCardTime > 1209600L);
				if (!importFavoritesEnabled && (lastCardTime==0 || assetsHaveBeenFetched) && favoriteAssets != null && favoriteAssets.size() > 0) {
					cardService.trigger(122);
					appSettingsService.edit().setLong("userHasShownImportFavoriteCardTimestamp", -1).apply();
				}
			} else {
				int fileCount = updateCoordinator.createNewestSelectorContext().select(TimelineState.syncedTimelineFilesCountSelector);
				long timeOfLastBackground = settings.getLastIntoBackgroundTime();

				if (favoriteAssets != null && favoriteAssets.size() > 0 && !importFavoritesEnabled && fileCount > 100 && timeOfLastBackground > 0) {
					cardService.trigger(122);
					appSettingsService.edit().setBoolean("userHasShownImportFavoriteCard", true).apply();
					appSettingsService.edit().setLong("userHasShownImportFavoriteCardTimestamp", TimeUtil.currentTimeInSecondsAsLong()).apply();
				}
			}
		}
	}

	/**
	 * Side query used while a scan runs: it reads from the position in settings 1173 and 1171,
	 * does nothing before any scan has stored results, when no position is stored, or when there
	 * are 0 or more than 50 new assets, and otherwise advances that position and inserts the
	 * assets without burst-pick or location checks.
	 */
	private void checkForAdditionalNewAssets(AsyncResult result, CancellationToken ct) {
		AsyncResult.onExecutor(threadPoolExecutor, () -> {
			ct.throwIfCancellationRequested();

			if (!readyToScan()) {
				return null;
			}

			SettingsState settings = stateStore.getState().settings;
			if (!settings.getSettingAsBoolean(1181L, false)) {
				return null;
			}

			Stopwatch stopwatch = Stopwatch.createStarted();

			int offset = settings.getSettingAsInt(1173L, 0);
			long mtime = settings.getSettingAsLong(1171L, 0);
			if (offset == 0 && mtime == 0) {
				// No stored position yet.
				return null;
			}

			AssetStore.AssetQueryResult queryResult = assetStore.getAssets(new AssetStore.AssetQuery(offset, mtime)).loadResult();
			if (queryResult.assets.size() == 0 || queryResult.assets.size() > 50) {
				// Wait for the next regular scan.
				return null;
			}

			// Store the position reached by this query before inserting.
			settingsService.storeSettings(
					1173L,
					Integer.toString(queryResult.lastOffset),
					1171L,
					Long.toString(queryResult.lastMtime + 1)).getValue();

			double lastKnowledgebaseTimestamp = settings.getLoginTimeInSeconds();
			// Group counts are recomputed from the current timeline for this small batch.
			List<Asset> assets = prepareAssets(queryResult.assets, getLocalGroupCounts(), false, ct);
			objectStore.runTransactionOnExecutor(() -> {
				for (Asset asset: assets) {
					boolean needsUpload = false;
					if (asset.getGroupType() != 0) {
						// Group assets depend on whether they were created before the login time.
						needsUpload = asset.getCreationDateInSeconds() < lastKnowledgebaseTimestamp;
					}
					changeInserter.localAssetAdded(asset, false, needsUpload, false);
				}
				return null;
			}, "Inserting " + assets.size() + " local assets during incremental asset load").getValue();

			Logger.debug("Incremental asset load added " + assets.size() + " assets in " + stopwatch);
			return null;
		}).setCallback((value, exception) -> {
			synchronized (lock) {
				additionalNewAssetsResult = null;
			}
			AssetLoader.this.setResultOrError(result, exception);
		}, SynchronousExecutor.instance);
	}

	/**
	 * A false return makes the scan complete with null rather than fail; it requires initialized
	 * settings and timeline state and a readPhotosPermission value of exactly 3.
	 */
	private boolean readyToScan() {
		State state = stateStore.getState();
		if (!state.settings.isInitialized) {
			Logger.debug("Settings state not initialized for asset scan!");
			return false;
		}

		if (!state.timeline.isInitialized) {
			Logger.debug("Timeline not initialized for asset scan!");
			return false;
		}

		if (state.device.readPhotosPermission != 3) {
			Logger.debug("Asset scan not performed, missing read permission");
			return false;
		}
		return true;
	}

	/**
	 * Logs by exception type and then passes the same exception, cancellation included, to result;
	 * a null exception completes result with null.
	 */
	private void setResultOrError(AsyncResult result, Throwable exception) {
		if (exception != null) {
			if (exception instanceof AssetStore.AssetPermissionException) {
				Logger.error("permission denied while loading assets");
			} else if (exception instanceof CancellationException) {
				Logger.info("asset load cancelled");
			} else {
				Logger.exception(exception, "error loading assets");
			}
			result.setError(exception);
			return;
		}
		result.setValue(null);
	}

	/**
	 * Progress values run from 0 to 1 and go to the free-up-space state.
	 */
	private void dispatchProgress(double progress) {
		stateStore.dispatch(new FreeUpSpaceActions.SetAssetScanProgress(progress));
	}

	/**
	 * Non-iOS platforms get the input list unchanged. On iOS, assets whose file name cannot be
	 * read are skipped, and a grouped asset whose group has fewer than 2 local files, or no count
	 * at all, is replaced by whatever expandGroupItem appends; both callers pass
	 * includeMissingGroupItems as false.
	 */
	private List<Asset> prepareAssets(List<Asset> assets, HashMap<UUID, Integer> groupCounts, boolean includeMissingGroupItems, CancellationToken ct) throws InterruptedException, ExecutionException {
		if (!"iOS".equals(platformDelegate.getPlatform())) {
			return assets;
		}

		return textCacheService.runTransactionOnExecutor(() -> {
			List<Asset> result = new ArrayList<>();
			for (Asset asset : assets) {
				ct.throwIfCancellationRequested();

				try {
					// Called only to detect a failure; the name itself is not used.
					asset.getFileName();
				} catch (Exception e) {
					Logger.exception(e, "error getting asset filename");
					continue;
				}

				UUID groupId = asset.getGroupId();
				if (groupId != null) {
					Integer localCount = groupCounts.get(groupId);
					if (localCount == null || (localCount < 2) || includeMissingGroupItems) {
						assetStore.expandGroupItem(asset, result);
						continue;
					}
				}
				result.add(asset);
			}
			return result;
		}).getValue();
	}

	/**
	 * Example: three timeline files with asset ids that share one group id give that group a count
	 * of 3; files without a group id are not counted.
	 */
	private HashMap<UUID, Integer> getLocalGroupCounts() {
		if (!"iOS".equals(platformDelegate.getPlatform())) {
			return null;
		}
		HashMap<UUID, Integer> result = new HashMap<>();
		for (FileObject fileObject: stateStore.getState().timeline.allFilesByMonth) {
			if (fileObject.assetId == null) {
				// Only files backed by an asset are counted.
				continue;
			}
			UUID groupId = fileObject.getGroupId();
			if (groupId != null) {
				Integer count = result.get(groupId);
				result.put(groupId, (count == null ? 0 : count) + 1);
			}
		}
		return result;
	}

	/**
	 * Maps asset ids and group ids to local files, removes every asset the scan returned together
	 * with all assets of any group that still has a returned member, and reports each file left as
	 * deleted. Example: group G has local files for assets a and b and the scan returns only a;
	 * removing a also removes b, so b is kept. The empty-result guard means an empty query never
	 * reports every local asset deleted.
	 */
	private int pruneDeletedAssets(AssetStore.AssetQueryResult queryResult, CancellationToken ct) throws InterruptedException, ExecutionException {
		if (queryResult.assets.isEmpty()) {
			return 0;
		}

		return objectStore.runTransactionOnExecutor(() -> {
			// Several file objects can share one asset id, so each key holds a list.
			DefaultHashMap<String, List<FileObject>> allAssets = new DefaultHashMap<>(ArrayList::new);
			DefaultHashMap<UUID, List<FileObject>> allGroupAssets = new DefaultHashMap<>(ArrayList::new);
			int removedAssets = 0;

			for (FileObject fileObject : objectStore.getAccountFiles(false).values()) {
				// Skip non-asset files here.
				if (fileObject.assetId == null) {
					continue;
				}

				allAssets.getOrCreate(fileObject.assetId).add(fileObject);

				UUID groupId = fileObject.getGroupId();
				if (groupId != null) {
					allGroupAssets.getOrCreate(groupId).add(fileObject);
				}
			}

			for (Asset asset : queryResult.assets) {
				// Null when the asset has no local file or was already removed through its group.
				List<FileObject> fileObjects = allAssets.remove(asset.getId());
				if (fileObjects == null) {
					continue;
				}

				for (FileObject fileObject : fileObjects) {
					UUID groupId = fileObject.getGroupId();
					if (groupId == null) {
						continue;
					}

					List<FileObject> groupItems = allGroupAssets.get(groupId);
					if (groupItems == null) {
						Logger.warning("No group assets found for live photo. This shouldn't happen.");
						continue;
					}

					for (FileObject groupItem : groupItems) {
						// Keep every part of a group whose asset is still present.
						String assetId = groupItem.assetId;
						if (assetId == null) {
							continue;
						}
						allAssets.remove(assetId);
					}
				}
			}

			for (Map.Entry<String, List<FileObject>> entry : allAssets.entrySet()) {
				for (FileObject fileObject : entry.getValue()) {
					Logger.debug("Removing no longer present asset: " + fileObject);
					// The removed count counts file objects, not distinct asset ids.
					changeInserter.localAssetDeleted(fileObject);
				}
				removedAssets += entry.getValue().size();
			}

			return removedAssets;
		}, "Pruning deleted assets").getValue();
	}


	/**
	 * Marks group items without a remote id as missing if another item of the same group
	 * has a remote id. Runs only once; the number of items found is stored as a setting.
	 */
	public void maybeMarkMissingLiveBurstParts(CancellationToken ct) throws InterruptedException, ExecutionException {
		if (platformDelegate.getPlatform().equals("iOS")) {
			SettingsState settings = stateStore.getState().settings;
			// The default of -1 means the check has never run; a count of 0 or more is stored
			// afterwards, so later calls return here.
			int totalCount = settings.getSettingAsInt(1320L, -1);
			if (totalCount >= 0) {
				return;
			}

			boolean alreadyFinishedFullAssetScan = settings.getSettingAsBoolean(1181L, false);
			if (!alreadyFinishedFullAssetScan) {
				return;
			}

			if (!settings.getSettingAsBoolean(1280L, false)) {
				return;
			}

			objectStore.runTransactionOnExecutor(() -> {
				int missingCount = 0;
				// The first pass collects group ids that have at least one item with a remote id;
				// the second pass marks the items of those groups that lack one.
				HashSet<UUID> liveAlbumItems = new HashSet<>();
				for (FileObject fileObject: objectStore.getAccountFiles(false).values()) {
					if (fileObject.getGroupType() != 0 && fileObject.hasRemoteId()) {
						liveAlbumItems.add(fileObject.getGroupId());
					}
				}
				for (FileObject fileObject: objectStore.getAccountFiles(false).values()) {
					if (fileObject.getGroupType() != 0 && !fileObject.hasRemoteId() && liveAlbumItems.contains(fileObject.getGroupId())) {
						ct.throwIfCancellationRequested();
						objectStore.insertObject(FileObject.setMissingGroupItem(fileObject));
						++missingCount;
					}
				}
				Logger.info("Number of missing group items found: " + missingCount);
				SettingObject.updateSetting(objectStore, 1320L, Integer.toString(missingCount, 10));
				return null;
			}, "Maybe marking missing live burst parts").getValue();
		}
	}

	/**
	 * Uses collection id 2 as the target collection.
	 */
	public AsyncResult<LoadResult> loadManuallyToMainFileCollection(List assetsAndUris) {
		long collectionId = 2L;
		return loadManually(assetsAndUris, collectionId);
	}

	/**
	 * @param assetsAndUris a list of assets or local files, wrapped in Either
	 * @return the added and total counts and the ids of the loaded files
	 */
	public AsyncResult<LoadResult> loadManually(List assetsAndUris, long collectionId) {
		// An empty input completes at once with zero counts, without touching the thread pool.
		if (assetsAndUris.isEmpty()) return AsyncResult.of(new LoadResult(0, 0, new ArrayList<>()));

		return AsyncResult.onExecutor(threadPoolExecutor, () -> {
			// Group items are expanded first, so more items can be inserted than the input holds,
			// while totalCount stays the input size.
			List<Either> expanded = expandItems(assetsAndUris);
			List<List<Either>> assetPartitions = Lists.partition(expanded, 1000);
			HashSet<UUID> groups = new HashSet<>();
			int numFilesLoaded = 0;
			ArrayList<Long> fileIds = new ArrayList<>();
			for (List<Either> assets : assetPartitions) {
				// Each item that fails is logged and skipped, so fileIds holds only successful
				// inserts. Example: one live photo that expands into 2 parts sharing a group plus
				// one plain photo gives addedCount 2 (1 plain file plus 1 group), totalCount 2 and
				// 3 file ids.
				numFilesLoaded += objectStore.runTransactionOnExecutor(() -> {
					int numFilesLoadedLocal = 0;
					for (Either either: assets) {
						try {
							FileObject fileObject =
									changeInserter.addAssetOrLocalFileToFileCollectionManually(either, collectionId);
							UUID groupId = fileObject.getGroupId();
							if (groupId != null) {
								// Count unique groups added.
								groups.add(groupId);
							} else {
								numFilesLoadedLocal += 1;
							}
							fileIds.add(fileObject.id);
						} catch (Exception e) {
							if (either.isLeft()) {
								Logger.exception(e, "asset loading failed: " + either.getLeft());
							} else {
								Logger.exception(e, "local file loading failed: " + either.getRight());
							}
						}
					}
					return numFilesLoadedLocal;
				}, "Loading items manually").getValue();
			}
			return new LoadResult(numFilesLoaded + groups.size(), assetsAndUris.size(), fileIds);
		});
	}

	/**
	 * Adds live photo parts to the list if any are found.
	 */
	private List<Either> expandItems(List assetsAndUris) {
		List<Either> expanded = new ArrayList<>();
		ArrayList<Asset> groupAssets = new ArrayList<>();
		// The unchecked cast assumes every element is an Either and that left values are Asset
		// instances.
		for (Either either: (List<Either>) assetsAndUris) {
			if (either.isRight()) {
				expanded.add(either);
				continue;
			}
			Asset asset = (Asset) either.getLeft();
			// One buffer is reused and cleared for each asset; only what expandGroupItem appends
			// for the asset reaches the output.
			groupAssets.clear();
			assetStore.expandGroupItem(asset, groupAssets);
			for (Asset groupAsset: groupAssets) {
				expanded.add(Either.left(groupAsset));
			}
		}
		return expanded;
	}

	/**
	 * addedCount counts each group once, totalCount is the number of input items, and fileIds
	 * lists every file added, including each part of a group.
	 */
	public static class LoadResult {
		public final int addedCount;
		public final int totalCount;
		public final ArrayList fileIds;

		public LoadResult(int addedCount, int totalCount, ArrayList fileIds) {
			this.addedCount = addedCount;
			this.totalCount = totalCount;
			this.fileIds = fileIds;
		}
	}
}
