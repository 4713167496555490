/*
 * Shows a scrolling list of storage breakdown rows, with an up button that pops the back stack.
 * The fragment gets a binder from the app's service provider and passes itself in as the view. The
 * binder pushes whole item lists through setItems into the adapter, which then redraws every row.
 * Each row holder gets its own item binder from that same binder acting as a factory, and that
 * item binder fills in the row's three labels. The binder listens for updates only while the
 * fragment is resumed.
 */
package capture.app.inapppurchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.views.inapppurchase.StorageBreakdownBinder;
import capture.lib.views.inapppurchase.StorageBreakdownItemBinder;
import capture.lib.views.inapppurchase.StorageBreakdownItemBinder.ItemViewProps;
import capture.lib.views.inapppurchase.StorageBreakdownItemBinder.StorageBreakdownItemBinderFactory;
import capture.lib.views.inapppurchase.StorageBreakdownItemView;
import capture.lib.views.inapppurchase.StorageBreakdownView;

import com.google.common.collect.ImmutableList;

public class StorageBreakdownFragment extends Fragment implements StorageBreakdownView {
	private StorageBreakdownBinder binder;
	private GrantsAdapter adapter;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_storage_breakdown, container, false);
		// The binder is created before the adapter because the adapter hands it to every row
		// holder it creates.
		binder = App.getServiceProvider(this).createStorageBreakdownBinder(this);
		// The click goes through ViewUtil.delayed and then to navigateBack, which still applies
		// its own checks.
		rootView.findViewById(R.id.up).setOnClickListener(ViewUtil.delayed(v -> navigateBack()));
		RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
		adapter = new GrantsAdapter(binder, inflater);
		recyclerView.setAdapter(adapter);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext(), RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(container.getContext(), DividerItemDecoration.VERTICAL));
		return rootView;
	}

	/**
	 * Does nothing if there is no fragment manager or the fragment is not resumed, so a click that
	 * lands after a pause leaves the back stack alone.
	 */
	public void navigateBack() {
		FragmentManager fm = getFragmentManager();
		if (fm == null) return;
		if (!isResumed()) return;
		fm.popBackStack();
	}

	@Override public void setItems(ImmutableList<ItemViewProps> items) {
		adapter.setItems(items);
	}

	@Override public void onResume() {
		super.onResume();
		// Pairs with stopListeningForUpdates in onPause, so the binder pushes items only between
		// resume and pause.
		binder.startListeningForUpdates();
	}

	@Override public void onPause() {
		super.onPause();
		binder.stopListeningForUpdates();
	}

	private static class GrantsAdapter extends RecyclerView.Adapter<GrantViewHolder> {
		private final LayoutInflater inflater;
		private final StorageBreakdownBinder binder;
		/**
		 * Starts empty, so the list shows no rows until the binder first calls setItems.
		 */
		private ImmutableList<ItemViewProps> viewProps = ImmutableList.of();

		GrantsAdapter(StorageBreakdownBinder binder, LayoutInflater inflater) {
			this.binder = binder;
			this.inflater = inflater;
		}

		@Override public GrantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = inflater.inflate(R.layout.holder_storage_breakdown, parent, false);
			return new GrantViewHolder(view, binder);
		}

		@Override public void onBindViewHolder(GrantViewHolder holder, int position) {
			// The holder's item binder is reused across positions; each bind writes that
			// position's props into the same three labels.
			holder.itemBinder.bind(viewProps.get(position));
		}

		@Override public int getItemCount() {
			return viewProps.size();
		}

		private void setItems(ImmutableList<ItemViewProps> gifts) {
			viewProps = gifts;
			// The whole list is replaced, so every visible row is rebound rather than just the
			// changed rows.
			notifyDataSetChanged();
		}
	}

	private static class GrantViewHolder extends RecyclerView.ViewHolder implements StorageBreakdownItemView {
		final StorageBreakdownItemBinder itemBinder;

		private final TextView amountLabel;
		private final TextView sourceLabel;
		private final TextView costLabel;

		GrantViewHolder(View itemView, StorageBreakdownItemBinderFactory binderFactory) {
			super(itemView);
			// Each holder creates one item binder with itself as the target view and keeps it for
			// its lifetime.
			itemBinder = binderFactory.createItemBinder(this);
			amountLabel = itemView.findViewById(R.id.amount_label);
			sourceLabel = itemView.findViewById(R.id.source_label);
			costLabel = itemView.findViewById(R.id.cost_label);
		}


		@Override public void setAmountLabel(String amount) {
			amountLabel.setText(amount);
		}

		@Override public void setSourceLabel(String source) {
			sourceLabel.setText(source);
		}

		@Override public void setCostLabel(String cost) {
			costLabel.setText(cost);
		}
	}
}
