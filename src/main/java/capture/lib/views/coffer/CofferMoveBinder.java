/*
 * Drives the move-to-coffer screen. It derives one ViewProps snapshot from four selectors, pushes
 * only the parts that changed into CofferMoveView, and turns user input into dispatched actions or
 * CofferService calls. Item binders created here read selection through isItemSelected and send
 * clicks back. Construction resets the selection, and starting updates renders once synchronously
 * before loading candidates, which come back later through state. A move shows a confirmation,
 * then progress, sends the selected files, and finally offers to delete the local copies through
 * the undo service.
 */
package capture.lib.views.coffer;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.actions.CofferMoveActions;
import capture.lib.analytics.Analytics;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.CofferService;
import capture.lib.services.UndoService;
import capture.lib.state.StateStore;
import capture.lib.state.derived.CofferMoveSelectors;
import capture.lib.util.Identifiable;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import java.util.List;

public class CofferMoveBinder extends BaseUpdatingViewBinder {
	private final Analytics analytics;
	private final CofferMoveView view;
	private final StateStore stateStore;
	private final UndoService undoService;
	private final DialogDisplayer dialogDisplayer;
	private ViewProps currProps;
	final ImageFetcher imageFetcher;
	private final CofferService cofferService;


	/**
	 * Immutable snapshot of what the screen shows. moveButtonEnabled is true whenever at least one
	 * file id is selected.
	 */
	private static class ViewProps {
		public final List<Identifiable> items;
		public final ImmutableSet<Long> selectedFileIds;
		public final List<FileObject> selectedFiles;
		public final boolean moveButtonEnabled;
		public final boolean previewVisible;

		private ViewProps(List<Identifiable> items, ImmutableSet<Long> selectedFileIds,
						 List<FileObject> selectedFiles,
						 Boolean previewVisible) {
			this.items = items;
			this.selectedFileIds = selectedFileIds;
			this.selectedFiles = selectedFiles;
			this.moveButtonEnabled = (selectedFileIds.size() > 0);
			this.previewVisible = previewVisible;
		}
	}

	/**
	 * Combines the candidate list, selected ids, selected files and preview flag into a ViewProps.
	 * selectDerivedState compares this selector's result by reference with its previous result to
	 * decide whether to skip an update.
	 */
	public static final Selector viewPropsSelector = new MappingSelector4<List<Identifiable>, ImmutableSet<Long>, List<FileObject>, Boolean, ViewProps>
			(CofferMoveSelectors.candidateSelector, CofferMoveSelectors.selectedFileIdsSelector, CofferMoveSelectors.selectedFilesSelector, CofferMoveSelectors.previewVisibleSelector) {
		@Override
		public ViewProps map(List<Identifiable> items, ImmutableSet<Long> selectedFileIds,
							 List<FileObject> selectedFiles,
							 Boolean previewVisible) {
			return new ViewProps(items, selectedFileIds, selectedFiles, previewVisible);
		}
	};


	public CofferMoveBinder(CofferMoveView view, UpdateCoordinator updateCoordinator,
							StateStore stateStore, Analytics analytics,
							DialogDisplayer dialogDisplayer,
							ImageFetcher imageFetcher,
							UndoService deleteService,
							CofferService cofferService) {
		super(updateCoordinator);
		this.view = view;
		this.stateStore = stateStore;
		this.analytics = analytics;
		this.dialogDisplayer = dialogDisplayer;
		this.imageFetcher = imageFetcher;
		this.undoService = deleteService;
		this.cofferService = cofferService;

		// Clears any selection left in state from an earlier visit before the first render.
		stateStore.dispatch(new CofferMoveActions.ResetSelection());
	}

	public CofferMoveItemBinder createItemBinder(CofferMoveItemView itemView) {
		return new CofferMoveItemBinder(itemView, this);
	}

	public void startListeningForUpdates() {
		super.startListeningForUpdates();

		// Renders the current state immediately, so the view has items before the asynchronous
		// candidate load finishes.
		updateCoordinator.updateSynchronously();
		cofferService.loadCleanupCandidates().logException("failed to load cleanup candidates");
	}


	public void stopListeningForUpdates() {
		super.stopListeningForUpdates();
	}

