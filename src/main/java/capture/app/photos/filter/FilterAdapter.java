/*
 * Feeds an immutable list of FilterItem objects into a RecyclerView, inflating one of three holder
 * layouts picked by the filter type fixed at construction. Each FilterViewHolder gets its own item
 * binder from the shared factory, and binding passes the item at a position to that holder's
 * binder.
 */
package capture.app.photos.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.lib.views.photos.filter.FilterItem;
import capture.lib.views.photos.filter.FilterItemView;

import com.google.common.collect.ImmutableList;

public class FilterAdapter extends RecyclerView.Adapter {
  @NonNull private ImmutableList items = ImmutableList.of();
  @NonNull private final LayoutInflater inflater;
  @NonNull private final FilterItemView.BinderFactory binder;
  private final int filterType;

  public FilterAdapter(
      @NonNull LayoutInflater inflater, @NonNull FilterItemView.BinderFactory binder, int filterType) {
    // Ids come from getItemId below, so each item's getId should be distinct within one list for
    // stable ids to hold.
    setHasStableIds(true);
    this.inflater = inflater;
    this.binder = binder;
    this.filterType = filterType;
  }

  public void setItems(@NonNull ImmutableList newItems) {
    items = newItems;
    // There is no diffing: any new list rebinds every visible row.
    notifyDataSetChanged();
  }

  private @NonNull FilterItem getFilterItem(int position) {
    return (FilterItem) items.get(position);
  }

  @Override
  public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Type 2 picks the face layout and 4 the location layout; any other value, including 1, gets
    // the quick-filter layout.
    int layout = R.layout.holder_quick_filters;
    switch (filterType) {
      case 2:
        layout = R.layout.holder_filter_face;
        break;
      case 4:
        layout = R.layout.holder_filter_location;
        break;
      default:
        layout = R.layout.holder_quick_filters;
        break;
    }

    View view = inflater.inflate(layout, parent, false);

    return new FilterViewHolder(view, binder, filterType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
    // RecyclerView calls this raw-typed override, and the cast routes it to the typed overload
    // below; this works because onCreateViewHolder creates only FilterViewHolder instances.
    onBindViewHolder((FilterViewHolder) viewHolder, i);
  }

  public void onBindViewHolder(FilterViewHolder viewHolder, int i) {
    final FilterItem item = getFilterItem(i);
    // Binding reuses the holder's single binder for whichever item now sits at this position.
    if (item != null) viewHolder.binder.bind(item);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    return getFilterItem(position).getId();
  }
}
