package capture.app.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;

import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.Set;

/**
 * One card section of the card list: a title over the section's own list of cards, vertical or
 * (for swimlanes) horizontal. It reports unread cards to the binder once they are on screen and
 * plays the unseen-memory animation on unread cards.
 */
public class CardSectionHolder extends RecyclerView.ViewHolder {
	private final CardSectionAdapter adapter;
	private final TextView titleView;
	private final RecyclerView recyclerView;
	private final LinearLayoutManager layoutManager;

	private boolean instantsSection;
	private boolean unreadIndicatorsEnabled;

	/**
	 * The section's visible range, in its own coordinates, as last given by the outer list.
	 */
	private final int[] visibleRange = new int[2];
	/**
	 * Ids already reported as displayed, so scrolling does not report a card again while its read
	 * state is being stored.
	 */
	private final Set<Long> reportedIds = new HashSet<>();

	public CardSectionHolder(LayoutInflater inflater, ViewGroup parent, CardSectionAdapter adapter) {
		super(inflater.inflate(R.layout.holder_card_section, parent, false));
		this.adapter = adapter;

		titleView = itemView.findViewById(R.id.header);
		ViewUtil.setVisible(itemView.findViewById(R.id.description), false);

		recyclerView = itemView.findViewById(R.id.card_recycler);
		layoutManager = new LinearLayoutManager(itemView.getContext(), RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		// With nested scrolling off, vertical drags move the outer list rather than this one.
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setAdapter(adapter);

		// The card list registers itself on the outer list as the swipe delegate.
		Object swipeDelegate = parent.getTag(R.id.card_recycler);
		// Without a delegate tag on the parent, the section's cards get no swipe handling at all.
		if (swipeDelegate instanceof CardSwipeCallback.Delegate) {
			new ItemTouchHelper(new CardSwipeCallback((CardSwipeCallback.Delegate) swipeDelegate))
					.attachToRecyclerView(recyclerView);
		}

		// Scrolling a swimlane sideways brings other cards into view.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
				// Vertical movement reaches this holder through updateViewVisibility from the
				// outer list; only sideways scrolling is checked here.
				if (unreadIndicatorsEnabled && dx != 0) {
					reportDisplayedCards();
				}
			}
		});
	}

	public CardSectionAdapter getAdapter() {
		return adapter;
	}

	public boolean isInstantsSection() {
		return instantsSection;
	}

	public void setInstantsSection(boolean instantsSection) {
		this.instantsSection = instantsSection;
	}

	public boolean isUnreadIndicatorsEnabled() {
		return unreadIndicatorsEnabled;
	}

	public void setUnreadIndicatorsEnabled(boolean unreadIndicatorsEnabled) {
		this.unreadIndicatorsEnabled = unreadIndicatorsEnabled;
	}

	public void setOrientation(int orientation) {
		layoutManager.setOrientation(orientation);
	}

	public void setTitle(String title) {
		ViewUtil.setText(titleView, title);
		// A null or empty title hides the title view.
		ViewUtil.setVisible(titleView, !Strings.isNullOrEmpty(title));
	}

	/**
	 * Takes the part of this section that is on screen, as [top, bottom] in the section's own
	 * coordinates, and reports the unread cards shown in it.
	 */
	public void updateViewVisibility(int[] range) {
		visibleRange[0] = range[0];
		visibleRange[1] = range[1];
		reportDisplayedCards();
	}

	/**
	 * A card counts as displayed when its centre lies within the visible range and within the
	 * width of the section's list.
	 */
	private void reportDisplayedCards() {
		// Child top and bottom are relative to this list, so listTop moves them into the section's
		// coordinates, where visibleRange is kept. Example: list top 120 and a child from 0 to 300
		// give centre Y 270.
		final int listTop = recyclerView.getTop();
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			final View child = recyclerView.getChildAt(i);
			final int position = recyclerView.getChildAdapterPosition(child);
			// Views being removed or not yet bound have NO_POSITION and are skipped.
			if (position == RecyclerView.NO_POSITION || !adapter.isUnreadCard(position)) {
				continue;
			}
			final int centreY = listTop + (child.getTop() + child.getBottom()) / 2;
			// Centre X is checked against the list's own width, so a swimlane card scrolled more
			// than half off either side does not count.
			final int centreX = (child.getLeft() + child.getRight()) / 2;
			if (centreY < visibleRange[0] || centreY > visibleRange[1]
					|| centreX < 0 || centreX > recyclerView.getWidth()) {
				continue;
			}
			final long cardId = adapter.getItemId(position);
			// add is false for an id already in the set, so a card is reported at most once while
			// this holder lives, even if it scrolls back into view.
			if (reportedIds.add(cardId)) {
				adapter.getBinder().onItemDisplayed(cardId);
			}
		}
	}

	/**
	 * Plays a short pulse on the unread cards once their views are laid out, if the binder says the
	 * unseen-memory animation is due, and then records it as seen.
	 */
	public void maybeAnimateUnreadCards() {
		// Posted so the children are attached and laid out before they are inspected; right after
		// binding the list may still have none.
		recyclerView.post(() -> {
			if (!adapter.getBinder().shouldShowUnseenMemoryAnimation()) {
				return;
			}
			boolean animated = false;
			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
				if (vh instanceof CardHolder && ((CardHolder) vh).showUnreadIndicator()) {
					final View view = vh.itemView;
					// Grows to 105% over 250 ms, then shrinks back over another 250 ms.
					view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(250)
							.withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(250));
					animated = true;
				}
			}
			// Recorded as seen only when at least one card pulsed, so the animation stays due if
			// no unread card was shown.
			if (animated) {
				adapter.getBinder().meUnseenMemoryCardsAnimationSeen();
			}
		});
	}
}
