/*
 * Shows a full-screen slideshow of photos that a binder drives through the InstantsView callbacks,
 * pushing photos, dates, titles, playback length and button states into the views. The root view
 * starts pushed below the screen and slides up the first time the image switcher builds an image
 * view. One progress bar per photo is rebuilt by setPhotos, and progress() then animates the bar
 * of the current photo, so setPhotos must come before progress. Touches on the root are sorted
 * into tap, slide and pinch: pinch zooms and moves the photo, a downward drag or fling dismisses,
 * a horizontal swipe steps photos, and taps step or toggle playback. The binder listens for
 * updates only between onResume and onPause.
 */
package capture.app.photos;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import capture.app.App;
import capture.app.R;
import capture.app.deeplink.AndroidNavigator;
import capture.app.misc.share.SelectableShareMediaFragment;
import capture.app.util.ImagesUtil;
import capture.app.util.NavigationUtil;
import capture.app.util.OnBackPressedListener;
import capture.app.util.ProgressBarAnimation;
import capture.app.util.ShareMediaFragment;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.lib.logger.Logger;
import capture.lib.media.Image;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.MathUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.async.Consumer;
import capture.lib.views.photos.InstantsBinder;
import capture.lib.views.photos.InstantsView;

import java.net.MalformedURLException;
import java.net.URL;

public class InstantsFragment extends Fragment implements OnBackPressedListener, InstantsView, View.OnTouchListener {

	/**
	 * Argument key read in onCreate; its string must parse as a URL, otherwise the failure is
	 * logged and close() is called.
	 */
	public static final String INSTANT_URL = "url";
	public static final String FRAGMENT_TAG_INSTANTS = "instantsFragment";

	/**
	 * Each gesture starts as TAP on the first finger down and is raised to SLIDE or PINCH during
	 * moves; once PINCH, the slide path is skipped until the next first-finger down.
	 */
	@IntDef({ Finger.TAP, Finger.SLIDE, Finger.PINCH })
	public @interface Finger {
		int TAP = 0;
		int SLIDE = 1;
		int PINCH = 2;
	}

	/**
	 * Handed to the binder in onViewCreated; stays null when no arguments were given.
	 */
	private URL url;
	private int finger;
	private boolean opened = false;

	/**
	 * x and y are the raw screen coordinates of the first finger down, and startDistance is the
	 * pointer spacing when a second finger lands; moves and lifts are measured against these.
	 */
	private float x, y, startDistance;
    private FragmentManager fragmentManager;
    private LinearLayout progressBarContainer;
    private ImageSwitcher photoFrame;
    private TextView photoDateField;
    private TextView title;
    private TextView subtitle;

    /**
     * Fill animation of the current photo's bar; replaced whenever progress() is called with a
     * different index.
     */
    @Nullable
    private ProgressBarAnimation progressAnim = null;
    /**
     * Duration in milliseconds of each bar's fill, as set by setPlaybackDuration; a bar started
     * before it is set gets a zero duration.
     */
    private int playbackSpeed;
    /**
     * Index for which progressAnim was built; comparing it with the new index decides whether the
     * old animation is ended and a new one started.
     */
    private int lastIdx;

    private String formattedPhotoDate;
	@Nullable
	private LinearLayout photoDateOverlay;
	@Nullable
	private View favoriteButton;
	@Nullable
	private View share;

	/**
	 * Scale applied on the last pinch move; the next step may differ from it by at most 0.2.
	 */
	private float prevScale = 1.0f;
	/**
	 * Start color of the next background fade; it holds the previous photo's average color.
	 */
	private int lastColor = Color.BLACK;

	/**
	 * Only its size is read here, as the number of progress bars that progress() walks.
	 */
	private SparseArray photos;
    private InstantsBinder binder;
    @Nullable
	private VelocityTracker velocityTracker;

	private static final float MIN_SCALE = 1.f;
	private static final float MAX_SCALE = 5.f;
	/**
	 * Horizontal travel in raw pixels beyond which a lift counts as a swipe rather than a tap.
	 */
	private static final float SWIPE_THRESHOLD = 100f;

