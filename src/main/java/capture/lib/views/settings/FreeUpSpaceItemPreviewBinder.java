/*
 * Shows the single file chosen for preview in the free-up-space flow. On each state update the
 * binder selects the preview file. When it changes, the image binder loads that file's image and a
 * video starts playing; when it becomes absent, the image is cleared and the view navigates up.
 * Closing the preview, or stopping updates while a file is shown, dispatches a PreviewItem action
 * with id -1L. fetchRemoteVideoUri asks the URL service for the current file's backend URI.
 */
package capture.lib.views.settings;

import capture.lib.actions.FreeUpSpaceActions;
import capture.lib.logger.Logger;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.UrlService;
import capture.lib.state.StateStore;
import capture.lib.state.derived.freeupspace.FreeUpSpaceSelectors;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;

public class FreeUpSpaceItemPreviewBinder extends BaseUpdatingViewBinder {
  public FreeUpSpaceItemPreviewBinder(
      FreeUpSpaceItemPreviewView view,
      UpdateCoordinator updateCoordinator,
      StateStore stateStore,
      ImageFetcher imageFetcher,
      UrlService urlService
  ) {
    super(updateCoordinator);

    this.view = view;
    this.stateStore = stateStore;
    this.imageFetcher = imageFetcher;
    this.urlService = urlService;

    // The image binder sets each loaded image back onto this same view through its ImageView
    // interface.
    imageBinder = ImageBinder.from(
        imageFetcher,
        view,
        (view1, image) -> {
          ((ImageBinder.ImageView) view1).setImage(image);
        }
    );
  }

  @Override
  public Runnable selectDerivedState(SelectorContext context) {
    FileObject newPreviewFileObject =
        context.select(FreeUpSpaceSelectors.previewFileObjectSelector).orNull();

    // Compares FileObject instances by identity; an absent preview is selected as null.
    if (newPreviewFileObject == currPreviewFile) {
      return UpdateCoordinator.noop;
    }

    return () -> {
      FileObject oldPreviewFileObject = currPreviewFile;

      currPreviewFile = newPreviewFileObject;

      // Checked again inside the runnable because currPreviewFile is read afresh when the runnable
      // runs.
      if (oldPreviewFileObject != newPreviewFileObject) {
        if (newPreviewFileObject == null) {
          imageBinder.bindImage(null);

          view.navigateUp();
        } else {
          // Binds the new file's image by its id; for a video the view is also told to play.
          imageBinder.bindImage(
              newPreviewFileObject.getId(), 3
          );

          if (newPreviewFileObject.isVideo()) {
            view.playVideo();
          }
        }
      }
    };
  }

  public void onCloseTapped() {
    clearPreviewItem();
  }

  @Override
  public void stopListeningForUpdates() {
    super.stopListeningForUpdates();

    // Dispatches only while a preview is showing, so stopping without a preview leaves the store
    // untouched.
    if (currPreviewFile != null) {
      clearPreviewItem();
    }
  }

  private void clearPreviewItem() {
    stateStore.dispatch(new FreeUpSpaceActions.PreviewItem(-1L));
  }

  public AsyncResult fetchRemoteVideoUri() {
    // Read once into a local so the null check and getId use the same file.
    FileObject previewFileObject = currPreviewFile;

    if (previewFileObject == null) {
      Logger.debug("currPreviewFile is null, so returning no remote video uri");

      // With nothing to preview, returns an already-completed result holding null instead of
      // contacting the backend.
      AsyncResult taskDone = new AsyncResult();
      taskDone.setValue(null);

      return taskDone;
    }

    return urlService.fetchUriFromBackend(previewFileObject.getId(), false);
  }

  private FileObject currPreviewFile;

  private final StateStore stateStore;
  private final FreeUpSpaceItemPreviewView view;
  private final ImageBinder imageBinder;
  private final ImageFetcher imageFetcher;
  private final UrlService urlService;
}
