/*
 * Wraps the Cast framework's session manager as a lazily created singleton that sends photos and
 * videos to a connected TV and reports back through three delegate interfaces. setupChromecast
 * must succeed first; until it stores a session manager, most public calls return early or report
 * no connection. castFile resolves a file id to a URL through UrlService, then loads it on the
 * main looper via the session's RemoteMediaClient. Images can start a repeating autoplay timer,
 * while videos are loaded without autoplay in a repeating single-item queue. Session lifecycle
 * methods attach and detach a callback whose queue-status handler starts playback, polls position
 * and ends videos, sharing currentCastFile, videoPlayedCount and the timers with the rest of the
 * class.
 */
package capture.app.chromecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.services.UrlService;
import capture.lib.util.MiscUtil;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles all logics for Chromecast feature
 */
public class ChromecastManager {

    /**
     * Notified with onConnectedToTV from onSessionStarted and onSessionResumed, and with
     * onDisconnectedToTV from onSessionEnded; only one delegate is held at a time.
     */
    public interface ConnectionDelegate {
        void onConnectedToTV();

        void onDisconnectedToTV();
    }

    /**
     * Driven by the media callback: videoPlayStarted fires when a freshly loaded video first
     * reports paused and is played, updatePlayInterval comes once a second from the polling timer,
     * and videoPlayFinished comes when that video later reports playing.
     */
    public interface ChromecastVideoPlayDelegate {
        /**
         * Time interval for Video played in seconds
         */
        void updatePlayInterval(double timeInterval);

        /**
         * Called when the Video playing on TV has successfully started
         */
        void videoPlayStarted();

        /**
         * Video playing on TV has finished
         */
        void videoPlayFinished();
    }

    /**
     * startAutoPlay and stopAutoPlay do nothing by default and are called when autoplay is
     * switched on or off; playNextItem or playPreviousItem is picked by the autoplay direction on
     * each image timer tick or video finish while autoplay is on.
     */
    public interface ChromecastAutoPlayDelegate {
        default void startAutoPlay() {
        }

        default void stopAutoPlay() {
        }

        void playNextItem();

        void playPreviousItem();
    }

