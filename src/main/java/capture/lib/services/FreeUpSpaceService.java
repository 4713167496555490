/*
 * Frees device storage by deleting local assets whose backend copies are verified to match,
 * coordinating a background checker with a deletion job through the shared StateStore. Sessions
 * opened on the UI thread start one background worker that loads the local asset scan, the backend
 * timeline and the cloud-shared asset list, then checks each pending file and dispatches a state
 * transition for it. A deletion request runs on the thread pool, dispatches DeletionStarted and
 * then deletes files in one batch or one at a time as the checker marks them ready. Every delete
 * re-checks the file against current state first, then clears its asset id in the object store.
 */
package capture.lib.services;

import capture.lib.AssetLoader;
import capture.lib.AssetStore;
import capture.lib.CaptureStrings;
import capture.lib.Checksum;
import capture.lib.DialogDisplayer;
import capture.lib.DisplayableException;
import capture.lib.actions.FreeUpSpaceActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.serverapi.RemoteFile;
import capture.lib.state.FreeUpSpaceState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.UndoState;
import capture.lib.state.derived.freeupspace.FreeUpSpaceSelectors;
import capture.lib.util.Box;
import capture.lib.util.Either;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.SynchronousExecutor;
import capture.lib.util.checksum.ChecksumUtil;
import capture.lib.util.checksum.ChecksummerFactory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Holds the reference-counted session and the current worker token; all file progress lives in the
 * StateStore, not in this object.
 */
public class FreeUpSpaceService {

	private final UpdateCoordinator updateCoordinator;
	private final ObjectStore objectStore;
	private final StateStore stateStore;
	private final AssetStore assetStore;
	private final BackendChangeDownloader backendChangeDownloader;
	private final AssetLoader assetLoader;
	private final ChecksummerFactory checksummerFactory;
	private final Executor threadPoolExecutor;
	private final DialogDisplayer dialogDisplayer;
	private final PlatformDelegate platformDelegate;
	/**
	 * Computed once; on iOS files in state 0 are also reset to safe, batch deletion takes every
	 * selected file, the checker never checks files and canAssetBeDeleted skips reading the
	 * stream.
	 */
	private final boolean isPlatformIos;

	/**
	 * Token of the running worker; replaced on each start and cancelled and cleared on stop, so a
	 * cancelled worker keeps seeing its own cancelled token.
	 */
	private CancellationToken workerCt;
	/**
	 * Number of open sessions; the worker runs while it is above zero, and it is only changed by
	 * methods that refuse to run off the UI thread.
	 */
	private int sessionCounter;

	public FreeUpSpaceService(
			UpdateCoordinator updateCoordinator,
			ObjectStore objectStore,
			StateStore stateStore,
			AssetStore assetStore,
			AssetLoader assetLoader,
			BackendChangeDownloader backendChangeDownloader,
			ChecksummerFactory checksummerFactory,
			Executor threadPoolExecutor,
			DialogDisplayer dialogDisplayer,
			PlatformDelegate platformDelegate) {
		this.updateCoordinator = updateCoordinator;
		this.objectStore = objectStore;
		this.stateStore = stateStore;
		this.assetStore = assetStore;
		this.assetLoader = assetLoader;
		this.backendChangeDownloader = backendChangeDownloader;
		this.checksummerFactory = checksummerFactory;
		this.threadPoolExecutor = threadPoolExecutor;
		this.dialogDisplayer = dialogDisplayer;
		this.platformDelegate = platformDelegate;
		this.isPlatformIos = platformDelegate.getPlatform().equals("iOS");
	}

	public void initState() {
		// Dispatches Reset, clearing the free-up-space view state.
		stateStore.dispatch(new FreeUpSpaceActions.Reset());
	}

	private void resetStateIfNoDeletionSessionToRemember() {
		State state = stateStore.getState();
		FreeUpSpaceState fus = state.view.freeUpSpace;
		// A deletion session in progress is kept, so starting or stopping a screen session doesn't
		// wipe the files being deleted and their states.
		if(!fus.hasActiveDeletionSession()) {
			initState();
		}
	}

