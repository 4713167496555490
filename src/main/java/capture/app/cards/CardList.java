/*
 * Hosts the card list: a CoordinatorLayout holding the card RecyclerView, whose nested
 * LinearLayoutManager passes every scroll delta through an OverScroller before scrolling. The
 * layout also acts as the cards' navigation delegate: most card actions cast the CardListItemView
 * to a CardHolder, set its itemView as the navigator's source view, then call one navigator
 * method. onVisible and onHidden keep the flag that isVisible reports, and onVisible also starts
 * unread-card animations in instants sections that are laid out. setHost must run before
 * getFragmentManager, openUnusedAppRestrictionsSettings or goToDeeplink, because they dereference
 * hostFragment. The layout manager also reports per-item visible pixel ranges, which
 * CardListAdapter uses for unread indicators.
 */
package capture.app.cards;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import capture.app.App;
import capture.app.R;
import capture.app.deeplink.AndroidNavigator;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.me.MeFragment;
import capture.app.util.ViewUtil;
import capture.app.util.overscroller.OverScroller;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.platform.PlatformDelegate;
import capture.lib.util.async.Consumer;
import capture.lib.views.cards.CardListItemView;
import capture.lib.views.cards.CardListView;

public class CardList extends CoordinatorLayout implements CardListView, CardListAdapter.Delegate, CardSwipeCallback.Delegate {
	/**
	 * Starts false; only onVisible and onHidden change it.
	 */
	private boolean visible;
	private final AndroidNavigator navigator;
	private final PlatformDelegate platformDelegate;
	private final OverScroller overScroller;
	private final RecyclerView recyclerView;
	private final CardListLayoutManager layoutManager;
	/**
	 * Null until setHost runs; methods that call through it throw a NullPointerException before
	 * then.
	 */
	private Fragment hostFragment;

	/**
	 * Field initializers run before the constructor body that follows super(), so the provider is
	 * already set when platformDelegate is read from it.
	 */
	private final ServiceProviderImpl serviceProvider = App.getServiceProvider(this);

	public CardList(Context context) {
		this(context, null, 0, null);
	}

	/**
	 * Uses the recycler inside rootView instead of creating one.
	 */
	public CardList(Context context, CoordinatorLayout rootView) {
		this(context, null, 0, rootView);
	}

	/**
	 * The recycler is looked up in rootView; with a null rootView, as the one-argument constructor
	 * passes, the list holds a recycler of its own. The context must be a FragmentActivity for the
	 * navigator cast.
	 */
	public CardList(Context context, AttributeSet attrs, int defStyleAttr, CoordinatorLayout rootView) {
		super(context, attrs, defStyleAttr);

		this.platformDelegate = serviceProvider.getPlatformDelegate();
		this.navigator = new AndroidNavigator((FragmentActivity) getContext());

		setClipChildren(false);
		setBackgroundResource(R.color.CaptureGrey100);

		if (rootView != null) {
			// rootView must contain a view with id card_recycler, or recyclerView is null and the
			// setTag call below throws.
			recyclerView = rootView.findViewById(R.id.card_recycler);
		} else {
			recyclerView = new RecyclerView(context);
			// Gives the created recycler the same id as a layout-supplied one, so both paths can
			// be found by that id.
			recyclerView.setId(R.id.card_recycler);
			addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// Section holders look this up to attach swipe handling to their cards.
		recyclerView.setTag(R.id.card_recycler, this);

		final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
		// Without change animations, a changed item is rebound in place rather than cross-faded
		// between an old and a new holder.
		if (itemAnimator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		}

		layoutManager = new CardListLayoutManager(recyclerView);
		recyclerView.setLayoutManager(layoutManager);
		// Tells RecyclerView that adapter changes never resize the list itself, so item changes
		// skip a full requestLayout.
		recyclerView.setHasFixedSize(true);

		// This is the same OverScroller the layout manager routes scrolls through, so the listener
		// set in setHost(MeFragment) hears releases of those scrolls.
		overScroller = layoutManager.getOverScroller();
		overScroller.setOverScrollBehavior(true, true, true, true);
	}

	/**
	 * Every CardListItemView passed to the navigation methods must be a CardHolder, or this cast
	 * throws ClassCastException.
	 */
	private View getCardView(CardListItemView cardListItemView) {
		return ((CardHolder) cardListItemView).itemView;
	}

	/** The host that starts the screens the cards open, without the Me tab's over-scroll refresh. */
	public void setHost(Fragment host) {
		hostFragment = host;
	}

	/**
	 * Overload choice is made at compile time, so a MeFragment held in a Fragment-typed variable
	 * reaches the other setHost and gets no refresh listener. A null host sets no listener,
	 * leaving any earlier one in place.
	 */
	public void setHost(MeFragment host) {
		hostFragment = host;
		if (hostFragment != null) {
			overScroller.setOnOverScrollListener(new OverScroller.OnOverScrollListener() {
				@Override
				public void onOverScrollReleased() {
					host.refresh();
				}
			});
		}
	}

	public void onVisible() {
		visible = true;
		maybeAnimateUnseenMemoryCards();
	}

	private void maybeAnimateUnseenMemoryCards() {
		// Visits only the children attached now, not every adapter position; sections bound later
		// are not animated here.
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			final View view = recyclerView.getChildAt(i);
			RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(view);
			if (vh instanceof CardSectionHolder) {
				CardSectionHolder csh = (CardSectionHolder) vh;
				if (csh.isInstantsSection()) {
					csh.maybeAnimateUnreadCards();
				}
			}
		}
	}

