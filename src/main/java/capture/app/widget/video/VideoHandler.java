/*
 * Defines the contract for a video player controller and its callbacks. Callers hand it a file
 * object to prepare, then start, pause and seek it, passing an auto flag that tells automatic
 * requests from user ones, and read progress and duration in seconds. PlaybackListener receives
 * the handler itself on each event, while ProgressListener gets buffering and error notices. The
 * shared none constant answers every query with a neutral value and ignores every command.
 */
package capture.app.widget.video;

import capture.lib.objectstore.objects.FileObject;

public interface VideoHandler {
    boolean isPrepared();
    boolean isPlaying();
    void prepare(FileObject videoObject);
    void reload();
    void startPlayback(boolean auto);
    void pausePlayback(boolean auto);
    void seekToProgressInSeconds(double progressInSeconds);
    long getVideoFileId();
    double getProgressInSeconds();
    double getDurationInSeconds();
    void showThumbnail();
    void detach();

    /**
     * Only onPrepared must be implemented; the other callbacks default to doing nothing, and each
     * receives the handler that raised it.
     */
    interface PlaybackListener {
        default void onStart(VideoHandler videoHandler) {}
        default void onStop(VideoHandler videoHandler) {}
        default void onError(VideoHandler videoHandler) {}
        default void onPlayEnded(VideoHandler videoHandler) {}

        // Return true if playback should start automatically
        boolean onPrepared(VideoHandler videoHandler);
    }

    /**
     * Unlike PlaybackListener these callbacks carry no handler, so one listener serves a single
     * handler.
     */
    interface ProgressListener {
        default void onBufferingStarted() {}
        default void onBufferingEnded() {}
        default void handleError(Throwable t) {}

        // Return true if playback should start automatically
        boolean onPrepared();
    }

    // A VideoHandler that does nothing.
    VideoHandler none = new VideoHandler() {
        @Override
        public boolean isPrepared() {
            return false;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public void prepare(final FileObject videoObject) {

        }

        @Override
        public void reload() {

        }

        @Override
        public void startPlayback(final boolean auto) {

        }

        @Override
        public void pausePlayback(final boolean auto) {

        }

        @Override
        public void seekToProgressInSeconds(final double progressInSeconds) {

        }

        @Override
        public long getVideoFileId() {
            // -1 is the same file id VideoViewHandler reports when it holds no file.
            return -1;
        }

        @Override
        public double getProgressInSeconds() {
            // No video is loaded, so progress and duration are both reported as zero seconds.
            return 0;
        }

        @Override
        public double getDurationInSeconds() {
            return 0;
        }

        @Override
        public void showThumbnail() {

        }

        @Override
        public void detach() {

        }
    };
}
