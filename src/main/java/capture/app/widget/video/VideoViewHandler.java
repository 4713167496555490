/*
 * Plays one file object at a time through a shared ExoPlayer. prepare asks the VideoStore for a
 * URI asynchronously, and the callback builds an HLS or progressive media source, registers
 * PlayerEventListener once and prepares the player. The listener's first STATE_READY marks the
 * handler prepared, applies any pending seek and starts playback if a start was requested
 * meanwhile. Boolean fields shared by the public methods and the listener track preparation, play
 * state, deferred starts and whether onStart was sent; detach clears them. startPlayback before
 * readiness only records the request, so prepare must come first.
 */
package capture.app.widget.video;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;

import java.net.URI;

/**
 * Handles video playback through an {@link ExoPlayer}.
 */
public class VideoViewHandler implements VideoHandler {
    private final Context context;
    private final ExoPlayer player;

    private final VideoStore videoStore;
    private final PlaybackListener playbackListener;
    private final ProgressListener progressListener;
    private boolean isPrepared;
    private boolean isPlaying;
    /**
     * Set by pausePlayback(auto); startPlayback(true) proceeds only while this is true, so
     * automatic resumes follow only automatic pauses.
     */
    private boolean autoResumable;
    /**
     * Pairs each onStart with exactly one onStop or onPlayEnded.
     */
    private boolean listenerStarted;
    private boolean listenerAdded;
    /**
     * A start requested before the player was ready, honoured on the first STATE_READY.
     */
    private boolean startWhenPrepared;
    /**
     * Milliseconds to seek to; -1 means none pending, and values of zero or more wait until the
     * player is prepared or playback starts.
     */
    private int pendingSeekProgressInMilliseconds = -1;
    private FileObject videoFileObject;
    private final PlayerEventListener playerEventListener;

    /**
     * A minimal interface required by VideoViewHandler to fetch videos.
     */
    @FunctionalInterface
    public interface VideoStore {
        AsyncResult<URI> fetchVideoUri(FileObject videoObject);
        /**
         * Called only when the file object's duration is zero and the player reports a positive
         * duration.
         */
        default void updateVideoDurationInMilliseconds(FileObject videoObject, int durationInMilliseconds) { }
        /**
         * Consulted only when a start is requested before preparation; false reports an offline
         * error instead of waiting.
         */
        default boolean hasNetwork() { return true; }
    }

    public VideoViewHandler(final Context context,
                            final ExoPlayer player,
                            final PlaybackListener playbackListener,
                            final ProgressListener progressListener,
                            final VideoStore videoStore) {
        this.context = context;
        this.player = player;
        this.playbackListener = playbackListener;
        this.progressListener = progressListener;
        this.videoStore = videoStore;
        this.playerEventListener = new PlayerEventListener();
    }

    @Override
    public void detach() {
        // The player is neither stopped nor cleared here, and any pending seek survives; a URI
        // callback still in flight finds no current file and returns.
        if (listenerAdded) {
            player.removeListener(playerEventListener);
            listenerAdded = false;
        }
        isPrepared = false;
        isPlaying = false;
        startWhenPrepared = false;
        listenerStarted = false;
        videoFileObject = null;
    }

    @Override
    public void reload() {
        // Fetch the current video again if it never got prepared.
        if (!isPrepared && videoFileObject != null) {
            // Resetting gives the reloaded video a fresh decoder-error retry.
            playerEventListener.resetRetryCount();
            fetchVideoFileObject(videoFileObject);
        }
    }

    private void fetchVideoFileObject(final FileObject fileObject) {
        // Stored before fetching so the callback can check whether this file is still current.
        this.videoFileObject = fileObject;
        videoStore.fetchVideoUri(fileObject)
                .setCallback((uri, error) -> {
                    // Runs before the staleness check, so buffering ends even for discarded
                    // results.
                    progressListener.onBufferingEnded();
                    // Example: prepare(A) then prepare(B) before A's URI arrives; A's callback
                    // sees B's id and returns without touching the player.
                    if (videoFileObject == null || fileObject.id != videoFileObject.id) {
                        // Stale result for a video that is no longer current
                        return;
                    }

                    if (error != null) {
                        progressListener.handleError(new Throwable(CaptureStrings.getString("Slideshow_CorruptFileMessage")));
                        Logger.exception(error, "Failed to look up media uri");
                    } else if (uri == null) {
                        progressListener.handleError(new Throwable(CaptureStrings.getString("Slideshow_CorruptFileMessage")));
                    } else {
                        // Converts the java.net.URI to an Android Uri through its string form.
                        prepareVideo(Uri.parse(uri.toString()));
                    }
                });
    }

