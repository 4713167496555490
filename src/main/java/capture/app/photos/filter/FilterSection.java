/*
 * Builds one horizontal filter strip whose type comes from the `type` XML attribute, defaulting to
 * 2. The strip has a heading, a see-all button and three alternative panels (consent prompt,
 * processing notice, empty state). The constructor inflates view_filter_section, chooses texts and
 * drawables by whether the type is 2, and creates its own SingleFilterBinder and FilterAdapter. It
 * also sizes the list, empty state and consent panel to one shared height. Through
 * SingleFilterView, setItems decides which of those views is visible. The host supplies the
 * see-all and timestamp callbacks and starts and stops the binder it gets from getBinder.
 */
package capture.app.photos.filter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.views.UpdatingViewBinder;
import capture.lib.views.photos.filter.SingleFilterBinder;
import capture.lib.views.photos.filter.SingleFilterView;

import com.google.common.collect.ImmutableList;

/** Custom view for 'people' or 'places' section inside multi filters fragment. */
public class FilterSection extends FrameLayout implements SingleFilterView {
  /**
   * The binder is created with this view as its SingleFilterView, and its updates are started and
   * stopped by the host through getBinder.
   */
  private final SingleFilterBinder binder;
  private final FilterAdapter filterAdapter;
  private final RecyclerView filterList;
  private final View seeAll;
  private final View emptyState;
  private final View searchProcessingOn;
  private final View facialGrouping;
  private final int filterType;
  /**
   * This may stay null, and the see-all click checks for that before running it.
   */
  private Runnable seeAllListener;
  /**
   * This is optional; while it is null, setPreserveTimestamp does nothing.
   */
  private TimestampPreserver timestampPreserver;
  private TextView dontAllow;
  private TextView allow;

  /**
   * Each shorter constructor delegates down the chain with null attributes or zero style values,
   * so all setup happens in the four-argument constructor.
   */
  public FilterSection(@NonNull Context context) {
    this(context, null);
  }

