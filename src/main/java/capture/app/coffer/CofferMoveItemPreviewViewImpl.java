/*
 * Shows one full-screen preview item. The binder either passes an image through setImage or asks
 * for video through playVideo, which looks up a remote URI asynchronously and hands it to a
 * VideoView placed where the layout's player view was. Playback starts only once the MediaPlayer
 * reports prepared and no fade transition is running. For that reason maybeStartPlayback is called
 * from both the prepared callback and the transition end, and whichever comes last starts the
 * video. Fragment pause and resume pause or stop the video and bring it back, and a finished video
 * starts again from the beginning.
 */
package capture.app.coffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import capture.app.App;
import capture.app.R;
import capture.app.settings.SettingsActivity;
import capture.lib.logger.Logger;
import capture.lib.media.Image;
import capture.lib.views.coffer.CofferMoveItemPreviewBinder;
import capture.lib.views.coffer.CofferMoveItemPreviewView;

import java.net.URI;

public class CofferMoveItemPreviewViewImpl extends FrameLayout implements CofferMoveItemPreviewView
{
    CofferMoveItemPreviewBinder binder;

    View closeButton;
    ImageView imageView;
    VideoView videoView;
    View loadProgress;
    /**
     * True between the fragment animator's start and end; while it is set, maybeStartPlayback does
     * nothing.
     */
    boolean isInTransition;
    /**
     * Set by MediaPlayer's prepared callback and cleared when playback is stopped, so a later
     * resume knows whether the video must be prepared again.
     */
    boolean isPrepared;
    /**
     * Set by playVideo and never cleared; it tells transition end and fragment resume that this
     * preview is a video to show and restart.
     */
    boolean playVideoRequested;

    public CofferMoveItemPreviewViewImpl(Context context)
    {
        super(context);
        init();
    }

    public CofferMoveItemPreviewViewImpl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CofferMoveItemPreviewViewImpl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CofferMoveItemPreviewViewImpl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        // Fully opaque black background behind the image or video.
        setBackgroundColor(0xFF000000);

        LayoutInflater.from(getContext()).inflate(R.layout.view_fullscreen_preview, this, true);

        binder = App.getServiceProvider(this).createCofferMoveItemPreviewBinder(this);

        closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(v -> binder.onCloseTapped());

        imageView = (ImageView) findViewById(R.id.image_view);
        // The shared layout holds a media3 player view under this id; this view plays through a
        // VideoView, put in its place.
        View playerView = findViewById(R.id.video_view);
        ViewGroup playerParent = (ViewGroup) playerView.getParent();
        videoView = new VideoView(getContext());
        // Inserted at the old view's index with its layout params so it keeps the same position
        // and size, and only then is the old view removed.
        playerParent.addView(videoView, playerParent.indexOfChild(playerView), playerView.getLayoutParams());
        playerParent.removeView(playerView);
        loadProgress = findViewById(R.id.progress);

        ListenerDelegate videoListener = new ListenerDelegate();
        videoView.setOnErrorListener(videoListener);
        videoView.setOnInfoListener(videoListener);
        videoView.setOnCompletionListener(videoListener);
        videoView.setOnPreparedListener(videoListener);
    }

    @Override
    public void navigateUp()
    {
        ((SettingsActivity) getContext()).onNavigateUp();
    }

    @Override
    public void playVideo()
    {
        playVideoRequested = true;
        // Runs when the lookup finishes. An error is logged and a null URI is ignored, and in both
        // cases the player stays unprepared and playback never starts.
        binder.fetchRemoteVideoUri().setCallback((result, exception) -> {
            URI uri = result;
            if (exception != null)
            {
                Logger.exception(exception, "Failed to look up media uri");
                return;
            }
            if (uri == null)
            {
                return;
            }
            prepareVideo(Uri.parse(uri.toString()));
        });
    }

    private void prepareVideo(Uri uri)
    {
        // Setting the URI makes VideoView open and prepare the media asynchronously; the prepared
        // callback then drives maybeStartPlayback.
        videoView.setVideoURI(uri);
        videoView.requestFocus();
    }

    @Override
    public void setImage(Image image)
    {
        // A null image clears the previous bitmap rather than leaving a stale picture on screen.
        if (image == null)
        {
            imageView.setImageBitmap(null);
            return;
        }

        // getNativeObject must hold an Android Bitmap here; any other type makes this cast throw
        // ClassCastException.
        imageView.setImageBitmap((Bitmap) image.getNativeObject());
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        binder.startListeningForUpdates();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        binder.stopListeningForUpdates();
    }

    public void onTransitionStart()
    {
        isInTransition = true;
    }

    public void onTransitionEnd()
    {
        isInTransition = false;
        // Only a requested video is made visible when the fade ends; an image-only preview leaves
        // the VideoView untouched.
        if (playVideoRequested)
        {
            videoView.setVisibility(VISIBLE);
            videoView.requestFocus();
        }
        maybeStartPlayback();
    }

    /**
     * Example: if preparing finishes during the 150 ms fade, onPrepared sets isPrepared but
     * returns here because isInTransition is true. onTransitionEnd then clears the flag and calls
     * again, and playback starts.
     */
    private void maybeStartPlayback()
    {
        if (!isPrepared || isInTransition)
        {
            return;
        }

        videoView.setVisibility(VISIBLE);
        loadProgress.setVisibility(GONE);
        videoView.start();
    }

    public void onFragmentPause()
    {
        // When the player can pause, the position is kept. Otherwise playback is stopped and
        // isPrepared is cleared, so resume prepares the video again.
        if (videoView.canPause())
        {
            videoView.pause();
            return;
        }
        videoView.stopPlayback();
        isPrepared = false;
    }

    public void onFragmentResume()
    {
        if (playVideoRequested)
        {
            if (!isPrepared)
            {
                // VideoView.resume reopens the stored URI after stopPlayback. Its prepared
                // callback then starts playback, while the maybeStartPlayback call below returns
                // early because isPrepared is still false.
                videoView.resume();
            }
            maybeStartPlayback();
        }
    }

    private class ListenerDelegate implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
                                              MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            isPrepared = true;
            maybeStartPlayback();
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // Rewinding and starting again loops the video for as long as the preview is shown.
            videoView.seekTo(0);
            videoView.start();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (videoView.isPlaying())
            {
                videoView.stopPlayback();
            }
            Logger.warning("Error playing video in Free Up Space item preview, code=" + what + ", extra=" + extra);
            // Returning true marks the error as handled, so VideoView neither shows its own error
            // dialog nor calls the completion listener.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra)
        {
            switch (what)
            {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    // start progress spinner
                    loadProgress.setVisibility(VISIBLE);
                    return true;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    // stop progress spinner
                    loadProgress.setVisibility(GONE);
                    return true;
                // Consumed with no action; every other info code returns false as unhandled.
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    return true;

            }
            return false;
        }
    }
}