	/**
	 * Precondition: every item must be a FileObject, otherwise the cast throws.
	 */
	public boolean isItemVideo(Identifiable item) {
		return ((FileObject)item).isVideo();
	}

	public boolean isItemSelected(long fileId) {
		// Returns false until the first update has set currProps.
		return currProps != null && currProps.selectedFileIds.contains(fileId);
	}

	public void onItemClicked(long fileId) {
		stateStore.dispatch(new CofferMoveActions.ToggleSelection(fileId));
	}

	public void onItemLongPressed(long fileId) {
		// The preview request flows back through previewVisibleSelector, which makes
		// selectDerivedState call showPreview.
		stateStore.dispatch(new CofferMoveActions.PreviewItem(fileId));
	}


	public void onLearnMoreClicked() {
		view.setLearnMoreOverlayVisible(true);
	}

	public void onCloseLearnMoreOverlayClicked() {
		view.setLearnMoreOverlayVisible(false);
	}

	public void onMovePhotosWasClicked() {
		// Does nothing when no files are selected or before the first update. Otherwise the
		// confirm button of the dialog runs performMove.
		int selected = currProps != null && currProps.selectedFiles != null ?
				currProps.selectedFiles.size() : 0;
		if (selected == 0) {
			return;
		}

		dialogDisplayer.showDialog(
				CaptureStrings.getString("Coffer_Move_Moving"),
				"",
				DialogDisplayer.Button.DeleteCancel,
				"Move",
				null,
				this::performMove,
				null);
	}

	/**
	 * view.moveToCoffer is called right after the request starts, without waiting for its result.
	 * On error, the progress dialog is dismissed and a failure dialog navigates up on Ok. On
	 * success, the callback pauses three seconds on its thread, dismisses progress, then asks
	 * whether to delete the local copies; both answers navigate up.
	 */
	public void performMove() {
		DialogDisplayer.Menu theMenu = dialogDisplayer.showProgressDialog(
				null,
				CaptureStrings.getString("Coffer_Move_Moving"),
				null);

		cofferService.moveToCofferFileObject(currProps.selectedFiles).setCallback((result, e) -> {
			if (e != null) {
				theMenu.dismiss();
				dialogDisplayer.showDialog(
						CaptureStrings.getString("Coffer_Move_MoveFailed"),
						null,
						DialogDisplayer.Button.Ok, null, null, view::navigateUp);
				return;
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException exception) {
			}
			theMenu.dismiss();

			dialogDisplayer.showDialog(
					CaptureStrings.getString("Coffer_Move_DeleteHeader"),
					CaptureStrings.getString("Coffer_Move_DeleteBody"),
					DialogDisplayer.Button.DeleteCancel,
					null,
					null,
					() -> {
						// The selected ids are read from currProps at the moment the user
						// confirms, and the files and their assets are removed through the undo
						// service.
						undoService.addUndoDeleteObjectsPlusAssets(currProps.selectedFileIds.asList()).commit().logException("Failed to delete assets");
						view.navigateUp();
					},
					view::navigateUp);
		});
		view.moveToCoffer();
	}

	@Override
	public Runnable selectDerivedState(final SelectorContext context) {
		final ViewProps props = (ViewProps) context.select(viewPropsSelector);

		// short circuit if nothing meaningful has changed
		if (context.selectPrev(this) != null && props == context.selectPrev(viewPropsSelector)) {
			return UpdateCoordinator.noop;
		}
		return () -> {
			boolean firstUpdate = (currProps == null);
			// The items are set again when the selection set changes as well, because cells take
			// their selected flag from isItemSelected rather than from the item list.
			if (firstUpdate || props.items != currProps.items || props.selectedFileIds != currProps.selectedFileIds) {
				view.setItems(props.items);
			}
			if (firstUpdate || !Objects.equal(props.moveButtonEnabled, currProps.moveButtonEnabled)) {
				view.setMoveButtonEnabled(props.moveButtonEnabled);
			}
			// Acts only when previewVisible changes to true. A change to false does nothing here,
			// since CofferMoveItemPreviewBinder closes the preview when no file remains.
			if ( (firstUpdate || !Objects.equal(props.previewVisible, currProps.previewVisible)) && props.previewVisible) {
				view.showPreview();
			}

			// Assigned last, so the comparisons above still see the previous snapshot.
			currProps = props;
		};
	}
}
