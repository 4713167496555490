/*
 * Base for slideshow pages that play video: subclasses supply a VideoHandler and a progress view,
 * and the inner HolderProgressListener relays the handler's events to the page. Every callback
 * first checks isDead, so events for a recycled holder or for a file other than the bound one are
 * dropped. Errors are shown through BaseViewHolder.handleError and then passed to the wrapped
 * PlaybackListener.
 */
package capture.app.slideshow;

import android.view.View;

import capture.app.widget.video.VideoHandler;

public abstract class BaseVideoViewHolder extends BaseViewHolder {
    BaseVideoViewHolder(View view) {
        super(view);
    }

    abstract VideoHandler getVideoHandler();

    abstract View getProgressView();

    protected class HolderProgressListener implements VideoHandler.ProgressListener {
        VideoHandler.PlaybackListener playbackListener;

        HolderProgressListener(VideoHandler.PlaybackListener playbackListener) {
            this.playbackListener = playbackListener;
        }

        // Dead if the holder was recycled or the video handler now plays a different file
        // than the one bound to this holder.
        boolean isDead() {
            return isRecycled() || (getVideoHandler().getVideoFileId() != getBoundItemId());
        }

        @Override
        public void handleError(Throwable throwable) {
            if (isDead()) {
                return;
            }
            BaseVideoViewHolder.this.handleError(throwable.getMessage());
            this.playbackListener.onError(getVideoHandler());
        }

        @Override
        public void onBufferingStarted() {
            if (isDead()) {
                return;
            }
            // Buffering start and end toggle the same progress view between VISIBLE and GONE.
            getProgressView().setVisibility(View.VISIBLE);
        }

        @Override
        public void onBufferingEnded() {
            if (isDead()) {
                return;
            }
            getProgressView().setVisibility(View.GONE);
        }

        @Override
        public boolean onPrepared() {
            if (!isDead()) {
                return playbackListener.onPrepared(getVideoHandler());
            }
            // A dead holder answers false without consulting the playback listener.
            return false;
        }
    }
}
