/*
 * Gives a RecyclerView a stretch-and-bounce effect at its ends by moving its translationY instead
 * of scrolling content. The embedded layout managers pass every scroll delta through
 * handleOverScroll, which moves part of it into the signed overScroll offset and returns the rest
 * for normal scrolling. A Delegate reports where the first and last items sit, and a
 * TransformationDelegate turns the offset into a damped pixel translation. As scroll listener, the
 * class starts a reset animation when a drag ends and a bounce when a fling hits an end; as touch
 * listener it only feeds a VelocityTracker. overScroll, lastTranslationDelta and the single anim
 * are shared by the drag path and both animations.
 */
package capture.app.util.overscroller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.logger.Logger;
import capture.lib.util.MathUtil;

/**
 * Adds overscroll with bounce-back to a {@link RecyclerView} by translating it
 * while scrolling past its start or end.
 * <p>
 * Callbacks:
 * - {@link OnOverScrollListener#onOverScroll} may modify the translation before it is applied.
 * - {@link OnOverScrollListener#onOverScrollReleased} is called when the overscroll is released.
 */
public class OverScroller extends RecyclerView.OnScrollListener implements View.OnTouchListener {

	/**
	 * Never null: the constructors fall back to DefaultTransformationDelegate.
	 */
	@NonNull
	private final TransformationDelegate transformationDelegate;
	/**
	 * Previous translation minus the last applied one; isGarbage compares new deltas against it,
	 * and it is reset to 0 whenever handleOverScroll consumes a delta outright.
	 */
	private int lastTranslationDelta;

	private RecyclerView recyclerView;
	private boolean overScrollOnTop;
	private boolean overScrollOnBottom;
	private boolean allowOverScrollingAtTopWhileBottomIsShowing;
	private boolean allowOverScrollingAtBottomWhileTopIsShowing;
	private Delegate delegate;
	/**
	 * Signed offset before damping: positive means pulled past the start, negative past the end, 0
	 * means none.
	 */
	private int overScroll;
	/**
	 * Last scroll state seen in onScrollStateChanged; onScrolled skips bounces while it is
	 * DRAGGING.
	 */
	private int state;
	/**
	 * Starts as an empty animator so isRunning and cancel can be called before any animation has
	 * been built.
	 */
	private ValueAnimator anim = new ObjectAnimator();
	private float density;
	/**
	 * Smoothed recent dy from onScrolled, used to size the fling bounce.
	 */
	private int momentum;
	private VelocityTracker velocityTracker;
	private OnOverScrollListener overScrollListener;

	/**
	 * This constructor sets no delegate, and the scroll paths call it, so setDelegate must be
	 * called before any scrolling.
	 */
	public OverScroller(RecyclerView recyclerView) {
		this.overScrollOnTop = true;
		this.overScrollOnBottom = true;
		this.recyclerView = recyclerView;
		transformationDelegate = new DefaultTransformationDelegate(recyclerView.getContext());
		init();
	}

	public OverScroller(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, @Nullable TransformationDelegate transformationDelegate) {
		this.overScrollOnTop = true;
		this.overScrollOnBottom = true;
		this.recyclerView = recyclerView;
		delegate = new LayoutManagerWrapper(layoutManager);
		transformationDelegate = transformationDelegate != null ? transformationDelegate :
				new DefaultTransformationDelegate(recyclerView.getContext());
		this.transformationDelegate = transformationDelegate;
		init();
	}

	/**
	 * Registers this as scroll listener and replaces the RecyclerView's touch listener; the
	 * VelocityTracker is obtained once and kept for this object's lifetime.
	 */
	private void init() {
		recyclerView.addOnScrollListener(this);
		density = recyclerView.getResources().getDisplayMetrics().density;
		velocityTracker = VelocityTracker.obtain();
		recyclerView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		velocityTracker.addMovement(ev);
		// Returns false so the RecyclerView still handles every touch; the event is only recorded
		// for velocity.
		return false;
	}

	/**
	 * Is overscrolling at start or end?
	 *
	 * @return overscrolling means {@link #handleOverScroll(int)} returned something different from its value given.
	 */
	public boolean isOverScrolling() {
		return overScroll != 0;
	}

	/**
	 * Is overscrolling at start offset?
	 *
	 * @return overscrolling means {@link #handleOverScroll(int)} returned something different from its value given.
	 */
	public boolean isOverScrollingStart() {
		return overScroll > 0;
	}

