/*
 * A gallery adapter for the media picker that adds nothing to BaseSelectionGalleryAdapter. Its
 * constructor is package-private.
 */
package capture.app.selectmedia;

import android.view.LayoutInflater;

import capture.app.widget.sectioned.BaseSelectionGalleryAdapter;

public class SelectMediaAdapter extends BaseSelectionGalleryAdapter {
    SelectMediaAdapter(LayoutInflater layoutInflater) {
        super(layoutInflater);
    }
}