	public void onHidden() {
		visible = false;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public FragmentManager getFragmentManager() {
		return hostFragment.getFragmentManager();
	}

	public void scrollToPosition(int position) {
		recyclerView.smoothScrollToPosition(position);
	}

	@Override
	public void scrollToTop() {
		// isAtTop checks the first attached child, not adapter position 0. The smoothScrollBy path
		// still goes through the layout manager's scrollVerticallyBy, so the OverScroller sees
		// that 250 px delta.
		if (layoutManager.isAtTop()) {
			recyclerView.smoothScrollBy(0, -250);
		} else {
			recyclerView.smoothScrollToPosition(0);
		}
	}

	@Override
	public void goToCreateAlbum(boolean promptName, CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToCreateAlbum(promptName);
	}

	@Override
	public void goToPhotosWithImportFavorite(CardListItemView cardListItemView) {
	}

	@Override
	public void goToPhotosWithSearch(CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToTab(3, "search");
	}

	@Override
	public void goToSettings(CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToSettings();
	}

	@Override
	public void goToUploads(CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToUploads();
	}

	@Override
	public void gotoFailedDownloadFiles(CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).gotoFailedDownloadFiles();
	}

	@Override
	public void goToFreeUpSpace(CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToFreeUpSpace();
	}

	@Override
	public void goToAlbum(long albumId, CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToAlbum(albumId);
	}

	@Override
	public void goToAlbumPhoto(long albumToPromptId, long photoId, CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToAlbumPhoto(albumToPromptId, photoId);
	}

	/**
	 * Not part of an interface; onViewTriggeredSecretAction reaches it.
	 */
	public void openSecretUploader(CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToSecretUploader();
	}

	@Override
	public void showSettingDialog(String title, String description, String buttonText, String message,
			boolean toggleTextDefaultValue, long settingIndex) {
	}

	@Override
	public void goToBuyMoreStorage(CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToBuyMoreStorage();
	}