    /**
     * Check whether Google Play Service is available on the device.
     */
    public static boolean isGooglePlayServiceAvailable(Context context) {
        // Only an exact SUCCESS result counts; any other status yields false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    /**
     * Created by the first getSharedInstance call and reused afterwards.
     */
    @Nullable
    private static ChromecastManager sharedInstance;
    /**
     * Null until setupChromecast succeeds; most public methods return early or give a neutral
     * value while it is null.
     */
    private SessionManager castSessionManager;

    @Nullable
    private ConnectionDelegate connectionDelegate;
    @Nullable
    private ChromecastVideoPlayDelegate videoPlayDelegate;
    @Nullable
    private ChromecastAutoPlayDelegate autoPlayDelegate;

    /**
     * A single instance, so the same object can be registered and later unregistered across
     * session start, resume, suspend and end.
     */
    private final RemoteMediaClient.Callback remoteMediaClientCallback = new RemoteMediaClientCallback();
    /**
     * Client of the current session, set in onSessionStarted or onSessionResumed and cleared on
     * suspend or end; playback controls and the polling timer do nothing while it is null.
     */
    @Nullable
    private RemoteMediaClient remoteMediaClient;

    /**
     * A non-null value tells startAutoplay and setAutoPlayOn that an image autoplay timer is
     * already running.
     */
    @Nullable
    private Timer autoplayTimer;
    /**
     * Polls video position; created when a video first starts playing and cleared when the session
     * ends or a request is sent for an image.
     */
    @Nullable
    private Timer receiverPollingTimer;
    /**
     * Set before the URL fetch so repeated casts of the same id are ignored, reset to null if that
     * fetch fails, and read by autoplay and the media callback to tell images from videos.
     */
    @Nullable
    private FileObject currentCastFile; //File being casted to TV
    /**
     * 0 after a video load and 1 once the callback has started it; this separates the first paused
     * status (play it) from a later playing status (treat as finished).
     */
    private int videoPlayedCount = 0;
    /**
     * Requested autoplay state; stored even when no timer could start, so a later castFile of an
     * image can start the timer.
     */
    private boolean isAutoplayOn = false;
    /**
     * True only after CastContext was obtained and its session manager stored.
     */
    private boolean isSetupDone = false;

    /**
     * Only stored and read here; clearCurrentCastFile puts it back to -1.
     */
    private long currentAlbumId = -1; //-1 means no album

    /**
     * Chooses playNextItem (true) or playPreviousItem (false) in autoplayNextItem.
     */
    private boolean isAutoplayFromLeftToRight = true;

    /**
     * Interval for Video play state polling, in seconds.
     */
    private static final double POLLING_UPDATE_INTERVAL = 1.0;

    /**
     * Seconds between image autoplay steps; times 1000 gives 5000 ms for both the first delay and
     * the period.
     */
    private static final double AUTOPLAY_INTERVAL = 5.0;

    /**
     * No Cast setup happens here; setupChromecast must still be called on the returned instance.
     */
    public static ChromecastManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ChromecastManager();
        }
        return sharedInstance;
    }

    private ChromecastManager() {
    }

    /**
     * Leaves isSetupDone false when Play services are missing or CastContext cannot be obtained;
     * an exception from CastContext is logged and swallowed so the app carries on without casting.
     */
    public void setupChromecast(Context applicationContext) {
        if (isGooglePlayServiceAvailable(applicationContext)) {
            CastContext cContext = null;
            try {
                cContext = CastContext.getSharedInstance(applicationContext);
            } catch (Exception ex) {
                isSetupDone = false;
                Logger.exception(ex, "error initiate Chromecast");
            }

            if (cContext != null) {
                castSessionManager = cContext.getSessionManager();
                isSetupDone = true;
            }
        } else {
            isSetupDone = false;
        }
    }

    public boolean isSetupDone() {
        return isSetupDone;
    }

    /**
     * Setting an equal delegate is a no-op; the argument must be non-null because equals is called
     * on it.
     */
    public void setConnectionDelegate(ConnectionDelegate delegate) {
        if (delegate.equals(connectionDelegate)) {
            return;
        }
        this.connectionDelegate = delegate;
    }

    public void setVideoPlayDelegate(@Nullable ChromecastVideoPlayDelegate videoPlayDelegate) {
        this.videoPlayDelegate = videoPlayDelegate;
    }

    /**
     * A null argument is ignored, so an autoplay delegate once set cannot be cleared through this
     * method.
     */
    public void setAutoPlayDelegate(@Nullable ChromecastAutoPlayDelegate autoPlayDelegate) {
        if (autoPlayDelegate == null || autoPlayDelegate.equals(this.autoPlayDelegate)) {
            return;
        }
        this.autoPlayDelegate = autoPlayDelegate;
    }

    /**
     * Connected means a current session exists and reports connected; without setup this is always
     * false.
     */
    public boolean isConnectedToTV() {
        if (castSessionManager == null) {
            return false;
        }
        return castSessionManager.getCurrentCastSession() != null
                && castSessionManager.getCurrentCastSession().isConnected();
    }

    public boolean getAutoPlayOn() {
        return isAutoplayOn;
    }

    public boolean isAutoplayFromLeftToRight() {
        return isAutoplayFromLeftToRight;
    }

    /**
     * Sets autoplay direction to the value you want
     *
     * @param isAutoplayFromLeft true = left to right, false = right to left
     */
    public void setAutoplayFromLeftToRight(boolean isAutoplayFromLeft) {
        isAutoplayFromLeftToRight = isAutoplayFromLeft;
    }

    /**
     * Toggles autoplay direction
     */
    public void toggleAutoplayDirection() {
        isAutoplayFromLeftToRight = !isAutoplayFromLeftToRight;
    }

    /**
     * Ignored without setup, when the value is unchanged, or when no TV is connected. Turning on
     * notifies the delegate and starts the timer only when no timer runs, a delegate is set and a
     * file is being cast; the flag is stored even when those checks fail. Turning off cancels a
     * running timer and then notifies the delegate; with no timer only the flag changes.
     */
    public void setAutoPlayOn(boolean newValue) {
        if (castSessionManager == null) {
            return;
        }

        if (newValue == isAutoplayOn) {
            return;
        }

        if (!isConnectedToTV()) {
            return;
        }

        if (newValue) {
            if (autoplayTimer == null && autoPlayDelegate != null) {
                if (currentCastFile == null) {
                    Logger.error("error setting autoplay on null FileObject");
                } else {
                    autoPlayDelegate.startAutoPlay();
                    // startAutoplay creates a timer only for images; for a video, autoplay
                    // advances when the media callback sees it finish.
                    startAutoplay();
                }
            }
        } else {
            if (autoplayTimer != null) {
                cancelAutoplay();
                autoPlayDelegate.stopAutoPlay();
            }
        }

        isAutoplayOn = newValue;
    }

    /**
     * Returns the cast device's friendly name, or an empty string without setup, session or
     * device.
     */
    public String getConnectedDeviceName() {
        if (castSessionManager == null) {
            return "";
        }
        if (castSessionManager.getCurrentCastSession() != null
                && castSessionManager.getCurrentCastSession().getCastDevice() != null) {
            return castSessionManager.getCurrentCastSession().getCastDevice().getFriendlyName();
        }
        return "";
    }

    /**
     * Disconnect with current Chromecast device
     */
    public void disconnectWithCurrentDevice() {
        if (castSessionManager == null) {
            return;
        }
        castSessionManager.endCurrentSession(true);
        clearCurrentCastFile();
    }

    /**
     * Cast the Image or Video on TV.
     */
    public void castFile(FileObject file, UrlService urlService) {
        if (castSessionManager == null) {
            return;
        }

        // Files are matched by id, not reference; a different id replaces the current file.
        if (currentCastFile == null) {
            currentCastFile = file;
        } else if (file.getId() == currentCastFile.getId()) {
            // If the same item is being cast just return
            return;
        } else {
            currentCastFile = file;
        }

        urlService
                .fetchUriFromBackend(file.getId(), false)
                .setCallback((assetUri, e) -> {

                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        if (e != null || assetUri == null) {
                            Logger.error("Failed to fetch Uri for Chromecast from backend");
                            // Clears the file only if no newer castFile call replaced it while
                            // this fetch was pending, using reference comparison.
                            if (currentCastFile == file) {
                                currentCastFile = null;
                            }
                            return;
                        }
                        // If the TV disconnected during the fetch, nothing is loaded but
                        // currentCastFile keeps this file.
                        if (isConnectedToTV()) {
                            MediaInfo mediaInfo = null;

                            try {
                                // The backend result is cast to java.net.URI and turned into a URL
                                // string for the receiver; the content type comes from the file's
                                // asset type.
                                mediaInfo = new MediaInfo.Builder(((URI) assetUri).toURL().toString())
                                        .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                                        .setContentType(MiscUtil.getMimeTypeFromAssetType(file.assetTypeFromName))
                                        .build();
                            } catch (MalformedURLException ex) {
                                Logger.exception(ex, "Failed to fetch Uri for Chromecast from backend " + assetUri);
                            }

                            // A malformed URL leaves mediaInfo null, so nothing is loaded while
                            // currentCastFile still names this file.
                            if (mediaInfo == null) {
                                return;
                            }

                            CastSession castSession = castSessionManager.getCurrentCastSession();
                            if (castSession == null) {
                                return;
                            }
                            // This local shadows the field of the same name; the load goes through
                            // the current session's client, not the one registered by the
                            // lifecycle methods.
                            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                            if (remoteMediaClient == null) {
                                return;
                            }

                            // startAutoplay returns early for videos and when a timer already
                            // runs, so this only starts image autoplay.
                            if (isAutoplayOn) {
                                startAutoplay();
                            }
                            MediaLoadRequestData.Builder builder = new MediaLoadRequestData.Builder();
                            builder.setMediaInfo(mediaInfo);

                            // Videos go in a one-item repeat-all queue loaded without autoplay, so
                            // the receiver reports paused first and the callback then plays it.
                            // For example, this load sets videoPlayedCount to 0; the first PAUSED
                            // status makes the callback call play and set it to 1. Any running
                            // image timer is stopped.
                            if (file.isVideo()) {
                                MediaQueueItem item = new MediaQueueItem.Builder(mediaInfo).build();
                                MediaQueueData.Builder queueData = new MediaQueueData.Builder();
                                queueData.setQueueType(7);
                                queueData.setItems(Collections.singletonList(item));
                                queueData.setRepeatMode(MediaStatus.REPEAT_MODE_REPEAT_ALL);
                                builder.setQueueData(queueData.build());
                                builder.setAutoplay(false);
                                videoPlayedCount = 0;
                                cancelAutoplay();
                            }

                            remoteMediaClient.load(builder.build());
                        }
                    });
                });
    }

    /**
     * No-op before setup; listeners get CastSession events only.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener) {
        if (castSessionManager == null){
            return;
        }
        castSessionManager.addSessionManagerListener(listener, CastSession.class);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener) {
        if (castSessionManager == null){
            return;
        }
        castSessionManager.removeSessionManagerListener(listener, CastSession.class);
    }

    /**
     * Does nothing when no timer exists; nulling the field lets startAutoplay create a new one.
     */
    private void cancelAutoplay() {
        if (autoplayTimer != null) {
            autoplayTimer.cancel();
            autoplayTimer.purge();
            autoplayTimer = null;
        }
    }

    /**
     * Autoplays to next item
     */
    private void autoplayNextItem() {
        // Called on the main looper from the timer or the media callback; does nothing without a
        // delegate.
        if (autoPlayDelegate == null) {
            return;
        }
        if (isAutoplayFromLeftToRight) {
            autoPlayDelegate.playNextItem();
        } else {
            autoPlayDelegate.playPreviousItem();
        }
    }

    /**
     * Starts a repeating autoplay timer
     */
    private void setAutoplayTimer() {
        // The first tick comes one interval after scheduling, not at once, since delay and period
        // are both 5000 ms. Each tick hops to the main looper and advances only while a TV is
        // connected; the timer itself keeps running after a disconnect until cancelled.
        autoplayTimer = new Timer();
        autoplayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (ChromecastManager.this.isConnectedToTV()) {
                        autoplayNextItem();
                    }
                });
            }
        }, (long) (AUTOPLAY_INTERVAL * 1000), (long) (AUTOPLAY_INTERVAL * 1000));
    }

    /**
     * Creates the timer only for an image being cast, with a delegate set and no timer already
     * running; a null file is logged.
     */
    private void startAutoplay() {
        if (autoplayTimer != null) {
            return;
        }
        if (autoPlayDelegate == null) {
            return;
        }
        if (currentCastFile == null) {
            Logger.error("error starting autoplay on null FileObject");
            return;
        }
        //Autoplay for image
        if (!currentCastFile.isVideo()) {
            setAutoplayTimer();
        }
    }

    /**
     * Restarts the autoplay timer from the beginning of its interval.
     */
    public void resetAutoplayTimer() {
        if (autoplayTimer != null) {
            autoplayTimer.cancel();
            autoplayTimer.purge();
        }
        setAutoplayTimer();
    }

    /**
     * Resets file, album id and autoplay flag together and stops the timer; stopAutoPlay is called
     * whenever a delegate is set, even if autoplay was already off. The polling timer is left
     * running.
     */
    public void clearCurrentCastFile() {
        currentCastFile = null;
        currentAlbumId = -1;
        if (autoplayTimer != null) {
            autoplayTimer.cancel();
            autoplayTimer.purge();
            autoplayTimer = null;
        }
        if (autoPlayDelegate != null) {
            autoPlayDelegate.stopAutoPlay();
        }
        isAutoplayOn = false;
    }

    /**
     * Returns the id of the file cast on TV, or -1 if there is none
     */
    public long getCastFileId() {
        return currentCastFile != null ? currentCastFile.getId() : -1;
    }

    public long getCurrentAlbumId() {
        return currentAlbumId;
    }

    public void setCurrentAlbumId(long id) {
        currentAlbumId = id;
    }

    /**
     * Uses a Timer for polling the Video play position on the receiver.
     */
    private void activatePollingTimer() {
        if (receiverPollingTimer == null) {
            receiverPollingTimer = new Timer();
            receiverPollingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        if (remoteMediaClient == null) {
                            return;
                        }
                        if (remoteMediaClient.getMediaStatus() == null) {
                            return;
                        }

                        double currentPlayTime = remoteMediaClient.getApproximateStreamPosition() / 1000.0;
                        if (videoPlayDelegate != null) {
                            videoPlayDelegate.updatePlayInterval(currentPlayTime);
                        }
                    });
                }
            }, 0, (long) (POLLING_UPDATE_INTERVAL * 1000));
        }
    }

    /**
     * Called on session end and when a request is sent for an image, so position updates stop.
     */
    private void clearPollingTimer() {
        if (receiverPollingTimer != null) {
            receiverPollingTimer.cancel();
            receiverPollingTimer.purge();
            receiverPollingTimer = null;
        }
    }

    /**
     * Command the receiver to pause playing the video.
     */
    public void pauseVideo() {
        if (remoteMediaClient != null) {
            remoteMediaClient.pause();
        }
    }

    /**
     * Command the receiver to continue playing the video.
     */
    public void playVideo() {
        if (remoteMediaClient != null) {
            remoteMediaClient.play();
        }
    }

    /**
     * Tell whether the video on the receiver is playing.
     */
    public boolean isPlayingVideo() {
        return remoteMediaClient != null && remoteMediaClient.isPlaying();
    }

    /**
     * Get the duration of the video on the receiver, in seconds.
     *
     * @return the duration of the video on the receiver, in seconds.
     */
    public double getVideoDurationInSecond() {
        // Returns 0 when client, status or media info is missing; otherwise converts milliseconds,
        // e.g. 90000 becomes 90.0.
        if (remoteMediaClient == null || remoteMediaClient.getMediaStatus() == null
                || remoteMediaClient.getMediaStatus().getMediaInfo() == null) {
            return 0;
        }
        return remoteMediaClient.getMediaStatus().getMediaInfo().getStreamDuration() / 1000.0;
    }

    /**
     * Command the receiver to play the video at a specific time.
     *
     * @param time the time to play the video, in seconds.
     */
    public void seekTo(double time) {
        if (remoteMediaClient != null) {
            MediaSeekOptions.Builder builder = new MediaSeekOptions.Builder();
            // Seconds are truncated to whole milliseconds, e.g. 2.3456 s seeks to 2345 ms.
            builder.setPosition((long) (time * 1000));
            remoteMediaClient.seek(builder.build());
        }
    }

    /**
     * Must be called when a cast session is started.
     */
    public void onSessionStarted() {
        // The session manager is read without a null check, so setupChromecast must have
        // succeeded. The callback is registered on the new client before the connection delegate
        // is told.
        final CastSession castSession = castSessionManager.getCurrentCastSession();
        remoteMediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(remoteMediaClientCallback);
        } else {
            Logger.error("RemoteMediaClient is not created on Cast sessionStarted");
        }
        if (connectionDelegate != null) {
            connectionDelegate.onConnectedToTV();
        }
    }

    /**
     * Must be called when a cast session is ended.
     */
    public void onSessionEnded() {
        // Polling stops and the callback is unregistered before the client field is cleared, since
        // unregistering needs the old client; the file and autoplay state are dropped last.
        clearPollingTimer();

        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(remoteMediaClientCallback);
        }
        if (connectionDelegate != null) {
            connectionDelegate.onDisconnectedToTV();
        }

        remoteMediaClient = null;

        clearCurrentCastFile();
    }

    /**
     * Must be called when a cast session is resumed.
     */
    public void onSessionResumed() {
        // Unlike onSessionStarted, the delegate is notified before the client is looked up, and a
        // missing client is not logged.
        if (connectionDelegate != null) {
            connectionDelegate.onConnectedToTV();
        }
        CastSession castSession = castSessionManager.getCurrentCastSession();
        remoteMediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(remoteMediaClientCallback);
        }
    }

    /**
     * Must be called when a cast session failed to be resumed.
     */
    public void onSessionResumeFailed() {
        // Unregisters only from the current session's client; the remoteMediaClient field is left
        // as it was.
        CastSession castSession = castSessionManager.getCurrentCastSession();
        if (castSession != null
                && castSession.getRemoteMediaClient() != null) {
            castSession.getRemoteMediaClient().unregisterCallback(remoteMediaClientCallback);
        }
    }

    /**
     * Must be called when a cast session is suspended.
     */
    public void onSessionSuspended() {
        // Keeps the cast file, autoplay flag and timers; the polling timer keeps ticking but skips
        // while the client is null, and onSessionResumed fetches the client again.
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(remoteMediaClientCallback);
        }
        remoteMediaClient = null;
    }

    /**
     * Receives events from the registered client and reads the enclosing manager's cast file,
     * client and played count.
     */
    private class RemoteMediaClientCallback extends RemoteMediaClient.Callback {

        @Override
        public void onMediaError(MediaError mediaError) {
            super.onMediaError(mediaError);
            // Only logs the error code, type and reason; no state is changed.
            Logger.error("Chromecast Media Error code: " + mediaError.getDetailedErrorCode()
                    + " Error type: " + mediaError.getType() + " Error reason:" + mediaError.getReason());
        }

        @Override
        public void onMetadataUpdated() {
            super.onMetadataUpdated();
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            super.onSendingRemoteMediaRequest();
            //Images have no playback position to poll
            if (currentCastFile != null && !currentCastFile.isVideo()) {
                clearPollingTimer();
            }
        }

        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
        }

        /**
         * Acts only for a video being cast with a client present; states other than paused and
         * playing are ignored.
         */
        @Override
        public void onQueueStatusUpdated() {
            super.onQueueStatusUpdated();

            if (currentCastFile != null && currentCastFile.isVideo() && remoteMediaClient != null) {
                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if (mediaStatus == null) {
                    return;
                }
                switch (mediaStatus.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        // First pause after a load: play it, mark it played, start position
                        // polling and report the start.
                        if (videoPlayedCount == 0) {
                            remoteMediaClient.play();
                            videoPlayedCount = 1;

                            activatePollingTimer();
                            if (videoPlayDelegate != null) {
                                videoPlayDelegate.videoPlayStarted();
                            }
                        }
                        break;
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        // Playing after it was already started is treated as finished: the video
                        // is paused and reported, and the autoplay step runs only when a video
                        // delegate is set.
                        if (videoPlayedCount > 0) {
                            remoteMediaClient.pause();
                            if (videoPlayDelegate != null) {
                                videoPlayDelegate.videoPlayFinished();
                                if (isAutoplayOn) {
                                    autoplayNextItem();
                                }
                            }
                        }

                        break;
                }
            }
        }
    }
}
