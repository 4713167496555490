/*
 * Contract for one failed-download row, which receives error text and an image.
 */
package capture.lib.views.download;

import capture.lib.media.Image;

public interface DownloadErrorItemView {
    void setErrorDescription(String description);

    void setImage(Image image);
}
