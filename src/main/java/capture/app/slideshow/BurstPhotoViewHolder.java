/*
 * Shows one burst photo in the slideshow as a zoomable image and hands loading to an item binder
 * that the factory builds around this holder. bind stores the file so getBurstPhotoItems can later
 * ask the binder for that burst's photos. setImage and showErrorMessage are the view calls the
 * binder reaches through this holder. onAppear connects the shared pinch listener for pinch and
 * click, and onDisappear removes it, so touch handling is live only between those calls.
 */
package capture.app.slideshow;

import android.view.View;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.TouchImageView;
import capture.app.widget.pinch.PinchListener;
import capture.app.widget.pinch.Pinchable;
import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.views.slideshow.BurstPhotoListener;
import capture.lib.views.slideshow.SlideshowItemBinder;
import capture.lib.views.slideshow.SlideshowItemBinderFactory;
import capture.lib.views.slideshow.SlideshowItemView;

import java.util.List;

/**
 * View holder for burst photos.
 */
public class BurstPhotoViewHolder extends BaseViewHolder implements SlideshowItemView.BurstPhoto{

    /**
     * Joined with the file id in bind, so a file with id 42 is described as
     * slideshow_media_burst_photo_42.
     */
    private static final String CONTENT_DESCRIPTION = "slideshow_media_burst_photo_";

    private final TouchImageView imageView;

    private final PinchListener pinchListener;
    private final BurstPhotoListener burstPhotoListener;
    public final SlideshowItemBinder.BurstPhoto binder;

    /**
     * Null until the first bind, so calling getBurstPhotoItems before bind passes null to the
     * binder.
     */
    private FileObject fileObject;


    BurstPhotoViewHolder(View view, SlideshowItemBinderFactory binderFactory, PinchListener pinchListener, BurstPhotoListener burstPhotoListener) {
        super(view);
        imageView = view.findViewById(R.id.touch_image_view);
        this.pinchListener = pinchListener;
        this.binder = binderFactory.createItemBinder(this);
        this.burstPhotoListener = burstPhotoListener;
    }

    /**
     * Always answers for the file from the most recent bind.
     */
    List<FileObject> getBurstPhotoItems() {
        return binder.fetchPhotoFileObjects(fileObject);
    }
    
    public Pinchable getPinchable() {
        return imageView;
    }

    @Override
    public void bind(FileObject fileObject) {
        // Stored before binder.bind runs, so a burst lookup triggered during binding already sees
        // the new file.
        this.fileObject = fileObject;
        binder.bind(fileObject);
        imageView.setContentDescription(CONTENT_DESCRIPTION + fileObject.getId());
    }

    @Override
    public void setImage(Image image) {
        ViewUtil.setImageOrPlaceholder(imageView, image);
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        handleError(errorMessage);
    }

    @Override
    protected void onDisappear() {
        super.onDisappear();
        // Clearing both listeners and turning off clickability stops an off-screen holder from
        // reacting to gestures.
        imageView.setPinchListener(null);
        imageView.setOnClickListener(null);
        imageView.setClickable(false);
    }

    @Override
    protected void onAppear() {
        super.onAppear();
        imageView.setPinchListener(pinchListener);
        imageView.setOnClickListener(pinchListener);
    }

    @Override
    public void selectBurstPhotoItem(int position){
        // The position is forwarded unchanged.
        burstPhotoListener.selectItem(position);
    }

}