	@Override
	public void goToIgnoreBatteryOptimizationView() {
		final Intent intent = new Intent();
		// Already exempt: opens the system list of battery optimization settings. Otherwise it
		// asks for this app's exemption, naming the app through a package: URI.
		if (platformDelegate.isAppIgnoringBatteryOptimizations()) {
			intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		} else {
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + getContext().getPackageName()));
		}
		getContext().startActivity(intent);
	}

	@Override
	public void openUnusedAppRestrictionsSettings() {
		Intent intent = IntentCompat.createManageUnusedAppRestrictionsIntent(getContext(), getContext().getPackageName());
		// The result comes back to the host fragment's onActivityResult with this request code.
		hostFragment.startActivityForResult(intent, 33333333);
	}

	@Override
	public void goToDeeplink(DeeplinkRequest request) {
		// Goes through the host fragment, not the navigator, so no source view is set for this
		// transition.
		Intent intent = AndroidNavigator.intentFrom(getContext(), request);
		hostFragment.startActivity(intent);
	}

	@Override
	public void goToCollection(String nodeId, CardListItemView cardListItemView) {
		navigator.setSourceView(getCardView(cardListItemView)).goToCollection(nodeId);
	}

	@Override
	public void showLearnMoreLocationBasedUploading(CardListItemView cardListItemView) {
	}

	@Override
	public void onViewTriggeredSecretAction(CardListItemView cardListItemView) {
		openSecretUploader(cardListItemView);
	}

	@Override
	public void performNavigation(Consumer navigationAction) {
		navigationAction.call(navigator);
	}

	/**
	 * {@link LayoutManager} of a {@link CardList} that routes scrolling through an
	 * {@link OverScroller} so that over-scrolling the content can be detected.
	 */
	static class CardListLayoutManager extends LinearLayoutManager {

		private final OverScroller overScroller;

		/**
		 * The OverScroller keeps both the recycler and this manager; the delegate limits
		 * over-scroll at each end.
		 */
		private CardListLayoutManager(RecyclerView recyclerView) {
			super(recyclerView.getContext());

			// In pixels. The bottom limit is a third of the top one with integer division, so 301
			// px on top allows 100 px at the bottom.
			int maxOverscrollDistance =
					ViewUtil.getPxOffset(recyclerView.getContext(), R.dimen.standard_overscroll_distance);

			overScroller = new OverScroller(recyclerView, this, new OverScroller.TransformationDelegate() {
				@Override
				public int getMaxOverscrollOnTop() {
					return maxOverscrollDistance;
				}

				@Override
				public int getMaxOverscrollOnBottom() {
					return maxOverscrollDistance / 3;
				}
			});
		}

		@Override
		public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
			// The OverScroller may change the delta first; the result returned is what super
			// actually scrolled.
			return super.scrollHorizontallyBy(overScroller.handleOverScroll(dx), recycler, state);
		}

		@Override
		public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
			return super.scrollVerticallyBy(overScroller.handleOverScroll(dy), recycler, state);
		}

		OverScroller getOverScroller() {
			return overScroller;
		}

		boolean isAtTop() {
			return isTopVisible(0);
		}

		/**
		 * An index with no attached child gives false, as it does on an empty list.
		 */
		boolean isTopVisible(int childIndex) {
			final View view = getChildAt(childIndex);
			return view != null && isWithinVisibleRange(getDecoratedTop(view));
		}

		/**
		 * Determines the visible range for the view at position.
		 *
		 * @param position The position of the item.
		 * @param range The result gets stored here.
		 */
		void getVisibleRange(int position, int[] range) {
			// The range is in the item's own coordinates, clipped by the list's padding. For
			// example, with height 1000, no padding and the item at top -200 and bottom 300: start
			// = max(0, 0+200) = 200 and end = min(500, 1000+200) = 500. With the item at top 800
			// and bottom 1300, the range is 0 to 200.
			final View view = findViewByPosition(position);
			if (view == null) {
				range[0] = 0;
				range[1] = 0;
				return;
			}

			final int top = getDecoratedTop(view);
			final int bottom = getDecoratedBottom(view);

			final int bottomPadding = getPaddingBottom();
			range[0] = Math.max(0, getPaddingTop() - top);
			range[1] = Math.min(bottom - top, getHeight() - top - bottomPadding);

		}

		/**
		 * Both ends are inclusive, so a top edge exactly at height minus bottom padding counts as
		 * visible.
		 */
		private boolean isWithinVisibleRange(int top) {
			return top >= getPaddingTop() && top <= getHeight() - getPaddingBottom();
		}
	}
}