	/**
	 * Is overscrolling end offset
	 */
	public boolean isOverScrollingEnd() {
		return overScroll < 0;
	}

	/**
	 * Adds to the overscrolling offset.
	 *
	 * @param amount amount > 0 moves the overscroll towards the start,
	 *               amount < 0 moves it towards the end.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public void adjustOverscroll(int amount) {
		// Negated because updateOverScrollBy subtracts its argument, so a positive amount here
		// grows the start offset.
		updateOverScrollBy(-amount);
	}

	/**
	 * Will handle overscrolling logic.
	 *
	 * @param dy the dragged offset
	 * @return the remaining offset that isn't consumed by overscrolling,
	 * to be passed on to the layout manager's scrollVerticallyBy / scrollHorizontallyBy.
	 */
	public int handleOverScroll(int dy) {
		// While a reset or bounce animation runs, the whole delta is swallowed and the list does
		// not scroll.
		if (isGarbage(dy) || anim.isRunning()) {
			lastTranslationDelta = 0;
			return 0;
		}
		makeSureOverscrollWasNotForgotten();
		boolean canScroll = canScroll(dy);
		// Growth at the start is checked before the end; only if neither can grow is an existing
		// offset shrunk.
		if (canScroll && willIncreaseStartOffset(dy)) {
			// Negated so a first item sitting below the top gives a negative value that
			// increaseOverScroll clamps to 0; Integer.MIN_VALUE from the wrapper negates to itself
			// and is clamped the same way.
			int distanceToTopOfFirstVisible = -delegate.getDistanceToTopOfFirstVisible();
			dy = increaseOverScroll(dy, distanceToTopOfFirstVisible);
		} else if (canScroll && willIncreaseEndOffset(dy)) {
			int distanceToBottomOfLastVisible = delegate.getDistanceToBottomOfLastVisible();
			dy = increaseOverScroll(dy, distanceToBottomOfLastVisible);
		} else if (willReduceStartOffset(dy) || willReduceEndOffset(dy)) {
			dy = decreaseOverScroll(dy);
		}
		// For example dy = -30 with the first item flush at the top and no overscroll: overScroll
		// becomes 30 and 0 is returned, so the content does not move.
		return dy;
	}

	/**
	 * A delta opposite in sign to the last translation change and smaller than it is dropped.
	 * Example: lastTranslationDelta = -10, dy = 4 gives signs differing and 10 > 4, so
	 * handleOverScroll returns 0.
	 */
	private boolean isGarbage(int dy) {
		return lastTranslationDelta != 0 &&
				(lastTranslationDelta > 0 ^ dy > 0) &&
				Math.abs(lastTranslationDelta) > Math.abs(dy);
	}

	/**
	 * Restores the overscroll offset from the current translation when the view
	 * is still translated but no overscroll is recorded.
	 */
	private void makeSureOverscrollWasNotForgotten() {
		if (overScroll == 0) {
			float translation = recyclerView.getTranslationY();
			if (!MathUtil.equals(0, translation)) {
				Logger.debug("Forgot overscroll while translated: " + translation);
				// Rebuilds the offset by inverting the damping, so a drag continues from the
				// current translation instead of snapping.
				overScroll = (int) transformationDelegate.getOffsetFromTranslation(translation);
			}
		}
	}

	/**
	 * With neither allow flag set this is true only when exactly one end is visible; a list whose
	 * first and last items both show cannot overscroll, and neither does one showing no end.
	 */
	private boolean canScroll(int dy) {
		boolean allItemsShown_scrollingDown = delegate.isFirstItemVisible();
		boolean allItemsShown_scrollingUp = delegate.isLastItemVisible();
		if (dy < 0 && allowOverScrollingAtTopWhileBottomIsShowing) {
			return allItemsShown_scrollingDown;
		}
		if (dy > 0 && allowOverScrollingAtBottomWhileTopIsShowing) {
			return allItemsShown_scrollingUp;
		}
		return allItemsShown_scrollingDown != allItemsShown_scrollingUp;
	}

	private boolean willIncreaseStartOffset(int dy) {
		if (!overScrollOnTop) {
			return false;
		}
		if (dy < 0 && delegate.isFirstItemVisible()) {
			if (overScroll > 0) {
				return true;
			}
			int distanceToTopOfFirstVisible = delegate.getDistanceToTopOfFirstVisible();
			// True when the drag would carry the first item past the top: it is 0 to |dy|-1 pixels
			// below it. Example: distance 5, dy = -20 qualifies.
			return distanceToTopOfFirstVisible >= 0 && distanceToTopOfFirstVisible < Math.abs(dy);
		}
		return false;
	}

