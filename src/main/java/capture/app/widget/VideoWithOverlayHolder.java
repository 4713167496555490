/*
 * Gallery item holder that adds a video duration label on top of the image holder it extends;
 * visibility and text changes go through ViewUtil.
 */
package capture.app.widget;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.views.photos.GalleryBinderFactory;
import capture.lib.views.photos.VideoGalleryItemView;

public class VideoWithOverlayHolder extends ImageWithOverlayHolder implements VideoGalleryItemView {
    private final TextView durationOverlay;

    public VideoWithOverlayHolder(final View view, final GalleryBinderFactory factory) {
        super(view, factory);
        // The item view must contain the duration overlay view; the field is final and set once
        // here.
        durationOverlay = view.findViewById(R.id.thumb_overlay_duration);
    }

    @Override
    public void setDurationOverlayVisible(final boolean visible) {
        ViewUtil.setVisible(durationOverlay, visible);
    }

    @Override
    public void setDurationOverlayLabel(@Nullable final String duration) {
        // Suppress layout passes while the label changes
        layout.suppressLayout(true);
        ViewUtil.setText(durationOverlay, duration);
        // Layout is suppressed on the inherited layout view only while the text is set, then
        // enabled again.
        layout.suppressLayout(false);
    }
}
