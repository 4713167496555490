/*
 * Drives a slideshow's video play button, seekbar and time labels for whichever VideoHandler is
 * active, and hands these controls over to a ChromecastManager when one is connected to a TV.
 * Playback events arrive through the PlaybackListener callbacks and, while casting, through the
 * cast delegate set in the constructor. Both paths feed the same progress, duration and visibility
 * setters. Visibility is computed from shared flags (controls enabled, playback possible, hidden
 * by user, played once) and applied on the UI thread by a post from the play button. While a local
 * video plays, a timer hides the controls after HIDE_CONTROLS_DELAY by toggling both these
 * controls and the slideshow's own.
 */
package capture.app.slideshow;

import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import capture.app.chromecast.ChromecastManager;
import capture.app.util.UiUpdater;
import capture.app.util.ViewUtil;
import capture.app.widget.video.VideoHandler;
import capture.lib.util.MathUtil;
import capture.lib.util.MiscUtil;
import capture.lib.util.TimeUtil;
import capture.lib.views.slideshow.SlideshowControls;

class SlideshowVideoControls implements VideoHandler.PlaybackListener {
    /**
     * Passed to Handler.postDelayed, so it is in milliseconds: the controls hide 2000 ms after the
     * timer is armed.
     */
    static final long HIDE_CONTROLS_DELAY = 2000;

    SlideshowControls slideshowControls;

    /**
     * Starts as the VideoHandler.none sentinel rather than null, so methods are called on it
     * without null checks; the visibility formula treats none as having no video.
     */
    private VideoHandler currentVideoHandler = VideoHandler.none;
    private final View playButton;
    private final TextView progressLabel;
    private final TextView durationLabel;
    private final SeekBar seekbar;
    private final UiUpdater progressPoller;
    /**
     * Whether the video was playing when the user began dragging the seekbar; it is read when the
     * drag ends to decide whether to resume.
     */
    private boolean wasPlaying;

    private double duration;

    private boolean areControlsEnabled;
    private boolean controlsHiddenByUser;
    private boolean playedOnce;
    /**
     * True while a visibility post is pending. Further updateVisibility calls return early until
     * that post runs, but the post reads the fields when it runs, so it still reflects changes
     * made in the meantime.
     */
    private boolean updatingVisibility;

    /**
     * Non-null only while a hide timer is armed; removeHideControlsHandler cancels the timer and
     * sets this back to null.
     */
    private Handler hideControlsHandler;
    private Runnable hideControlsRunnable;
    /**
     * Stays null when Google Play services are unavailable, which makes isConnectedToTV false and
     * the cast branches unreachable.
     */
    private ChromecastManager chromecastManager;

