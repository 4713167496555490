/*
 * Sectioned RecyclerView adapter for a fast scroller, fed from a tree of FastScrollerLocationNode.
 * Each child of the root is a section with a header, and each grandchild is a row drawn as a month
 * entry or a location entry, depending on isLocationNode. setRootNode swaps in a tree and rebuilds
 * three caches from it: row counts per year/month key, the pixel distance from each row to the
 * next, and the total content height. Callers use those distances to turn a timestamp into a pixel
 * offset. Binders from the factory fill the holders, and a row tap reaches the row's binder and
 * then every registered ItemClickListener.
 */
package capture.app.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.sectioned.AbstractSectionedAdapter;
import capture.app.widget.sectioned.ItemClickSource;
import capture.app.widget.sectioned.SectionedIndex;
import capture.lib.state.derived.FastScrollerLocationSelector;
import capture.lib.state.derived.FastScrollerLocationSelector.FastScrollerLocationNode;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.views.photos.FastScrollerBinderFactory;
import capture.lib.views.photos.FastScrollerHeaderBinder;
import capture.lib.views.photos.FastScrollerHeaderView;
import capture.lib.views.photos.FastScrollerItemBinder;
import capture.lib.views.photos.FastScrollerItemView;
import capture.lib.views.photos.FastScrollerLocationBinder;
import capture.lib.views.photos.FastScrollerLocationView;

import java.util.ArrayList;
import java.util.List;