	public void startSession() {
		if(!platformDelegate.isRunningOnUiThread()) {
			throw new RuntimeException("only call this on UI thread");
		}

		sessionCounter++;
		// Only the step from 0 to 1 starts the worker; nested sessions just raise the count.
		boolean needsStart = sessionCounter == 1;

		if(needsStart) {
			Logger.debug("Starting free up space background worker");
			resetStateIfNoDeletionSessionToRemember();
			startBackgroundWorker();
		}
	}

	public void stopSession() {
		doStopSession(0);
	}

	private void doStopSession(int retryCounter) {
		if(!platformDelegate.isRunningOnUiThread()) {
			throw new RuntimeException("only call this on UI thread");
		}

		// Stopping the last session is delayed and retried a few times, so that a session
		// started right afterwards doesn't have to restart the background worker.
		if(sessionCounter > 1 || retryCounter == 5) {
			// Example: with one session, stopSession starts retry 0, then every 100 ms the retry
			// count grows while the counter stays 1; at retry 5 it drops to 0 and the worker
			// stops, about 500 ms later. If startSession runs meanwhile, the counter is 2, the
			// next call gets retry 0, decrements to 1 and the worker keeps running.
			boolean needsStop = --sessionCounter == 0;
			if(needsStop) {
				Logger.debug("Stopping free up space background worker");
				stopBackgroundWorker();
				resetStateIfNoDeletionSessionToRemember();
			}
		} else {
			// Sleep a little and try again. If the counter is still 1 the retry counter is
			// increased, otherwise it starts over.
			AsyncResult
					.onExecutor(threadPoolExecutor, () -> {
						try {
							// The sleep runs on the pool so the UI thread isn't blocked; an
							// interrupt is only logged and the callback still runs.
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							Logger.exception(ex, "interrupted while sleeping");
						}
						return null;
					})
					.setCallback((result, ex) -> {
						// The counter is read when the callback runs, not when the wait began.
						doStopSession(sessionCounter == 1 ? retryCounter + 1 : 0);
					});
		}
	}

	public void deleteSafeSelectedLocalAssetsFromCurrCategory() {
		// Holding a session keeps the checker alive during deletion, since deletion waits on files
		// the checker marks; like startSession this must be called on the UI thread.
		startSession();

		AsyncResult.<Void>onExecutor(threadPoolExecutor, () -> {
			doDeletion();
			return null;
		}).setCallback((_static, ex) -> {
			if(ex != null) {
				Logger.exception(ex, "error while freeing up space");
			}
			// Dispatched on success and failure alike, before the session is released.
			stateStore.dispatch(new FreeUpSpaceActions.DeletionFinished());
			stopSession();
		});
	}

	/**
	 * Static so it can run with any selector context and store; with no selected files it logs and
	 * returns false without dispatching, and doDeletion then returns early.
	 */
	public static boolean onStartDeletion(SelectorContext ctx, StateStore ss) {
		List<FileObject> filesToDelete = ctx.select(FreeUpSpaceSelectors.selectedCurrCategorySelector);
		if(filesToDelete.size() == 0) {
			Logger.exception(new RuntimeException("Zero files selected for deletion! Shouldn't happen."), "Zero files selected for deletion! Shouldn't happen.");
			return false;
		}

		ss.dispatch(new FreeUpSpaceActions.DeletionStarted(filesToDelete));
		return true;
	}

