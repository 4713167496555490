/*
 * Keeps a fullscreen preview of one file in step with app state. bind builds a selector that looks
 * the file up by id, either in the current album's files or in the timeline grouping. On each
 * coordinated update selectDerivedState compares that selector's current and previous values and
 * returns a Runnable that shows the new image, starts a video, or leaves the screen once the file
 * is gone. The last shown file is kept so fetchRemoteVideoUri can ask the URL service about it.
 */
package capture.lib.views.misc.preview;

import capture.lib.logger.Logger;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.UrlService;
import capture.lib.state.AlbumsState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Optional;

public class FullscreenPreviewBinder extends BaseUpdatingViewBinder {
  private final FullscreenPreviewView view;
  private final ImageFetcher imageFetcher;
  private final ImageBinder imageBinder;
  private final UrlService urlService;
  /**
   * Null until bind runs, and reset to null once the file disappears, which makes every later
   * update a no-op.
   */
  private Selector fileSelector;
  /**
   * The file whose image was last bound; the Runnable compares against it by reference so an
   * unchanged file is not rebound.
   */
  private FileObject currPreviewFile;

  public FullscreenPreviewBinder(FullscreenPreviewView view, UpdateCoordinator updateCoordinator,
      ImageFetcher imageFetcher, UrlService urlService) {
    super(updateCoordinator);
    this.view = view;
    this.imageFetcher = imageFetcher;
    this.urlService = urlService;
    this.imageBinder = ImageBinder.from(
        imageFetcher, view,  (v, image) -> v.setImage(image));
  }

  public void bind(long fileId, boolean isAlbum) {
    if (isAlbum) {
      // Album mode looks the id up in the current album's SparseArray of files; a missing id
      // becomes an absent Optional.
      fileSelector = MappingSelector.map(AlbumsState.currentAlbumFilesSelector,
          ConstSelector.constant(fileId),
          (files, id) -> Optional.fromNullable(
              (FileObject) ((SparseArray) files).get(id.longValue())));
    } else {
      // Timeline mode asks the file grouping for the id instead, again wrapping a null result as
      // absent.
      fileSelector = MappingSelector.map(TimelineState.allFilesSelector,
          ConstSelector.constant(fileId),
          (fileGrouping, id) -> Optional.fromNullable(
              ((FileGrouping.Grouping) fileGrouping).fileWithId(id)));
    }

    // If updates are already flowing, a synchronous update applies the new selector at once
    // instead of waiting for the next state change.
    if (isListeningForUpdates()) {
      updateCoordinator.updateSynchronously();
    }
  }

  @Override
  public Runnable selectDerivedState(SelectorContext selector) {
    if (fileSelector == null) {
      return UpdateCoordinator.noop;
    }

    Optional<FileObject> currFile = (Optional<FileObject>) selector.select(fileSelector);
    Optional<FileObject> prevSelectedFile = (Optional<FileObject>) selector.selectPrev(fileSelector);
    // Reference comparison, so an equal but newly built Optional still counts as a change; the
    // Runnable then guards against rebinding the same file.
    if (currFile == prevSelectedFile) {
      // No update.
      return UpdateCoordinator.noop;
    }

    // The work is deferred into the returned Runnable, so nothing touches the view while derived
    // state is being selected.
    return () -> {
      if (!currFile.isPresent()) {
        // Clearing the selector first means a later update can no longer fire navigateUp a second
        // time.
        fileSelector = null;  // Stop listening for updates.
        imageBinder.bindImage(null);
        view.navigateUp();
      } else {
        FileObject file = currFile.get();
        // A video starts playing only when a different file arrives, not on every update that
        // yields the same file.
        if (currPreviewFile != file) {
          currPreviewFile = file;
          imageBinder.bindImage(file.getId(), 3);
          if (file.isVideo()) {
            view.playVideo();
          }
        }
      }
    };
  }

  public AsyncResult fetchRemoteVideoUri() {
    // Before any file is shown, callers still get an AsyncResult, already completed with a null
    // value, so they handle one return type.
    if (currPreviewFile == null) {
      Logger.debug("currPreviewFile is null, so returning no remote video uri");
      AsyncResult result = new AsyncResult();
      result.setValue(null);
      return result;
    }

    return urlService.fetchUriFromBackend(currPreviewFile.getId(), false);
  }
}