public class FastScrollerRecyclerAdapter extends
		AbstractSectionedAdapter<RecyclerView.ViewHolder, FastScrollerRecyclerAdapter.HeaderHolder> implements ItemClickSource {
	/**
	 * These are the only two content view types that getContentViewType returns.
	 */
	static final int TYPE_LOCATION = 3;
	static final int TYPE_MONTH = 4;
	private final LayoutInflater inflater;
	/**
	 * Row heights in pixels, read from dimension resources once in the constructor; all distance
	 * and total height sums are built from these three.
	 */
	public final double FAST_SCROLLER_ITEM_HEIGHT;
	public final double FAST_SCROLLER_LOCATION_ITEM_HEIGHT;
	public final double FAST_SCROLLER_HEADER_HEIGHT;
	private FastScrollerBinderFactory binderFactory;
	/**
	 * Tree used until setRootNode replaces it.
	 */
	private FastScrollerLocationNode rootLocationNode = new FastScrollerLocationNode("0");
	/**
	 * Number of rows per year/month key, rebuilt by calcItemsSizeOfLocationNode.
	 */
	private SparseArray itemSizeOfLocationNodeInMonth = new SparseArray();
	/**
	 * Pixel distance from each row to the next, keyed by the row node's parsed ID and rebuilt by
	 * calcDistanceOfLocationNode.
	 */
	private SparseArray distancesToNextNode;
	private List<capture.app.widget.sectioned.ItemClickListener> clickListeners = new ArrayList<>();
	private int totalContentHeight;

	public FastScrollerRecyclerAdapter(LayoutInflater inflater) {
		super(true);
		this.distancesToNextNode = new SparseArray();
		this.inflater = inflater;
		FAST_SCROLLER_ITEM_HEIGHT = ViewUtil.getPxSize(inflater.getContext(), R.dimen.fast_scroller_month_height);
		FAST_SCROLLER_LOCATION_ITEM_HEIGHT = ViewUtil.getPxSize(inflater.getContext(), R.dimen.fast_scroller_location_height);
		FAST_SCROLLER_HEADER_HEIGHT = ViewUtil.getPxSize(inflater.getContext(), R.dimen.fast_scroller_header_height);
		totalContentHeight = 0;
	}

	@Override
	protected HeaderHolder onCreateHeaderHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.view_fast_scroller_year, parent, false);
		// setBinderFactory must be called before the list creates holders, because every holder
		// asks the factory for its binder when it is constructed.
		return new HeaderHolder(view, binderFactory);
	}

	@Override
	protected int getContentViewType(SectionedIndex indexPath) {
		// A row is a location entry when its node says so; every other row is a month entry.
		return rootLocationNode.get(indexPath.getSection()).get(indexPath.getItemIndex()).isLocationNode() ? TYPE_LOCATION : TYPE_MONTH;
	}

	@Override
	protected RecyclerView.ViewHolder onCreateContentHolder(ViewGroup parent, int viewType) {
		// Any view type other than TYPE_LOCATION gets a month row.
		if (viewType != TYPE_LOCATION) {
			View view = inflater.inflate(R.layout.view_fast_scroller_month, parent, false);
			return new MonthHolder(view, this, binderFactory);
		}

		View view = inflater.inflate(R.layout.view_fast_scroller_location, parent, false);
		return new LocationHolder(view, this, binderFactory);
	}

	@Override
	protected void onBindHeaderHolder(HeaderHolder holder, int section) {
		holder.binder.bind(rootLocationNode.get(section));
	}

	@Override
	protected void onBindContentHolder(RecyclerView.ViewHolder holder, int section, int itemIndex) {
		FastScrollerLocationNode node = rootLocationNode.get(section).get(itemIndex);
		if (holder.getItemViewType() == TYPE_MONTH) {
			MonthHolder h = (MonthHolder) holder;
			h.binder.bind(node);
			// The holder keeps its position so that a later tap can report which row was hit.
			h.index = new SectionedIndex(section, itemIndex);
		} else {
			LocationHolder h = (LocationHolder) holder;
			h.binder.bind(node);
			h.index = new SectionedIndex(section, itemIndex);
		}
	}

	public FastScrollerLocationNode getNodeAtIndex(SectionedIndex index) {
		return rootLocationNode.get(index.getSection()).get(index.getItemIndex());
	}

	/**
	 * Multiplies the grouping's position value for the timestamp within the node by that node's
	 * distance to the next row; for example, a value of 0.5 with a 40 px distance gives 20 px.
	 * Without a grouping the offset is 0.
	 */
	public double getOffsetWithinLocationNodeToTimestamp(FastScrollerLocationNode node, FileGrouping.Grouping grouping, double timestamp) {
		if (grouping == null) {
			return 0;
		}

		return grouping.getPercentOffsetWithinLocationNode(
				node, rootLocationNode, timestamp) * distanceToNextNodeFromNode(node);
	}

	/**
	 * Looks up the distance by the node's parsed ID. Returns 0 before any distances exist or when
	 * the node has no entry.
	 */
	public double distanceToNextNodeFromNode(FastScrollerLocationNode node) {
		if (distancesToNextNode == null || distancesToNextNode.size() == 0) {
			return 0;
		}
		Double distance = (Double) distancesToNextNode.get(node.parseKeyToID());
		if (distance == null) {
			return 0;
		}
		return distance;
	}

	// done when adding new root node
	private void calcTotalContentHeight() {
		if (rootLocationNode == null) {
			return;
		}
		// Adds one header height per section plus each row's height by type. For example, a
		// section with two month rows and one location row adds header + 2 × month + location.
		// Because the compound += converts each running sum back to int, the fraction is dropped
		// at every step.
		int totalHeight = 0;

		for (int i = 0; i < rootLocationNode.size(); i++) {
			totalHeight += FAST_SCROLLER_HEADER_HEIGHT;
			FastScrollerLocationNode nodeForIndex = rootLocationNode.get(i);

			for (int j = 0; j < nodeForIndex.size(); j++) {
				totalHeight += (nodeForIndex.get(j).isLocationNode()
						? FAST_SCROLLER_LOCATION_ITEM_HEIGHT : FAST_SCROLLER_ITEM_HEIGHT);
			}
		}

		totalContentHeight = totalHeight;
	}

	public int getTotalContentHeight() {
		return totalContentHeight;
	}

	// compute the distance from each item to the next one
	// done when adding a new root node
	private void calcDistanceOfLocationNode() {
		// Distances run from row centre to row centre. Two rows of the same type are one row
		// height apart, and a month row next to a location row is half of each height apart.
		SparseArray distancesHash = new SparseArray();
		if (rootLocationNode != null && rootLocationNode.size() > 0) {

			// calc the distance between each item
			for (int i = 0; i < rootLocationNode.size(); i++) {
				FastScrollerLocationNode nodeForIndex = rootLocationNode.get(i);

				// The loop stops one row early so that j + 1 always exists; the last row of each
				// section is handled after the loop.
				for (int j = 0; j < nodeForIndex.size() - 1; j++) {
					FastScrollerLocationNode node = nodeForIndex.get(j);
					FastScrollerLocationNode nextNode = nodeForIndex.get(j + 1);

					if (!node.isLocationNode() && !nextNode.isLocationNode()) {
						distancesHash.put(node.parseKeyToID(), FAST_SCROLLER_ITEM_HEIGHT);
					} else if ((!node.isLocationNode() && nextNode.isLocationNode())
							|| (node.isLocationNode() && !nextNode.isLocationNode())) {
						// For example, a 48 px month row beside a 64 px location row gives (48 +
						// 64) / 2 = 56 px.
						double distance = ((FAST_SCROLLER_ITEM_HEIGHT + FAST_SCROLLER_LOCATION_ITEM_HEIGHT)) / 2.0;
						distancesHash.put(node.parseKeyToID(), distance);
					} else {
						distancesHash.put(node.parseKeyToID(), FAST_SCROLLER_LOCATION_ITEM_HEIGHT);
					}
				}

				// calc the distance of the last item in the node
				FastScrollerLocationNode node = nodeForIndex.get(nodeForIndex.size() - 1);
				// The last row of a section also crosses the next section's header. A location row
				// uses half its own height, plus the header, plus half a month height; a month row
				// uses a full month height plus the header. Each section must have at least one
				// row here.
				distancesHash.put(node.parseKeyToID(), node.isLocationNode()
						? (FAST_SCROLLER_LOCATION_ITEM_HEIGHT / 2.0 + FAST_SCROLLER_HEADER_HEIGHT + FAST_SCROLLER_ITEM_HEIGHT / 2.0) : FAST_SCROLLER_ITEM_HEIGHT + FAST_SCROLLER_HEADER_HEIGHT);
			}

			// calc the last item
			FastScrollerLocationNode lastNodeForIndex = rootLocationNode.get(rootLocationNode.size() - 1);
			// The final row of the whole tree overwrites the value just set for it. With nothing
			// after it, only half its own height, down to its bottom edge, remains.
			FastScrollerLocationNode node = lastNodeForIndex.get(lastNodeForIndex.size() - 1);

			double lastValue = node.isLocationNode() ? FAST_SCROLLER_LOCATION_ITEM_HEIGHT / 2.0 : FAST_SCROLLER_ITEM_HEIGHT / 2.0;
			distancesHash.put(node.parseKeyToID(), lastValue);
		}
		// The new map replaces the old one in a single assignment. An empty tree leaves the map
		// empty, so lookups then return 0.
		distancesToNextNode = distancesHash;
	}

	/**
	 * The tree maps the timestamp, truncated to long, to a node ID, and then maps that ID to a
	 * section and row. The result is null when no path is found or when its section is -1.
	 */
	public SectionedIndex getIndexForTimestampAndYearMonthKey(double timestamp) {
		long nodeID = rootLocationNode.getNodeIdFromRootWithTimestamp((long) timestamp);
		FastScrollerLocationSelector.IndexPath indexPath = rootLocationNode.getIndexPathByIdFromRoot(nodeID);
		int itemIndex = indexPath != null ? indexPath.row : -1;
		int section = indexPath != null ? indexPath.section : -1;
		if (section != -1) {
			return new SectionedIndex(section, itemIndex);
		}
		return null;
	}

	@Override
	public int getSectionCount() {
		return rootLocationNode.size();
	}

	@Override
	public int getSectionItemCount(int section) {
		return rootLocationNode.get(section).size();
	}

	@Override
	protected long getHeaderId(int section) {
		// Header and row IDs come from the nodes' parsed keys, so they stay the same only while
		// the keys do.
		return rootLocationNode.get(section).parseKeyToID();
	}

	@Override
	protected long getItemId(SectionedIndex indexPath) {
		return rootLocationNode.get(indexPath.getSection()).get(indexPath.getItemIndex()).parseKeyToID();
	}

	@Override
	public void addOnItemClickListener(capture.app.widget.sectioned.ItemClickListener listener) {
		clickListeners.add(listener);
	}

	@Override
	public void removeOnItemClickListener(capture.app.widget.sectioned.ItemClickListener listener) {
		clickListeners.remove(listener);
	}

	/**
	 * Every listener gets the index the holder was last bound to.
	 */
	private void onClick(MonthHolder monthHolder) {
		for (capture.app.widget.sectioned.ItemClickListener listener : clickListeners) {
			listener.onItemClick(monthHolder.index);
		}
	}

	private void onClick(LocationHolder locationHolder) {
		for (capture.app.widget.sectioned.ItemClickListener listener : clickListeners) {
			listener.onItemClick(locationHolder.index);
		}
	}

	public void setBinderFactory(FastScrollerBinderFactory binderFactory) {
		this.binderFactory = binderFactory;
	}

	public void setRootNode(FastScrollerLocationNode rootNode) {
		rootLocationNode = rootNode;

		// calc the amount of items for each year/month key
		calcItemsSizeOfLocationNode();
		// calc the distance from each item to the next one
		calcDistanceOfLocationNode();
		// calc the total height of the fastscroller
		calcTotalContentHeight();

		// The three caches are rebuilt from the new tree before the list is told to refresh. They
		// read only the tree, not each other.
		notifyDataSetChanged();
	}

	private void calcItemsSizeOfLocationNode() {
		// Counts rows per year/month key across all sections; for example, three rows whose keys
		// parse to the same year/month give a count of 3 for that key.
		SparseArray itemSizeForLocationNode = new SparseArray();
		if (rootLocationNode != null) {
			for (int i = 0; i < rootLocationNode.size(); i++) {
				FastScrollerLocationNode child = rootLocationNode.get(i);

				for (int j = 0; j < child.size(); j++) {
					FastScrollerLocationNode nodeItem = child.get(j);
					int hashKey = nodeItem.parseKeyToYearMonthKey();

					if (itemSizeForLocationNode.containsKey(hashKey)) {
						int newSize = (int) itemSizeForLocationNode.get(hashKey) + 1;
						itemSizeForLocationNode.put(hashKey, newSize);
					} else {
						itemSizeForLocationNode.put(hashKey, 1);
					}
				}
			}
		}
		itemSizeOfLocationNodeInMonth = itemSizeForLocationNode;
	}

	private int itemsSizeWithYearMonthKey(int hashKey) {
		if (itemSizeOfLocationNodeInMonth == null || itemSizeOfLocationNodeInMonth.size() == 0) {
			return 0;
		}
		if (itemSizeOfLocationNodeInMonth.containsKey(hashKey)) {
			return (int) itemSizeOfLocationNodeInMonth.get(hashKey);
		}
		return 0;
	}

	public FastScrollerLocationNode getRootNode() {
		return rootLocationNode;
	}

	/**
	 * Month row holder. Its binder supplies the label, which is shown in sentence case.
	 */
	static class MonthHolder extends RecyclerView.ViewHolder implements View.OnClickListener, FastScrollerItemView {
		private final FastScrollerRecyclerAdapter adapter;
		TextView textView;
		private final FastScrollerItemBinder binder;
		private SectionedIndex index;

		MonthHolder(View itemView, FastScrollerRecyclerAdapter adapter, FastScrollerBinderFactory binderFactory) {
			super(itemView);
			this.adapter = adapter;
			binder = binderFactory.createItemBinder(this);
			textView = itemView.findViewById(R.id.text);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The binder sees the tap before the adapter notifies its listeners.
			binder.onClick();
			adapter.onClick(this);
		}

		@Override
		public void setText(String text) {
			textView.setText(MiscUtil.toSentenceCase(text));
		}
	}

	/**
	 * Location row holder, built like the month holder but with a location binder.
	 */
	static class LocationHolder extends RecyclerView.ViewHolder implements View.OnClickListener, FastScrollerLocationView {
		private final FastScrollerRecyclerAdapter adapter;
		TextView textView;
		private final FastScrollerLocationBinder binder;
		private SectionedIndex index;

		LocationHolder(View itemView, FastScrollerRecyclerAdapter adapter, FastScrollerBinderFactory binderFactory) {
			super(itemView);
			this.adapter = adapter;
			binder = binderFactory.createLocationBinder(this);
			textView = itemView.findViewById(R.id.text);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			binder.onClick();
			adapter.onClick(this);
		}

		@Override
		public void setText(String text) {
			textView.setText(MiscUtil.toSentenceCase(text));
		}
	}

	/**
	 * Section header holder. Its text is shown exactly as the binder gives it, without the
	 * sentence-case change that the row holders apply.
	 */
	static class HeaderHolder extends AbstractSectionedAdapter.HeaderHolder implements FastScrollerHeaderView {
		TextView textView;
		private final FastScrollerHeaderBinder binder;

		HeaderHolder(View itemView, FastScrollerBinderFactory binderFactory) {
			super(itemView);
			textView = itemView.findViewById(R.id.text);
			binder = binderFactory.createHeaderBinder(this);
		}

		@Override
		public void setText(String text) {
			textView.setText(text);
		}
	}
}
