/*
 * Implements the album list screen that the shared AlbumListBinder drives: the binder is created
 * once the layout is inflated and then pushes items, placeholders and state changes into this
 * view. Albums fill a grid whose column count follows the screen width, while the title row and
 * in-list search bar span every column. Scrolling fades the toolbar title and switches between the
 * in-list search bar and a pinned copy above the list, copying the query across so the filter
 * carries over. Album taps and navigation go to a Delegate set by the hosting fragment.
 */
package capture.app.album;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.deeplink.AndroidNavigator;
import capture.app.util.GridDecoration;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.app.util.overscroller.OverScroller;
import capture.lib.CaptureStrings;
import capture.lib.deeplink.Navigator;
import capture.lib.util.async.Consumer;
import capture.lib.views.albumlist.AlbumListBinder;
import capture.lib.views.albumlist.AlbumListItemBinder;
import capture.lib.views.albumlist.AlbumListView;

import java.util.List;

public class AlbumListViewImpl extends CoordinatorLayout implements AlbumListView {

  private RecyclerView recyclerView;

  private View toolbar;
  private View overflowButton;
  private View addNewAlbumButton;
  private View toolbarTitle;

  private View searchBarView;
  private SearchView searchBar;
  private SearchView searchBarInRecyclerView;
  private LinearLayout searchBarInRecyclerViewHolder;

  private LinearLayout noAlbumFoundGroup;
  private TextView noAlbumFoundMessage;

  private View emptyPlaceholder;
  private View readOnlyPlaceholder;
  private SearchView.OnQueryTextListener onQueryTextListener;

  private AlbumListAdapter adapter;

  /**
   * Reused buffer for getLocationInWindow, so scroll callbacks allocate no array.
   */
  private final int locationOnScreen[] = new int[2];

