/*
 * Renders a full-screen image or video preview on a black background. A binder from the service
 * provider receives close taps, supplies remote video URIs and drives the view through navigateUp,
 * playVideo and setImage. Playback is handed to a VideoDelegate built over the player view, the
 * loading indicator and the image view. The owning fragment reports transitions, pause and resume
 * through the public on-methods, which pass them to that delegate. The binder listens for updates
 * only while the view is attached to a window.
 */
package capture.app.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

import capture.app.App;
import capture.app.R;
import capture.app.widget.preview.VideoDelegate;
import capture.lib.media.Image;
import capture.lib.views.settings.FreeUpSpaceItemPreviewBinder;
import capture.lib.views.settings.FreeUpSpaceItemPreviewView;

public class FreeUpSpaceItemPreviewViewImpl extends FrameLayout implements FreeUpSpaceItemPreviewView {
    /**
     * Created in init with this view as target; listening is tied to window attach and detach.
     */
    FreeUpSpaceItemPreviewBinder binder;

    View closeButton;
    ImageView imageView;
    PlayerView playerView;
    View loadProgress;

    /**
     * Built once in init; every playback, transition and pause call goes through it.
     */
    private VideoDelegate videoDelegate;

    public FreeUpSpaceItemPreviewViewImpl(Context context) {
        super(context);
        init();
    }

    public FreeUpSpaceItemPreviewViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FreeUpSpaceItemPreviewViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FreeUpSpaceItemPreviewViewImpl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setBackgroundColor(Color.BLACK);
        // Inflates into this frame, so the lookups below find the layout's children.
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_fullscreen_preview, this, true);

        binder = App.getServiceProvider(this).createFreeUpSpaceItemPreviewBinder(this);

        closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(view -> binder.onCloseTapped());
        imageView = findViewById(R.id.image_view);
        playerView = findViewById(R.id.video_view);
        loadProgress = findViewById(R.id.progress);
        // The binder must already be assigned here, because binder::fetchRemoteVideoUri binds to
        // the binder object at the moment it is evaluated.
        videoDelegate = new VideoDelegate(playerView, loadProgress, imageView, binder::fetchRemoteVideoUri);
    }

    @Override
    public void navigateUp() {
        ((SettingsActivity) getContext()).onNavigateUp();
    }

    @Override
    public void playVideo() {
        videoDelegate.requestVideoPlayback();
    }

    @Override
    public void setImage(Image image) {
        // A null image clears the view; otherwise the image's native object is cast to an Android
        // Bitmap, and the cast throws if it is anything else.
        if (image == null) {
            imageView.setImageBitmap(null);
        }
        else {
            imageView.setImageBitmap((Bitmap)image.getNativeObject());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        binder.startListeningForUpdates();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        binder.stopListeningForUpdates();
    }

    /**
     * Called from the fragment's fade animator at its start, and with onTransitionEnd at its end,
     * so the delegate knows when a transition is running.
     */
    public void onTransitionStart() {
        videoDelegate.transitionStarted();
    }

    public void onTransitionEnd() {
        videoDelegate.transitionEnded();
    }

    /**
     * Called from the fragment's onPause, with onFragmentResume mirroring its onResume.
     */
    public void onFragmentPause() {
        videoDelegate.pauseOrStop();
    }

    public void onFragmentResume() {
        videoDelegate.resumeIfPlaying();
    }
}