	private void doDeletion() throws AssetStore.AssetPermissionException, InterruptedException {

		// This context is also passed to the iOS batch delete for its group lookup.
		var ctx = updateCoordinator.createNewestSelectorContext();
		if(!onStartDeletion(ctx, stateStore)) {
			return;
		}

		// If there are any files in a failed state, reset them to safe.
		resetDeleteFailedToSafe();

		// With batch deletion the files are deleted together in one go; otherwise they are
		// deleted incrementally as they become ready for deletion.
		if(platformDelegate.supportsBatchAssetDeletion()) {

			// On iOS all files selected for deletion are passed to the batch deletion directly.
			if(isPlatformIos) {
				// Read after DeletionStarted, so this is the whole selection; the sanity check
				// inside batchDeleteAssets skips files not in state 3.
				var fs = stateStore.getState().view.freeUpSpace;
				batchDeleteAssets(fs.filesToDelete, ctx);
			} else {

				// Wait until all files have been checked before deleting them.
				while (true) {

					// A new context is made each pass so the selector sees state the checker has
					// dispatched since the last pass.
					ctx = updateCoordinator.createNewestSelectorContext();
					if (!ctx.select(FreeUpSpaceSelectors.isMoreToCheckSelector)) {
						break;
					}

					// No cancellation is checked here; the loop ends only when
					// isMoreToCheckSelector turns false.
					Thread.sleep(100);
				}

				// Taken from the last context of the loop, in which nothing was left to check.
				List<FileObject> safeFiles = ctx.select(FreeUpSpaceSelectors.filesReadyForDeletion);
				batchDeleteAssets(safeFiles, ctx);
			}

		} else {

			// Keep deleting the files that are ready until there is nothing more to delete.
			while (true) {

				ctx = updateCoordinator.createNewestSelectorContext();

				if (!ctx.select(FreeUpSpaceSelectors.isMoreToDeleteSelector)) {
					// Logged once the selectors report nothing more to delete; this is the only
					// normal exit of the incremental loop.
					var deletionReport = (FreeUpSpaceSelectors.DeletionReport)ctx.select(FreeUpSpaceSelectors.deletionReportSelector);

					Logger.info("All files deleted! (deleted count = " + deletionReport.deletedCount
						+ ", deleted size = " + deletionReport.deletedSumSize + ", failed count = "
						+ deletionReport.failedCount + ")");
					return;
				}

				var safeFiles = ctx.select(FreeUpSpaceSelectors.filesReadyForDeletion);
				if(safeFiles.size() == 0) {
					// Nothing ready yet, so wait for the checker to mark more files and poll
					// again.
					Thread.sleep(100);
				} else {
					// A permission exception thrown here leaves doDeletion and reaches the error
					// callback in deleteSafeSelectedLocalAssetsFromCurrCategory.
					incrementalDeleteAssets(safeFiles);
				}
			}
		}
	}