    public void onCreate(@Nullable Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			try {
				url = new URL(getArguments().getString(INSTANT_URL));
				// A malformed URL skips this line, so url stays null and close() is attempted
				// instead.
				lastIdx = 0;
			} catch (MalformedURLException e) {
				Logger.error("Instants url is malformed " + e);
				close();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.instants, container, false);
	}

	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // The snackbar delegate casts the root view, so the inflated layout must have a
        // ConstraintLayout at its root.
        binder = App.getServiceProvider(this).createInstantsBinder(this, new SnackbarDelegate((ConstraintLayout) view), url);

        final DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Moves the whole view one display height down, off screen; it must come before the
		// factory below, whose open() call animates it back to 0.
		view.setTranslationY(metrics.heightPixels);

		fragmentManager = getActivity().getSupportFragmentManager();
        progressBarContainer = view.findViewById(R.id.progressBarContainer);
		photoFrame = view.findViewById(R.id.photoFrame);
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);

		// ImageSwitcher calls this factory for each child it builds; the opened flag makes open()
		// act on the first call only.
		photoFrame.setFactory(() -> {
			final ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			));
			open();
			return imageView;
		});

		photoFrame.setInAnimation(getContext(), android.R.anim.fade_in);
		photoFrame.setOutAnimation(getContext(), android.R.anim.fade_out);

        // onTouch consumes ACTION_DOWN, so the root keeps getting the rest of each gesture.
        view.setOnTouchListener(this);

		photoDateOverlay = view.findViewById(R.id.photoDateHolder);
		photoDateField = view.findViewById(R.id.photoDate);

		final View closeButton = view.findViewById(R.id.close);
		favoriteButton = view.findViewById(R.id.favorite);
		share = view.findViewById(R.id.share);
		final View more = view.findViewById(R.id.more);
		final View inTimeline = view.findViewById(R.id.inTimeline);

		// Exactly one of the overflow button and the in-timeline button is shown.
		if (binder.isOverFlowVisible()) {
			more.setVisibility(View.VISIBLE);
			inTimeline.setVisibility(View.GONE);
		} else {
			more.setVisibility(View.GONE);
			inTimeline.setVisibility(View.VISIBLE);
		}

		closeButton.setOnClickListener(v -> binder.tapClose());
		favoriteButton.setOnClickListener(v -> binder.tapFavorite());
		share.setOnClickListener(v -> binder.tapShare());
		more.setOnClickListener(v -> binder.tapOverflow());
		inTimeline.setOnClickListener(v -> binder.showImageInTimeline(false));
    }

    /**
     * Weight 1 makes every bar take an equal share of the container width; the margins are 2 raw
     * pixels, not dp.
     */
    private ProgressBar createProgressBar() {
        final ColorStateList csl = ColorStateList.valueOf(getResources().getColor(R.color.White));

        @SuppressLint("NewApi")
        final ProgressBar progressBar = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleHorizontal);
	    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
	    	ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1
		);
	    linearLayoutParams.setMargins(2, 0, 2, 0);

        progressBar.setProgress(0);
        progressBar.setProgressBackgroundTintList(csl);
        progressBar.setProgressTintList(csl);
        progressBar.setLayoutParams(linearLayoutParams);

        return progressBar;
    }

    private void setupProgressBars(int photoCount) {
        // Old bars are dropped so the child count matches the new photo count.
        progressBarContainer.removeAllViews();
        for (int i = 0; i < photoCount; i++) {
            ProgressBar progressBar = createProgressBar();

            final int position = i;
            // Tapping a bar jumps the binder straight to that photo.
            progressBar.setOnClickListener(v -> binder.tapIdx(position));
            progressBarContainer.addView(progressBar);
        }
    }

    @Override
    public void progress(int idx, boolean shouldPlay) {
        // Example with 4 photos and idx 2: bars 0 and 1 are set to 100, bar 3 to 0, and only bar 2
        // animates.
        final int photoCount = photos.size();

        /* Iterate through all progress bars, starting the animation for the current one and setting up and filling the rest */
        for (int rowIdx = 0; rowIdx < photoCount; rowIdx += 1) {
            final ProgressBar progressBar = (ProgressBar) progressBarContainer.getChildAt(rowIdx);

            if (lastIdx != idx) {
                if (progressAnim != null) {
                    progressAnim.end();
                }
            }

            if (idx == rowIdx) {
                // A new animation is built only when none exists yet or the index has changed;
                // otherwise the running one is paused or resumed in place.
                if (progressAnim == null || lastIdx != idx) {
                    // Init a new animation when the animation for the current photo has not been setup yet
                    progressBar.setProgress(0);
                    progressAnim = new ProgressBarAnimation(progressBar, 0, 100);
                    progressAnim.setDuration(playbackSpeed);
                    progressBar.startAnimation(progressAnim);
                }

                // A partly filled bar resumes rather than restarts; a freshly built bar was just
                // set to 0, so it takes start() when playing.
                if (progressBar.getProgress() > 0 && shouldPlay) {
                    progressAnim.resume();
                } else if (shouldPlay) {
                    progressAnim.start();
                } else {
                    progressAnim.pause();
                }
                lastIdx = idx;
            } else {
                // Fill old progress bars and reset the progress bars underneath the current photo index
                progressBar.setProgress(rowIdx < idx ? 100 : 0);
                progressBar.clearAnimation();
            }
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
        binder.startListeningForUpdates();
    }

	@Override
	public void onPause() {
		super.onPause();
        binder.stopListeningForUpdates();
	}

    @Override
    public void setPhotos(SparseArray photos) {
	    setupProgressBars(photos.size());
	    // Bars are built first, and progress() relies on both the bars and this list.
	    this.photos = photos;
    }

    @Override
    public void setPhoto(Image image) {
    	// Nothing is drawn once the fragment is detached; the image's native object must be a
    	// Bitmap.
    	if (image == null || getContext() == null) return;
		final BitmapDrawable drawable = new BitmapDrawable(getResources(), (Bitmap) image.getNativeObject());
		final View fragmentView = getView();

		if (fragmentView != null) {
			// The background fades over 260 ms from the previous photo's average color; lastColor
			// moves to the new target at once, so the next fade starts there even if this one is
			// unfinished.
			final int color = ImagesUtil.getAverageColor(drawable);
			final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), lastColor, color);
			colorAnimation.setDuration(260L);
			colorAnimation.addUpdateListener(animator -> fragmentView.setBackgroundColor(
				(int) animator.getAnimatedValue()
			));
			colorAnimation.start();
			lastColor = color;
		}
		photoFrame.setImageDrawable(drawable);
		// The photo's bounds changed, so the date overlay is placed again.
		drawPhotoDate();
    }

    @Override
    public void setPhotoDate(@NonNull String date) {
    	formattedPhotoDate = date;
    	drawPhotoDate();
    }

    /* Post date view and adjust its size to match visible photo size */
    private void drawPhotoDate() {
    	// Returns early while the shown image view has no drawable, so the date is placed only
    	// once an image exists.
    	final ImageView photo = (ImageView) photoFrame.getChildAt(photoFrame.getDisplayedChild());
    	final Drawable drawable = photo.getDrawable();
	    if (drawable == null) return;
	    photoDateField.setText(formattedPhotoDate);
	    final RectF responseRect = new RectF();
	    // Maps the drawable bounds through the FIT_CENTER matrix to get where the image really
	    // sits in the view. Example: in a 1000x800 frame a square photo fills 800x800 from x=100
	    // to 900, giving start 100, end 100 and bottom 0.
	    photo.getImageMatrix().mapRect(responseRect, new RectF(drawable.getBounds()));
	    final ConstraintLayout layout = getView().findViewById(R.id.instants_constraints_layout);
	    final ConstraintSet set = new ConstraintSet();
	    set.clone(layout);
	    // Clearing first drops the constraints set on earlier calls, so they do not pile up.
	    set.clear(photoDateOverlay.getId());
	    set.constrainHeight(photoDateOverlay.getId(), ViewUtil.getPxFromDp(getContext(), 39));
	    set.connect(photoDateOverlay.getId(), ConstraintSet.START, photoFrame.getId(), ConstraintSet.START, (int) responseRect.left);
	    set.connect(photoDateOverlay.getId(), ConstraintSet.END, photoFrame.getId(), ConstraintSet.END, (int) (photoFrame.getWidth() - responseRect.right));
	    set.connect(photoDateOverlay.getId(), ConstraintSet.BOTTOM, photoFrame.getId(), ConstraintSet.BOTTOM, (int) (photoFrame.getHeight() - responseRect.bottom));
	    set.applyTo(layout);
    }

    @Override
    public void setPlaybackDuration(int playbackSpeed) {
        // Affects only bar animations created later; a running animation keeps its duration.
        this.playbackSpeed = playbackSpeed;
    }

    @Override
    public void setTitle(String text) {
        ViewUtil.setText(title, text);
    }

    @Override
    public void setSubtitle(String text) {
        ViewUtil.setText(subtitle, text);
    }

    private void open() {
		// Guards against the factory's repeated calls restarting the slide-in.
		if (opened) return;
		opened = true;

		getView()
			.animate()
			.translationY(0)
			.setDuration(250)
			.start();
	}

	/**
	 * Pops the top entry of the activity's back stack; any failure is logged, not thrown.
	 */
	public void close() {
		try {
			fragmentManager.popBackStack();
		} catch (Exception e) {
			Logger.exception(e, "Failed to close the memory fragment!");
		}
	}

	@Override
    public void showTutorial() {
        // The tutorial gets the binder so it can report that the tutorial was seen.
        Fragment fragment = InstantsTutorialFragment.newInstance(binder);
        fragment.setEnterTransition(new Fade());
        fragment.setExitTransition(new Fade());
        NavigationUtil.showOverlayFragment(getParentFragmentManager(), fragment, fragment.getTag());
    }

    @Override
    public void performNavigation(Consumer navigationFunction) {
		navigationFunction.call(AndroidNavigator.from(getView()));
	}

	public void share(long fileId) {
		final Fragment fragment = new ShareMediaFragment();
		final Bundle bundle = new Bundle();
		// Shares one file by passing a one-element id array; the back-stack entry lets back remove
		// the overlay.
		bundle.putLongArray("fileIdsToShare", new long[] { fileId });
		fragment.setArguments(bundle);

		getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.add(R.id.container_overlay, fragment)
			.addToBackStack("ShareMediaFragment")
			.commit();
	}

    @Override
    public void shareMultiplePhotos(long id, SparseArray memories) {
        // Each element must be a FileObject; ids keep the list's order and go along with id to the
        // selectable share screen.
        long[] memoryIds = new long[memories.size()];

        for (int i = 0; i < memories.size(); i++) {
            memoryIds[i] = ((FileObject) memories.get(i)).id;
        }

        SelectableShareMediaFragment fragment = SelectableShareMediaFragment.newInstance(memoryIds, id);
        getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .add(R.id.container_overlay, fragment)
            .addToBackStack("SelectableShareMediaFragment")
            .commit();
    }
	@Override
	public void showFavoriteButton(boolean visible) {
		ViewUtil.setVisible(favoriteButton, visible);
	}

	@Override
	public void updateFavoriteButton(boolean isSelected) {
		favoriteButton.setActivated(isSelected);
	}

	@Override
	public void enableFavoriteButton(boolean enabled) {
		ViewUtil.setEnabled(favoriteButton, enabled);
	}

	@Override
	public void enableShareButton(boolean enabled) {
		ViewUtil.setEnabled(share, enabled);
	}

	@Override
	public boolean onInterceptBackPressed() {
		// Back is always consumed here and left to the binder.
		binder.tapBack();
		return true;
	}

	public void resumePlaying() {
        binder.play();
	}

	boolean isPinchGesture(MotionEvent event) {
		return event.getPointerCount() > 1;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Masking drops the pointer-index bits that ACTION_POINTER_DOWN carries.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// One tracker is reused and cleared at each new gesture.
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				} else {
					velocityTracker.clear();
				}
				finger = Finger.TAP;
				velocityTracker.addMovement(event);

				y = event.getRawY();

				x = event.getRawX();
				// Consumed so that the rest of the gesture, and the lift where a tap acts, comes
				// here too.
				return true;

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger makes the gesture a pinch and sets the spacing baseline for the
				// scale ratio.
				finger = Finger.PINCH;
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				} else {
					velocityTracker.clear();
				}
				startDistance = ViewUtil.distance(event);
				break;

			case MotionEvent.ACTION_MOVE:
				velocityTracker.addMovement(event);
				if (isPinchGesture(event)) {
					// Playback pauses while the photo is being zoomed.
					if (binder.isPlaying()) {
					    binder.pause();
					}

					finger = Finger.PINCH;
					float endDistance = ViewUtil.distance(event);
					float yDiff = event.getRawY() - y;
					float xDiff = event.getRawX() - x;

					photoFrame.setTranslationY(yDiff);
					photoFrame.setTranslationX(xDiff);

					// Clamped to 1..5 and to within 0.2 of the last scale. Example: prevScale 1.0
					// and spacing grown from 200 to 300 px gives ratio 1.5, clamped to 1.2; on the
					// next move the cap becomes 1.4.
					float scale = MathUtil.clamp(
						endDistance / startDistance,
						Math.max(MIN_SCALE, prevScale - 0.2f),
						Math.min(MAX_SCALE, prevScale + 0.2f)
					);

					photoFrame.setScaleX(scale);
					photoFrame.setScaleY(scale);

					prevScale = scale;
					// The date overlay is placed for the unzoomed photo, so it is shown only at
					// scale 1.
					ViewUtil.setVisible(photoDateOverlay, Float.compare(scale, MIN_SCALE) == 0);

					return true;
				} else if (finger != Finger.PINCH && Math.abs(y - event.getRawY()) > 10) {
					finger = Finger.SLIDE;
					float distance = Math.max(event.getRawY() - y, 0);
					distance = Math.round(distance);
					getView()
						.setTranslationY(distance);

					return true;
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
				float upY = event.getRawY();
                float upX = event.getRawX();
				float distX = upX - x;
				// Right swipe goes to the previous photo and left swipe to the next; pinches never
				// step.
				if (finger != Finger.PINCH && Math.abs(distX) > SWIPE_THRESHOLD) {
					if (upX > x) {
                        binder.swipePrev();
					} else {
                        binder.swipeNext();
					}
				}

				if (finger != Finger.PINCH) {
					// Example: a 1000 px/s downward fling gives 200, so the animation lasts 250 -
					// 200 = 50 ms; the cap of 200 keeps it at 50 ms or more.
					final long velocityY = (long) (velocityTracker.getYVelocity() * 0.2);
					final float distY = upY - y;
					final float height = getView().getMeasuredHeight();
					// Dismisses when dragged past half the view height, or on a downward fling
					// above 50 (over 250 px/s) that was not a horizontal swipe; swipeClose runs
					// only after the slide-out ends.
					if (Math.abs(distY) > height * 0.5 || (Math.abs(distX) < SWIPE_THRESHOLD && velocityY > 50)) {
						//user performed a swipe
						getView()
                            .animate()
                            .translationY(height)
                            .setDuration(250 - Math.min(Math.abs(velocityY), 200))
                            .withEndAction(binder::swipeClose)
                            .start();
					} else {
						// Counts as a tap only if the gesture never became a slide or pinch, moved
						// little sideways, and ended in a real lift, not a cancel.
						if (finger == Finger.TAP && Math.abs(distX) <= SWIPE_THRESHOLD
								&& (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
							final int width = view.getMeasuredWidth();
							// The outer quarters of the width step next and previous; the middle half
							// toggles playback. This runs on lift, once the gesture is known to be a tap.
							if (x > width * 0.75) {
								binder.tapNext();
							} else if (x < width * 0.25) {
								binder.tapPrev();
							} else {
								if (binder.isPlaying()) {
									binder.tapPause();
								} else {
									binder.tapPlay();
								}
							}
						}
						// Every non-dismissing lift snaps the view back into place, taps included.
						getView()
                            .animate()
                            .translationY(0)
                            .setDuration(250 - Math.min(Math.abs(velocityY), 200))
                            .start();
					}
					return true;
				}

				// After a pinch the photo returns to scale 1 and centre over 150 ms, and prevScale
				// resets so the next pinch starts from 1.
				photoFrame.animate()
					.scaleX(MIN_SCALE)
					.scaleY(MIN_SCALE)
					.translationX(0f)
					.translationY(0f)
					.setDuration(150L)
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.start();

				prevScale = MIN_SCALE;
				ViewUtil.setVisible(photoDateOverlay, true);
				break;
		}

		// Moves not classified above and pinch lifts fall through unconsumed.
		return false;
	}

    @Override
    public void copyScoreInfoToClipboard(final String creditsText) {
		if (getContext() == null) return;

		final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			// The clipboard entry is labelled "score info".
			final ClipData clipData = ClipData.newPlainText("score info", creditsText);
			clipboard.setPrimaryClip(clipData);
		}
    }

	public void navigateToAlbum(long albumHandle) {
		// Pops this fragment first, then navigates with a navigator taken from this fragment's
		// view.
		close();
		AndroidNavigator.from(getView()).goToAlbumFromInstants(albumHandle);
    }
}