    SlideshowVideoControls(SlideshowControls slideshowControls, View playButton,
                           TextView progressLabel, TextView durationLabel, SeekBar seekbar) {
        this.slideshowControls = slideshowControls;
        this.playButton = playButton;
        this.progressLabel = progressLabel;
        this.durationLabel = durationLabel;
        this.seekbar = seekbar;

        // Calls updateProgress repeatedly between startUpdates in onStart and stopUpdates in
        // onStop or onPlayEnded, so the seekbar and labels move during local playback.
        progressPoller = new UiUpdater(this::updateProgress, 16);
        hideControlsHandler = null;
        // Run by the hide timer: it toggles the slideshow's hidden state and this object's
        // together so both stay in step. updateVisibility cancels the timer while
        // controlsHiddenByUser is true, so the toggle normally goes from shown to hidden.
        hideControlsRunnable = () -> {
            slideshowControls.toggleHiddenByUser();
            toggleHiddenByUser();
        };

        playButton.setOnClickListener(view -> {
            if (view == playButton) {
                // While casting, the button controls only the TV's playback. The local handler is
                // left alone, and updateVisibility arms no hide timer, so the controls stay on
                // screen.
                if (isConnectedToTV()) {
                    if (chromecastManager.isPlayingVideo()) {
                        chromecastManager.pauseVideo();
                        playButton.setSelected(false);
                    } else {
                        chromecastManager.playVideo();
                        playButton.setSelected(true);
                    }
                    controlsHiddenByUser = false;
                    playedOnce = true;
                    updateVisibility();
                    return;
                }
                // Pausing cancels auto-hide so the controls stay up. Starting un-hides both sets
                // of controls and marks the video as played so the seekbar may appear. It then
                // arms a fresh hide timer.
                if (currentVideoHandler.isPlaying()) {
                    currentVideoHandler.pausePlayback(false);
                    playButton.setSelected(false);
                    removeHideControlsHandler();
                } else {
                    currentVideoHandler.startPlayback(false);
                    playButton.setSelected(true);
                    playedOnce = true;
                    controlsHiddenByUser = false;
                    slideshowControls.setControlsHiddenByUser(false);
                    updateVisibility();
                    createHideControlsHandler();
                }
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No pause or resume happens around a drag while casting; the cast seeks directly
                // from onProgressChanged.
                if (isConnectedToTV()) return;
                // Read before the pause so it records the state that the drag interrupted.
                boolean wasPlaying = currentVideoHandler.isPlaying();
                currentVideoHandler.pausePlayback(true);
                SlideshowVideoControls.this.wasPlaying = wasPlaying;
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic setProgress calls from setProgressInSeconds, so only user
                // drags cause seeks. Seekbar progress is converted back to seconds with
                // TimeUtil.timeInSeconds, mirroring the timeInMillis conversion used when it is
                // set.
                if (!fromUser) return;
                if (isConnectedToTV()){
                    chromecastManager.seekTo(TimeUtil.timeInSeconds(progress));
                    return;
                }
                currentVideoHandler.seekToProgressInSeconds(TimeUtil.timeInSeconds(progress));
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!isConnectedToTV() && wasPlaying) currentVideoHandler.startPlayback(true);
            }
        });

