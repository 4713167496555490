/*
 * Combines a horizontal quick-filter list of type 1 with people and places FilterSection views and
 * an offline banner, under the SearchLipFragment parent that onAttach insists on. onCreateView
 * inflates the layout only once and keeps it in root, but creates fresh binders and reruns
 * setupView each time. The FilterBinder is created with this fragment as its MultiFilterView. The
 * type-1 SingleFilterBinder feeds quick filters through setItems. onResume starts all four binders
 * and onPause stops them, and see-all taps are forwarded to the consumer with 2 or 4.
 */
package capture.app.photos.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.photos.SearchLipFragment;
import capture.app.util.ViewUtil;
import capture.lib.ServiceProvider;
import capture.lib.util.async.Consumer;
import capture.lib.views.photos.filter.FilterBinder;
import capture.lib.views.photos.filter.MultiFilterView;
import capture.lib.views.photos.filter.SingleFilterBinder;
import capture.lib.views.photos.filter.SingleFilterView;

import com.google.common.collect.ImmutableList;

public class MultiFilterFragment extends Fragment
    implements MultiFilterView, SingleFilterView, FilterSection.TimestampPreserver {
  private RecyclerView quickFilters;
  private FilterSection people;
  private FilterSection places;
  private View root;

  private FilterAdapter quickFilterAdapter;
  private FilterBinder filtersBinder;
  private SingleFilterBinder quickFilterBinder;
  private Consumer seeAllListener;
  private LinearLayout searchOffline;

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Reusing root keeps the same FilterSection instances, and so their binders, across
    // onCreateView calls, while filtersBinder and quickFilterBinder are recreated on every call.
    if (root == null)
      root = inflater.inflate(R.layout.fragment_multi_filter, container, false);

    final ServiceProvider serviceProvider = App.getServiceProvider(this);

    filtersBinder = serviceProvider.createFilterBinder(this);
    // Type 1 makes the adapter and holders use the quick-filter layout and the background-recolor
    // active state.
    quickFilterBinder = serviceProvider.createSingleFilterBinder(this, 1, false);

    setupView(root);

    return root;
  }

  @SuppressLint("ClickableViewAccessibility")
  private void setupView(View view) {
    // root and view are the same object here, since setupView is called only with root.
    searchOffline = root.findViewById(R.id.search_offline);
    people = view.findViewById(R.id.people);
    people.setTimestampPreserver(this);
    people.setOnSeeAllClickListener(
        () -> {
          // People passes 2 and places passes 4. Nothing happens until setOnSeeAllListener has
          // supplied a consumer, because the field is read at tap time.
          if (seeAllListener != null) seeAllListener.call(2);
        });

    places = view.findViewById(R.id.places);
    places.setTimestampPreserver(this);
    places.setOnSeeAllClickListener(
        () -> {
          if (seeAllListener != null) seeAllListener.call(4);
        });

    quickFilterAdapter = new FilterAdapter(getLayoutInflater(), quickFilterBinder, 1);
    quickFilters = view.findViewById(R.id.quick_filters);
    quickFilters.setAdapter(quickFilterAdapter);
    // Nested scrolling is off, so drags on the quick-filter row are not dispatched as nested
    // scroll events.
    quickFilters.setNestedScrollingEnabled(false);
    quickFilters.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) quickFilterBinder.onFilterScrolled();
          }
        });
  }

  @Override
  public void onResume() {
    super.onResume();
    filtersBinder.startListeningForUpdates();
    quickFilterBinder.startListeningForUpdates();
    people.getBinder().startListeningForUpdates();
    places.getBinder().startListeningForUpdates();
    // The whole view is redrawn after the binders restart.
    requireView().invalidate();
  }

  @Override
  public void onPause() {
    super.onPause();
    filtersBinder.stopListeningForUpdates();
    quickFilterBinder.stopListeningForUpdates();
    people.getBinder().stopListeningForUpdates();
    places.getBinder().stopListeningForUpdates();
  }

  @Override
  public void showNoConnection(boolean show) {
    ViewUtil.setVisible(searchOffline, show);
  }

  @Override
  public void showPeopleFilter(boolean show) {
    ViewUtil.setVisible(people, show);
  }

  @Override
  public void setItems(@NonNull ImmutableList items) {
    quickFilterAdapter.setItems(items);
  }

  @Override
  public void setPreserveTimestamp() {
    ((SearchLipFragment) requireParentFragment()).setPreserveTimestamp();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Checking the parent here fails fast at attach time, so the SearchLipFragment cast in
    // setPreserveTimestamp matches the checked type.
    if (!(getParentFragment() instanceof SearchLipFragment))
      throw new RuntimeException("MultiFilterFragment expects to have a SearchLipFragment as parent!");
  }

  /**
   * This can be set before or after the views exist, since the see-all lambdas read the field only
   * when a tap happens.
   */
  public void setOnSeeAllListener(Consumer consumer) {
    seeAllListener = consumer;
  }
}
