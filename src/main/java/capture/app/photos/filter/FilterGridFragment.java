/*
 * Shows every item of one filter type as a full-width vertical grid inside a SearchLipFragment
 * parent. onCreateView builds the RecyclerView in code from its arguments (type, height, bottom
 * inset). It gets a SingleFilterBinder with this fragment as its SingleFilterView, and setItems
 * forwards that binder's lists to a FilterAdapter. onResume starts the binder's updates and
 * registers the list with the parent, and onPause undoes both; searchLipFragment is therefore set
 * only once the first resume has run.
 */
package capture.app.photos.filter;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.photos.SearchLipFragment;
import capture.app.util.ViewUtil;
import capture.lib.views.photos.filter.SingleFilterBinder;
import capture.lib.views.photos.filter.SingleFilterView;

import com.google.common.collect.ImmutableList;

public class FilterGridFragment extends Fragment implements SingleFilterView {
  private RecyclerView filterList;
  private FilterAdapter adapter;
  private SingleFilterBinder filterBinder;

  private SearchLipFragment searchLipFragment;
  private int filterType;
  public static final String ARG_FILTER_TYPE = "ARG_FILTER_TYPE";
  public static final String ARG_HEIGHT = "ARG_HEIGHT";
  public static final String ARG_BOTTOM_INSET = "ARG_BOTTOM_INSET";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    final Resources resources = getResources();

    final int padding = resources.getDimensionPixelOffset(R.dimen.filter_grid_margin);
    final int paddingTop = resources.getDimensionPixelOffset(R.dimen.filter_grid_margin_top);
    // With a margin of 16px at density 1, innerSpacing is 8 and innerPadding is 8, so the edge
    // columns sit 8px list padding plus 8px decoration offset from the sides.
    final int innerSpacing = ViewUtil.getPxFromDp(requireContext(), 8);
    final int innerPadding = padding - innerSpacing;

    Bundle args = requireArguments();
    // A missing type argument falls back to 2, which gives the four-column face grid.
    this.filterType = args.getInt(ARG_FILTER_TYPE, 2);

    int height = args.getInt(ARG_HEIGHT, resources.getDimensionPixelSize(R.dimen.filter_header));
    // The bottom inset never drops below the margin: a supplied 0 becomes padding, while 48 with a
    // padding of 16 stays 48.
    final int bottomInset = Math.max(args.getInt(ARG_BOTTOM_INSET, padding), padding);

    filterList = new RecyclerView(requireContext());
    // With clipping off, rows stay visible while they scroll through the padded top and bottom
    // areas.
    filterList.setClipToPadding(false);
    filterList.setClipChildren(false);
    filterList.setPadding(innerSpacing, paddingTop, innerSpacing, bottomInset);
    filterList.setBackgroundResource(R.color.White);
    filterList.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    filterList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

    filterBinder = App.getServiceProvider(this).createSingleFilterBinder(this, filterType, true);
    adapter = new FilterAdapter(getLayoutInflater(), filterBinder, filterType);
    filterList.setAdapter(adapter);

    // Four columns for faces, three for other filter types
    final int colCount = filterType == 2 ? 4 : 3;
    GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), colCount);
    // The span index is simply position modulo the column count, and every item takes one span;
    // with 3 columns, item 7 lands in column 1.
    final GridLayoutManager.SpanSizeLookup spanSizeLookup =
        new GridLayoutManager.SpanSizeLookup() {
          @Override
          public int getSpanIndex(int position, int spanCount) {
            return position % spanCount;
          }

          @Override
          public int getSpanSize(int position) {
            return 1;
          }
        };
    gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
    filterList.setLayoutManager(gridLayoutManager);

    filterList.addItemDecoration(
        new RecyclerView.ItemDecoration() {
          @Override
          public void getItemOffsets(
              @NonNull Rect outRect,
              @NonNull View view,
              @NonNull RecyclerView parent,
              @NonNull RecyclerView.State state) {
            // getChildAdapterPosition returns -1 for a view without an adapter position. In Java,
            // -1 % colCount is -1, so such a view matches neither edge and gets no extra offset.
            int index = parent.getChildAdapterPosition(view);
            int position = spanSizeLookup.getSpanIndex(index, colCount);
            // Only the first and last columns get innerPadding, on their outer side, which widens
            // the gap to the screen edges without changing the gaps between columns.
            if (position == 0) outRect.left = innerPadding;
            if (position == colCount - 1) outRect.right = innerPadding;
          }
        });

    // Nested scrolling is off, so the list does not dispatch nested scroll events to its
    // ancestors.
    filterList.setNestedScrollingEnabled(false);

    filterList.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // The binder hears only the start of a drag, not every scroll frame.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) filterBinder.onFilterScrolled();
          }
        });

    return filterList;
  }

  @Override
  public void onResume() {
    super.onResume();
    filterBinder.startListeningForUpdates();
    // requireParentFragment throws if the fragment is not hosted as a child, and the cast fails
    // unless the parent is a SearchLipFragment.
    searchLipFragment = (SearchLipFragment) requireParentFragment();
    searchLipFragment.registerScrollView(filterList);
  }

  @Override
  public void onPause() {
    super.onPause();
    filterBinder.stopListeningForUpdates();
    // This relies on onResume having set searchLipFragment.
    searchLipFragment.unregisterScrollView(filterList);
  }

  @Override
  public void setItems(@NonNull ImmutableList items) {
    adapter.setItems(items);
  }

  @Override
  public void setPreserveTimestamp() {
    // This goes through the parent cached in onResume, so it must not be called before the first
    // resume.
    searchLipFragment.setPreserveTimestamp();
  }
}
