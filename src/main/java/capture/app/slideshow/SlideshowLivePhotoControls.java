/*
 * Shows a play button for the live photo in view and drives that photo's VideoHandler, using
 * VideoHandler.none when no live photo is active. setActiveLivePhoto pauses the previous handler
 * before switching. Pressing play zooms the view holder out and then starts playback. Button
 * visibility follows enabled, prepared and not hidden by user, applied in one posted update.
 * Playback callbacks change state only when they come from the current handler, so late events
 * from an earlier photo are ignored.
 */
package capture.app.slideshow;

import android.view.View;

import capture.app.util.ViewUtil;
import capture.app.widget.video.VideoHandler;
import capture.lib.logger.Logger;

class SlideshowLivePhotoControls implements VideoHandler.PlaybackListener {
    private final View playButton;

    private boolean areControlsEnabled;
    /**
     * The none handler stands in for "no video", so calls on currentVideoHandler need no null
     * check.
     */
    private VideoHandler currentVideoHandler = VideoHandler.none;
    private boolean isPlaybackPossible;
    private LivePhotoViewHolder currentViewHolder;
    private boolean updatingVisibility;
    private boolean controlsHiddenByUser;

    SlideshowLivePhotoControls(final View playButton) {
        this.playButton = playButton;
        playButton.setOnClickListener(view -> {
            if (view == playButton) {
                zoomOutThenPlayVideo();
            }
        });
    }

    /**
     * Besides the button, this also shows or hides the current holder's player view.
     */
    public void setControlsEnabled(final boolean controlsVisible) {
        this.areControlsEnabled = controlsVisible;
        updateVisibility();
        if (currentViewHolder != null) {
            currentViewHolder.setPlayerViewVisibility(controlsVisible);
        }
    }

    public void toggleHiddenByUser() {
        controlsHiddenByUser = !controlsHiddenByUser;
        updateVisibility();
    }

    /**
     * While an update is pending, later calls return at once; the posted runnable reads the latest
     * flags when it runs.
     */
    private void updateVisibility() {
        if (updatingVisibility) {
            return;
        }

        updatingVisibility = true;
        playButton.post(() -> {
            final boolean visible = areControlsEnabled && isPlaybackPossible && !controlsHiddenByUser;
            if ((playButton.getVisibility() == View.VISIBLE) != visible) {
                ViewUtil.setVisible(playButton, visible);
            }
            updatingVisibility = false;
        });
    }

    private void zoomOutThenPlayVideo() {
        if (currentViewHolder == null) {
            Logger.warning("Play pressed with currentViewHolder == null");
            return;
        }

        // Playback starts only once the zoom-out callback runs, and the button stays disabled
        // until onStop or onPlayEnded comes from the same handler.
        currentViewHolder.zoomOut(value -> {
            currentVideoHandler.startPlayback(false);
            playButton.setEnabled(false);
        });
    }

    void enablePlayback() {
        setControlsEnabled(true);
        currentVideoHandler.startPlayback(true);
    }

    void disablePlayback() {
        setControlsEnabled(false);
        currentVideoHandler.pausePlayback(true);
    }

    /**
     * The handler is switched before currentViewHolder changes, so the old handler is paused
     * first.
     */
    void setActiveLivePhoto(final LivePhotoViewHolder viewHolder) {
        if (viewHolder == null) {
            setActiveVideoHandler(VideoHandler.none);
        } else {
            setActiveVideoHandler(viewHolder.getVideoHandler());
        }
        currentViewHolder = viewHolder;
    }

    private void setActiveVideoHandler(final VideoHandler handler) {
        currentVideoHandler.pausePlayback(false);
        currentVideoHandler = handler;
        if (handler == VideoHandler.none) {
            onPlaybackPossibleChanged(false);
        } else {
            playButton.setSelected(false);
            // A handler that is not prepared yet keeps the button hidden until its onPrepared
            // arrives.
            onPlaybackPossibleChanged(currentVideoHandler.isPrepared());
            currentVideoHandler.showThumbnail();
        }
    }

    private void onPlaybackPossibleChanged(final boolean possible) {
        isPlaybackPossible = possible;
        updateVisibility();
    }

    @Override
    public void onStart(final VideoHandler handler) {
        if (handler == currentVideoHandler) {
            playButton.setEnabled(false);
        }
    }

    @Override
    public void onStop(final VideoHandler handler) {
        if (handler == currentVideoHandler) {
            playButton.setEnabled(true);
        }
    }

    @Override
    public void onPlayEnded(final VideoHandler handler) {
        onStop(handler);
    }

    /**
     * Returns true only when the callback comes from the current handler.
     */
    @Override
    public boolean onPrepared(final VideoHandler handler) {
        if (handler == currentVideoHandler) {
            onPlaybackPossibleChanged(true);
            return true;
        }
        return false;
    }

    @Override
    public void onError(final VideoHandler handler) {
        if (handler == currentVideoHandler) {
            onPlaybackPossibleChanged(false);
        }
    }
}
