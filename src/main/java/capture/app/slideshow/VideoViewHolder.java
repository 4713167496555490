/*
 * Shows one video page of the slideshow, which plays through a player shared across pages and
 * driven by a VideoViewHandler. The binder from the factory supplies the file's URI, duration
 * updates and network state, and playback events go to the given PlaybackListener. When the page
 * appears, it claims the shared player by attaching it to its own PlayerView and preparing the
 * bound file. When it disappears, it pauses, detaches and shows its thumbnail again until the next
 * prepare hides it.
 */
package capture.app.slideshow;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.SimplePinchable;
import capture.app.widget.pinch.PinchListener;
import capture.app.widget.pinch.Pinchable;
import capture.app.widget.video.VideoHandler;
import capture.app.widget.video.VideoViewHandler;
import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.MathUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.slideshow.SlideshowItemBinder;
import capture.lib.views.slideshow.SlideshowItemBinderFactory;
import capture.lib.views.slideshow.SlideshowItemView;

class VideoViewHolder extends BaseVideoViewHolder implements SlideshowItemView.Video {

    /**
     * Prefix of the page's content description; bind appends the file id to it.
     */
    public static final String CONTENT_DESCRIPTION = "slideshow_media_video_";
    /**
     * Bundle keys for the playing flag and position saved in onSaveInstanceState.
     */
    private static final String KEY_IS_PLAYING = "isPlaying";
    private static final String KEY_PROGRESS = "progress";

    private final View loadProgress;
    private final ImageView imageView;
    private final SlideshowItemBinder.Video binder;
    private final PinchListener pinchListener;
    private final VideoHandler videoViewHandler;
    private final SimplePinchable pinchableDelegate;
    private final View view;
    private final PlayerView playerView;
    private final SharedPlayerManager sharedPlayerManager;
    /**
     * Set by bind and read by onAppear; while it is null, appearing attaches the player but
     * prepares nothing.
     */
    private FileObject boundFile;

    public VideoViewHolder(View view, SlideshowItemBinderFactory binderFactory, PinchListener pinchListener, VideoHandler.PlaybackListener playbackListener, SharedPlayerManager sharedPlayerManager) {
        super(view);
        this.view = view;
        this.sharedPlayerManager = sharedPlayerManager;
        playerView = view.findViewById(R.id.video_view);
        imageView = view.findViewById(R.id.video_thumbnail);
        View scaleContainer = view.findViewById(R.id.scale_view);
        loadProgress = view.findViewById(R.id.progress);
        loadProgress.setVisibility(View.GONE);
        this.pinchListener = pinchListener;

        // Hides Media3's built-in controller, because playback is driven through videoViewHandler
        // and the external controls.
        playerView.setUseController(false);

        pinchableDelegate = new SimplePinchable(view, scaleContainer, 1.0F) {
            @Override
            public void setAlpha(float alpha) {
                // Any alpha below 1 pauses playback if the shared player is playing; the alpha is
                // applied to the scale container either way.
                if (alpha < 1.0F && sharedPlayerManager.getPlayer().isPlaying())
                    VideoViewHolder.this.videoViewHandler.pausePlayback(true);
                scaleContainer.setAlpha(alpha);
            }
        };

        // The VideoStore below delegates URI lookup (by file id), duration updates and network
        // checks to this binder.
        binder = binderFactory.createItemBinder(this);
        videoViewHandler = new VideoViewHandler(
                view.getContext(),
                sharedPlayerManager.getPlayer(),
                playbackListener,
                new HolderProgressListener(playbackListener) {
                    @Override
                    public boolean onPrepared() {
                        // When isDead() reports true, the callback returns false without touching
                        // the thumbnail; otherwise the thumbnail is hidden so the video frame
                        // shows.
                        if (isDead()) return false;
                        imageView.setVisibility(View.GONE);
                        return super.onPrepared();
                    }
                },
                new VideoViewHandler.VideoStore() {
                    @Override
                    public AsyncResult fetchVideoUri(FileObject videoMeta) {
                        return binder.fetchUri(videoMeta.getId());
                    }

                    @Override
                    public void updateVideoDurationInMilliseconds(FileObject videoMeta, int milliseconds) {
                        binder.updateVideoDurationInMilliseconds(videoMeta, milliseconds);
                    }

                    @Override
                    public boolean hasNetwork() {
                        return binder.hasNetwork();
                    }
                });
    }

    @Override
    public void bind(FileObject meta) {
        loadProgress.setVisibility(View.GONE);
        boundFile = meta;
        binder.bind(meta);
        float ar = meta.getAspectRatio();
        // A zero aspect ratio falls back to 1, so the unpinched page is square; swipe-down is
        // enabled with a condition that is always true.
        if (MathUtil.equals(ar, 0F)) ar = 1F;
        pinchableDelegate.setUnpinchedAspectRatio(ar);
        pinchableDelegate.enableSwipeDown(() -> true);
        view.setContentDescription(CONTENT_DESCRIPTION + meta.id);
    }

    @Override
    protected void onAppear() {
        super.onAppear();
        pinchableDelegate.setPinchListener(pinchListener);
        view.setOnClickListener(pinchListener);
        // The shared player is stopped and cleared before it is attached to this page's view, and
        // the file is prepared only after the attach.
        sharedPlayerManager.stopAndClear();
        sharedPlayerManager.attachToPlayerView(playerView);
        if (boundFile != null) videoViewHandler.prepare(boundFile);
    }

    @Override
    protected void onDisappear() {
        super.onDisappear();
        pinchableDelegate.setPinchListener(null);
        view.setOnClickListener(null);
        // Listeners are removed and the view is made unclickable, so an off-screen page ignores
        // taps and pinches. The thumbnail is shown again so it covers the view until the next
        // prepare hides it.
        view.setClickable(false);
        videoViewHandler.pausePlayback(false);
        videoViewHandler.detach();
        imageView.setVisibility(View.VISIBLE);
        loadProgress.setVisibility(View.GONE);
    }

    @Override
    public Pinchable getPinchable() {
        return pinchableDelegate;
    }

    @Override
    protected Bundle onSaveInstanceState() {
        // An unprepared video saves nothing and returns null.
        if (!videoViewHandler.isPrepared())
            return null;
        double progress = videoViewHandler.getProgressInSeconds();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_PLAYING, videoViewHandler.isPlaying());
        bundle.putDouble(KEY_PROGRESS, progress);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // A missing playing flag defaults to false. The seek happens first, and playback starts in
        // a post, so the start runs on a later UI turn after the seek.
        boolean wasPlaying = state.getBoolean(KEY_IS_PLAYING, false);
        double progress = state.getDouble(KEY_PROGRESS, -1F);
        videoViewHandler.seekToProgressInSeconds(progress);
        if (wasPlaying) playerView.post(() -> videoViewHandler.startPlayback(false));
    }

    @Override
    VideoHandler getVideoHandler() {
        return videoViewHandler;
    }

    @Override
    View getProgressView() {
        return loadProgress;
    }

    @Override
    public void setImage(Image image) {
        ViewUtil.setImageOrPlaceholder(imageView, image);
    }

    @Override
    public void showErrorMessage(String message) {
        handleError(message);
    }
}