	/**
	 * If there are any files in a failed state, reset them to safe.
	 */
	private void resetDeleteFailedToSafe() {
		var fus = stateStore.getState().view.freeUpSpace;
		// Iterates the snapshot read above, dispatching one transition per file that qualifies.
		for (FileObject file : fus.filesToDelete) {
			int currFileState = fus.getFileState(file.getId());
			if (isInStateToResetToSafe(currFileState)) {
				stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(file.getId(), 3));
			}
		}
	}

	private boolean isInStateToResetToSafe(int currFileState) {
		// State 6 always qualifies; state 0 only on iOS, where the checker never moves files out
		// of it, so without this no iOS file would reach state 3 and pass the sanity check.
		return currFileState == 6 ||
				(currFileState == 0 && isPlatformIos);
	}

	private void incrementalDeleteAssets(List<FileObject> fileObjects) throws AssetStore.AssetPermissionException {
		for(FileObject fo : fileObjects) {
			try {
				Logger.debug("Deleting local asset: " + fo.assetId + ", id: " + fo.id);
				// A failed sanity check throws a RuntimeException, so such a file lands in the
				// general catch below and is marked 6.
				deleteLocalAsset(fo);
			} catch (AssetStore.AssetPermissionException ex) {
				// Without permission to the asset the deletion can't go on, so the file is
				// marked as failed and the exception is passed on to stop the deletion.
				Logger.debug("missing asset permissions while deleting: "+ex.getMessage());
				stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(fo.getId(), 6));

				throw ex;
			} catch (Exception ex) {
				// Mark the file as failed and carry on with the rest.
				Logger.exception(ex, "error deleting file");
				stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(fo.getId(), 6));

				continue;
			}

			// Reached only when deletion and clearing the asset id both succeeded.
			stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(fo.getId(), 5));
		}
	}

	private void batchDeleteAssets(List<FileObject> fileObjects, SelectorContext selectorCtx) {

		// assetIds can outgrow checkedFileObjects because group members' assets are added without
		// entries of their own.
		List<String> assetIds = new ArrayList<>();
		List<FileObject> checkedFileObjects = new ArrayList<>();

		// Maps a group id to the group's non-master files, read from the context passed in.
		ImmutableMultimap<UUID, FileObject> nonMasterFileMap = selectorCtx.select(TimelineState.nonMasterFilesByGroupIdSelector);

		for(FileObject fo : fileObjects) {
			try {
				// Each file is checked against the store's current state before anything is
				// deleted.
				fileObjectSanityCheck(fo);
			} catch(Exception ex) {
				// files that fail the sanity check are skipped
				continue;
			}

			assetIds.add(fo.assetId);
			checkedFileObjects.add(fo);
			// State 4 is set before the batch call, so files sit in it while deleteAssets runs.
			stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(fo.getId(), 4));

			// for group type 1 the assets of the group's non-master files are deleted too
			if(fo.getGroupType() == 1 && fo.getGroupId() != null) {
				// These member assets get no sanity check and no state transition of their own.
				var children = nonMasterFileMap.get(fo.getGroupId());
				for(var child : children) {
					assetIds.add(child.assetId);
				}
			}
		}

		try {
			// getValue blocks until the batch finishes; any failure, including one from clearing
			// asset ids below, goes to the catch.
			assetStore.deleteAssets(assetIds).getValue();
			// Every file that passed the sanity check above is marked deleted and has its asset id
			// cleared.
			for(FileObject fo : checkedFileObjects) {
				stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(fo.getId(), 5));
				// removeFileObjectAssetId can throw through SneakyThrows, which also sends control
				// to the catch that reclassifies every file.
				removeFileObjectAssetId(fo);
			}
		} catch(Exception ex) {
			Logger.exception(ex, "Error deleting a group of files!");

			// Check which assets still exist. Once more than 20 existing and no missing files
			// have been found, the remaining files are marked as failed without checking.
			int numberOfExistingFiles = 0;
			int numberOfNonExistingFiles = 0;

			for(FileObject fo : fileObjects) {

				// Example: after 21 existing files with none missing, every later file is marked 6
				// without calling localFileExists; once a single missing file is seen, every
				// remaining file is checked.
				if(numberOfExistingFiles > 20 && numberOfNonExistingFiles == 0) {
					stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(fo.getId(), 6));
					continue;
				}

				// A file whose asset still exists is marked 6; one whose asset is gone is marked
				// 5.
				if(assetStore.localFileExists(fo)) {
					++numberOfExistingFiles;
					stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(fo.getId(), 6));
				} else {
					++numberOfNonExistingFiles;
					stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(fo.getId(), 5));
				}
			}
		}

	}

	private void deleteLocalAsset(FileObject fo) throws AssetStore.AssetPermissionException {
		// Throws before any deletion if the file fails its checks.
		fileObjectSanityCheck(fo);

		// An unavailable asset is only logged; the asset id is removed from the file object
		// either way.
		try {
			// A permission exception passes through, leaving the asset id in place.
			assetStore.deleteAsset(fo.assetId);
		} catch (AssetStore.AssetDataUnavailableException ex) {
			Logger.debug("asset unavailable while deleting: "+ex.getMessage());
		}

		removeFileObjectAssetId(fo);
	}

	/**
	 * SneakyThrows lets checked exceptions from getValue propagate without being declared.
	 */
	@SneakyThrows
	private void removeFileObjectAssetId(FileObject fo) {
		objectStore.runTransactionOnExecutor(() -> {
			// Stores the file with a null asset id, so later quick checks reject it with "No local
			// asset for file".
			FileObject updated = FileObject.withAssetId(fo, null);
			objectStore.insertObject(updated);

			return null;
		}, "Trying to delete a local asset with ID " + fo.getId()).getValue();
	}

	private void fileObjectSanityCheck(FileObject fo) {
		// Reads the store's current state rather than a selector context, and never reads the
		// asset, so it stays cheap enough to run just before each delete.
		var state = stateStore.getState();
		var undoState = state.undo;
		var fs = state.view.freeUpSpace;
		var timeline = fs.timeline;

		Either<FileObject, String> canAssetBeSafelyDeleted = canAssetBeDeletedQuickCheck(fo, undoState, timeline);
		if (canAssetBeSafelyDeleted.isRight()) {
			throw new RuntimeException("File is not safe to delete: " + fo.getId() + ". error = " + canAssetBeSafelyDeleted.getRight());
		}

		// Only files in state 3 may be deleted.
		if (fs.getFileState(fo.getId()) != 3) {
			throw new RuntimeException("File is not in the safe set and can't be deleted: " + fo.getId());
		}

		// A file deselected after being marked safe is still refused.
		if (fs.deselectedFileIds.contains(fo.getId())) {
			throw new RuntimeException("File is in deselected set and can't be deleted: " + fo.getId());
		}
	}

	private void startBackgroundWorker() {

		// Cancelling first means at most one worker token is live.
		stopBackgroundWorker();
		// The worker captures this local token, so a later restart doesn't un-cancel it.
		CancellationToken token = workerCt = new CancellationToken();

		threadPoolExecutor.execute(()-> {
			// Connectivity is checked once at start; this path returns before the try, so the
			// finally below doesn't run for it.
			if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
				dialogDisplayer.showDialog(CaptureStrings.getString("Error_Connection"), CaptureStrings.getString("Generic_NoInternet"),
						DialogDisplayer.Button.Ok, null, null, null);
				stateStore.dispatch(new FreeUpSpaceActions.SetNoInternetConnection(true));

				return;
			}

			try {
				Logger.debug("Free up space item checker started");
				// Cancellation surfaces as CancellationException and ends the worker quietly.
				doSafeDeleteChecks(token);
				Logger.debug("Free up space item checker finished");
			} catch (CancellationException ex) {
				Logger.debug("Free up space item checker was stopped");
			} catch (Exception ex) {
				Logger.exception(ex, "Free up space item checker failed");
				dialogDisplayer.showErrorDialog(7000L,
						new DisplayableException("Free up space item checker failed", ex), null);
			} finally {
				// Runs on normal end, cancellation and failure alike.
				stateStore.dispatch(new FreeUpSpaceActions.SetCheckerActive(false));
			}
		});
	}

	private void stopBackgroundWorker() {
		if(workerCt != null) {
			workerCt.cancel();
			workerCt = null;
		}
	}

	private void doSafeDeleteChecks(CancellationToken ct) throws InterruptedException, ExecutionException {
		// Wait time between failed timeline fetches; grows linearly up to 60 seconds.
		double baseLinePollIntervalSeconds = 1;
		double pollIntervalSeconds = baseLinePollIntervalSeconds;

		while(true) {
			ct.throwIfCancellationRequested();

			var ctx = updateCoordinator.createNewestSelectorContext();
			var freeUpSpaceState = ctx.select(FreeUpSpaceState.selector);

			// A finished deletion session parks the worker until the view state changes.
			if(freeUpSpaceState.isActiveDeletionSessionFinished()) {
				waitUntilFreeUpSpaceStateChanges(freeUpSpaceState, ct);
				continue;
			}

			AsyncResult<Void> scanResult = null;
			AsyncResult<Void> timelineResult = null;
			AsyncResult<Void> cloudResult = null;

			if(!freeUpSpaceState.isAssetScanDone) {
				Logger.debug("Doing full asset scan before verifying safe deletion of local files");
				// The callback is chained on SynchronousExecutor, so AssetScanDone is dispatched
				// on the thread that completes the scan.
				scanResult = assetLoader.loadAssets(3, ct).then(unused -> {
					stateStore.dispatch(new FreeUpSpaceActions.AssetScanDone());
					return null;
				}, SynchronousExecutor.instance);
			}

			if(freeUpSpaceState.timeline == null) {
				Logger.debug("Fetching timeline for verifying safe deletion of local files");
				// The scan, timeline fetch and cloud scan run at the same time and are only
				// awaited below.
				timelineResult = AsyncResult.onExecutor(threadPoolExecutor, () -> {
					var backendTimeline = backendChangeDownloader.getTimelineEntries();
					stateStore.dispatch(new FreeUpSpaceActions.TimelineLoaded(backendTimeline));
					Logger.debug("Timeline downloaded.");

					return null;
				});
			}

			if(!freeUpSpaceState.isCloudSharedAssetScanDone) {
				Logger.debug("Fetching asset with cloud shared type for excluding of local files can't be deleted");
				cloudResult = AsyncResult.onExecutor(threadPoolExecutor, () -> {
					if(isPlatformIos) {
						var cloudSharedAssets = assetStore.getAssetsWithCloudSharedType();

						stateStore.dispatch(new FreeUpSpaceActions.CloudSharedAssetScanDone(cloudSharedAssets));
					} else {
						stateStore.dispatch(new FreeUpSpaceActions.CloudSharedAssetScanDone(ImmutableList.of()));
					}

					return null;
				});
			}

			// Block until the asset scan completes if it's running.
			if(scanResult != null) {
				// A scan failure is not caught here, so it ends the worker through its error
				// handling.
				scanResult.getValue();
			}

			// Block until the cloud shared asset scan completes if it's running.
			if(cloudResult != null) {
				cloudResult.getValue();
			}

			// Wait for the timeline; on failure sleep before the next attempt.
			if(timelineResult != null) {
				try {
					timelineResult.getValue();
				} catch (Exception ex) {
					if (!ExceptionUtil.isIntermittentNetworkFailure(ex)) {
						Logger.exception(ex, "error fetching timeline");
					}

					ct.throwIfCancellationRequested();
					// Cancellation is checked before the back-off sleep; the timeline is still
					// null in state, so the next pass fetches again.
					Thread.sleep((long) (pollIntervalSeconds * 1000));

					pollIntervalSeconds = Math.min(pollIntervalSeconds + baseLinePollIntervalSeconds, 60);
				}
			}

			// Only check files once nothing else had to be loaded in this iteration.
			if(scanResult == null && timelineResult == null && cloudResult == null) {

				// On iOS, or without timeline entries, there is nothing to check here.
				Map<UUID, RemoteFile> timeline = freeUpSpaceState.timeline;
				// Files are checked only in a pass that loaded nothing, since freeUpSpaceState was
				// read before those loads changed the store.
				boolean shouldRunInBaseline = isPlatformIos || timeline == null || timeline.size() == 0;

				if (shouldRunInBaseline) {
					waitUntilFreeUpSpaceStateChanges(freeUpSpaceState, ct);
					continue;
				}

				// Takes the next batch of files the selectors consider ready for checking.
				var filesToCheck = (List<FileObject>) ctx.select(FreeUpSpaceSelectors.getNextFilesReadyForChecking);
				if(filesToCheck.size() == 0) {
					waitUntilFreeUpSpaceStateChanges(freeUpSpaceState, ct);
					continue;
				}

				// Marks the checker active; waitUntilFreeUpSpaceStateChanges and the worker's
				// finally set it back to false.
				stateStore.dispatch(new FreeUpSpaceActions.SetCheckerActive(true));

				// Undo state comes from the same context as the batch, so both describe one
				// moment.
				UndoState undoState = ctx.select(UndoState.selector);
				for (int i = 0; i < filesToCheck.size(); i++) {
					FileObject file = filesToCheck.get(i);

					ct.throwIfCancellationRequested();

					Logger.debug("Checking file: " + file);

					// Each file ends in state 3 when every check passes, otherwise in state 2.
					Either<FileObject, String> canAssetBeSafelyDeleted = canAssetBeDeleted(file, undoState, freeUpSpaceState.timeline, ct);
					if (canAssetBeSafelyDeleted.isRight()) {
						Logger.error("Cannot delete file: " + file.getId() + "; message: " + canAssetBeSafelyDeleted.getRight());
						stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(file.getId(), 2));
					} else {
						Logger.debug("Safe to delete: " + file.getId());
						stateStore.dispatch(new FreeUpSpaceActions.TransitionFileState(file.getId(), 3));
					}
				}
			}
		}
	}

	/**
	 * Polls every 100 ms and compares by reference, so any new FreeUpSpaceState object ends the
	 * wait even with equal content; cancellation is checked after each sleep.
	 */
	private void waitUntilFreeUpSpaceStateChanges(FreeUpSpaceState oldState, CancellationToken ct) throws InterruptedException {
		stateStore.dispatch(new FreeUpSpaceActions.SetCheckerActive(false));

		while(true) {
			Thread.sleep(100);
			ct.throwIfCancellationRequested();

			if(stateStore.getState().view.freeUpSpace != oldState) {
				break;
			}
		}
	}

	/**
	 * Checks run in order and the first failure is returned as Right with its reason; Left carries
	 * the file. The timeline must not be null.
	 */
	private Either<FileObject, String> canAssetBeDeletedQuickCheck(FileObject file, UndoState undoState, Map<UUID, RemoteFile> timeline) {
		if (file == null) {
			return Either.right("file is null");
		}

		if (file.isPendingDeletion()) {
			return Either.right("File is pending deletion");
		}

		if (file.assetId == null) {
			return Either.right("No local asset for file");
		}

		if (!file.hasChecksum()) {
			return Either.right("File is missing checksum");
		}

		if (!file.hasRemoteId()) {
			return Either.right("File is missing remote id");
		}

		if(undoState.undoableAssetDeletes.contains(file.getId())) {
			return Either.right("Asset already scheduled for delete");
		}

		if(undoState.undoableObjectDeletes.contains(file.getId())) {
			return Either.right("File already scheduled for delete");
		}

		// does the backend timeline contain the file's remote id?
		RemoteFile remoteFile = timeline.get(file.getRemoteId());
		// The file's remote id must be a key in the backend timeline.
		if (remoteFile == null) {
			return Either.right("Timeline does not contain file");
		}

		// if the size on the backend timeline mismatches the file, abort.
		if (remoteFile.size != file.getSize()) {
			return Either.right("Remote file size does not match");
		}

		// if the checksum on the backend timeline mismatches the file, abort.
		if (remoteFile.checksum == null || !remoteFile.checksum.equals(file.getChecksum())) {
			// A missing remote checksum fails the same way as a mismatch.
			return Either.right("Remote file checksum does not match");
		}

		return Either.left(file);
	}

	/**
	 * Runs the quick check, then off iOS also reads the local asset and recomputes its size and
	 * checksum.
	 */
	private Either<FileObject, String> canAssetBeDeleted(FileObject file, UndoState undoState, Map<UUID, RemoteFile> timeline, CancellationToken ct) {
		Either<FileObject, String> quickCheck = canAssetBeDeletedQuickCheck(file, undoState, timeline);
		if(quickCheck.isRight() == true || isPlatformIos) {
			return quickCheck;
		}

		// read the local asset and compare its size and checksum with the file object
		try {
			// The Box carries the result out of the stream callback.
			Box<Either<FileObject, String>> result = new Box<>();

			assetStore.getAsset(file.assetId).withStream(file.getId(), true, file.representsOriginalResourceForAsset(), inputStream -> {
				// The stream's size and checksum are computed with the cancellation token passed
				// in.
				ChecksumUtil.ChecksumResult checksumResult = ChecksumUtil.checksumStream(inputStream, checksummerFactory, ct);

				if (file.getSize() != checksumResult.fileSize) {
					result.value = Either.right("File size mismatch");
					return null;
				}

				Checksum localFileChecksum = file.getChecksum();
				if (!checksumResult.checksum.equals(localFileChecksum)) {
					result.value = Either.right("Checksum mismatch");
					return null;
				}

				result.value = Either.left(file);
				return null;
			});

			// Holds whichever of the three outcomes the callback set.
			return result.value;
		} catch (IOException ex) {
			return Either.right("Asset not readable");
		} catch(AssetStore.AssetDataUnavailableException ex) {
			return Either.right("Asset unavailable while deleting it");
		} catch(AssetStore.AssetPermissionException ex) {
			return Either.right("Lacking permissions to read asset");
		} catch (Exception e) {
			// Any other exception becomes a Right carrying its text, so the checker marks the file
			// 2 instead of stopping.
			return Either.right("Error while checking asset: " + e);
		}
	}
}