  public AlbumListViewImpl(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Package-visible so the fragment and adapter reach the binder directly.
   */
  AlbumListBinder listBinder;
  Delegate delegate;

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  public interface Delegate {
    void navigateToAlbum(View anchor, long albumId, boolean createMode);
    boolean isNavigating();
    FragmentActivity getActivity();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // Created after inflation, before the adapter that needs it.
    listBinder = App.getServiceProvider(this)
      .createAlbumListBinder(this, new SnackbarDelegate(this, R.dimen.tab_height));

    adapter = new AlbumListAdapter(this, listBinder);

    Resources resources = getResources();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();

    int spacing = resources.getDimensionPixelOffset(R.dimen.album_list_spacing);
    float minWidth = resources.getDimension(R.dimen.album_list_item_min_width);

    int screenWidth = displayMetrics.widthPixels;
    // Example: width 1080, spacing 16 and minimum item width 300 give (1064 / 316) - 0.25 ≈ 3.12,
    // which rounds to 3 columns.
    int columns = getColumnCount(screenWidth, spacing, minWidth);

    recyclerView = findViewById(R.id.album_list);
    recyclerView.setHasFixedSize(true);

    GridLayoutManager layoutManager = new OverScroller.GridLayoutManager(recyclerView, getContext(), columns);

    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // The title and search bar rows take every column; each album takes one.
        if(position < AlbumListAdapter.META_ITEMS_COUNT) {
          return columns;
        }
        return 1;
      }
    });

    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new GridDecoration(spacing, spacing) {
      @Override
      public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.State state) {
        // Gives the last grid line one more spacing at the bottom. Example: 8 items and 3 columns
        // put the threshold at 4; positions 5, 6 and 7 have span indexes 0, 1 and 2, so each
        // yields 5 and gets the extra space, while position 4 yields 2 and does not.
        super.getItemOffsets(outRect, view, recyclerView, state);

        int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager instanceof OverScroller.GridLayoutManager) {
          OverScroller.GridLayoutManager gridLayoutManager = (OverScroller.GridLayoutManager) manager;
          int spanCount = gridLayoutManager.getSpanCount();
          int spanIndex = position - gridLayoutManager.getSpanSizeLookup().getSpanIndex(position, spanCount);
          if (spanIndex > gridLayoutManager.getItemCount() - spanCount - 1) {
            outRect.bottom += spacing;
          }
        }
      }
    });

    recyclerView.setAdapter(this.adapter);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Both the title fade and the search bar swap depend on scroll position, so they rerun on
        // every scroll callback.
        updateToolbarTitle();
        updateSearchBarVisibility();
      }
    });

    setupToolbar();
    setupSearchBar();

    noAlbumFoundGroup = findViewById(R.id.no_album_found_group);
    noAlbumFoundMessage = findViewById(R.id.no_album_found_message);

  }

  public void scrollToTop() {
    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    // When the first row is already fully visible, a short fixed upward scroll is used instead of
    // scrolling to position 0.
    if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
      recyclerView.smoothScrollBy(0, -250);
    } else {
      recyclerView.smoothScrollToPosition(0);
    }
  }

  private static int getColumnCount(float width, float spacing, float targetItemWidth) {
    // At least two columns are always used; the 0.25 shift adds a column only once about three
    // quarters of it fits, so a ratio of 2.8 gives 3 and 2.7 gives 2.
    return Math.max(2, Math.round((width - spacing) / (targetItemWidth + spacing) - 0.25f));
  }

  @Override
  public void openAlbumInEditMode(long albumId) {
    delegate.navigateToAlbum(this, albumId, true);
  }

  public void setupToolbar() {
    toolbar = findViewById(R.id.albums_toolbar);
    TextView toolbarTitleText = toolbar.findViewById(R.id.toolbar_title);
    toolbarTitleText.setText(CaptureStrings.getString("Main_Albums"));

    addNewAlbumButton = toolbar.findViewById(R.id.toolbar_button_add);
    addNewAlbumButton.setOnClickListener(v -> listBinder.onCreateAlbumTapped());

    toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

    overflowButton = toolbar.findViewById(R.id.toolbar_button_overflow);
    overflowButton.setOnClickListener(v -> listBinder.onOverflowTapped());
  }

  private void setupSearchBar() {
    onQueryTextListener = new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // Every keystroke filters the list; submit returns false so the SearchView keeps its
        // default handling.
        listBinder.filterByName(newText);
        return true;
      }
    };

    searchBarView = findViewById(R.id.search_bar_layout);
    // The pinned copy starts hidden until the in-list bar scrolls above the list top.
    searchBarView.setVisibility(GONE);
    searchBar = findViewById(R.id.search_bar);
    searchBar.setOnQueryTextListener(onQueryTextListener);
  }

  private void updateToolbarTitle() {
    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    float alpha = 1;
    if (layoutManager != null) {
      View firstView = recyclerView.getLayoutManager().findViewByPosition(0);
      if (firstView != null) {
        firstView.getLocationInWindow(locationOnScreen);
        float firstEntryHeight = firstView.getHeight();
        // Example: first row 200 pixels tall with its top at window y 50 gives alpha 0.75, and
        // elevation 3; the value is clamped to 0 to 1, and stays 1 when the first row has no view.
        alpha = Math.min(1.0f, Math.max(1 - (locationOnScreen[1] / firstEntryHeight), 0.0f));
      }
    }

    toolbarTitle.setAlpha(alpha);
    toolbar.setElevation(alpha * 4.0f);
  }

  private void updateSearchBarVisibility() {
    if (searchBarInRecyclerView == null) {
      // The in-list search bar is found lazily once position 1 has a holder, and the shared
      // listener is attached to it only once.
      RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(1);
      if (viewHolder == null) {
        return;
      }
      searchBarInRecyclerViewHolder = (LinearLayout) viewHolder.itemView;
      searchBarInRecyclerView = (SearchView) searchBarInRecyclerViewHolder.getChildAt(0);
      searchBarInRecyclerView.setOnQueryTextListener(onQueryTextListener);
    }

    // The query is copied only when visibility switches, so the visible bar always carries the
    // current filter text.
    if (isSearchBarPinned()) {
      if (searchBarView.getVisibility() != VISIBLE) {
        searchBarView.setVisibility(VISIBLE);
        searchBar.setQuery(searchBarInRecyclerView.getQuery(), true);
      }
    } else {
      if (searchBarView.getVisibility() != GONE) {
        searchBarView.setVisibility(GONE);
        searchBarInRecyclerView.setQuery(searchBar.getQuery(), true);
      }
    }
  }

  private boolean isSearchBarPinned() {
    // Pinned once the in-list bar's top rises above the list's top edge.
    return searchBarInRecyclerViewHolder != null && searchBarInRecyclerViewHolder.getTop() < 0;
  }

  @Override
  public boolean isAddNewAlbumTooltipOn() {
    return false;
  }

  @Override
  public void showAddNewAlbumTooltip(double delaySeconds) {
  }

  @Override
  public boolean isSortAlbumsTooltipOn() {
    return false;
  }

  @Override
  public void showSortAlbumsTooltip(double delaySeconds) {
  }

  @Override
  public void setAlbumsListVisible(boolean visible) {
    ViewUtil.setVisible(recyclerView, visible);
  }

  @Override
  public void setReadOnlyPlaceholderVisible(boolean visible) {
    // Showing the read-only placeholder hides the empty one and the toolbar title; hiding it
    // restores the title's full opacity.
    if(visible) {
      ensureReadOnlyPlaceholderCreated();
      setEmptyPlaceholderVisible(false);
      addView(readOnlyPlaceholder);
      toolbarTitle.setAlpha(0.0f);
      return;
    }

    toolbarTitle.setAlpha(1);
    removeView(readOnlyPlaceholder);
  }

  private void ensureReadOnlyPlaceholderCreated() {
    if (readOnlyPlaceholder == null) {
      // Inflated once with the activity's context and attached only while visible.
      readOnlyPlaceholder = LayoutInflater.from(delegate.getActivity()).inflate(R.layout.view_read_only_album_list, this, false);

      View link = readOnlyPlaceholder.findViewById(R.id.see_subscriptions);
      link.setOnClickListener(v -> listBinder.onSeeSubscriptionsTapped());
    }
  }

  @Override
  public void setEmptyPlaceholderVisible(boolean visible) {
    if (visible) {
      ensureEmptyPlaceholderCreated();
      addView(emptyPlaceholder);
      toolbarTitle.setAlpha(0.0f);
      return;
    } else if (emptyPlaceholder != null) {
      toolbarTitle.setAlpha(1);
      removeView(emptyPlaceholder);
    }
  }

  private void ensureEmptyPlaceholderCreated() {
    if (emptyPlaceholder == null) {
      emptyPlaceholder = LayoutInflater.from(delegate.getActivity()).inflate(R.layout.view_empty_album_list, this, false);

      View button = emptyPlaceholder.findViewById(R.id.create_album_button);
      button.setOnClickListener(v -> listBinder.onCreateAlbumTapped());
    }
  }

  @Override
  public void setPlaceholderText(String text) {
    // Creates the empty placeholder if needed, so its text can be set before it is shown.
    ensureEmptyPlaceholderCreated();
    TextView textView = emptyPlaceholder.findViewById(R.id.empty_albumlist_placeholder_text);
    textView.setText(text);
  }

  @Override
  public void setItems(List<AlbumListItemBinder.ViewProps> items) {
    adapter.setItems(items);
  }

  @Override
  public void rebindItems() {
    adapter.notifyDataSetChanged();
  }

  @Override
  public void scrollToPosition(int index) {
    // The index counts albums; their rows follow the header and search bar.
    recyclerView.smoothScrollToPosition(index + AlbumListAdapter.META_ITEMS_COUNT);
  }

  @Override
  public void setNoSearchResultVisible(boolean visible, String searchString) {
    ViewUtil.setVisible(noAlbumFoundGroup, visible);
    // The search string is parsed as HTML, so any markup in it is rendered.
    noAlbumFoundMessage.setText(Html.fromHtml(searchString, 0));
  }

  @Override
  public void performNavigation(Consumer osSpecificNavigator) {
    // The binder's consumer receives an Android navigator bound to this view.
    osSpecificNavigator.call(AndroidNavigator.from(this));
  }

  @Override
  public void setAddNewAlbumButtonEnabled(boolean value) {
    ViewUtil.setEnabled(addNewAlbumButton, value);
  }

  @Override
  public void goToBuyMoreStorage() {
    // The consumer casts the navigator it receives to Navigator before calling it.
    performNavigation(o -> ((Navigator) o).goToBuyMoreStorage());
  }
}
