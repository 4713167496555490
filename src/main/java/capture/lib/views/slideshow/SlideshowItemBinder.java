/*
 * Binds slideshow item views to images loaded through the slideshow binder's image fetcher, with
 * helpers for each kind of item. The base binder remembers the last non-null item, so bindOriginal
 * can load the same id again, passing 4 where bind passes 3. BurstPhoto collects the burst frames
 * plus the main photo, sorted by name, and rebinds when one is selected. LivePhoto resolves the
 * URI of the paired video, and Video fetches URIs and records durations through services reached
 * via SlideshowBinder.
 */
package capture.lib.views.slideshow;

import capture.lib.media.ImageBinder;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.Identifiable;
import capture.lib.util.async.AsyncResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is the base class for all photo binders (regular photo, live photo, video, etc.) that are displayed in the slideshow.
 */
public class SlideshowItemBinder {

  private final ImageBinder currentImageBinder;
  final SlideshowBinder slideshowBinder;
  /**
   * Updated only by a non-null bind, so bind(null) leaves the previous item for bindOriginal.
   */
  private Identifiable currentItem;

  SlideshowItemBinder(SlideshowItemView currentImageView, final SlideshowBinder slideshowBinder) {
    this.slideshowBinder = slideshowBinder;
    // Load errors are shown as a message on the item view instead of an image.
    currentImageBinder = ImageBinder.from(slideshowBinder.imageFetcher, currentImageView, (view, image) -> view.setImage(image),
        (view, errorMessage) -> view.showErrorMessage(errorMessage));
  }

  public void bind(Identifiable item) {
    if(item != null) {
      currentImageBinder.bindImage(item.getId(), 3);
      currentItem = item;
    } else {
      currentImageBinder.bindImage(null);
    }
  }

  //binds the original image of the current item
  public void bindOriginal() {
    if (currentItem != null) {
      currentImageBinder.directBindImage(currentItem.getId(), 4);
    }
  }

  //cancels any pending image binding
  public void reset() {
    currentImageBinder.cancelImageBinding();
  }

  //proxy to centralize calling to slideshow binder from view
  public boolean hasNetwork() {
    return slideshowBinder.hasNetwork();
  }

  public static class BurstPhoto extends SlideshowItemBinder {

    /**
     * Weak, so this binder does not keep the view reachable; get() returns null once the view has
     * been collected.
     */
    private final WeakReference<SlideshowItemView.BurstPhoto> itemViewRef;
    private List<FileObject> itemsList;

    BurstPhoto(SlideshowItemView.BurstPhoto burstPhotoItemView, SlideshowBinder slideshowBinder) {
      super(burstPhotoItemView, slideshowBinder);
      itemViewRef = new WeakReference<>(burstPhotoItemView);
      itemsList = new ArrayList<>();
    }

    public ImageBinder createBurstPhotoItemBinder(ImageBinder.ImageView view) {
      return ImageBinder.from(slideshowBinder.imageFetcher, view, (imageView, image) -> imageView.setImage(image));
    }

    public List<FileObject> fetchPhotoFileObjects(FileObject photoFileObject) {
      // A new list, so adding the main photo does not alter the list returned by
      // getBurstPhotoFileObjects.
      itemsList = new ArrayList<>(slideshowBinder.getBurstPhotoFileObjects(photoFileObject));
      itemsList.add(photoFileObject);
      // The positions given to onItemSelected index into this sorted list. Until this method runs
      // the list is empty and any get throws IndexOutOfBoundsException.
      Collections.sort(itemsList, (fileObjectOne, fileObjectTwo) -> fileObjectOne.name.compareTo(fileObjectTwo.name));
      return itemsList;
    }

    public void onItemSelected(int position) {
      itemViewRef.get().selectBurstPhotoItem(position);
      // Cancels any pending load before binding the selected frame.
      reset();
      bind(itemsList.get(position));
    }
  }

  public static class LivePhoto extends SlideshowItemBinder {

    LivePhoto(SlideshowItemView.LivePhoto livePhotoItemView, SlideshowBinder slideshowBinder) {
      super(livePhotoItemView, slideshowBinder);
    }

    public AsyncResult fetchVideoUri(FileObject photoFileObject, boolean useUnsyncedUrl) {
      if(photoFileObject == null) {
        // Failures come back as failed results rather than thrown exceptions.
        return AsyncResult.ofError(new Throwable("photo file object is null"));
      }

      StoredObject videoFileObject = slideshowBinder.getLiveVideoFileObject(photoFileObject);
      if(videoFileObject == null) {
        return AsyncResult.ofError(new Throwable("couldn't find video counterpart for live photo"));
      }

      // The flag picks fetchUriFromBackend; otherwise fetchUri is used.
      if (useUnsyncedUrl) {
        return slideshowBinder.urlService.fetchUriFromBackend(videoFileObject.getId(), false);
      } else {
        return slideshowBinder.urlService.fetchUri(videoFileObject.getId(), false);
      }
    }
  }

  public static class Video extends SlideshowItemBinder {

    Video(SlideshowItemView.Video itemView, SlideshowBinder slideshowBinder) {
      super(itemView, slideshowBinder);
    }

    public AsyncResult fetchUri(long fileId) {
      return slideshowBinder.urlService.fetchUri(fileId, false);
    }

    public void updateVideoDurationInMilliseconds(FileObject fileObject, int millisDuration) {
      // A failure is only logged, with the attempted duration in the message.
      slideshowBinder.timelineService.updateVideoDurationInMilliseconds(fileObject, millisDuration)
        .logException("Failed to update video duration to " + millisDuration);
    }
  }
}
