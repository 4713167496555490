/*
 * A full-screen share overlay. It fades in with a growing progress ring, and when showShareTargets
 * is called it swaps the ring for a grid of share targets. If no targets arrive within 20 seconds,
 * it closes itself. Background and close-button taps are passed to the binder, while close() fades
 * the view out and pops the back stack if the fragment is still resumed. Binder listening and the
 * back-press listener are pushed in onResume and removed in onPause.
 */
package capture.app.album;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.util.OnBackPressedListenable;
import capture.app.util.ShareTargets;
import capture.app.util.ViewUtil;
import capture.lib.ServiceProvider;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.views.album.ShareAlbumBinder;
import capture.lib.views.album.ShareAlbumView;

public class ShareAlbumFragment extends Fragment implements ShareAlbumView {

  private ShareAlbumBinder binder;

  private ImageBinder coverBinder;

  private View rootView;
  private ProgressBar progressRing;
  private RecyclerView recyclerView;
  private Runnable exiter;
  private ShareTargets shareTargets;
  /**
   * Set once share targets arrive, so a timeout that still runs leaves the overlay open.
   */
  private boolean hasShareTargets = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ServiceProvider serviceProvider = App.getServiceProvider(this);
    binder = serviceProvider.createShareAlbumBinder(this);
    ImageFetcher imageFetcher = serviceProvider.getImageFetcher();

    rootView = inflater.inflate(R.layout.fragment_share_album, container, false);

    // Taps on the overlay background are treated the same as the close button.
    rootView.setOnClickListener(v -> binder.onClosePressed());

    rootView.findViewById(R.id.close_button).setOnClickListener(v -> binder.onClosePressed());

    exiter = () -> {
      if (!hasShareTargets) {
        close();
      }
    };

    coverBinder = ImageBinder.from(imageFetcher,
        (ImageView)rootView.findViewById(R.id.cover_photo),
        ViewUtil::setImage);

    // ShareTargets is handed a callback that always closes the overlay when it runs.
    shareTargets = new ShareTargets(getActivity(), inflater, true,
        this::close, 5);

    recyclerView = (RecyclerView)rootView.findViewById(R.id.share_recycler);

    // The share targets are laid out three to a row.
    recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(),
        3));
    recyclerView.setAdapter(shareTargets.getAdapter());

    progressRing = (ProgressBar)rootView.findViewById(R.id.progress_ring);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Starting here, after onCreateView has built the views, means the binder's calls find the
    // ring, grid and cover already in place.
    binder.startListeningForUpdates();

    AnimatorSet sequentially = new AnimatorSet();

    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(rootView, "Alpha", 0.f, 1.f)
        .setDuration(125);

    // The ring starts 50 ms after the 125 ms fade ends, so it begins growing about 175 ms after
    // resume.
    ValueAnimator progressRingGrow = ValueAnimator.ofFloat(0.f, 1.f)
        .setDuration(125);
    progressRingGrow.setStartDelay(50);
    progressRingGrow.addUpdateListener(animation -> {
      float scale = (float)animation.getAnimatedValue();
      progressRing.setScaleX(scale);
      progressRing.setScaleY(scale);
    });

    sequentially.playSequentially(fadeIn, progressRingGrow);
    sequentially.start();

    /* Exit here if share targets don't show up */
    rootView.postDelayed(exiter, 20000);

    ((OnBackPressedListenable)getActivity()).pushOnBackPressedListenable(() -> {
      // Back presses while the fragment is resumed go to the binder.
      binder.onBackPressed();
      return false;
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes the listener pushed in onResume, keeping the push and pop balanced across repeated
    // resumes.
    binder.stopListeningForUpdates();
    ((OnBackPressedListenable)getActivity()).popOnBackPressedListenable();
  }

  @Override
  public void bindImage(long imageId) {
    coverBinder.bindImage(imageId, 3);
  }

  public void displayNativeShare() {
    /* Not applicable */
  }

  @Override
  public void showShareTargets(String url, String caption) {
    // Flag and callback removal come first, so the 20 second exit cannot fire once targets are
    // showing.
    hasShareTargets = true;
    rootView.removeCallbacks(exiter);

    shareTargets.setUpShareTargets(url, caption);

    AnimatorSet sequential = new AnimatorSet();

    // The ring shrinks over 125 ms. After a further 50 ms, the grid fades in over 125 ms, and the
    // ring is set to GONE when the grid is fully visible.
    ValueAnimator progressRingShrink = ValueAnimator.ofFloat(1.f, 0.f)
        .setDuration(125);
    progressRingShrink.addUpdateListener(animation -> {
      float scale = (float)animation.getAnimatedValue();
      progressRing.setScaleX(scale);
      progressRing.setScaleY(scale);
    });

    ObjectAnimator grow = ObjectAnimator.ofFloat(recyclerView, "Alpha", 0.f, 1.f)
        .setDuration(125);
    grow.setStartDelay(50);
    grow.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        progressRing.setVisibility(View.GONE);
      }
    });

    sequential.playSequentially(progressRingShrink, grow);
    sequential.start();
  }

  @Override
  public void close() {
    // The fade starts after a 125 ms delay and lasts 125 ms, so the back stack is popped about 250
    // ms after close() is called.
    rootView.postDelayed(() -> {
      ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "Alpha", 1.f, 0.f);
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          /* If not resumed, do not do anything. */
          FragmentActivity activity = getActivity();
          if (null != activity) {
            // If the fragment was detached or paused during the fade, the pop is skipped.
            if (isResumed()) {
              activity.getSupportFragmentManager().popBackStack();
            }
          }
        }
      });
      animator
          .setDuration(125)
          .start();
    } , 125);
  }
}
