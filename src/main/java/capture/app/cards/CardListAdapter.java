/*
 * Adapter for the outer card list: each position is one CardSection, bound into a
 * CardSectionHolder that owns its own CardSectionAdapter for that section's cards. setSections
 * replaces the list and rebinds every section. A scroll listener added in the constructor walks
 * the attached holders after each scroll. For each section that shows unread indicators and has
 * cards, it asks the layout manager for the section's visible pixel range and hands that range to
 * the holder. The recycler must use a CardListLayoutManager by the time it scrolls.
 */
package capture.app.cards;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.lib.state.derived.cards.CardSection;
import capture.lib.views.cards.CardListBinder;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter {
	/**
	 * Empty until setSections, so the list shows nothing before then.
	 */
	protected List<CardSection> sections = ImmutableList.of();
	public final LayoutInflater inflater;
	private final CardListBinder binder;
	private final Delegate delegate;
	/**
	 * Computed once here; for example, 1080 px at density 2.625 gives 411.4, truncated to 411 dp.
	 */
	private final int screenWidthDp;

	private final RecyclerView recyclerView;
	/**
	 * One scratch array reused for every section on every scroll, so a holder sees new values
	 * after the next call.
	 */
	int[] visibleRange = new int[2];

	public interface Delegate {
		FragmentManager getFragmentManager();
		boolean isVisible();
	}

	private CardList.CardListLayoutManager requireLayoutManager() {
		final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (!(layoutManager instanceof CardList.CardListLayoutManager)) {
			// Thrown on the first scroll if the recycler's layout manager is of any other type.
			throw new IllegalStateException();
		}
		return ((CardList.CardListLayoutManager) layoutManager);
	}

	public CardListAdapter(LayoutInflater inflater, CardListBinder binder, Delegate delegate, RecyclerView recyclerView) {
		// Stable ids come from getItemId, which lets a full rebind keep views tied to the same
		// section ids.
		setHasStableIds(true);

		this.inflater = inflater;
		this.binder = binder;
		this.delegate = delegate;
		this.recyclerView = recyclerView;

		DisplayMetrics metrics = recyclerView.getResources().getDisplayMetrics();
		screenWidthDp = (int)(metrics.widthPixels / metrics.density);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				final CardList.CardListLayoutManager layoutManager = requireLayoutManager();
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				int childCount = layoutManager.getChildCount();

				for (int i = 0; i < childCount; i++) {
					// Assumes attached children map to consecutive positions from the first
					// visible one. A position past the end, or one with no holder, returns null
					// and is skipped by the instanceof check.
					int childAdapterPosition = i + firstVisibleItemPosition;
					RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(childAdapterPosition);
					if (vh instanceof CardSectionHolder) {
						updateViewVisibility((CardSectionHolder) vh, layoutManager, childAdapterPosition);
					}
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return sections.size();
	}

	@Override
	public long getItemId(int position) {
		// The first position always reports id 0, whatever its section's id.
		if (position == 0) return 0;
		return sections.get(position).getId();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Every row has the same view type, and each holder gets its own inner adapter.
		CardSectionAdapter adapter = new CardSectionAdapter(inflater, binder);
		return new CardSectionHolder(inflater, parent, adapter);
	}

	protected void bindCardSectionHolder(CardSectionHolder holder, CardSection sect) {
		holder.setInstantsSection(sect.isInstantsSection());
		CardSectionAdapter cardAdapter = holder.getAdapter();

		holder.setTitle(sect.sectionTitle);
		holder.setOrientation(sect.showAsSwimlane ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

		if (sect.showAsSwimlane) {
			// The inner adapter reads these sizes only when it creates card holders, so cards that
			// already exist keep their size.
			cardAdapter.setCardDimensions(sect.getCardDimensions(screenWidthDp));
		}

		cardAdapter.setCards(sect.cards);

		holder.setUnreadIndicatorsEnabled(sect.showUnreadIndicators);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindCardSectionHolder(((CardSectionHolder) holder), sections.get(position));
	}

	public void setSections(List<CardSection> sections) {
		this.sections = sections;
		notifyDataSetChanged();
	}

	private void updateViewVisibility(CardSectionHolder section, CardList.CardListLayoutManager layout, int sectionPosition) {
		// Skips sections with indicators off or without cards, so they get no range updates.
		if (section.isUnreadIndicatorsEnabled()
				&& section.getAdapter().getItemCount() != 0) {
			layout.getVisibleRange(sectionPosition, visibleRange);
			section.updateViewVisibility(visibleRange);
		}
	}
}