	private boolean willReduceStartOffset(int dy) {
		return delegate.isFirstItemVisible() && dy > 0 && overScroll > 0;
	}

	private boolean willIncreaseEndOffset(int dy) {
		if (!overScrollOnBottom) {
			return false;
		}
		if (dy > 0 && delegate.isLastItemVisible()) {
			if (overScroll < 0) {
				return true;
			}
			// The last item must already end at or above the bottom content edge;
			// Integer.MIN_VALUE also passes.
			return delegate.getDistanceToBottomOfLastVisible() <= 0;
		}
		return false;
	}

	private boolean willReduceEndOffset(int dy) {
		return delegate.isLastItemVisible() && dy < 0 && overScroll < 0;
	}

	/**
	 * Only distance beyond the remaining gap becomes overscroll, and the gap is returned to scroll
	 * the list. Example: dy = 20, gap 0 turns overScroll from 0 to -20 and returns 0.
	 */
	private int increaseOverScroll(int dy, int offsetMinusOverScroll) {
		offsetMinusOverScroll = Math.max(offsetMinusOverScroll, 0);
		updateOverScrollBy(dy - offsetMinusOverScroll);
		return offsetMinusOverScroll;
	}


	private int decreaseOverScroll(int dy) {
		// Takes no more than the current offset. Example: overScroll = 30, dy = 50 takes 30,
		// leaves overScroll at 0 and returns 20 for real scrolling; with dy = 10 it takes 10 and
		// returns 0.
		int maxDecrease = Math.abs(overScroll) < Math.abs(dy) ? overScroll : dy;
		dy -= maxDecrease;
		updateOverScrollBy(maxDecrease);
		return dy;
	}

	private void updateOverScrollBy(int dy) {
		// Subtracting means negative deltas, which drag toward the start, raise the offset.
		overScroll -= dy;
		int translation = transformationDelegate.getTranslationFromOffset(overScroll);
		applyTranslation(translation);
	}

