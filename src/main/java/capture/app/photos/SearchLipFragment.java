/*
 * Drives a bottom sheet (the lip) that slides up over a dimming overlay to show search filters,
 * acting as the view for a SearchLipBinder that tells it when to open, close, resize and show
 * grids. setLipPosition computes the open position from content dimensions and opens through
 * openLip; closeLip slides the sheet off-screen and then pops the activity's back stack. Touches
 * on the sheet and on registered RecyclerViews all pass through onTouch, which decides per gesture
 * whether a list scrolls or the sheet is dragged, using scroll offsets gathered by one shared
 * scroll listener. Child fragments hold a multi-filter view with an optional grid pushed on top of
 * it.
 */
package capture.app.photos;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.photos.filter.FilterGridFragment;
import capture.app.photos.filter.MultiFilterFragment;
import capture.app.util.NavigationUtil;
import capture.app.util.OnBackPressedListenable;
import capture.app.util.OnBackPressedListener;
import capture.app.util.ViewUtil;
import capture.lib.util.MathUtil;
import capture.lib.util.Pair;
import capture.lib.views.photos.SearchLipBinder;
import capture.lib.views.photos.filter.SearchLipView;

import java.util.HashMap;

public class SearchLipFragment extends Fragment
        implements SearchLipView, OnBackPressedListener, View.OnTouchListener {

    /**
     * Default animation length in ms, used whenever no duration from a drag release is pending.
     */
    private static final long TRANSITION_DURATION = 400; // ms.
    /**
     * Used with two units: as a base duration in ms when a drag is released, and as a px/s speed
     * below which a move on an unrelated view is left to that view.
     */
    private static final float SCROLL_TRIGGER_THRESHOLD = 400;
	/**
	 * Overlay alpha when fully open, on the 0-255 Drawable scale.
	 */
	private static final int OVERLAY_ALPHA = 60;
	public static final String TAG_GRID_FILTER = "TAG_GRID_FILTER";
	public static final String TAG_MULTI_FILTER = "TAG_MULTI_FILTER";

	/**
	 * Sign of the last finger movement; it is multiplied into the release projection, so UP pulls
	 * the projected position toward the top of the screen.
	 */
	public @interface Direction { int UP = -1, DOWN = 1; }

	private SearchLipBinder lipBinder;
	private View root;
	private View lip;
	private Drawable overlayBackground;
	private View backButton;
	private View clearLink;

	/**
	 * Translation Y of the sheet when fully open, measured from the top of this fragment's view.
	 */
	private int lipTopPosition;
	/**
	 * Height of the sheet content, passed to the grid fragment so it can size itself.
	 */
	private int lipInternalHeight;
	/**
	 * Translation Y that hides the sheet fully below the screen.
	 */
	private int screenHeight;
    /**
     * Set by a drag release; 0 means use TRANSITION_DURATION. It is reset only when a close
     * animation ends.
     */
    private long currentTransitionDuration;
    private float lipHeaderHeight;

	private MultiFilterFragment multiFilterFragment;

    /**
     * Per list: the accumulated vertical scroll (first) and the dy of the latest scroll callback
     * (second). onTouch zeroes the second value before forwarding an event, so a non-zero value
     * afterwards means that event scrolled the list.
     */
    private final HashMap<RecyclerView, Pair> registeredScrollViews = new HashMap<>();
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            Pair scroll = registeredScrollViews.get(recyclerView);
            // Example: stored (120, 5) and dy -30 give (90, -30).
            int yScroll = (scroll == null ? 0 : (int) scroll.first) + dy;
            registeredScrollViews.put(recyclerView, Pair.makePair(yScroll, dy));
        }
    };

	/**
	 * True when the current gesture was handed to a view other than the sheet; later moves are
	 * ignored until up or cancel.
	 */
	private boolean scroll = false;
	/**
	 * True while the sheet is pulled below its open position; lists then stop receiving forwarded
	 * events.
	 */
	private boolean drag = false;
    @Direction private int direction;
    private VelocityTracker velocityTracker;
    private float initialTouchY;
    private float prevTouchY;
	/**
	 * True while a registered list is consuming moves; on hand-off the drag origin moves to the
	 * finger so the sheet does not jump.
	 */
	private boolean isScrolling;

	@Nullable
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState
	) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The inflated root is reused for as long as the fragment instance lives; setupView still
		// runs on each call.
		if (root == null) {
			root = inflater.inflate(R.layout.search_lip, container, false);
		}

		lipBinder = App.getServiceProvider(this).createSearchLipBinder(this);
		setupView(root);
		return root;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupView(View root) {
		DisplayMetrics metrics = new DisplayMetrics();
		requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		lipHeaderHeight = getResources().getDimension(R.dimen.filter_header);

        // Tapping the overlay outside the sheet asks the binder to close.
        root.setOnClickListener(v -> lipBinder.closeLip());

		overlayBackground = root.getBackground();
		// The overlay starts transparent and fades to OVERLAY_ALPHA in openLip.
		overlayBackground.setAlpha(0);

		lip = root.findViewById(R.id.lip);
		// Starts hidden below the screen so the first openLip slides it up.
		lip.setTranslationY(screenHeight);

		Fragment restoredMultiFilter = getChildFragmentManager().findFragmentByTag(TAG_MULTI_FILTER);
		// Reuses the instance restored by the child fragment manager so a second one is not added
		// over it.
		multiFilterFragment = restoredMultiFilter instanceof MultiFilterFragment
				? (MultiFilterFragment) restoredMultiFilter : new MultiFilterFragment();

		// Category 2 is people, anything else is places.
		multiFilterFragment.setOnSeeAllListener(categoryType -> {
            if ((Integer) categoryType == 2)
            lipBinder.seeAllPeopleClicked();
            else lipBinder.seeAllPlacesClicked();
        });

		FragmentManager fragmentManager = getChildFragmentManager();
		// Only added when nothing was restored; a restored fragment is already in R.id.content.
		if (restoredMultiFilter == null) {
			fragmentManager.beginTransaction()
					.add(R.id.content, multiFilterFragment, TAG_MULTI_FILTER)
					.commit();
		}

		backButton = root.findViewById(R.id.button_back);
		backButton.setOnClickListener(v -> {
            navigateBackFromGrid();
            lipBinder.onBackFromGridPressed();
        });
        clearLink = root.findViewById(R.id.clear_link);
		// The delegate is told first, before the binder removes the filter.
		clearLink.setOnClickListener(v -> {
            setPreserveTimestamp();
			lipBinder.removeFilter();
        });

		lip.setOnTouchListener(this);

		// The back button shows only while a grid fragment is on the child back stack.
		getChildFragmentManager().addOnBackStackChangedListener(() -> {
            boolean isGridFragmentPresent =
                    getChildFragmentManager().findFragmentByTag(TAG_GRID_FILTER) != null;

            ViewUtil.setVisible(backButton, isGridFragmentPresent);
        });
	}

	@Override
	public void openLip() {
		// Animate background overlay.
		ObjectAnimator overlayAnimation = ObjectAnimator.ofInt(overlayBackground, "alpha", OVERLAY_ALPHA);
        // It is not reset here, so a short duration from a drag release carries over to later
        // animations until a close animation ends.
        long duration = currentTransitionDuration != 0 ? currentTransitionDuration : TRANSITION_DURATION;
		overlayAnimation.setDuration(duration);
		overlayAnimation.setInterpolator(new LinearInterpolator());
		overlayAnimation.start();

		// Animate lip.
        ObjectAnimator lipAnimation = ObjectAnimator.ofFloat(lip, "translationY", lipTopPosition);
        lipAnimation.setDuration(currentTransitionDuration != 0 ? currentTransitionDuration : TRANSITION_DURATION);
        lipAnimation.setInterpolator(new FastOutSlowInInterpolator());
        lipAnimation.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		lipBinder.startListeningForUpdates();
		requireView().invalidate();

		// Pushed here and popped in onPause, keeping the activity's listener stack balanced.
		if (getActivity() instanceof OnBackPressedListenable) {
			((OnBackPressedListenable) getActivity()).pushOnBackPressedListenable(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		lipBinder.stopListeningForUpdates();
		if (getActivity() instanceof OnBackPressedListenable) {
			((OnBackPressedListenable) getActivity()).popOnBackPressedListenable();
		}
	}

	@Override
	public void setLipPosition(int numberOfItems) {
		// Sums fixed dimensions: base header plus quick filters, then extra sections by
		// numberOfItems (4 adds two section headers with face and location, 3 adds one header with
		// location, 1 adds the offline block, any other count adds nothing).
		Resources resources = getResources();
		float lipHeight = resources.getDimension(R.dimen.activity_vertical_margin)
				+ resources.getDimension(R.dimen.filter_header)
				+ resources.getDimension(R.dimen.filter_quick_filters_height);
		if (numberOfItems == 4) {
		    lipHeight = lipHeight + 2 * resources.getDimension(R.dimen.filter_section_header_height)
					+ resources.getDimension(R.dimen.filter_section_face_height)
					+ resources.getDimension(R.dimen.filter_section_location_height);
		} else if (numberOfItems == 3) {
		    lipHeight = lipHeight + resources.getDimension(R.dimen.filter_section_header_height)
					+ resources.getDimension(R.dimen.filter_section_location_height);
		} else if (numberOfItems == 1) {
		    lipHeight += resources.getDimension(R.dimen.filter_offline_height);
		}

        // The bottom gap is the larger of the gesture inset and the standard margin.
        lipHeight += Math.max(getBottomInset(), resources.getDimension(R.dimen.activity_vertical_margin));

		// Set the lip to open up.
        int requiredHeight = requireView().getHeight();
		lipInternalHeight = (int) lipHeight;
		lipTopPosition = (int) (requiredHeight - lipHeight);

		openLip();
	}

	private int getBottomInset() {
		// Returns 0 when insets are not available, for instance before the view is attached.
		WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(requireView());
		if (insets == null) {
			return 0;
		}
		return insets.getMandatorySystemGestureInsets().bottom;
	}

	@Override
	public void setClearVisible(boolean visible) {
		ViewUtil.setVisible(clearLink, visible);
	}

	@Override
	public void closeLip() {
		// Animate background overlay.
		ObjectAnimator overlayAnimation = ObjectAnimator.ofInt(overlayBackground, "alpha", 0);
        long duration = currentTransitionDuration != 0 ? currentTransitionDuration : TRANSITION_DURATION;
		overlayAnimation.setDuration(duration);
		overlayAnimation.setInterpolator(new LinearInterpolator());
        overlayAnimation.start();

		// Animate lip.
		ObjectAnimator lipAnimation = ObjectAnimator.ofFloat(lip, "translationY", screenHeight);
		lipAnimation.setInterpolator(new DecelerateInterpolator());
		lipAnimation.setDuration(currentTransitionDuration != 0 ? currentTransitionDuration : TRANSITION_DURATION);
		lipAnimation.start();
		lipAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
                // Clears the release duration so the next open uses the default.
                currentTransitionDuration = 0;
				FragmentActivity activity = getActivity();
				// The fragment may already be detached when the animation ends.
				if (activity == null) return;
				// Pops the activity back stack entry that shows this fragment.
				activity.getSupportFragmentManager().popBackStack();
			}
		});
	}

    @SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Shadows the field: here the height of this fragment's view bounds the drag and sets the
		// close threshold.
		int screenHeight = requireView().getHeight();
		boolean isRegistered = registeredScrollViews.containsKey(view);
		// Raw screen coordinates, so values are not shifted by the sheet moving under the finger.
		float yPosition = motionEvent.getRawY();
		float yTranslation = lip.getY();
        RecyclerView registeredView = null;

		// This method replaces the lists' touch listener, so events are forwarded to them by hand;
		// clearing the last dy first means any scroll the forwarded event causes shows up as a
		// non-zero second value.
		if (isRegistered && !drag) {
			// Pass the touch event to the scrollable views to see if they have finished
			// scrolling upwards.
            registeredView = (RecyclerView) view;
            Pair scroll = registeredScrollViews.get(registeredView);
            if (scroll != null) {
                int yScroll = (int) scroll.first;
                registeredScrollViews.put(registeredView, Pair.makePair(yScroll, 0));
            }
			registeredView.onTouchEvent(motionEvent);
		}
		switch (motionEvent.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:
				initialTouchY = yPosition;
				prevTouchY = yPosition;
				// The tracker is created lazily and reused across gestures.
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				} else {
					velocityTracker.clear();
				}
				velocityTracker.addMovement(motionEvent);
				break;

            case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// The gesture belonged to another view, so it is left to finish there.
				if (scroll) {
					scroll = false;
					return false;
				}
				// The list consumed this gesture; only per-gesture deltas are cleared and the
				// sheet stays where it is.
				if (registeredView != null && shouldRegisteredViewHandleTouchAlone(registeredView)) {
                    resetScrollForAllViews();
					return true;
				}

                resetScrollForAllViews();

				if (drag) {
					lipBinder.onDrag();
				}
				// An initialTouchY of 0 marks that the next move must set a new origin.
				initialTouchY = 0;
				prevTouchY = 0;
				isScrolling = false;
				drag = false;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
				// Units of 1 give velocity in px per ms.
				velocityTracker.computeCurrentVelocity(1);
				float velocity = Math.abs(velocityTracker.getYVelocity());

				// Faster releases animate faster: 2 px/ms gives 400 - 20 = 380 ms, and 39 px/ms or
				// more hits the 10 ms floor.
				currentTransitionDuration = (long) Math.max(10, SCROLL_TRIGGER_THRESHOLD - velocity * 10);
				// Projects where the sheet would land if it kept this speed for that duration.
				float finalPosition = yTranslation + currentTransitionDuration * velocity * direction;

				// The lip closes when the projected position passes halfway between the open
				// position and the screen height; otherwise it snaps back open.
				if (finalPosition > lipTopPosition + 0.5f * (screenHeight - lipTopPosition)) {
					// Example: top 1200 and height 2000 give a threshold of 1600; a sheet at 1300
					// released downward at 2 px/ms projects 1300 + 380 * 2 = 2060 and closes,
					// while the same speed upward projects 540 and reopens.
					lipBinder.closeLip();
				} else {
					openLip();
				}

				velocityTracker.clear();
				break;

			case MotionEvent.ACTION_MOVE:
				if (scroll) {
					return false;
				}
				direction = yPosition > prevTouchY ? Direction.DOWN : Direction.UP;
				prevTouchY = yPosition;
				if (registeredView != null) {
					// While the list consumes the move, the sheet stays put.
					if (shouldRegisteredViewHandleTouchAlone(registeredView)) {
						if (!isScrolling) {
							isScrolling = true;
						}
						return true;
					} else if (isScrolling) {
						isScrolling = false;
						initialTouchY = yPosition;
					}
				}
                // Also covers moves that arrive without a prior down event.
                if (initialTouchY == 0) {
					initialTouchY = yPosition;
				}
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(motionEvent);
				if (!drag) {
					// For a view that is neither the sheet nor a registered list, a slow move
					// hands the whole gesture to that view; a fast one cancels its pending input
					// and drags the sheet instead.
					if (view != lip && !isRegistered) {
                        velocityTracker.computeCurrentVelocity(1000);
						if (Math.abs(velocityTracker.getYVelocity()) < SCROLL_TRIGGER_THRESHOLD) {
							scroll = true;
							return false;
						}
						view.cancelPendingInputEvents(); // Cancel the scroll event.
					}
				}
                // Finger travel since the origin, capped so at least lipHeaderHeight of the sheet
                // stays above the bottom edge.
                float newTranslation = Math.min(yPosition - initialTouchY, screenHeight - lipTopPosition - lipHeaderHeight);
				// Only downward pulls count as a drag; upward offsets are clamped to 0 so the
				// sheet never rises above its open position.
				drag = newTranslation > 0;
				newTranslation = Math.max(newTranslation, 0);
				lip.setTranslationY(lipTopPosition + newTranslation);
				// Example with lipTopPosition 1200: travel 0 gives 100, clamped to 60; the overlay
				// starts fading once travel passes 480 and reaches 0 at 1200.
				float alpha = 100 * (1 - newTranslation / lipTopPosition);
				alpha = MathUtil.clamp(alpha, 0, OVERLAY_ALPHA);
				overlayBackground.setAlpha((int) alpha);
				break;
		}
		return true;
	}

	@Override
	public boolean onInterceptBackPressed() {
		if (!isAdded()) {
			return false;
		}
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment gridFilterFragment = fragmentManager.findFragmentByTag(TAG_GRID_FILTER);
		// With a grid shown, back closes the grid; otherwise the binder decides. Returns true
		// whenever attached, consuming the back press.
		if (gridFilterFragment != null) {
			lipBinder.onBackFromGridPressed();
			navigateBackFromGrid();
		} else {
			lipBinder.interceptBackPressed();
		}
		return true;
	}

	public void setPreserveTimestamp() {
		// A local copy so the null check and the call use the same reference.
		Delegate delegate = this.delegate;
		if (delegate != null) delegate.onFilterChangeWillApply();
	}

	private void navigateBackFromGrid() {
		// Flag 1 pops inclusively, removing the grid entry itself along with anything above it.
		getChildFragmentManager().popBackStack(TAG_GRID_FILTER, 1);
	}

    private Delegate delegate;

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

	/**
	 * Implemented by the owner to act just before a filter is cleared.
	 */
	interface Delegate {
		void onFilterChangeWillApply();
	}

	/**
	 * The grid is added over the multi-filter fragment in the same container, with a back stack
	 * entry named TAG_GRID_FILTER that back navigation and the back button listener look for. The
	 * height passed is from the last setLipPosition, 0 before it runs.
	 */
	private void showGrid(int filterType) {
		Fragment fragment = new FilterGridFragment();
		Bundle args = new Bundle();
		args.putInt("ARG_FILTER_TYPE", filterType);
		args.putInt("ARG_HEIGHT", lipInternalHeight);
		args.putInt("ARG_BOTTOM_INSET", getBottomInset());
		fragment.setArguments(args);
		NavigationUtil.configureEnterTransition(getContext(), fragment);

		getChildFragmentManager().beginTransaction()
				.add(R.id.content, fragment, TAG_GRID_FILTER)
				.addToBackStack(TAG_GRID_FILTER)
				.commit();
	}

	@Override
	public void showPeopleGrid() {
		// The same value the see-all listener treats as people.
		showGrid(2);
	}

	@Override
	public void showPlacesGrid() {
		showGrid(4);
	}

    /**
     * New lists start at zero offset; making this fragment their touch listener routes their
     * touches through onTouch.
     */
    public void registerScrollView(RecyclerView scrollableView) {
        registeredScrollViews.put(scrollableView, Pair.makePair(0,  0));
        scrollableView.addOnScrollListener(onScrollListener);
        scrollableView.setOnTouchListener(this);
    }

    public void unregisterScrollView(RecyclerView scrollableView) {
        registeredScrollViews.remove(scrollableView);
        scrollableView.removeOnScrollListener(onScrollListener);
        scrollableView.setOnTouchListener(null);
    }

    /**
     * Decides whether a touch on a list moves the list rather than the sheet. Upward moves go to
     * the list unless the sheet is dragged; downward moves go to the list while it scrolled in
     * this gesture, is more than 100 px from its start, or its first item is not flush with the
     * top padding.
     */
    private boolean shouldRegisteredViewHandleTouchAlone(@NonNull RecyclerView scrollableView) {
        if (direction == Direction.UP) {
            // Swiping up scrolls the list unless the lip is being dragged.
            return !drag;
        }
        Pair scroll = registeredScrollViews.get(scrollableView);
        if (scroll == null) {
            return false;
        }
        int yScroll = (int) scroll.first;
        int lastScroll = (int) scroll.second;
        if (lastScroll != 0) {
            // The list scrolled during this gesture.
            return true;
        }
        if (Math.abs(yScroll) > 100) {
            // The list is far from its start position.
            return true;
        }
        RecyclerView.LayoutManager layoutManager = scrollableView.getLayoutManager();
        boolean result = false;
        int paddingTop = scrollableView.getPaddingTop();
        // A grid counts as at the top when the first completely visible item is in the first row;
        // for example, span 3 allows positions 0 to 2.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;
            result = isAtTop(manager, manager.getSpanCount() - 1, paddingTop);
        } else if (layoutManager instanceof LinearLayoutManager) {
            result = isAtTop((LinearLayoutManager) layoutManager, 0, paddingTop);
        } else if (layoutManager != null) {
            // For other layout managers only the view at adapter position 0 is checked.
            result = isAtTop(layoutManager.findViewByPosition(0), paddingTop);
        }
        if (result) {
            // At the top the stored offset is reset to (0, 0), so the 100 px check starts afresh.
            registeredScrollViews.put(scrollableView, Pair.makePair(0, 0));
        }
        return !result;
    }

    private static boolean isAtTop(LinearLayoutManager manager, int allowedItems, int paddingTop) {
        int position = manager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION || position > allowedItems) {
            return false;
        }
        return isAtTop(manager.findViewByPosition(position), paddingTop);
    }

    private static boolean isAtTop(View view, int paddingTop) {
        if (view == null) {
            return false;
        }
        // At the top means the item sits flush with the list's top padding.
        return view.getTop() == paddingTop;
    }

    private void resetScrollForAllViews() {
        // Keeps each accumulated offset and clears only the per-gesture dy; replacing values of
        // existing keys leaves the iterated key set unchanged.
        for (RecyclerView scrollableView : registeredScrollViews.keySet()) {
            Pair scroll = registeredScrollViews.get(scrollableView);
            int yScroll = scroll == null ? 0 : (int) scroll.first;
            registeredScrollViews.put(scrollableView, Pair.makePair(yScroll, 0));
        }
    }
}
