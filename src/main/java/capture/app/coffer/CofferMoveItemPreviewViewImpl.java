package capture.app.coffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

import capture.app.App;
import capture.app.R;
import capture.app.settings.SettingsActivity;
import capture.app.widget.preview.VideoDelegate;
import capture.lib.media.Image;
import capture.lib.views.coffer.CofferMoveItemPreviewBinder;
import capture.lib.views.coffer.CofferMoveItemPreviewView;

/**
 * Full-screen image or video preview; video starts only once the player is prepared, no fade is
 * running and playback was requested (the video delegate keeps that state).
 */
public class CofferMoveItemPreviewViewImpl extends FrameLayout implements CofferMoveItemPreviewView
{
    CofferMoveItemPreviewBinder binder;

    View closeButton;
    ImageView imageView;
    PlayerView playerView;
    View loadProgress;

    private VideoDelegate videoDelegate;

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
        // Opaque black background so the grid behind the added fragment does not show through the
        // preview.
        setBackgroundColor(0xFF000000);

        LayoutInflater.from(getContext()).inflate(R.layout.view_fullscreen_preview, this, true);

        // The binder is created after inflation because the close button handler built next calls
        // into it.
        binder = App.getServiceProvider(this).createCofferMoveItemPreviewBinder(this);

        closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(v -> binder.onCloseTapped());

        imageView = (ImageView) findViewById(R.id.image_view);
        playerView = findViewById(R.id.video_view);
        loadProgress = findViewById(R.id.progress);

        // The layout's video view is a media3 PlayerView; the delegate drives it and gets remote
        // video URIs through the binder.
        videoDelegate = new VideoDelegate(playerView, loadProgress, imageView, binder::fetchRemoteVideoUri);
    }

    @Override
    public void navigateUp()
    {
        ((SettingsActivity) getContext()).onNavigateUp();
    }

    @Override
    public void playVideo()
    {
        videoDelegate.requestVideoPlayback();
    }

    @Override
    public void setImage(Image image)
    {
        // A null image clears any bitmap already shown rather than leaving a stale one.
        if (image == null)
        {
            imageView.setImageBitmap(null);
            return;
        }

        // The image's native object is assumed to be an Android Bitmap; any other type throws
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
        videoDelegate.transitionStarted();
    }

    public void onTransitionEnd()
    {
        videoDelegate.transitionEnded();
    }

    public void onFragmentPause()
    {
        videoDelegate.pauseOrStop();
    }

    public void onFragmentResume()
    {
        videoDelegate.resumeIfPlaying();
    }
}
