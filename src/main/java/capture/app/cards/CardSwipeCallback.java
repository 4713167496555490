package capture.app.cards;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.lib.views.cards.CardListItemView;

/**
 * Swipe handling for the cards of one section. A card is swipeable when its binder gave it a
 * non-zero swipe state; a dismissible card (state 2) is handed to its binder, which removes it
 * with an undo snackbar. Any other swipeable card springs back and reports the swipe to the
 * delegate as the secret action.
 */
public class CardSwipeCallback extends ItemTouchHelper.Callback {

	public interface Delegate {
		void onViewTriggeredSecretAction(CardListItemView cardListItemView);
	}

	private final Delegate delegate;

	public CardSwipeCallback(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
		// Returning 0 makes the holder ignore swipes; holders other than CardHolder are never
		// swiped.
		if (!(viewHolder instanceof CardHolder) || !((CardHolder) viewHolder).canBeSwiped()) {
			return 0;
		}
		// Swimlanes scroll sideways, so their cards are swiped up or down instead.
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		boolean horizontal = layoutManager instanceof LinearLayoutManager
				&& ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL;
		// START and END follow the layout direction, so right-to-left layouts swipe the same way.
		int swipeFlags = horizontal ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : ItemTouchHelper.START | ItemTouchHelper.END;
		return makeMovementFlags(0, swipeFlags);
	}

	@Override
	public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
			@NonNull RecyclerView.ViewHolder target) {
		// The drag flags are always 0, so this is never reached by a drag and no item moves.
		return false;
	}

	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
		CardHolder card = (CardHolder) viewHolder;
		if (card.canBeDismissed()) {
			// The card leaves the list through the state update that follows.
			card.onSwiped();
			return;
		}
		// The card stays: rebinding its position brings the swiped-out view back.
		RecyclerView.Adapter adapter = viewHolder.getBindingAdapter();
		// A holder no longer bound to an adapter has nothing to rebind.
		if (adapter != null) {
			adapter.notifyItemChanged(viewHolder.getBindingAdapterPosition());
		}
		// The secret action is reported after the card is put back, whatever the swipe direction.
		delegate.onViewTriggeredSecretAction(card);
	}
}
