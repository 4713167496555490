/*
 * Binds one grid cell to a file item. It pushes selection, video duration and thumbnail to the
 * view, skipping the first two when they are unchanged, and forwards taps and long presses to the
 * parent binder by item id.
 */
package capture.lib.views.coffer;

import capture.lib.media.ImageBinder;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.Identifiable;

import com.google.common.base.Objects;

public class CofferMoveItemBinder {
	private Boolean currSelected;
	/**
	 * Starts as a non-null value, so the first bind of a non-video cell still calls
	 * setVideoDurationText(null). currSelected starts as null, so the first bind always sets the
	 * selection.
	 */
	private String currDurationText = "dummy";
	private Identifiable currItem;

	private final CofferMoveItemView view;
	private final CofferMoveBinder binder;
	private final ImageBinder imageBinder;

	CofferMoveItemBinder(final CofferMoveItemView view, final CofferMoveBinder binder) {
		this.view = view;
		this.binder = binder;
		this.imageBinder = ImageBinder.from(binder.imageFetcher, view, (v, img) -> v.setImage(img));
	}

	public void bind(final Identifiable currItem) {
		FileObject fileObject = (FileObject)currItem;
		final boolean selected = binder.isItemSelected(currItem.getId());
		final boolean isVideo = fileObject.isVideo();
		final String durationText = isVideo ? fileObject.getFormattedDuration() : null;
		if (!Objects.equal(selected, currSelected)) {
			currSelected = selected;
			view.setSelected(selected);
		}
		if (!Objects.equal(durationText, currDurationText)) {
			currDurationText = durationText;
			view.setVideoDurationText(durationText);
		}
		// The thumbnail is rebound on every call, unlike the two cached fields above.
		imageBinder.bindImage(currItem.getId(), 1);
		this.currItem = currItem;
	}

	public void onClicked() {
		// Taps arriving before the first bind are ignored.
		if (currItem != null) {
			binder.onItemClicked(currItem.getId());
		}
	}

	public void onLongPress() {
		if (currItem != null) {
			binder.onItemLongPressed(currItem.getId());
		}
	}
}