    @Override
    public void prepare(final FileObject content) {
        // Null and the already-current file are ignored, so the same file is not fetched again;
        // reload is the way to refetch one that never prepared.
        if (content != null && (videoFileObject == null || videoFileObject.id != content.id)) {
            isPrepared = false;
            playerEventListener.resetRetryCount();
            fetchVideoFileObject(content);
        }
    }

    private void prepareVideo(Uri videoUri) {
        // Stopping and clearing first keeps the previous media from playing under the new source.
        player.stop();
        player.clearMediaItems();

        // Build the media source based on the video type
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
        MediaItem mediaItem = MediaItem.fromUri(videoUri);
        MediaSource mediaSource;

        // Media3 infers HLS from the URI, for example a path ending in .m3u8; every other type is
        // played as progressive media.
        int type = Util.inferContentType(videoUri);
        
        if (type == C.CONTENT_TYPE_HLS) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
        }

        player.setMediaSource(mediaSource);

        // Add listener for playback callbacks
        if (!listenerAdded) {
            player.addListener(playerEventListener);
            listenerAdded = true;
        }

        // Preparation is asynchronous; readiness arrives through onPlaybackStateChanged.
        player.prepare();
    }

    @Override
    public void startPlayback(final boolean auto) {
        if (!isPlaying) {
            // A user start always passes; an automatic one passes only after an automatic pause.
            if (!auto || autoResumable) {
                if (isPrepared) {
                    progressListener.onBufferingEnded();

                    isPlaying = true;
                    autoResumable = false;
                    // The pending seek is applied before play so playback begins at the requested
                    // position.
                    maybeUpdateToPendingSeekPosition();
                    player.play();
                    maybeNotifyStarted();
                } else {
                    if (videoStore.hasNetwork()) {
                        progressListener.onBufferingStarted();
                        startWhenPrepared = true;
                    } else {
                        // Stop before we even start. Unable to load.
                        progressListener.onBufferingEnded();
                        progressListener.handleError(new Throwable(CaptureStrings.getString("Error_Play_Remote_Offline")));
                    }
                }
            }
        }
    }

    @Override
    public void pausePlayback(final boolean auto) {
        if (!isPlaying) {
            // A start still waiting for the video is cancelled; after an automatic pause a later
            // startPlayback(true) asks for it again.
            if (startWhenPrepared) autoResumable = auto;
            startWhenPrepared = false;
            return;
        }
        // Example: pausePlayback(true) then startPlayback(true) resumes, while
        // pausePlayback(false) then startPlayback(true) does nothing.
        autoResumable = auto;
        isPlaying = false;
        player.pause();
        maybeNotifyStopped();
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public void seekToProgressInSeconds(final double progressInSeconds) {
        // Before preparation the position is only stored, to be applied on STATE_READY or
        // startPlayback.
        pendingSeekProgressInMilliseconds = (int)TimeUtil.timeInMillis(progressInSeconds);
        if (isPrepared) {
            maybeUpdateToPendingSeekPosition();
            pendingSeekProgressInMilliseconds = -1;
        }
    }

    private void maybeUpdateToPendingSeekPosition() {
        if (this.pendingSeekProgressInMilliseconds >= 0) {
            player.seekTo(this.pendingSeekProgressInMilliseconds);
            this.pendingSeekProgressInMilliseconds = -1;
        }
    }

    private void maybeNotifyStarted() {
        // Only the first start after a stop or end notifies the listener.
        if (!listenerStarted) {
            listenerStarted = true;
            playbackListener.onStart(this);
            setThumbImageGone();
        }
    }

    private void maybeNotifyStopped() {
        if (listenerStarted) {
            listenerStarted = false;
            playbackListener.onStop(this);
        }
    }
    private void maybeNotifyPlayEnded() {
        if (listenerStarted) {
            listenerStarted = false;
            playbackListener.onPlayEnded(this);
        }
    }

    @Override
    public long getVideoFileId() {
        return videoFileObject != null ? videoFileObject.id : -1;
    }

    @Override
    public double getProgressInSeconds() {
        // The player's position in milliseconds, converted to seconds.
        return TimeUtil.timeInSeconds(player.getCurrentPosition());
    }

    @Override
    public void showThumbnail() {
        // Seek to the pending or current position so the frame is shown
        if (pendingSeekProgressInMilliseconds < 0) {
            // With no seek pending, the current position is used, truncated to int.
            pendingSeekProgressInMilliseconds = (int)player.getCurrentPosition();
        }
        // Routing through the seek applies it immediately when prepared and defers it otherwise.
        seekToProgressInSeconds(TimeUtil.timeInSeconds(pendingSeekProgressInMilliseconds));
    }

    @Override
    public double getDurationInSeconds() {
        return TimeUtil.timeInSeconds(player.getDuration());
    }

    private void setThumbImageGone() {
    }
    private class PlayerEventListener implements Player.Listener {
        /**
         * At most one decoder-error retry per prepare or reload.
         */
        private static final int MAX_ERROR_RETRIES = 1;
        private int errorRetryCount = 0;

        void resetRetryCount() {
            errorRetryCount = 0;
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState) {
                case androidx.media3.common.Player.STATE_READY:
                    progressListener.onBufferingEnded();
                    // Setup runs only on the first READY after a prepare; READY after later
                    // rebuffering just ends the buffering indicator.
                    if (!isPrepared && videoFileObject != null) {
                        // A zero duration on the file object is filled in from the player once it
                        // reports one.
                        if (videoFileObject.duration == 0) {
                            long duration = player.getDuration();
                            if (duration > 0L) {
                                videoStore.updateVideoDurationInMilliseconds(videoFileObject, (int)duration);
                            }
                        }

                        isPrepared = true;
                        maybeUpdateToPendingSeekPosition();
                        // The request is cleared before onPrepared runs, so it is honoured at most
                        // once.
                        boolean shouldStart = startWhenPrepared;
                        startWhenPrepared = false;

                        // onPrepared is called on every preparation, even with no start pending;
                        // playback begins only if it returns true and a start was requested.
                        if (progressListener.onPrepared() && shouldStart) {
                            isPlaying = true;
                            player.play();
                            maybeNotifyStarted();
                        }
                    }
                    break;
                case androidx.media3.common.Player.STATE_BUFFERING:
                    progressListener.onBufferingStarted();
                    break;
                case androidx.media3.common.Player.STATE_ENDED:
                    // Rewinding to zero while prepared seeks at once, so the next start replays
                    // from the beginning.
                    player.pause();
                    seekToProgressInSeconds(0);
                    isPlaying = false;
                    // Ending sends onPlayEnded rather than onStop.
                    maybeNotifyPlayEnded();
                    break;
                case androidx.media3.common.Player.STATE_IDLE:
                    break;
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Logger.exception(error, "Video playback error: errorCode=" + error.errorCode
                    + ", message=" + error.getMessage()
                    + ", fileId=" + (videoFileObject != null ? videoFileObject.id : "null"));

            // Stop the player to release resources
            player.stop();

            // Try to recover from decoder/codec errors (4001-4003)
            int errorCode = error.errorCode;
            boolean isDecoderError = errorCode >= PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                    && errorCode <= PlaybackException.ERROR_CODE_DECODING_FAILED;
            // Example: the first decoder error finds the count at 0 and retries, raising it to 1;
            // a second reaches the failure path below.
            if (isDecoderError && errorRetryCount < MAX_ERROR_RETRIES
                    && videoFileObject != null) {
                errorRetryCount++;
                Logger.info("Retrying video playback after decoder error (attempt " + errorRetryCount + ")");
                isPrepared = false;
                // The retry asks for playback once ready, even if the video was not playing when
                // it failed.
                startWhenPrepared = true;
                progressListener.onBufferingStarted();
                player.clearMediaItems();
                // Re-fetch and re-prepare the video from scratch
                fetchVideoFileObject(videoFileObject);
                return;
            }

            // Unrecoverable: state is reset, listeners hear a stop and the end of buffering, then
            // the error.
            isPlaying = false;
            isPrepared = false;
            maybeNotifyStopped();
            progressListener.onBufferingEnded();
            progressListener.handleError(new Throwable("Error during playback: " + error.getMessage()));
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
        }
    }
}
