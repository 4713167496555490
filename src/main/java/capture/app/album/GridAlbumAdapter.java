/*
 * Feeds a list of album item props to a RecyclerView grid, picking a video or plain holder for
 * each item and filling it through the holder's item binder. setItems swaps in the whole list and
 * refreshes every row. Row ids come from the props' ids and stable ids are turned on, so rows can
 * be matched to items across refreshes.
 */
package capture.app.album;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import capture.lib.views.album.AlbumBinder;
import capture.lib.views.album.AlbumItemBinder;

import java.util.ArrayList;
import java.util.List;

class GridAlbumAdapter extends AlbumAdapter<GridEntryHolder> {

  private static final int TYPE_VIDEO = 11;
  private static final int TYPE_PHOTO = 12;

  private List<AlbumItemBinder.ViewProps> items = new ArrayList<>();
  private final LayoutInflater inflater;
  private final AlbumBinder albumBinder;

  GridAlbumAdapter(AlbumBinder albumBinder, LayoutInflater inflater) {
    super(albumBinder);
    setHasStableIds(true);
    this.inflater = inflater;
    this.albumBinder = albumBinder;
  }

  @Override
  public void setItems(List<AlbumItemBinder.ViewProps> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  @Override
  public int getContentItemCount() {
    return items.size();
  }

  @Override
  public int getContentItemViewType(int position) {
    // The two type constants only need to differ from each other; the type returned here decides
    // which holder class onCreateContentViewHolder builds.
    return items.get(position).isVideo ? TYPE_VIDEO : TYPE_PHOTO;
  }

  @Override
  public long getContentItemId(int position) {
    return items.get(position).getId();
  }

  @Override
  public GridEntryHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
    /* Return video item holder for video items. */
    if (viewType == TYPE_VIDEO) {
      return new GridEntryHolder.Video(inflater, parent, albumBinder);
    }

    return new GridEntryHolder(inflater, parent, albumBinder);
  }

  @Override
  public void onBindContentViewHolder(GridEntryHolder gridEntryHolder, int position) {
    // The props go to the item binder first, then bind(id) updates the casting overlay from the
    // media id.
    gridEntryHolder.itemBinder.bind(items.get(position));
    gridEntryHolder.bind(items.get(position).getId());
  }
}
