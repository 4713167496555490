/*
 * Shows a single image in the slideshow inside a TouchImageView that is also the holder's root
 * view. Images from the binder are resized to a drawable size limit before display. On appear,
 * besides connecting pinch and click, the holder installs a move listener that asks the binder for
 * the original image once the zoom goes past the double-tap scale.
 */
package capture.app.slideshow;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import capture.app.libimpl.AndroidImage;
import capture.app.util.ImagesUtil;
import capture.app.util.ViewUtil;
import capture.app.widget.TouchImageView;
import capture.app.widget.pinch.PinchListener;
import capture.app.widget.pinch.Pinchable;
import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.views.slideshow.SlideshowItemBinder;
import capture.lib.views.slideshow.SlideshowItemBinderFactory;
import capture.lib.views.slideshow.SlideshowItemView;

/**
 * View holder for an image in the slideshow.
 */
public class PhotoViewHolder extends BaseViewHolder implements SlideshowItemView {

    private static final String CONTENT_DESCRIPTION = "slideshow_media_image_";

    private final TouchImageView imageView;
    private final PinchListener pinchListener;

    private final SlideshowItemBinder binder;

    PhotoViewHolder(@NonNull TouchImageView imageView,
                    @NonNull SlideshowItemBinderFactory binderFactory,
                    @NonNull final PinchListener pinchListener) {
        // The touch image view itself is the item view, so no child lookup is needed.
        super(imageView);
        this.imageView = imageView;
        this.pinchListener = pinchListener;
        binder = binderFactory.createItemBinder(this);
    }

    @Override
    public void bind(FileObject fileObject) {
        binder.bind(fileObject);
        imageView.setContentDescription(CONTENT_DESCRIPTION + fileObject.getId());
    }

    public void setImage(Image image) {
        if (image == null) {
            // A null image goes straight to the placeholder path without resizing.
            ViewUtil.setImageOrPlaceholder(imageView, null);
        } else {
            // getNativeObject must return a Bitmap here, otherwise the cast throws
            // ClassCastException.
            Bitmap bitmap = (Bitmap)image.getNativeObject();
            // The bitmap is scaled down to the largest size a drawable may hold and wrapped again
            // as an AndroidImage for display.
            Bitmap resized = ImagesUtil.resizeToMaxDrawable(bitmap, imageView.getContext());
            AndroidImage droidImage = new AndroidImage(resized);
            ViewUtil.setImageOrPlaceholder(imageView, droidImage);
        }
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        handleError(errorMessage);
    }

    @Override
    public Pinchable getPinchable() {
        return imageView;
    }

    @Override
    protected void onDisappear() {
        super.onDisappear();
        imageView.setPinchListener(null);
        imageView.setOnClickListener(null);
        imageView.setClickable(false);
    }

    @Override
    protected void onAppear() {
        super.onAppear();
        imageView.setPinchListener(pinchListener);
        imageView.setOnClickListener(pinchListener);
        
        // A new move listener is installed every time the holder appears.
        imageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {
                // The comparison is strict: with a double-tap scale of 3, a zoom of 3.5 triggers
                // the request but a zoom of exactly 3 does not.
                if(imageView.getCurrentZoom() > imageView.getDoubleTapScale() && !imageView.isFetchedOriginImage){
                    // Setting the flag before bindOriginal keeps later moves from asking again
                    // while it stays set.
                    imageView.isFetchedOriginImage = true;
                    binder.bindOriginal();
                }
            }
        });

    }

}
