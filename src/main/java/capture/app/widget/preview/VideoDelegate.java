/*
 * Owns an ExoPlayer shown in a PlayerView and wraps it in a VideoViewHandler whose listeners
 * switch the still image, the progress indicator and the player view. Playback follows one path:
 * requestVideoPlayback asks fetchUri for an async URI, prepare loads it into the player, and when
 * the handler reports prepared, maybeStartPlayback swaps the image for video. Two flags shape that
 * path. isInTransition holds playback back between transitionStarted and transitionEnded.
 * playVideoRequested records that video was asked for, and only then do resume and end-of-video
 * restarts happen. release frees the player.
 */
package capture.app.widget.preview;

import android.net.Uri;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import capture.app.widget.video.VideoHandler;
import capture.app.widget.video.VideoViewHandler;
import capture.lib.logger.Logger;
import capture.lib.util.async.AsyncResult;

import java.net.URI;
import java.util.function.Supplier;

public class VideoDelegate {

    private final ExoPlayer player;
    private final VideoViewHandler videoHandler;
    private PlayerView playerView;
    private final View loadProgress;
    private final View imageView;

    private final Supplier<AsyncResult> fetchUri;

    /**
     * Set by transitionStarted and cleared by transitionEnded; while true, nothing starts or
     * restarts playback.
     */
    private boolean isInTransition;
    // Indicates that video playback should resume e.g. when returning to this app after it's paused.
    private boolean playVideoRequested;

    public VideoDelegate(PlayerView playerView, View loadProgress, View imageView, Supplier<AsyncResult> fetchUri) {
        this.playerView = playerView;
        this.loadProgress = loadProgress;
        this.imageView = imageView;

        // PREFER picks extension renderers over built-in ones when both can play a format, and
        // decoder fallback lets the player try another decoder when the first one fails to
        // initialise.
        int extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(playerView.getContext())
                .setExtensionRendererMode(extensionRendererMode)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(playerView.getContext(), renderersFactory).build();
        this.fetchUri = fetchUri;

        playerView.setPlayer(player);
        // No on-screen controls; playback is driven only from code.
        playerView.setUseController(false);
        videoHandler = new VideoViewHandler(
                playerView.getContext(),
                player,
                new ViewPlaybackListener(),
                new ViewProgressListener(),
                // The object is ignored; the URI always comes from fetchUri
                object -> fetchUri.get());

    }
    
    public void prepare(Uri uri) {
        // The player view is shown now, but the image stays visible until maybeStartPlayback hides
        // it.
        playerView.setVisibility(View.VISIBLE);
        // Prepare the player
        MediaItem mediaItem = MediaItem.fromUri(uri);
        player.setMediaItem(mediaItem);
        player.prepare();
        playerView.requestFocus();
    }

    public void requestVideoPlayback() {
        // Set before the fetch, so it stays true even if the lookup fails.
        playVideoRequested = true;

        // The callback runs when the fetch completes. An error is logged, and a null URI with no
        // error is ignored, so in both cases the still image stays on screen.
        fetchUri.get().setCallback((result, error) -> {
            // The result is expected to be a java.net.URI; its string form is parsed into an
            // android Uri for MediaItem.
            URI uri = (URI) result;

            if (error != null) {
                Logger.exception(error, "Failed to look up media uri");
            } else if (uri != null) {
                prepare(Uri.parse(uri.toString()));
            }

        });
    }

    private void maybeStartPlayback() {
        // Whichever of onPrepared or transitionEnded happens last starts playback. For example, if
        // the player is prepared during the fade, onPrepared does nothing and transitionEnded
        // starts it.
        if (videoHandler.isPrepared() && !isInTransition) {
            playerView.setVisibility(View.VISIBLE);
            loadProgress.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            videoHandler.startPlayback(false);
        }
    }

    void release(){
        if (player != null) {
            player.release();
        }
    }

    public void transitionStarted() {
        isInTransition = true;
    }

    public void transitionEnded() {
        isInTransition = false;
        // Focus only makes sense once the player has media.
        if (videoHandler.isPrepared()) {
            playerView.requestFocus();
        }
        maybeStartPlayback();
    }

    public void pauseOrStop() {
        // Pauses only when video is actually playing.
        if (videoHandler.isPlaying()) {
            videoHandler.pausePlayback(true);
        }
    }

    public void resumeIfPlaying() {
        // playVideoRequested stays true after a pause, so returning to the app restarts video that
        // was requested before.
        if (playVideoRequested && videoHandler.isPrepared()) {
            maybeStartPlayback();
        }
    }

    private class ViewPlaybackListener implements VideoHandler.PlaybackListener {
        @Override
        public void onPlayEnded(VideoHandler handler) {
            // Rewinds to 0 and starts again while playback is still requested and no transition
            // runs, which makes the video loop.
            videoHandler.seekToProgressInSeconds(0);
            if (playVideoRequested && !isInTransition) {
                videoHandler.startPlayback(false);
            }
        }

        @Override
        public void onStart(VideoHandler handler) {
        }

        @Override
        public void onStop(VideoHandler handler) {
        }

        @Override
        public boolean onPrepared(VideoHandler handler) {
            maybeStartPlayback();
            // Returns false during a transition, when maybeStartPlayback has held playback back.
            return !isInTransition;
        }

        @Override
        public void onError(VideoHandler handler) {
            Logger.warning("Error playing video");
        }
    }

    private class ViewProgressListener implements VideoHandler.ProgressListener {

        @Override
        public void handleError(Throwable throwable) {
            Logger.warning("Progress error in Free Up Space item preview: " + throwable.getMessage());
        }

        @Override
        public void onBufferingStarted() {
            // The progress indicator is shown only while the player buffers.
            loadProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBufferingEnded() {
            loadProgress.setVisibility(View.GONE);
        }

        @Override
        public boolean onPrepared() {
            // The same rule as onPrepared above: true only when no transition is running.
            return !isInTransition;
        }

    }
}