	/**
	 * The listener may replace the translation; when the delegate declines to apply it, the
	 * RecyclerView is translated directly and the previous value is read from the view.
	 */
	private void applyTranslation(int translation) {
		translation = (int) notifyOverScroll(translation);
		int previousTranslation = delegate.getLastTranslation();
		boolean translationApplied = delegate.maybeApplyTranslation(translation);
		if (!translationApplied) {
			previousTranslation = (int) recyclerView.getTranslationY();
			recyclerView.setTranslationY(translation);
		}
		lastTranslationDelta = previousTranslation - translation;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		state = newState;
		// A new drag stops any running animation so the finger takes over at the current offset.
		if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
			anim.cancel();
		} else if (!anim.isRunning() && overScroll != 0) {
			applyResetAnimation();
			if (overScrollListener != null) {
				overScrollListener.onOverScrollReleased();
			}
		}
	}

	private void applyResetAnimation() {
		// Animates the offset itself, so each frame goes through the same damping and listener
		// path as a drag.
		anim = ValueAnimator.ofFloat(overScroll, 0);
		anim.addUpdateListener(animation -> {
			overScroll = (int) (float) animation.getAnimatedValue();
			int translation = transformationDelegate.getTranslationFromOffset(overScroll);
			applyTranslation(translation);
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Forces exactly 0 at the end, since per-frame int truncation can leave a residue.
				overScroll = 0;
				applyTranslation(transformationDelegate.getTranslationFromOffset(overScroll));
			}
		});
		anim.setInterpolator(new DecelerateInterpolator(2));
		// Reads overScroll before the animation starts, so the duration reflects the full distance
		// back.
		long duration = transformationDelegate.getDuration(overScroll, this);
		anim.setDuration(duration);
		anim.start();
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		// Running average that halves older values. Example: from 0, two dy of 40 give 20 then 30.
		momentum = (momentum + dy) / 2;
		if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
			return;
		}
		// A fling moving toward an end that is already reached, such as dy < 0 with the first item
		// flush at the top.
		if (dy < 0 && isCurrentlyOnStart() || dy > 0 && isCurrentlyOnEnd()) {
			// 1000 gives velocity in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			if (!notifyIndirectOverScroll(velocityTracker.getYVelocity())) {
				// Negated and doubled so a fling toward the start, with negative momentum, bounces
				// to a positive start offset; momentum -30 gives 60.
				applyBounceAnimation(momentum * -2);
			}
		}
	}

	public boolean isCurrentlyOnEnd() {
		return delegate.isLastItemVisible() && delegate.getDistanceToBottomOfLastVisible() == 0;
	}

	public boolean isCurrentlyOnStart() {
		return delegate.isFirstItemVisible() && delegate.getDistanceToTopOfFirstVisible() == 0;
	}

	private void applyBounceAnimation(int offset) {
		// Goes out to offset and back to 0 in one animation, so the duration is doubled; it
		// replaces the previous anim without cancelling it.
		anim = ValueAnimator.ofFloat(0, offset, 0);
		anim.addUpdateListener(animation -> {
			overScroll = (int) (float) animation.getAnimatedValue();
			int translation = transformationDelegate.getTranslationFromOffset(overScroll);
			applyTranslation(translation);
		});
		anim.setInterpolator(new DecelerateInterpolator(2));
		anim.setDuration(transformationDelegate.getDuration(offset, this) * 2);
		anim.start();
	}

	public void setOnOverScrollListener(OnOverScrollListener onOverScrollListener) {
		overScrollListener = onOverScrollListener;
	}

	private float notifyOverScroll(int translation) {
		if (overScrollListener == null) {
			return translation;
		}
		return overScrollListener.onOverScroll(translation);
	}

	private boolean notifyIndirectOverScroll(float velocityAbs) {
		return overScrollListener != null && overScrollListener.onIndirectOverScroll(velocityAbs);
	}

	/**
	 * Overscrolling behavior definitions.
	 *
	 * @param overScrollOnTop                       whether overscrolling at the top is enabled
	 * @param overScrollOnBottom                    whether overscrolling at the bottom is enabled
	 * @param overScrollAtTopEvenWhileBottomIsShown allow overscrolling at the top while the last item is visible;
	 *                                              ignored if overScrollOnTop is false
	 * @param overScrollAtBottomEvenWhileTopIsShown allow overscrolling at the bottom while the first item is visible;
	 *                                              ignored if overScrollOnBottom is false
	 */
	@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
	public void setOverScrollBehavior(
			boolean overScrollOnTop,
			boolean overScrollOnBottom,
			boolean overScrollAtTopEvenWhileBottomIsShown,
			boolean overScrollAtBottomEvenWhileTopIsShown) {
		this.overScrollOnTop = overScrollOnTop;
		this.overScrollOnBottom = overScrollOnBottom;
		// An allow flag is forced false when its side is disabled, so canScroll cannot enable a
		// side that is turned off.
		allowOverScrollingAtTopWhileBottomIsShowing = overScrollOnTop && overScrollAtTopEvenWhileBottomIsShown;
		allowOverScrollingAtBottomWhileTopIsShowing = overScrollOnBottom && overScrollAtBottomEvenWhileTopIsShown;
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isOverScrollOnTopEnabled() {
		return overScrollOnTop;
	}

	public Delegate getDelegate() {
		return delegate;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Supplies item positions relative to the content edges and can optionally apply the
	 * translation itself instead of the RecyclerView.
	 */
	public interface Delegate {

		int getDistanceToTopOfFirstVisible();

		/**
		 * @return how far the last visible item extends past the bottom edge
		 * (negative if it ends above it), or {@link Integer#MIN_VALUE} if not available.
		 */
		int getDistanceToBottomOfLastVisible();

		boolean isFirstItemVisible();

		boolean isLastItemVisible();

		int getLastTranslation();

		/**
		 * Returning true means the delegate applied the translation and getLastTranslation gave
		 * the value before it; false makes OverScroller translate the RecyclerView.
		 */
		boolean maybeApplyTranslation(int translation);
	}

	/**
	 * Maps between overscroll offsets and view translations.
	 * <p>
	 * Known implementations:
	 * - {@link Linear}.
	 * - {@link DefaultTransformationDelegate}.
	 */
	public interface TransformationDelegate {

		int getMaxOverscrollOnTop();

		default int getMaxOverscrollOnBottom() {
			return getMaxOverscrollOnTop();
		}

		/**
		 * Maps an overscroll offset to a logarithmically damped translation.
		 */
		default int getTranslationFromOffset(float offset) {
			if (offset > 0) {
				int maxOverscrollOnTop = getMaxOverscrollOnTop();
				// Natural-log damping: with a maximum of 100, offset 100 gives (int)(100 * ln 2) =
				// 69. Offset 0 takes the else branch and yields 0.
				return (int) (maxOverscrollOnTop * Math.log((offset / maxOverscrollOnTop) + 1));
			} else {
				int maxOverscrollOnBottom = getMaxOverscrollOnBottom();
				return -(int) (maxOverscrollOnBottom * Math.log(1 - offset / maxOverscrollOnBottom));
			}
		}

		/**
		 * Inverse of {@link #getTranslationFromOffset(float)}.
		 */
		default float getOffsetFromTranslation(float translation) {
			if (translation > 0) {
				// Inverts the damping: translation 69 with a maximum of 100 gives about 99. The
				// else branch handles negative translations symmetrically.
				return (float) ((Math.exp(translation / getMaxOverscrollOnTop()) - 1) * getMaxOverscrollOnTop());
			} else {
				return (float) ((1 - Math.exp(-(translation / getMaxOverscrollOnBottom()))) * getMaxOverscrollOnBottom());
			}
		}

		/**
		 * Animation duration in ms: 125 plus a part growing with the translation distance.
		 */
		default long getDuration(int offset, OverScroller overScroller) {
			// Example: translation 69 at density 2 gives 69^0.67 ≈ 17.1, times 20 / 2 ≈ 170, so
			// about 295 ms.
			return 125 + (long) (
					Math.pow(Math.abs(getTranslationFromOffset(offset)), 0.67) * 20.
							/ overScroller.density
			);
		}

		/**
		 * Identity mapping, so the offset is applied as translation without damping.
		 */
		class Linear implements TransformationDelegate {
			final int top;
			final int bottom;

			public Linear(int amount) {
				top = amount;
				bottom = amount;
			}

			public Linear(int top, int bottom) {
				this.top = top;
				this.bottom = bottom;
			}

			@Override
			public int getMaxOverscrollOnTop() {
				return top;
			}

			@Override
			public int getMaxOverscrollOnBottom() {
				return bottom;
			}

			@Override
			public float getOffsetFromTranslation(float translation) {
				return translation;
			}

			@Override
			public int getTranslationFromOffset(float offset) {
				return (int) offset;
			}
		}
	}

	public interface OnOverScrollListener {

		/**
		 * For hook ups in appearance that are based on scroll/translation position.
		 *
		 * @param amount positive number for over-scrolling at start (top of screen)
		 *               negative number for over-scrolling at end (bottom of screen)
		 * @return the translation to apply
		 */
		default float onOverScroll(float amount) {
			return amount;
		}

		/**
		 * Called when a fling reaches the start or end.
		 *
		 * @return true to skip the bounce animation
		 */
		default boolean onIndirectOverScroll(float velocity) {
			return false;
		}

		default void onOverScrollReleased() {
		}
	}

	/**
	 * Adapts a LayoutManager to Delegate and always leaves applying the translation to
	 * OverScroller.
	 */
	private static class LayoutManagerWrapper implements Delegate {

		private final RecyclerView.LayoutManager delegate;
		private final boolean delegateIsLinearLayoutManager;

		LayoutManagerWrapper(RecyclerView.LayoutManager delegate) {
			this.delegate = delegate;
			// This name resolves to the nested OverScroller.LinearLayoutManager, so the nested
			// GridLayoutManager takes the fallback branches that look items up by adapter
			// position.
			delegateIsLinearLayoutManager = delegate instanceof LinearLayoutManager;
		}

		@Override
		public int getDistanceToTopOfFirstVisible() {
			// Without visible-position lookups the first adapter item, position 0, is measured.
			int index = delegateIsLinearLayoutManager ?
					((LinearLayoutManager) delegate).findFirstVisibleItemPosition()
					: 0;
			View firstItem = delegate.findViewByPosition(index);
			if (firstItem == null) {
				// Integer.MIN_VALUE signals that the item is not laid out.
				return Integer.MIN_VALUE;
			}
			// 0 when the item is flush with the top padding, positive when below it.
			return delegate.getDecoratedTop(firstItem) - delegate.getPaddingTop();
		}

		@Override
		public int getDistanceToBottomOfLastVisible() {
			int index = delegateIsLinearLayoutManager ?
					((LinearLayoutManager) delegate).findLastVisibleItemPosition()
					: delegate.getItemCount() - 1;
			View lastItem = delegate.findViewByPosition(index);
			if (lastItem == null) {
				return Integer.MIN_VALUE;
			}
			RecyclerView parent = (RecyclerView) lastItem.getParent();
			int paddingBottom = parent.getHeight() - parent.getPaddingBottom();
			// Example: height 1000, no bottom padding, item bottom at 1000 gives 0; ending at 950
			// gives -50.
			return delegate.getDecoratedBottom(lastItem) - paddingBottom;
		}

		@Override
		public boolean isFirstItemVisible() {
			if (delegateIsLinearLayoutManager) {
				return ((LinearLayoutManager) delegate).findFirstVisibleItemPosition() == 0;
			}
			View viewByPosition = delegate.findViewByPosition(0);
			// Position 0 counts as visible while its bottom edge is below the top of the view.
			return viewByPosition != null && delegate.getDecoratedBottom(viewByPosition) > 0;
		}

		@Override
		public boolean isLastItemVisible() {
			int lastAdapterPosition = delegate.getItemCount() - 1;
			if (delegateIsLinearLayoutManager) {
				return ((LinearLayoutManager) delegate).findLastVisibleItemPosition() == lastAdapterPosition;
			}
			View viewByPosition = delegate.findViewByPosition(lastAdapterPosition);
			if (viewByPosition == null) {
				return false;
			}
			RecyclerView parent = (RecyclerView) viewByPosition.getParent();
			// The last item counts as visible once its top edge is above the bottom content edge.
			return (parent.getHeight() - parent.getPaddingBottom()) - delegate.getDecoratedTop(viewByPosition) > 0;
		}

		@SuppressWarnings("unused")
		public boolean getDirection() {
			return delegate.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		}

		@Override
		public int getLastTranslation() {
			return 0;
		}

		@Override
		public boolean maybeApplyTranslation(int translation) {
			// Always declines, so OverScroller sets translationY on the RecyclerView itself.
			return false;
		}
	}

	static class DefaultTransformationDelegate implements TransformationDelegate {

		private final int maxOverscroll;

		public DefaultTransformationDelegate(Context context) {
			// One maximum for both ends, since getMaxOverscrollOnBottom defaults to the top value.
			this.maxOverscroll = ViewUtil.getPxOffset(context, R.dimen.standard_overscroll_distance);
		}

		@Override
		public int getMaxOverscrollOnTop() {
			return maxOverscroll;
		}
	}

	/**
	 * A LinearLayoutManager with an embedded {@link OverScroller}.
	 */
	public static class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager implements OverscrollingLayoutManager {

		public final OverScroller overScroller;

		public LinearLayoutManager(RecyclerView recyclerView, Context context) {
			super(context);
			overScroller = new OverScroller(recyclerView, this, null);
		}

		@Override
		public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
			dx = overScroller.handleOverScroll(dx);
			return super.scrollHorizontallyBy(dx, recycler, state);
		}

		@Override
		public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
			// Only the part not consumed by overscroll reaches the normal scroll.
			dy = overScroller.handleOverScroll(dy);
			return super.scrollVerticallyBy(dy, recycler, state);
		}

		@Override
		public OverScroller getOverScroller() {
			return overScroller;
		}
	}

	/**
	 * A GridLayoutManager with an embedded {@link OverScroller}.
	 */
	public static class GridLayoutManager extends androidx.recyclerview.widget.GridLayoutManager implements OverscrollingLayoutManager {

		public final OverScroller overScroller;

		public GridLayoutManager(RecyclerView recyclerView, Context context, int spanCount) {
			super(context, spanCount);
			overScroller = new OverScroller(recyclerView, this, null);
		}

		public GridLayoutManager(RecyclerView recyclerView, Context context, int spanCount, TransformationDelegate transformationDelegate) {
			super(context, spanCount);
			// A null transformationDelegate falls back to the default damping in the OverScroller
			// constructor.
			overScroller = new OverScroller(recyclerView, this, transformationDelegate);
		}

		@Override
		public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
			dx = overScroller.handleOverScroll(dx);
			return super.scrollHorizontallyBy(dx, recycler, state);
		}

		@Override
		public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
			dy = overScroller.handleOverScroll(dy);
			return super.scrollVerticallyBy(dy, recycler, state);
		}

		@Override
		public OverScroller getOverScroller() {
			return overScroller;
		}
	}
}
