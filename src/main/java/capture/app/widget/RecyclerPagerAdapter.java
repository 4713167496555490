/*
 * Makes a ViewPager work with a recycling, view-holder style adapter. instantiateItem reuses a
 * pooled holder of the page's view type or asks the subclass for a new one, binds it, records it
 * as bound and returns the holder itself as the page key. destroyItem detaches the holder's view
 * and returns the holder to its type's pool. Each holder carries the id of its bound item, which
 * drives getItemPosition, primary-item checks and per-item saved state.
 */
package capture.app.widget;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * A Pager Adapter that binds a listview like adapter to the pager
 */
public abstract class RecyclerPagerAdapter extends PagerAdapter {

	/**
	 * Pools of detached holders, one deque per view type, drawn on by instantiateItem before it
	 * creates new ones.
	 */
	private SparseArray<Deque<ViewHolder>> recycledViewHolders = new SparseArray<Deque<ViewHolder>>();

	private ViewHolder primaryItem;
	/**
	 * Holders currently attached to the pager; only these contribute to onSaveInstanceState.
	 */
	private Set<ViewHolder> boundViewHolders = new HashSet<ViewHolder>();
	/**
	 * Restored state not yet consumed; each entry is removed once a holder with that item id picks
	 * it up.
	 */
	private Bundle savedState;

	protected RecyclerPagerAdapter() { }

	protected abstract ViewHolder createViewHolder(ViewGroup parent, int viewType);

	protected abstract void bindViewHolder(ViewHolder viewHolder, int position, int viewType);

	protected abstract int getViewType(int position);

	protected abstract long getItemId(int position);

	protected abstract int getPositionOfItemWithId(long itemId);

	protected void primaryViewHolderChanged(ViewHolder vh, int position, int viewType) {

	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		ViewHolder vh = ((ViewHolder) object);
		container.removeView(vh.itemView);
		// Recycling sets itemId to -1, so isRecycled turns true until the holder is bound again.
		recycleViewHolder(vh);
		boundViewHolders.remove(vh);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		int viewType = getViewType(position);
		ViewHolder vh =  getRecycledViewHolderOfType(viewType);
		if (vh == null) {
			vh = createViewHolder(container, viewType);
			// Only new holders need their type set; a reused holder came from the pool keyed by
			// this same type.
			vh.viewType = viewType;
		}
		container.addView(vh.itemView);
		bindViewHolder(vh, position, viewType);
		boundViewHolders.add(vh);
		// Set after binding, so during bindViewHolder a reused holder still reports -1 and a new
		// one 0.
		vh.itemId = getItemId(position);
		// Must follow the id assignment because saved state is looked up by item id.
		maybeRestoreState(vh);
		return vh;
	}

	private void maybeRestoreState(ViewHolder vh) {
		if (savedState != null) {
			String id = String.valueOf(vh.itemId);
			Bundle state = savedState.getBundle(id);
			if (state != null) {
				vh.onRestoreInstanceState(state);
			}
			// Removed whether or not a bundle was found, so each id's state is applied at most
			// once.
			savedState.remove(id);
		}
	}

	private ViewHolder getRecycledViewHolderOfType(int viewType) {
		Deque<ViewHolder> recycled = recycledViewHolders.get(viewType);
		if (recycled == null || recycled.size() == 0) {
			return null;
		} else {
			// add puts holders at the tail and pop takes from the head, so the oldest recycled
			// holder is reused first.
			return recycled.pop();
		}
	}

	private void recycleViewHolder(ViewHolder vh) {
		Deque<ViewHolder> recycled = recycledViewHolders.get(vh.viewType);
		if (recycled == null) {
			recycled = new ArrayDeque<ViewHolder>();
			recycledViewHolders.put(vh.viewType, recycled);
		}
		vh.itemId = -1L;
		recycled.add(vh);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((ViewHolder) object).itemView == view;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

		// Compared by identity, so repeated calls with the same holder fire no callbacks;
		// onDisappear runs on the old holder before onAppear on the new one.
		if (primaryItem != object) {
			if (primaryItem != null) {
				primaryItem.onDisappear();
			}
			primaryItem = (ViewHolder) object;
			if (primaryItem != null) {
				primaryItem.onAppear();
				primaryViewHolderChanged(primaryItem, position, primaryItem.viewType);
			}
		}
	}

	protected final boolean isPrimaryViewHolder(ViewHolder viewHolder) {
		if (viewHolder != null && primaryItem != null) {
			// Compared by item id, not identity, so any holder bound to the primary item's id
			// counts as primary.
			return primaryItem.itemId == viewHolder.itemId;
		}
		return false;
	}

	protected ViewHolder getPrimaryViewHolder() {
		return primaryItem;
	}

	@Override
	public int getItemPosition(Object object) {
		if (object != null) {
			int pos = getPositionOfItemWithId(((ViewHolder) object).itemId);
			// A negative result means the item is gone; POSITION_NONE then lets ViewPager drop the
			// page.
			if (pos >= 0) {
				return pos;
			}
		}
		return PagerAdapter.POSITION_NONE;
	}
	
	public void rebind() {
		ViewHolder vh = getPrimaryViewHolder();
		if (vh != null) {
			// If the item no longer exists, getItemPosition yields PagerAdapter.POSITION_NONE, and
			// that value is what gets passed on as the position.
			bindViewHolder(vh, getItemPosition(vh), vh.viewType);
		}
	}

	/**
	 * Collects the saved state of every bound viewholder, keyed by its item id
	 */
	public Bundle onSaveInstanceState() {
		Bundle state = new Bundle();
		for (ViewHolder vh : boundViewHolders) {
			Bundle d = vh.onSaveInstanceState();
			if (d != null) {
				// Keys are the decimal item-id strings that maybeRestoreState and
				// onRestoreInstanceState look up.
				state.putBundle(String.valueOf(vh.itemId), d);
			}
		}
		return state;
	}

	public void onRestoreInstanceState(Bundle state) {
		// Kept so holders instantiated later can still claim their entries; entries applied here
		// to bound holders are removed.
		savedState = state;
		if (savedState != null) {
			for (ViewHolder vh : boundViewHolders) {
				String id = String.valueOf(vh.itemId);
				Bundle restoreDataToThisViewHolder = state.getBundle(id);
				if (restoreDataToThisViewHolder != null) {
					vh.onRestoreInstanceState(restoreDataToThisViewHolder);
					state.remove(id);
				}
			}
		}
	}

	public static abstract class ViewHolder {
		private int viewType;
		private long itemId;
		private View itemView;
		protected abstract void onAppear();
		protected abstract void onDisappear();

		protected ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		protected boolean isRecycled() {
			// A holder that was created but never recycled has itemId 0, not -1, so this reads
			// false.
			return itemId == -1;
		}

		protected long getBoundItemId() {
			return itemId;
		}

		protected Bundle onSaveInstanceState() {
			return null;
		}

		protected void onRestoreInstanceState(Bundle savedState) {

		}
	}
}
