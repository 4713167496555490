/*
 * Feeds album entries to a table-style list from one list of item view props that is replaced as a
 * whole. The content methods index straight into that list, and each item's id doubles as the
 * stable row id.
 */
package capture.app.album;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import capture.lib.views.album.AlbumBinder;
import capture.lib.views.album.AlbumItemBinder;

import java.util.ArrayList;
import java.util.List;

class TableAlbumAdapter extends AlbumAdapter<AlbumEntryHolder> {

	private final LayoutInflater inflater;
	private final AlbumBinder albumBinder;
	private List<AlbumItemBinder.ViewProps> items = new ArrayList<>();

	TableAlbumAdapter(AlbumBinder albumBinder, LayoutInflater inflater) {
		super(albumBinder);

		// With stable ids, RecyclerView can match rows to views by id across the full refreshes
		// that setItems triggers.
		setHasStableIds(true);

		this.inflater = inflater;
		this.albumBinder = albumBinder;
	}

	@Override
	public void setItems(List<AlbumItemBinder.ViewProps> items) {
		// The caller's list is kept by reference, not copied, and every row is rebound.
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getContentItemCount() {
		return items.size();
	}

	@Override
	public long getContentItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public AlbumEntryHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
		return new AlbumEntryHolder(inflater, parent, albumBinder);
	}

	@Override
	public void onBindContentViewHolder(AlbumEntryHolder holder, int position) {
		// The row's item binder gets the props first, then the holder itself is bound with the
		// same item's id.
		holder.itemBinder.bind(items.get(position));
		holder.bind(this.items.get(position).getId());
	}
}
