/*
 * Shows a live photo as a still image with a short video that plays through a player shared with
 * other holders. The constructor builds a VideoViewHandler over the shared player. It wraps the
 * caller's playback listener so the still image hides when playback starts and returns on stop or
 * end, and it fetches video URIs through the item binder. bind records the file. onAppear stops
 * and clears the shared player, attaches it to this holder's PlayerView and prepares the bound
 * file, while onDisappear detaches the handler. The video is prepared only if bind ran before
 * onAppear.
 */
package capture.app.slideshow;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.media3.ui.PlayerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.TouchImageView;
import capture.app.widget.pinch.PinchListener;
import capture.app.widget.pinch.Pinchable;
import capture.app.widget.video.VideoHandler;
import capture.app.widget.video.VideoViewHandler;
import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.OnResultListener;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.slideshow.SlideshowItemBinder;
import capture.lib.views.slideshow.SlideshowItemBinderFactory;
import capture.lib.views.slideshow.SlideshowItemView;

public class LivePhotoViewHolder extends BaseVideoViewHolder implements SlideshowItemView.LivePhoto {
    private static final String CONTENT_DESCRIPTION = "slideshow_media_live_photo_";

    private final TouchImageView imageView;
    private final PlayerView playerView;
    private final View loadProgress;
    private final PinchListener pinchListener;
    private final VideoHandler videoViewHandler;

    @NonNull
    private final SlideshowItemBinder.LivePhoto binder;
    private final SharedPlayerManager sharedPlayerManager;

    /**
     * Null until bind, in which case onAppear skips preparing a video.
     */
    private FileObject boundFile;

    LivePhotoViewHolder(@NonNull View parent,
                        @NonNull SlideshowItemBinderFactory binderFactory,
                        @NonNull final PinchListener pinchListener,
                        @NonNull final VideoHandler.PlaybackListener playbackListener,
                        @NonNull SharedPlayerManager sharedPlayerManager) {
        super(parent);

        this.sharedPlayerManager = sharedPlayerManager;
        this.imageView = parent.findViewById(R.id.touch_image_view);
        this.playerView = parent.findViewById(R.id.video_view);
        this.loadProgress = parent.findViewById(R.id.progress);
        this.pinchListener = pinchListener;
        // Hides the media3 on-screen playback controls, so playback is driven only through the
        // handler.
        playerView.setUseController(false);
        binder = binderFactory.createItemBinder(this);

        // The shared player is read once here, so this handler keeps using that same player
        // instance for its lifetime.
        videoViewHandler = new VideoViewHandler(parent.getContext(), sharedPlayerManager.getPlayer(), new VideoHandler.PlaybackListener() {
            @Override
            public void onStop(VideoHandler handler) {
                // The still image covers the player again whenever playback stops.
                imageView.setVisibility(View.VISIBLE);
                playbackListener.onStop(handler);
            }

            @Override
            public void onStart(VideoHandler handler) {
                // Hiding the still image lets the PlayerView underneath show the video.
                imageView.setVisibility(View.GONE);
                playbackListener.onStart(handler);
            }

            @Override
            public void onPlayEnded(VideoHandler handler) {
                // A finished clip is handled as a stop, so the image returns and the caller gets
                // onStop rather than a separate end event.
                onStop(handler);
            }

            @Override
            public boolean onPrepared(VideoHandler handler) {
                // The caller's answer is passed back unchanged.
                return playbackListener.onPrepared(handler);
            }

            @Override
            public void onError(VideoHandler handler) {
                playbackListener.onError(handler);
            }
        }, new HolderProgressListener(playbackListener), new VideoViewHandler.VideoStore() {
            @Override
            public AsyncResult fetchVideoUri(FileObject file) {
                // This holder always passes false as the second argument.
                return binder.fetchVideoUri(file, false);
            }

            @Override
            public boolean hasNetwork() {
                return binder.hasNetwork();
            }

            @Override
            public void updateVideoDurationInMilliseconds(FileObject file, int durationInMilliseconds) {
                // noop
            }
        });
    }

    @Override
    public void bind(FileObject fileObject) {
        // A progress indicator left over from an earlier file is hidden on rebind.
        loadProgress.setVisibility(View.GONE);
        this.boundFile = fileObject;
        binder.bind(fileObject);
        imageView.setContentDescription(CONTENT_DESCRIPTION + fileObject.getId());
    }

    /**
     * Animates the image back to its minimum scale and reports through the given listener.
     */
    public void zoomOut(OnResultListener listener) {
        imageView.zoomToMinScale(listener);
    }

    public Pinchable getPinchable() {
        return imageView;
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
        imageView.setPinchListener(null);
        imageView.setOnClickListener(null);
        imageView.setClickable(false);
        // Detaching on disappear releases this holder's hold on the shared player so the next
        // visible holder can attach it.
        videoViewHandler.detach();
        loadProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onAppear() {
        super.onAppear();
        imageView.setPinchListener(pinchListener);
        imageView.setOnClickListener(pinchListener);
        // Stopping and clearing first ends whatever another holder was playing before the player
        // moves to this view.
        sharedPlayerManager.stopAndClear();
        sharedPlayerManager.attachToPlayerView(playerView);
        if(boundFile != null) {
            videoViewHandler.prepare(boundFile);
        }
    }

    @Override
    public VideoHandler getVideoHandler() {
        return videoViewHandler;
    }

    @Override
    View getProgressView() {
        return loadProgress;
    }

    public void setPlayerViewVisibility(boolean isVisible) {
        // Uses alpha instead of visibility, so the view keeps its layout: true gives alpha 1,
        // false gives alpha 0.
        playerView.setAlpha(isVisible ? 1 : 0);
    }
}
