/*
 * Shows a collection's highlights as a full-screen slideshow driven by a HighlightsBinder. Button
 * taps and gestures go to the binder, which calls back through the HighlightsView methods to set
 * photos, progress, titles, button states and navigation. The root view starts one screen height
 * below its place and slides up once the image switcher builds its views. One touch listener on
 * the root tells apart tap zones, vertical swipe-to-dismiss and two-finger pinch zoom, using the
 * finger mode and the down coordinates. setPhotos must run before progress(), which reads the
 * photo list and the progress bars built from it.
 */
package capture.app.collections;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import capture.app.App;
import capture.app.R;
import capture.app.deeplink.AndroidNavigator;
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
import capture.lib.util.async.Consumer;
import capture.lib.views.collections.HighlightsBinder;
import capture.lib.views.collections.HighlightsView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class CollectionHighlightsFragment extends Fragment implements HighlightsView, OnBackPressedListener, View.OnTouchListener {

	/**
	 * Gesture mode for the current touch sequence. A touch starts as TAP, becomes SLIDE after more
	 * than 10 px of vertical travel, and becomes PINCH once a second pointer is down; PINCH is not
	 * left until the next ACTION_DOWN.
	 */
	@IntDef(value = { Finger.TAP, Finger.SLIDE, Finger.PINCH })
	public @interface Finger {
		int TAP   = 0;
		int SLIDE = 1;
		int PINCH = 2;
	}

	public static final String COLLECTION_URL = "url";

	public static final String FRAGMENT_TAG_HIGHLIGHTS = "highlightsFragment";

	/**
	 * Horizontal travel in raw pixels below which a lift still counts as a tap, or as a vertical
	 * fling for dismissal.
	 */
	private static final float SWIPE_THRESHOLD = 100;

	/**
	 * Bounds for pinch zoom. Each move event can also change the scale by at most 0.2 from
	 * prevScale.
	 */
	private static final float MIN_SCALE = 1;
	private static final float MAX_SCALE = 5.0f;

	private static final long TITLE_MOVE_ANIMATION_DURATION = 1000;
	private static final long YEAR_FADE_OUT_DURATION        = 500;
	private static final long YEAR_STAY_DURATION            = 1000;
	/**
	 * Delay before the intro title, cover and year animations start in
	 * showFirstHighlightAnimation.
	 */
	private static final long TRANSITION_ANIMATION_OFFSET   = 750;

	private URL                    url;
	private HighlightsBinder       binder;
	private LinearLayout           progressBarContainer;
	private ImageSwitcher          photoFrame;
	private ImageView              cover;
	private TextView               title;
	private TextView               subtitle;
	private TextView               titleFirstPage;
	private TextView               subtitleFirstPage;
	private TextView               yearTitle;
	private View                   topCover;
	private View                   favoriteButton;
	private View                   shareButton;
	private int                    playbackSpeed;
	/**
	 * Index last passed to progress(). A change tells progress() to end the old bar animation and
	 * start a new one. showFirstHighlightAnimation also checks it for the value 1.
	 */
	private int                    lastIdx;
	private List<FileObject>       photos;
	private float                  prevScale = MIN_SCALE;
	/**
	 * Starts as opaque black, so the first photo's background fade starts from black. Afterwards
	 * it holds the average colour of the previous photo.
	 */
	private int                    lastColor = 0xff000000;
	private VelocityTracker        velocityTracker;
	/**
	 * Raw screen coordinates of the ACTION_DOWN. Taps, swipes and pinch panning all measure their
	 * deltas from this point.
	 */
	private float                  x, y;
	private @Finger int            finger;
	private ProgressBarAnimation   progressAnim;
	private float                  startDistance;
	/**
	 * Set once by open(), so the slide-in animation runs a single time even though the switcher's
	 * factory calls open() for each view it makes.
	 */
	private boolean                opened    = false;

	/**
	 * The URL is passed as a string in the arguments, so it survives fragment re-creation;
	 * onCreate parses it back.
	 */
	public static CollectionHighlightsFragment newInstance(String collectionsUrl) {
		CollectionHighlightsFragment fragment = new CollectionHighlightsFragment();
		Bundle args = new Bundle();
		args.putString(COLLECTION_URL, collectionsUrl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A malformed URL leaves url null and pops this fragment off the activity back stack
		// through close().
		if (getArguments() != null) {
			try {
				this.url = new URL(getArguments().getString(COLLECTION_URL));
				this.lastIdx = 0;
			} catch (MalformedURLException e) {
				Logger.error("Collections url is malformed " + e);
				close();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_collection_highlights, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The binder needs the URL, so onCreate must have parsed it before this point.
		binder = App.getServiceProvider(this)
				.createHighlightsBinder(this, new SnackbarDelegate((ViewGroup) view), this.url);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Moves the root one full screen height down, off screen. open() animates it back to 0.
		view.setTranslationY(displayMetrics.heightPixels);

		progressBarContainer = view.findViewById(R.id.progressBarContainer);
		photoFrame = view.findViewById(R.id.photoFrame);
		title = view.findViewById(R.id.title);
		subtitle = view.findViewById(R.id.subtitle);
		yearTitle = view.findViewById(R.id.year);
		titleFirstPage = view.findViewById(R.id.titleFirstPage);
		subtitleFirstPage = view.findViewById(R.id.subtitleFirstPage);
		cover = view.findViewById(R.id.cover);

		photoFrame.setFactory(() -> {
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT
			));

			// Slide the fragment in once the switcher creates its image views.
			open();

			return image;
		});
		// These fades run whenever the switcher changes image in setPhoto.
		photoFrame.setInAnimation(getContext(), android.R.anim.fade_in);
		photoFrame.setOutAnimation(getContext(), android.R.anim.fade_out);

		final View closeButton = view.findViewById(R.id.close);
		favoriteButton = view.findViewById(R.id.favorite);
		shareButton = view.findViewById(R.id.share);
		final View goToFullCollectionButton = view.findViewById(R.id.gotoGridView);
		final View showImageInTimelineButton = view.findViewById(R.id.inTimeline);

		closeButton.setOnClickListener(v -> binder.tapClose());
		favoriteButton.setOnClickListener(v -> binder.tapFavorite());
		shareButton.setOnClickListener(v -> binder.tapShare());
		goToFullCollectionButton.setOnClickListener(v -> binder.tapGotoGridView());
		showImageInTimelineButton.setOnClickListener(v -> binder.showImageInTimeline());
		topCover = view.findViewById(R.id.top_cover);

		// A single listener on the root handles taps, swipes and pinches. The buttons above still
		// get their own clicks.
		view.setOnTouchListener(this);
	}

	/**
	 * Any event with two or more pointers counts as a pinch.
	 */
	boolean isPinchGesture(final MotionEvent event) {
		return event.getPointerCount() > 1;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			// Single finger touch.
				if (this.velocityTracker == null)
					this.velocityTracker = VelocityTracker.obtain();
				else
					this.velocityTracker.clear();

				finger = Finger.TAP;
				velocityTracker.addMovement(event);

				y = event.getRawY();
				x = event.getRawX();

				// Consumed so that the rest of the gesture, and the lift where a tap acts, comes
				// here too.
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Velocity in pixels per second. It sets both whether a lift is a downward fling
				// and how fast the view animates afterwards.
				velocityTracker.computeCurrentVelocity(1000);
				float currentX = event.getRawX();
				float currentY = event.getRawY();

				float deltaX = currentX - x;

				// After a pinch, the photo springs back to scale 1 with no offset and prevScale is
				// reset. Then the switch breaks out and returns false.
				if (finger == Finger.PINCH) {
					photoFrame.animate()
							.scaleX(1)
							.scaleY(1)
							.translationX(0)
							.translationY(0)
							.setDuration(150)
							.setInterpolator(new AccelerateDecelerateInterpolator())
							.start();
					prevScale = MIN_SCALE;
				} else {
					// Scaled vertical velocity. For example, 500 px/s gives 100, which is a
					// downward fling (over 50), and an animation of 250 - min(100, 200) = 150 ms.
					// Faster flings shorten it to at least 50 ms.
					long velocityYAmp = (long)(velocityTracker.getYVelocity() * 0.2);
					float deltaY = currentY - y;
					float height = getView().getMeasuredHeight();
					// Dismiss when the drag passed half the view height, or when the finger moved
					// little sideways but flung downward. The view then slides off the bottom and
					// the binder is told after the animation ends.
					if ((Math.abs(deltaY) > height * 0.5) || (Math.abs(deltaX) < SWIPE_THRESHOLD && velocityYAmp > 50)) {
						getView().animate().translationY(height).setDuration(250 - Math.min(Math.abs(velocityYAmp), 200)).withEndAction(binder::swipeClose).start();

					} else {
						if (finger == Finger.TAP && Math.abs(deltaX) < SWIPE_THRESHOLD
								&& (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
							// For example, with width 1080, x above 810 goes next, x below 270
							// goes previous, and anything in between toggles playback.
							int width = v.getMeasuredWidth();
							// Tap zones by raw x: the right quarter goes to next, the left quarter
							// to previous, and the middle toggles play/pause. This runs on lift,
							// once the gesture is known to be a tap.
							if (x > width * 0.75) {
								binder.tapNext();
							} else if (x < width * 0.25) {
								binder.tapPrev();
							} else if (binder.isPlaying()) {
								binder.tapPause();
							} else {
								binder.tapPlay();
							}
						}
						// Not dismissed: the view returns to its resting place. This also undoes a
						// partial slide and follows every tap.
						float originY = 0;
						getView().animate().translationY(originY).setDuration(250 - Math.min(Math.abs(velocityYAmp), 200)).start();
					}
					return true;
				}
				break;
			// Second finger touch.
			case MotionEvent.ACTION_POINTER_DOWN:
				// Marks the gesture as a pinch right away, so a later lift resets the zoom instead
				// of acting as a tap or a swipe.
				finger = Finger.PINCH;
				// The distance between the first finger and the second finger
				// is the original scale.
				if (this.velocityTracker == null)
					this.velocityTracker = VelocityTracker.obtain();
				else
					this.velocityTracker.clear();

				// Scale is measured against this distance, so each pinch starts from ratio 1, and
				// prevScale limits the jump.
				startDistance = ViewUtil.distance(event);
				break;

			case MotionEvent.ACTION_MOVE:
				velocityTracker.addMovement(event);

				// Pinch zoom pauses the slideshow. The image follows the raw offset of the event
				// from the first down point.
				if (isPinchGesture(event)) {
					if (binder.isPlaying()) {
						binder.pause();
					}

					finger = Finger.PINCH;
					float pinchEventDistance = ViewUtil.distance(event);
					float pinchEventDeltaY = event.getRawY() - y;
					float pinchEventDeltaX = event.getRawX() - x;

					// Pinch mode. Move the image and zoom it.
					photoFrame.setTranslationY(pinchEventDeltaY);
					photoFrame.setTranslationX(pinchEventDeltaX);

					float maxDelta = 0.2f;
					float minDelta = 0.2f;
					// Limits the scale to within 0.2 of the last scale and to [1, 5]. For example,
					// with prevScale 1 and the fingers twice as far apart (ratio 2), the limits
					// are max(1, 0.8) = 1 and min(5, 1.2) = 1.2, so the scale is 1.2. The next
					// event may reach 1.4.
					float scale = MathUtil.clamp(pinchEventDistance / startDistance,
							Math.max(MIN_SCALE, prevScale - maxDelta),
							Math.min(MAX_SCALE, prevScale + minDelta));

					photoFrame.setScaleX(scale);
					photoFrame.setScaleY(scale);

					prevScale = scale;
					return true;
				} else {
					float moveEventDeltaY = event.getRawY() - y;

					// Only enter swipe mode when the current mode isn't already pinch;
					if (finger != Finger.PINCH && Math.abs(moveEventDeltaY) > 10) {
						finger = Finger.SLIDE;
						// Clamped at 0, so the view only follows a downward drag and never moves
						// above its resting place.
						float newY = Math.round(Math.max(event.getRawY() - y, 0));
						getView().setTranslationY(newY);
						return true;
					}
				}
				break;
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binder updates are active only while resumed. onPause stops them again.
		binder.startListeningForUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
		binder.stopListeningForUpdates();
	}

	@Override
	public boolean onInterceptBackPressed() {
		// Android back button
		binder.tapBack();
		// Returning true consumes the back press. The binder decides whether to close or do
		// something else.
		return true;
	}

	/**
	 * Called from the switcher factory during onViewCreated. It slides the root from its
	 * off-screen offset back to 0.
	 */
	private void open() {
		// Only open the view when it isn't already open.
		if (opened) {
			return;
		}

		opened = true;
		getView().animate().translationY(0).setDuration(250).start();
	}

	/**
	 * Builds one white horizontal bar with weight 1, so all bars share the container width
	 * equally.
	 */
	private ProgressBar createProgressBar() {
		ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.White));

		ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
		);

		layoutParams.setMargins(2, 0, 2, 0);

		progressBar.setProgress(0);
		progressBar.setProgressBackgroundTintList(colorStateList);
		progressBar.setProgressTintList(colorStateList);
		progressBar.setLayoutParams(layoutParams);

		return progressBar;
	}

	/**
	 * Rebuilds one bar per photo. Each bar jumps to its photo when tapped. progress() finds bars
	 * by child index, so bar order must match photo order.
	 */
	private void setupProgressBars(int count) {
		progressBarContainer.removeAllViews();

		for (int i = 0; i < count; i++) {
			ProgressBar progressBar = createProgressBar();

			final int index = i;
			progressBar.setOnClickListener(v -> binder.tapIdx(index));

			progressBarContainer.addView(progressBar);
		}
	}

	@Override
	public void setPhotos(List<FileObject> photos) {
		// Builds the bars before storing the list. progress() relies on both having the same
		// count.
		setupProgressBars(photos.size());
		this.photos = photos;
	}

	@Override
	public void setPhoto(Image image) {
		// Skipped once the fragment is detached, since resources are needed for the drawable.
		if (image == null || getContext() == null) {
			return;
		}

		Resources resources = getResources();
		Bitmap bitmap = (Bitmap)image.getNativeObject();
		final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);

		final View root = getView();

		if (root != null) {
			// Fades the root background from the previous photo's average colour to this one's
			// over 260 ms, then remembers the new colour for the next fade.
			int color = ImagesUtil.getAverageColor(drawable);

			ValueAnimator colorAnimation = ValueAnimator.ofObject(
					new ArgbEvaluator(), lastColor, color);

			colorAnimation.setDuration(260);
			colorAnimation.addUpdateListener(animator -> root.setBackgroundColor((int)animator.getAnimatedValue()));
			colorAnimation.start();
			lastColor = color;
		}

		photoFrame.setImageDrawable(drawable);
	}

	/**
	 * Updates every bar for the current index. For example, with 3 photos and idx 1, bar 0 is
	 * full, bar 2 is empty, and bar 1 animates from 0 to 100 over the playback duration, or is
	 * paused or resumed according to playing.
	 */
	@Override
	public void progress(int idx, boolean playing) {
		final int numImages = photos.size();

		for (int i = 0; i < numImages; ++i) {
			final ProgressBar pb = (ProgressBar)progressBarContainer.getChildAt(i);
			// When the index changed, the running bar animation is ended before a new one is made
			// for the new bar.
			if (lastIdx != idx && progressAnim != null) {
				progressAnim.end();
			}

			if (idx == i) {
				// A new animation is started only for a new index or the first call. Repeated
				// calls for the same index only pause or resume it.
				if (progressAnim == null || lastIdx != idx) {
					pb.setProgress(0);
					progressAnim = new ProgressBarAnimation(pb, 0, 100);
					progressAnim.setDuration(playbackSpeed);
					pb.startAnimation(progressAnim);
				}
				// A bar that has already made progress is resumed rather than restarted.
				if (pb.getProgress() > 0 && playing) {
					progressAnim.resume();
				} else if (playing) {
					progressAnim.start();
				} else {
					progressAnim.pause();
				}

				lastIdx = idx;
			} else {
				pb.setProgress(i < idx ? 100 : 0);
				pb.clearAnimation();
			}
		}
	}

	@Override
	public void setPlaybackDuration(int duration) {
		// Used as the duration of each new bar animation, so it must be set before progress()
		// starts a bar.
		playbackSpeed = duration;
	}

	@Override
	public void setTitle(String title) {
		// Both the regular and the first-page labels get the same text. The intro animation then
		// moves one onto the other.
		ViewUtil.setText(this.title, title);
		ViewUtil.setText(this.titleFirstPage, title);
	}

	@Override
	public void setSubtitle(String subtitle) {
		ViewUtil.setText(this.subtitle, subtitle);
		ViewUtil.setText(this.subtitleFirstPage, subtitle);
	}

	@Override
	public void share(long fileId) {
		// Adds the share screen above this one in the overlay container, on the back stack so that
		// back removes it. It gets a one-element array holding the file id.
		Fragment fragment = new ShareMediaFragment();
		Bundle args = new Bundle();
		args.putLongArray("fileIdsToShare", new long[] {fileId});

		fragment.setArguments(args);

		getParentFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.add(R.id.container_overlay, fragment)
				.addToBackStack("ShareMediaFragment")
				.commit();
	}

	@Override
	public void setFavoriteEnabled(boolean enabled) {
		ViewUtil.setEnabled(favoriteButton, enabled);
	}

	@Override
	public void setShareEnabled(boolean enabled) {
		ViewUtil.setEnabled(shareButton, enabled);
	}

	@Override
	public void updateFavoriteButton(boolean isFavorite) {
		favoriteButton.setActivated(isFavorite);
	}

	@Override
	public void close() {
		// Pops the top entry of the activity's back stack, which removes this overlay. Failures
		// are only logged.
		final FragmentActivity activity = getActivity();

		if (activity == null) {
			return;
		}

		try {
			activity.getSupportFragmentManager().popBackStack(); // prev overlay fragment
		} catch (Exception e) {
			Logger.exception(e, "Failed to close the highlight fragment!");
		}
	}

	@Override
	public void showTutorial() {
		// Pauses the slideshow and the bar while the tutorial shows. When the tutorial closes, it
		// reports to the binder through the listener.
		CollectionTutorialFragment fragment = new CollectionTutorialFragment();
		fragment.setCloseListener(() -> binder.seenTutorial());
		binder.pause();
		if (progressAnim != null) {
			progressAnim.pause();
		}
		fragment.setEnterTransition(new Fade());
		fragment.setExitTransition(new Fade());
		NavigationUtil.showOverlayFragment(getParentFragmentManager(), fragment, fragment.getTag());
	}

	@Override
	public void hideTopCover() {
		ViewUtil.setVisible(topCover, false);
	}

	@Override
	public void showYearAnimation(String date) {
		// Just invoke the other implementation and set a default value.
		showYearAnimation(date, false);
	}

	/**
	 * When scaleInAtTheBeginning is true, the year first fades in over 1000 ms, and playback
	 * resumes only when that ends. Otherwise playback resumes at once. In both cases the year then
	 * stays 1000 ms, fades out over 500 ms, and stays hidden afterwards because of fillAfter.
	 */
	private void showYearAnimation(String date, boolean scaleInAtTheBeginning) {
		yearTitle.setText(date);

		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(YEAR_FADE_OUT_DURATION);
		fadeOutAnimation.setStartOffset(YEAR_STAY_DURATION);
		fadeOutAnimation.setFillAfter(true);

		// The year fades in first only at the beginning of the slideshow.
		if (scaleInAtTheBeginning) {
			Animation scaleInAnimation = new AlphaAnimation(0, 1);
			scaleInAnimation.setDuration(YEAR_STAY_DURATION);
			scaleInAnimation.setFillBefore(true);
			scaleInAnimation.setFillAfter(true);
			yearTitle.startAnimation(scaleInAnimation);

			scaleInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					binder.play();
					if (progressAnim != null) {
						progressAnim.resume();
					}

					// Fade out at the end of the fade in animation.
					yearTitle.startAnimation(fadeOutAnimation);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		} else {
			binder.play();
			if (progressAnim != null) {
				progressAnim.resume();
			}
			yearTitle.startAnimation(fadeOutAnimation);
		}
	}

	/**
	 * A null or negative colour clears the cover. Otherwise the value becomes a hex colour with
	 * full alpha: for example, 0x336699 formats as "336699" and is parsed as "#FF336699".
	 */
	private void setCover(Integer color) {
		if (color == null || color < 0) {
			cover.setBackgroundColor(0);
		} else {
			String s = String.format("%06x", color);
			String alpha = "FF";
			cover.setBackgroundColor(Color.parseColor("#" + alpha + s));
		}
	}

	@Override
	public void showFirstHighlightAnimation(String date, int color) {
		// When the last progressed index is 1, only the year animation runs, with no title intro.
		if (lastIdx == 1) {
			showYearAnimation(date);
			return;
		}

		setCover(color);

		// The regular titles stay hidden until they have been moved onto the first-page titles, so
		// they don't flash in their own places.
		subtitle.setVisibility(View.INVISIBLE);
		title.setVisibility(View.INVISIBLE);

		// Deferred to a later main-thread message, so the screen positions read below come from
		// laid-out views.
		new Handler(Looper.getMainLooper()).post(() -> {
			binder.pause();

			if (progressAnim != null) {
				progressAnim.pause();
			}

			int[] topWindowOrigin = new int[2];
			titleFirstPage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			titleFirstPage.getLocationOnScreen(topWindowOrigin);
			int firstTitleX = topWindowOrigin[0];
			int firstTitleY = topWindowOrigin[1];

			title.getLocationOnScreen(topWindowOrigin);
			int lastTitleX = topWindowOrigin[0];
			int lastTitleY = topWindowOrigin[1];

			subtitleFirstPage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			subtitleFirstPage.getLocationOnScreen(topWindowOrigin);
			int firstSubtitleX = topWindowOrigin[0];
			int firstSubtitleY = topWindowOrigin[1];

			subtitle.getLocationOnScreen(topWindowOrigin);
			int lastSubtitleX = topWindowOrigin[0];
			int lastSubtitleY = topWindowOrigin[1];

			// Static transforms place the regular title exactly over the first-page title. For
			// example, with sizes 48 and 24, the title is scaled by 2 and shifted by the position
			// difference.
			title.setTranslationX(firstTitleX - lastTitleX);
			title.setTranslationY(firstTitleY - lastTitleY);
			title.setPivotX(0);
			title.setPivotY(0);
			title.setScaleX(titleFirstPage.getTextSize() / title.getTextSize());
			title.setScaleY(titleFirstPage.getTextSize() / title.getTextSize());

			subtitle.setTranslationX(firstSubtitleX - lastSubtitleX);
			subtitle.setTranslationY(firstSubtitleY - lastSubtitleY);
			subtitle.setPivotX(0);
			subtitle.setPivotY(0);
			subtitle.setScaleX(subtitleFirstPage.getTextSize() / subtitle.getTextSize());
			subtitle.setScaleY(subtitleFirstPage.getTextSize() / subtitle.getTextSize());

			subtitle.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);

			// The animation scales by the inverse ratio (24/48 = 0.5) and translates by the
			// opposite offset. Combined with the static transform, the title ends at scale 1 and
			// offset 0, its own layout place, and fillAfter holds it there.
			Animation titleScale = new ScaleAnimation(
					1f, title.getTextSize() / titleFirstPage.getTextSize(),
					1f, title.getTextSize() / titleFirstPage.getTextSize(),
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0
			);
			titleScale.setDuration(TITLE_MOVE_ANIMATION_DURATION);

			Animation titleTranslate = new TranslateAnimation(
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, lastTitleX - firstTitleX,
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, lastTitleY - firstTitleY
			);
			titleTranslate.setDuration(TITLE_MOVE_ANIMATION_DURATION);

			Animation subtitleScale = new ScaleAnimation(
					1f, subtitle.getTextSize() / subtitleFirstPage.getTextSize(),
					1f, subtitle.getTextSize() / subtitleFirstPage.getTextSize(),
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0
			);
			subtitleScale.setDuration(TITLE_MOVE_ANIMATION_DURATION);
			subtitleScale.setInterpolator(new DecelerateInterpolator());

			Animation subtitleTranslate = new TranslateAnimation(
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, lastSubtitleX - firstSubtitleX,
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, lastSubtitleY - firstSubtitleY
			);
			subtitleTranslate.setDuration(TITLE_MOVE_ANIMATION_DURATION);

			AnimationSet titleAnimations = new AnimationSet(true);
			titleAnimations.addAnimation(titleTranslate);
			titleAnimations.addAnimation(titleScale);
			titleAnimations.setFillAfter(true);
			titleAnimations.setInterpolator(new DecelerateInterpolator());

			AnimationSet subtitleAnimations = new AnimationSet(true);
			subtitleAnimations.addAnimation(subtitleTranslate);
			subtitleAnimations.addAnimation(subtitleScale);
			subtitleAnimations.setFillAfter(true);
			subtitleAnimations.setInterpolator(new DecelerateInterpolator());

			titleAnimations.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				// Once the title has arrived, the cover colour is cleared and the cover hidden.
				@Override
				public void onAnimationEnd(Animation animation) {
					setCover(null);
					ViewUtil.setVisible(cover, false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			// The cover fades from 0.9 to clear during the title move. Before this it shows the
			// colour from setCover.
			AlphaAnimation coverAnimation = new AlphaAnimation(0.9f, 0.0f);
			coverAnimation.setDuration(TITLE_MOVE_ANIMATION_DURATION);
			coverAnimation.setFillAfter(true);

			// The intro starts after a 750 ms pause. The year then fades in, and playback resumes,
			// which was paused above.
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				title.startAnimation(titleAnimations);
				subtitle.startAnimation(subtitleAnimations);
				cover.startAnimation(coverAnimation);
				showYearAnimation(date, true);
			}, TRANSITION_ANIMATION_OFFSET);
		});
	}

	@Override
	public void performNavigation(Consumer callBack) {
		callBack.call(AndroidNavigator.from(getView()));
	}

	@Override
	public void gotoGridView() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			Logger.warning("Can't open full collection in app because the current activity isn't TabsActivity.");
			return;
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// Posted so it runs after the current message. It is skipped if the state is already
		// saved, when fragment transactions may no longer be committed.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (fragmentManager.isStateSaved()) {
				return;
			}

			/// remove any earlier grid view from the back stack
			fragmentManager.popBackStack("CollectionGridViewFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			/// and show the grid view
			NavigationUtil.showOverlayFragment(fragmentManager, CollectionGridViewFragment.newInstance(this.url.toString()), "CollectionGridViewFragment");
		});
	}
}