        // The cast delegate is installed only when Play services exist. Each callback returns
        // early unless a TV is connected, so cast events never touch the local UI otherwise.
        if (ChromecastManager.isGooglePlayServiceAvailable(playButton.getContext())) {
            chromecastManager = ChromecastManager.getSharedInstance();
            chromecastManager.setVideoPlayDelegate(new ChromecastManager.ChromecastVideoPlayDelegate() {
                @Override
                public void updatePlayInterval(double timeInSeconds) {
                    if (!chromecastManager.isConnectedToTV()) return;
                    setProgressInSeconds(timeInSeconds);
                }

                @Override
                public void videoPlayFinished() {
                    if (!chromecastManager.isConnectedToTV()) return;
                    setProgressInSeconds(0D);
                    playButton.setSelected(false);
                }

                @Override
                public void videoPlayStarted() {
                    if (!chromecastManager.isConnectedToTV()) return;
                    // Resets the UI for the cast: progress goes to 0, the duration comes from the
                    // cast, and the controls are un-hidden and enabled. enablePlayback returns
                    // before starting the local handler because a TV is connected. Auto-hide is
                    // then cancelled and the local video paused, so only the TV plays.
                    setProgressInSeconds(0D);
                    setDurationInSeconds(chromecastManager.getVideoDurationInSecond());
                    controlsHiddenByUser = false;
                    slideshowControls.setControlsHiddenByUser(false);
                    playedOnce = true;
                    enablePlayback();
                    removeHideControlsHandler();
                    currentVideoHandler.pausePlayback(true);
                    playButton.setSelected(true);
                    // Shows all four views directly, bypassing the visibility formula in
                    // updateVisibility.
                    showControlsWhileCast();
                }
            });
        }
    }

    private boolean isConnectedToTV() {
        return chromecastManager != null && chromecastManager.isConnectedToTV();
    }

    private void createHideControlsHandler(){
        // Cancels any armed timer first, so at most one hide runnable is pending, even when the
        // play button and updateVisibility both arm it.
        removeHideControlsHandler();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the UI thread.
        hideControlsHandler = new Handler();
        hideControlsHandler.postDelayed(hideControlsRunnable, HIDE_CONTROLS_DELAY);
    }

    private void removeHideControlsHandler(){
        if(hideControlsHandler != null){
            hideControlsHandler.removeCallbacks(hideControlsRunnable);
            hideControlsHandler = null;
        }
    }

    public void setControlsEnabled(boolean enabled) {
        areControlsEnabled = enabled;
        updateVisibility();
    }

    public void toggleHiddenByUser() {
        controlsHiddenByUser = !controlsHiddenByUser;
        updateVisibility();
    }

    private void showControlsWhileCast(){
        playButton.post(()->{
            ViewUtil.setVisible(playButton, true);
            ViewUtil.setVisible(progressLabel, true);
            ViewUtil.setVisible(durationLabel, true);
            ViewUtil.setVisible(seekbar, true);
        });
    }

    public void updateVisibilityOnDisconnectCast(){
        playButton.setSelected(false);
        playedOnce = true;
        updateVisibility();
    }

    /**
     * Re-arms or cancels the hide timer for local playback, then posts the view update through the
     * play button. Example: with controls enabled, a prepared handler, nothing hidden and nothing
     * played yet, the play button becomes visible while the seekbar and labels stay hidden.
     */
    private void updateVisibility() {
        if (updatingVisibility) return;
        updatingVisibility = true;
        if(!isConnectedToTV()){
            if(controlsHiddenByUser) removeHideControlsHandler();
            else if(currentVideoHandler.isPlaying()) createHideControlsHandler();
        }
        playButton.post(() -> {
            boolean visiblePlayButton = areControlsEnabled && currentVideoHandler != VideoHandler.none
                    && isPlaybackPossible && !controlsHiddenByUser;
            // Parses as (visibility == VISIBLE) != wanted, so setVisible runs only when the state
            // actually changes.
            if (playButton.getVisibility() == View.VISIBLE != visiblePlayButton) {
                ViewUtil.setVisible(playButton, visiblePlayButton);
            }

            // show the progress bar only with the play button and once something was played
            boolean visiblePlayProgress = visiblePlayButton && playedOnce;
            // The seekbar's visibility stands for all three progress views because they are always
            // set together.
            if (seekbar.getVisibility() == View.VISIBLE != visiblePlayProgress) {
                ViewUtil.setVisible(progressLabel, visiblePlayProgress);
                ViewUtil.setVisible(durationLabel, visiblePlayProgress);
                ViewUtil.setVisible(seekbar, visiblePlayProgress);
            }

            // Cleared only inside the post, so the guard lasts until the UI update has run.
            updatingVisibility = false;
        });
    }

    /**
     * Both enablePlayback and disablePlayback update the enabled flag, but they start or pause the
     * local video only when not casting.
     */
    void enablePlayback() {
        setControlsEnabled(true);
        if (isConnectedToTV()) return;
        currentVideoHandler.startPlayback(true);
    }

    void disablePlayback() {
        setControlsEnabled(false);
        if (isConnectedToTV()) return;
        currentVideoHandler.pausePlayback(true);
    }

    /**
     * Resets the per-video flags, pauses the previous handler before replacing it, and sets
     * playback-possible from the new handler. When casting, the new video counts as playable and
     * played at once, so the seekbar shows. Locally it is playable only once prepared; otherwise
     * onPrepared sets it later.
     */
    void setActiveVideo(VideoHandler videoHandler) {
        playedOnce = false;
        controlsHiddenByUser = false;
        slideshowControls.setControlsHiddenByUser(false);
        currentVideoHandler.pausePlayback(false);
        currentVideoHandler = videoHandler;
        if (currentVideoHandler == VideoHandler.none) {
            onPlaybackPossibleChanged(false);
        } else {
            if (isConnectedToTV()) {
                playButton.setSelected(true);
                onPlaybackPossibleChanged(true);
                updateProgress();
                playedOnce = true;
            } else {
                playButton.setSelected(false);
                onPlaybackPossibleChanged(currentVideoHandler.isPrepared());
            }

            // An unprepared video shows 0 in both labels; setDurationInSeconds(0) does nothing if
            // the cached duration is already 0. A prepared video shows its thumbnail and real
            // position.
            if (!currentVideoHandler.isPrepared()) {
                setProgressInSeconds(0);
                setDurationInSeconds(0);
            } else {
                currentVideoHandler.showThumbnail();
                updateProgress();
            }
        }
    }

    private void updateProgress() {
        // While casting, only the duration is refreshed here, because cast progress arrives
        // through updatePlayInterval. In both branches a duration of 0 or less keeps the previous
        // value.
        if (isConnectedToTV()){
            double duration = chromecastManager.getVideoDurationInSecond();
            if(duration > 0) setDurationInSeconds(duration);
            return;
        }

        setProgressInSeconds(currentVideoHandler.getProgressInSeconds());
        double duration = currentVideoHandler.getDurationInSeconds();
        if (duration > 0) setDurationInSeconds(duration);
    }

    private void setDurationInSeconds(double duration) {
        // Returns early when the duration is unchanged per MathUtil.equals, so polling doesn't
        // reset the seekbar max and label on every tick. The max is the duration passed through
        // TimeUtil.timeInMillis and truncated to int, the same units setProgressInSeconds uses.
        if (MathUtil.equals(duration, this.duration)) return;
        this.duration = duration;
        seekbar.setMax((int) TimeUtil.timeInMillis(duration));
        ViewUtil.setText(durationLabel, MiscUtil.formatDurationInSeconds(this.duration));
    }

    private void setProgressInSeconds(double progress) {
        seekbar.setProgress((int) TimeUtil.timeInMillis(progress));
        ViewUtil.setText(progressLabel, MiscUtil.formatDurationInSeconds(progress));
    }

    public double getVideoProgressInSeconds() {
        return currentVideoHandler.getProgressInSeconds();
    }

    public void pauseVideo() {
        // Pauses only a playing video, so a stopped one gets no pause call.
        if (currentVideoHandler.isPlaying()) currentVideoHandler.pausePlayback(false);
    }

    //////////////
    //
    // Playback listener methods
    //
    //////////////

    private boolean isPlaybackPossible;

    /**
     * isPlaybackPossible, declared just above and false until first set, is one term of the
     * play-button formula; each change refreshes visibility.
     */
    private void onPlaybackPossibleChanged(boolean newState) {
        isPlaybackPossible = newState;
        updateVisibility();
    }

    @Override
    public void onStart(VideoHandler source) {
        // Events from handlers other than the current one leave the button and poller alone.
        if (source == currentVideoHandler) {
            playButton.setSelected(true);
            progressPoller.startUpdates();
        }
    }

    @Override
    public void onStop(VideoHandler source) {
        if (source == currentVideoHandler) {
            playButton.setSelected(false);
            progressPoller.stopUpdates();
        }
        // Runs even for another source, but it reads only the current handler, so it just
        // refreshes the active video's display.
        updateProgress();
    }

    @Override
    public void onPlayEnded(VideoHandler source) {
        if (source == currentVideoHandler) {
            playButton.setSelected(false);
            progressPoller.stopUpdates();
            // Ending un-hides the controls so the button is visible again for a replay.
            controlsHiddenByUser = false;
            updateVisibility();
        }
        updateProgress();
    }

    @Override
    public boolean onPrepared(VideoHandler source) {
        // Returns whether the event concerned the current handler; only in that case is playback
        // marked possible.
        if (source == currentVideoHandler) {
            onPlaybackPossibleChanged(true);
            return true;
        }
        return false;
    }

    @Override
    public void onError(VideoHandler source) {
        if (source == currentVideoHandler) onPlaybackPossibleChanged(false);
    }

    public VideoHandler getCurrentVideoHandler() {
        return currentVideoHandler;
    }
}
