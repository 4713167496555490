/*
 * A black, clickable FrameLayout that inflates the preview layout, gets a FullscreenPreviewBinder
 * from the service provider, and hands video work to a VideoDelegate. The binder drives it through
 * the FullscreenPreviewView callbacks setImage, playVideo and navigateUp. bind must be called
 * before any transition or lifecycle callback, because it stores the fragment lifecycle and
 * registers the view as its observer. After that, onResume and onPause start and stop both binder
 * updates and video, and onDestroy unregisters the view and releases the player. A transition end
 * that arrives before the fragment is resumed is remembered and replayed in onResume.
 */
package capture.app.widget.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.views.misc.preview.FullscreenPreviewBinder;
import capture.lib.views.misc.preview.FullscreenPreviewView;

public class FullscreenPreviewViewImpl extends FrameLayout implements FullscreenPreviewView, DefaultLifecycleObserver {

    private final ImageView imageView;
    private final FullscreenPreviewBinder binder;
    private final VideoDelegate videoDelegate;
    /**
     * Set by bind; onTransitionEnd and onDestroy dereference it, so bind must come first.
     */
    private Lifecycle fragmentLifecycle;
    /**
     * True when a transition ended while the fragment was below RESUMED; onResume clears it and
     * replays the end.
     */
    private boolean transitionEndPending;

    public FullscreenPreviewViewImpl(Context context) {
        this(context, null);
    }

    public FullscreenPreviewViewImpl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullscreenPreviewViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FullscreenPreviewViewImpl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setBackgroundColor(Color.BLACK);
        // A clickable view consumes touches, so they do not fall through to views underneath the
        // preview.
        setClickable(true);

        LayoutInflater.from(getContext()).inflate(R.layout.view_fullscreen_preview, this, true);
        
        // The binder must exist before the VideoDelegate below, which takes
        // binder::fetchRemoteVideoUri as its URI source.
        binder = App.getServiceProvider(this).createFullscreenPreviewBinder(this);
        
        final View closeButton = findViewById(R.id.button_close);
        // Closing goes through the activity's back press, the same path as the system back button.
        closeButton.setOnClickListener(v -> navigateUp());
        imageView = findViewById(R.id.image_view);
        videoDelegate = new VideoDelegate(findViewById(R.id.video_view),
                findViewById(R.id.progress),
                imageView,
                binder::fetchRemoteVideoUri);
    }

    public void onTransitionStart() {
        videoDelegate.transitionStarted();
    }

    public void onTransitionEnd() {
        // Video may only start once the fragment is resumed; before that, the end is deferred.
        if (fragmentLifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            videoDelegate.transitionEnded();
        } else {
            transitionEndPending = true;
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        videoDelegate.resumeIfPlaying();
        // Replays a transition end that arrived before resume, so playback can now start.
        if (transitionEndPending) {
            transitionEndPending = false;
            videoDelegate.transitionEnded();
        }
        // Binder updates are received only between resume and pause.
        binder.startListeningForUpdates();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        binder.stopListeningForUpdates();
        videoDelegate.pauseOrStop();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Unregistering drops this view from the fragment lifecycle before the player is released.
        fragmentLifecycle.removeObserver(this);
        if (videoDelegate != null) {
            videoDelegate.release();
        }
    }

    /**
     * Casts the context to Activity, so the view must be created with an Activity context, as
     * requireContext() gives from an attached fragment; any other context throws
     * ClassCastException.
     */
    @Override
    public void navigateUp() {
        ((Activity) getContext()).onBackPressed();
    }

    @Override
    public void playVideo() {
        // Playback starts later, once the URI is fetched, the player is prepared and no transition
        // is running.
        videoDelegate.requestVideoPlayback();
    }

    @Override
    public void setImage(Image image) {
        ViewUtil.setImage(imageView, image);
    }

    /**
     * Adding an observer replays lifecycle events up to the current state, so onResume runs at
     * once if the fragment is already resumed. The binder is bound only after that.
     */
    void bind(long objectId, boolean isAlbum, Lifecycle fragmentLifecycle) {
        this.fragmentLifecycle = fragmentLifecycle;
        fragmentLifecycle.addObserver(this);
        binder.bind(objectId, isAlbum);
    }
}
