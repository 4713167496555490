/*
 * Feeds an album grid whose first two adapter positions are fixed rows, a large title and a search
 * bar, followed by one entry row per album item. Every mapping between adapter positions and the
 * items list, for ids, binding and clicks, is shifted by META_ITEMS_COUNT. Entry holders call back
 * into the adapter to get item binders from the shared AlbumListBinder and to report taps. A tap
 * either navigates at once through the list view's delegate, or first smooth-scrolls and then
 * navigates from a one-shot scroll listener when scrolling stops.
 */
package capture.app.album;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.lib.util.Identifiable;
import capture.lib.views.albumlist.AlbumListBinder;
import capture.lib.views.albumlist.AlbumListItemBinder;
import capture.lib.views.albumlist.AlbumListItemView;

import java.util.ArrayList;
import java.util.List;

class AlbumListAdapter
  extends RecyclerView.Adapter
  implements AlbumListEntryHolder.Delegate  {

  /**
   * getItemViewType maps position 0 to HEADER, position 1 to SEARCH_BAR and every later position
   * to ENTRY.
   */
  private static final int HEADER = 0;
  private static final int SEARCH_BAR = 1;

  private static final int ENTRY = 2;
  /**
   * Number of fixed rows ahead of the albums; the list view also uses it for span sizes and scroll
   * targets.
   */
  public static final int META_ITEMS_COUNT = 2;

  private final AlbumListViewImpl listView;
  private final AlbumListBinder listBinder;

  /**
   * Replaced wholesale by setItems, so change notifications compare only the old and new sizes.
   */
  private List<AlbumListItemBinder.ViewProps> items = new ArrayList<>();

  private RecyclerView recyclerView;

  /**
   * At most one deferred navigation listener is registered at a time.
   */
  private RecyclerView.OnScrollListener pendingScrollListener;

  AlbumListAdapter(AlbumListViewImpl albumListView, AlbumListBinder albumListBinder) {
    // Stable ids let RecyclerView match rows across setItems calls by album id rather than by
    // position.
    setHasStableIds(true);
    this.listView = albumListView;
    this.listBinder = albumListBinder;
  }

  /**
   * Example: going from 3 items to 5 gives diff 2, keptLength 3 and firstInvalidated 5, so
   * positions 5 and 6 are inserted and positions 2 to 4 are marked changed; going from 5 to 3
   * removes 2 rows starting at position 5.
   */
  public void setItems(List<AlbumListItemBinder.ViewProps> viewProps) {
    int lastLength = items.size();
    int diff = viewProps.size() - lastLength;
    int keptLength = Math.min(lastLength, viewProps.size());
    int firstInvalidated = keptLength + META_ITEMS_COUNT;

    this.items = viewProps;

    if(diff > 0) {
      notifyItemRangeInserted(firstInvalidated, diff);
    } else if(diff < 0) {
      notifyItemRangeRemoved(firstInvalidated, -diff);
    }

    // The overlapping range is rebound because those slots may now hold different albums.
    notifyItemRangeChanged(META_ITEMS_COUNT, keptLength);
  }

  @Override
  public long getItemId(int position) {
    // The title and search bar rows have no album id.
    if(position < META_ITEMS_COUNT) {
      return RecyclerView.NO_ID;
    }
    Identifiable item = items.get(position - META_ITEMS_COUNT);
    return item == null ? RecyclerView.NO_ID : item.getId();
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
    super.onAttachedToRecyclerView(recyclerView);
  }

  @Override
  public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    this.recyclerView = null;
    super.onDetachedFromRecyclerView(recyclerView);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    switch (viewType) {
      case HEADER: {
        return LargeTitleHolder.create(LayoutInflater.from(parent.getContext()), parent);
      }
      case SEARCH_BAR: {
        return SearchBarHolder.create(LayoutInflater.from(parent.getContext()), parent);
      }
      case ENTRY:
      default: {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_album_list_item, parent, false);
        return new AlbumListEntryHolder(view, AlbumListAdapter.this);
      }
    }
  }

  @Override
  public int getItemCount() {
    return items.size() + META_ITEMS_COUNT;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // Header and search bar rows need no binding; their content comes only from their layouts.
    if(holder instanceof AlbumListEntryHolder) {
      AlbumListEntryHolder entryHolder = (AlbumListEntryHolder)holder;
      entryHolder.itemBinder.bind(items.get(position - META_ITEMS_COUNT));
    }
  }

  @Override
  public AlbumListItemBinder createItemBinder(AlbumListItemView itemView) {
    return listBinder.createItemBinder(itemView);
  }

  @Override
  public void onClick(int i, View view) {
    int index = i - META_ITEMS_COUNT;
    // Taps are ignored while a navigation is under way, so a double tap does not open two albums.
    if(listView.delegate.isNavigating()) {
      return;
    }

    // Rejects NO_POSITION (-1) and rows removed after the tap was queued.
    if(index < 0 || index >= items.size()) {
      return;
    }

    long itemId = items.get(index).getId();

    RecyclerView recyclerView = this.recyclerView;
    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

    // Cancels an earlier deferred navigation so only the latest tap navigates.
    if(pendingScrollListener != null) {
      recyclerView.removeOnScrollListener(pendingScrollListener);
      pendingScrollListener = null;
    }

    if(layoutManager.findFirstCompletelyVisibleItemPosition() <= index && layoutManager.findLastCompletelyVisibleItemPosition() >= index) {
      listView.delegate.navigateToAlbum(view, itemId, false);
      return;
    }

    // The item is partly hidden: scroll it into view and navigate once scrolling settles.
    pendingScrollListener = new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
          listView.delegate.navigateToAlbum(view, itemId, false);
          // The listener removes itself so it navigates only once.
          recyclerView.removeOnScrollListener(this);
          pendingScrollListener = null;
        }
      }
    };
    recyclerView.addOnScrollListener(pendingScrollListener);

    // The row's edge is scrolled to the list's content edge: its bottom against the bottom
    // padding, or else its top against the top padding. Example: height 1000, bottom padding 50
    // and row bottom at 1100 give end 950 and diff -150, so smoothScrollBy(0, 150) scrolls down
    // 150 pixels.
    int end, viewEnd;
    if(layoutManager.findFirstCompletelyVisibleItemPosition() <= index) {
      end = recyclerView.getHeight() - recyclerView.getPaddingBottom();
      viewEnd = layoutManager.getDecoratedBottom(view);
    } else {
      end = recyclerView.getPaddingTop();
      viewEnd = layoutManager.getDecoratedTop(view);
    }

    int diff = end - viewEnd;
    recyclerView.smoothScrollBy(0, -diff);

  }

  @Override
  public int getItemViewType(int position) {
    switch (position) {
      case 0: return HEADER;
      case 1: return SEARCH_BAR;
      default: return ENTRY;
    }
  }

  public static class LargeTitleHolder extends RecyclerView.ViewHolder {

    public LargeTitleHolder(@NonNull View itemView) {
      super(itemView);
    }

    public static LargeTitleHolder create(LayoutInflater inflater, ViewGroup parent) {
      View view = inflater.inflate(R.layout.view_album_large_title, parent, false);
      return new LargeTitleHolder(view);
    }
  }

  public static class SearchBarHolder extends RecyclerView.ViewHolder {
    public SearchBarHolder(@NonNull View itemView) {
      super(itemView);
    }

    public static SearchBarHolder create(LayoutInflater inflater, ViewGroup parent) {
      View view = inflater.inflate(R.layout.view_album_search_bar, parent, false);
      return new SearchBarHolder(view);
    }
  }

}
