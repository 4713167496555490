/*
 * Binds one failed-download row. The constructor connects an image binder that uses the parent
 * binder's image fetcher and the row's setImage, and bind fills in the description text and starts
 * the image load for the id.
 */
package capture.lib.views.download;

import capture.lib.media.ImageBinder;

public class DownloadErrorItemBinder {
    private final DownloadErrorItemView view;
    private final ImageBinder imageBinder;

    DownloadErrorItemBinder(DownloadErrorItemView view, DownloadErrorsBinder props) {
        this.view = view;
        this.imageBinder = ImageBinder.from(props.imageFetcher, view, DownloadErrorItemView::setImage);
    }

    public void bind(Long id, String errorDescription) {
        this.view.setErrorDescription(errorDescription);
        this.imageBinder.bindImage(id, 1);
    }
}