  public FilterSection(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FilterSection(
      @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttributes) {
    this(context, attrs, defStyleAttributes, 0);
  }

  public FilterSection(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttributes,
      int defStyleResources) {
    super(context, attrs, defStyleAttributes, defStyleResources);
    TypedArray typedArray =
        getContext()
            .obtainStyledAttributes(
                attrs, R.styleable.FilterSection, defStyleAttributes, defStyleResources);
    // Only the value 2 gets the people heading, message and drawables below; every other value, 4
    // included, gets the places ones.
    filterType = typedArray.getInt(R.styleable.FilterSection_type, 2);
    // The TypedArray is recycled as soon as the single attribute is read, since nothing else is
    // taken from it.
    typedArray.recycle();

    // Inflating with this as the parent attaches the layout's children directly, and the
    // findViewById calls below depend on that having happened first.
    inflate(context, R.layout.view_filter_section, this);

    filterList = findViewById(R.id.filter_list);
    seeAll = findViewById(R.id.button_see_all);
    seeAll.setOnClickListener(
        v -> {
          if (seeAllListener != null) seeAllListener.run();
        });

    String sectionHeaderTitle =
        context.getString(
            filterType == 2
                ? R.string.SearchLip_People_Heading
                : R.string.SearchLip_Places_Heading);
    String emptyStateMessage =
        context.getString(
            filterType == 2
                ? R.string.SearchLip_Missing_People
                : R.string.SearchLip_Missing_Places);
    ((TextView) findViewById(R.id.heading)).setText(sectionHeaderTitle);
    emptyState = findViewById(R.id.empty_state);
    ((TextView) emptyState.findViewById(R.id.empty_state_message)).setText(emptyStateMessage);

    final ImageView emptyStateIllustration = findViewById(R.id.empty_state_illustration);

    if (filterType == 2)
      emptyStateIllustration.setImageDrawable(
          ContextCompat.getDrawable(
              context, R.drawable.illustration_people_filter_empty_state));
    else
      emptyStateIllustration.setImageDrawable(
          ContextCompat.getDrawable(
              context, R.drawable.illustration_locations_filter_empty_state));

    searchProcessingOn = findViewById(R.id.search_processing_on);
    final ImageView searchProcessingOnIllustration =
        findViewById(R.id.search_processing_on_illustration);

    searchProcessingOnIllustration.setImageDrawable(
        filterType == 2
            ? ContextCompat.getDrawable(context, R.drawable.illustration_facial_grouping)
            : ContextCompat.getDrawable(context, R.drawable.illustration_search_places));

    final TextView searchProcessingOnMessage = findViewById(R.id.search_processing_on_message);

    // These two messages are looked up by key through CaptureStrings, while the other texts come
    // from Android string resources.
    searchProcessingOnMessage.setText(
        filterType == 2
            ? CaptureStrings.getString("Search_ProcessingPeople")
            : CaptureStrings.getString("Search_ProcessingPlaces"));

    facialGrouping = findViewById(R.id.facial_grouping);
    dontAllow = findViewById(R.id.dont_allow);
    allow = findViewById(R.id.allow);

    binder = App.getServiceProvider(this).createSingleFilterBinder(this, filterType, false);
    filterAdapter = new FilterAdapter(LayoutInflater.from(getContext()), binder, filterType);
    filterList.setAdapter(filterAdapter);
    dontAllow.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            binder.onDoNotAllowTapped();
          }
        });

    allow.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            binder.onAllowTapped();
          }
        });
    final Resources resources = getContext().getResources();
    setBackgroundColor(resources.getColor(R.color.Transparent));

    // The consent prompt takes precedence over type when sizing: otherwise type 4 gets the
    // location height and anything else the face height. The height is chosen once here, so a
    // later change in consent does not resize the section.
    final int listHeight =
        resources.getDimensionPixelSize(
            binder.shouldAskForFacialGroupingConsent()
                ? R.dimen.filter_section_face_grouping_consent_height
                : filterType == 4
                ? R.dimen.filter_section_location_height
                : R.dimen.filter_section_face_height);

    final FrameLayout.LayoutParams recyclerViewParams =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, listHeight, Gravity.BOTTOM);

    // The list sits at the bottom with a top margin equal to the header height, which keeps it
    // below the heading.
    recyclerViewParams.topMargin =
        resources.getDimensionPixelOffset(R.dimen.filter_section_header_height);

    filterList.setLayoutParams(recyclerViewParams);

    final FrameLayout.LayoutParams emptyStateParams =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, listHeight, Gravity.BOTTOM);

    emptyStateParams.topMargin =
        resources.getDimensionPixelOffset(R.dimen.filter_section_header_height);
    emptyStateParams.leftMargin =
        resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin);

    emptyState.setLayoutParams(emptyStateParams);

    final FrameLayout.LayoutParams facialGroupingParams =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, listHeight, Gravity.BOTTOM);
    // The consent panel gets only half the header margin, so it starts higher than the list and
    // empty state.
    facialGroupingParams.topMargin = recyclerViewParams.topMargin / 2;

    facialGrouping.setLayoutParams(facialGroupingParams);
    invalidate();

    float horizontalPadding = resources.getDimension(R.dimen.filter_section_h_padding);
    final float maxItemWidth =
        resources.getDimension(
            filterType == 4
                ? R.dimen.filter_section_location_max_width
                : R.dimen.filter_section_face_max_width);
    // The item count per screen is fractional, so the last visible item is cut off.
    final float numberOfItemsOnScreen = filterType == 4 ? 2.2f : 4.5f;
    // For example, on a 1080px screen with 40px padding, type 4 gives 1040 / 2.2 ≈ 472.7px and
    // other types give 1040 / 4.5 ≈ 231.1px, in each case capped at the type's maximum width.
    final float itemWidth =
        Math.min(
            ((float) resources.getDisplayMetrics().widthPixels - horizontalPadding)
                / numberOfItemsOnScreen,
            maxItemWidth);
    // All three generateLayoutParams variants are overridden so that every child gets the computed
    // width and the list height, whatever sizes the inflated holder layout declares.
    filterList.setLayoutManager(
        new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
          @Override
          public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
            final RecyclerView.LayoutParams params = super.generateLayoutParams(lp);
            // The cast truncates, so 231.1 becomes 231.
            params.width = (int) itemWidth;
            params.height = listHeight;
            return params;
          }

          @Override
          public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
            final RecyclerView.LayoutParams params = super.generateLayoutParams(c, attrs);
            params.width = (int) itemWidth;
            params.height = listHeight;
            return params;
          }

          @Override
          public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            final RecyclerView.LayoutParams params = super.generateDefaultLayoutParams();
            params.width = (int) itemWidth;
            params.height = listHeight;
            return params;
          }
        });
    filterList.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // Only the start of a drag is reported to the binder.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) binder.onFilterScrolled();
          }
        });
  }

  @Override
  public void setItems(@NonNull ImmutableList items) {
    // The order is consent first, then processing, then the items. The adapter receives the new
    // list only in the last branch, so in the first two it keeps its previous list while hidden.
    if (binder.shouldAskForFacialGroupingConsent()) {
      ViewUtil.setVisible(searchProcessingOn, false);
      ViewUtil.setVisible(facialGrouping, true);
      ViewUtil.setVisible(emptyState, false);
      ViewUtil.setVisible(filterList, false);
      // See-all stays disabled whenever the list itself is hidden.
      ViewUtil.setEnabled(seeAll, false);
    } else if (binder.isInSearchProcessing()) {
      ViewUtil.setVisible(facialGrouping, false);
      ViewUtil.setVisible(emptyState, false);
      ViewUtil.setVisible(filterList, false);
      ViewUtil.setEnabled(seeAll, false);
      ViewUtil.setVisible(searchProcessingOn, true);
    } else {
      final boolean isEmpty = items.isEmpty();
      ViewUtil.setVisible(searchProcessingOn, false);
      ViewUtil.setVisible(facialGrouping, false);
      ViewUtil.setVisible(emptyState, isEmpty);
      ViewUtil.setVisible(filterList, !isEmpty);
      // An empty list shows the empty state and disables see-all. One or more items show the list
      // and enable see-all.
      ViewUtil.setEnabled(seeAll, !isEmpty);
      filterAdapter.setItems(items);
    }
  }

  @Override
  public void setPreserveTimestamp() {
    if (timestampPreserver != null) timestampPreserver.setPreserveTimestamp();
  }

  void setOnSeeAllClickListener(Runnable listener) {
    seeAllListener = listener;
  }

  void setTimestampPreserver(TimestampPreserver timestampPreserver) {
    this.timestampPreserver = timestampPreserver;
  }

  /**
   * The binder is exposed only as an UpdatingViewBinder, enough for the host to start and stop
   * updates.
   */
  UpdatingViewBinder getBinder() {
    return binder;
  }

  /**
   * MultiFilterFragment implements this interface to forward the request to its SearchLipFragment
   * parent.
   */
  interface TimestampPreserver {
    void setPreserveTimestamp();
  }
}
