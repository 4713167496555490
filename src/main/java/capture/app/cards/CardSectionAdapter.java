/*
 * Adapter for the cards inside one section: each CardEntry's type picks the view type, and
 * CardHolder.create builds the matching holder through the binder. setCardDimensions converts the
 * dp pair to pixels. Once a width is set, holders created from then on get that fixed size, and
 * portrait-shaped backend cards center their header and description text. setCards replaces the
 * entries and rebinds them all.
 */
package capture.app.cards;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.util.Pair;
import capture.lib.views.cards.CardListBinder;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class CardSectionAdapter extends RecyclerView.Adapter {
	final private LayoutInflater inflater;
	final private CardListBinder binder;

	/**
	 * Zero until setCardDimensions runs; while zero, created holders keep the size from their
	 * inflated layout.
	 */
	private int cardWidth;
	private int cardHeight;

	private List<CardEntry> items = ImmutableList.of();

	public CardSectionAdapter(LayoutInflater inflater, CardListBinder binder) {
		setHasStableIds(true);
		this.inflater = inflater;
		this.binder = binder;
	}

	public CardListBinder getBinder() {
		return this.binder;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = CardHolder.create(binder, viewType, inflater, parent);
		RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

		if (cardWidth > 0) {
			lp.width = cardWidth;
			lp.height = cardHeight;
			// For example, 160 by 240 dp is taller than wide, so a backend card's header and
			// description are centered. Those views must have ids description and header.
			if (lp.height > lp.width) {
				if (holder instanceof CardHolder.BackendCardHolder) {
					TextView text = holder.itemView.findViewById(R.id.description);
					text.setGravity(Gravity.CENTER);
					text = holder.itemView.findViewById(R.id.header);
					text.setGravity(Gravity.CENTER);
				}
			}
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		CardHolder cardHolder = (CardHolder) holder;
		CardEntry entry = items.get(position);
		cardHolder.bind(entry);
	}

	@Override
	public int getItemViewType(int position) {
		// The entry's type doubles as the view type passed to CardHolder.create.
		return items.get(position).type;
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setCardDimensions(Pair dims) {
		// dims.first and dims.second must be Integer values, in dp, or the cast throws. The
		// conversion uses the inflater's context.
		cardWidth = ViewUtil.getPxFromDp(getContext(), (Integer) dims.first);
		cardHeight = ViewUtil.getPxFromDp(getContext(), (Integer) dims.second);
	}

	public void setCards(List<CardEntry> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public boolean isUnreadCard(int position) {
		// The position must be inside the current items, or the list lookup throws.
		CardEntry entry = items.get(position);
		return entry.showUnreadIndicator;
	}

	Context getContext() {
		return this.inflater.getContext();
	}

	Resources getResources() {
		return getContext().getResources();
	}
}
