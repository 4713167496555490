/*
 * Shows a full-size preview of the file chosen by long press on the move screen. On each state
 * update it reads previewFileObjectSelector. A new file binds its image, and videos start playing.
 * When no file remains, it unbinds the image and navigates up. Closing or stopping dispatches
 * PreviewItem(-1) to clear the preview in state.
 */
package capture.lib.views.coffer;

import capture.lib.actions.CofferMoveActions;
import capture.lib.logger.Logger;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.UrlService;
import capture.lib.state.StateStore;
import capture.lib.state.derived.CofferMoveSelectors;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Optional;

import java.net.URI;

public class CofferMoveItemPreviewBinder extends BaseUpdatingViewBinder {
	private final StateStore stateStore;
	private final ImageFetcher imageFetcher;
	private final UrlService urlService;

	private final CofferMoveItemPreviewView view;
	private final ImageBinder imageBinder;
	private FileObject currPreviewFile;


	public CofferMoveItemPreviewBinder(CofferMoveItemPreviewView view,
									   UpdateCoordinator updateCoordinator,
									   StateStore stateStore,
									   ImageFetcher imageFetcher,
									   UrlService urlService) {
		super(updateCoordinator);
		this.view = view;
		this.stateStore = stateStore;
		this.imageFetcher = imageFetcher;
		this.urlService = urlService;
		this.imageBinder = ImageBinder.from(this.imageFetcher, view, (v, img) -> v.setImage(img));
	}


	@Override
	public Runnable selectDerivedState(SelectorContext context) {
		// An absent Optional becomes null, so a closed preview compares like any other file
		// reference.
		FileObject previewFile = (FileObject)((Optional)context.select(CofferMoveSelectors.previewFileObjectSelector)).orNull();

		// short circuit if there is nothing meaningful that has changed
		if (previewFile == currPreviewFile) {
			return UpdateCoordinator.noop;
		} else {
			return () -> {
				final FileObject prevPreviewItem = currPreviewFile;
				currPreviewFile = previewFile;

				if (prevPreviewItem != previewFile) {
					if (previewFile == null) {
						imageBinder.bindImage(null);
						view.navigateUp();
					} else {
						imageBinder.bindImage(previewFile.getId(), 3);
						if (previewFile.isVideo()) {
							view.playVideo();
						}
					}
				}
			};
		}
	}

	public void onCloseTapped() {
		clearPreviewItem();
	}

	public void stopListeningForUpdates() {
		// Clearing here keeps a preview selection from staying in state after this screen stops
		// listening.
		super.stopListeningForUpdates();
		if (currPreviewFile != null) {
			clearPreviewItem();
		}
	}

	private void clearPreviewItem() {
		stateStore.dispatch(new CofferMoveActions.PreviewItem(-1));
	}

	/**
	 * Resolves to null when no preview is showing. Otherwise it asks the url service for the
	 * current file's id, passing false.
	 */
	public AsyncResult<URI> fetchRemoteVideoUri() {
		if (currPreviewFile == null) {
			Logger.debug("currPreviewFile is null, so returning no remote video uri");
			final AsyncResult<URI> res = new AsyncResult<URI>();
			res.setValue(null);
			return res;
		}
		return urlService.fetchUriFromBackend(currPreviewFile.getId(), false);
	}
}
