/*
 * Abstract coordinator layout showing a sectioned, scrollable media grid for picking items, with a
 * fast scroller and a toolbar holding cancel, done and a selection count. The constructor inflates
 * the layout, builds the adapters, layout manager and bar controller, and hands them to
 * SectionedGalleryUtil to wire together, so it must run inside a FragmentActivity that implements
 * OnBackPressedListenable. Data arrives through the GalleryView callbacks, which pass groupings
 * and fast scroller nodes to the two adapters. startMultiSelection arms drag selection, which maps
 * adapter positions to file ids and forwards them to the adapter's binder until endMultiSelection
 * disarms it. Subclasses supply done handling and fast scroller visibility.
 */
package capture.app.selectmedia;

import android.content.Context;
import android.content.res.Configuration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.DragSelectTouchListener;
import capture.app.util.OnBackPressedListenable;
import capture.app.util.ViewUtil;
import capture.app.util.sectioned.GalleryScrollable;
import capture.app.util.sectioned.SectionedGalleryUtil;
import capture.app.widget.BarController;
import capture.app.widget.FastScrollerRecyclerAdapter;
import capture.app.widget.GestureDelegatingCoordinatorLayout;
import capture.app.widget.preview.FullscreenPreviewFragment;
import capture.app.widget.sectioned.SectionedGridLayoutManager;
import capture.app.widget.sectioned.SectionedIndex;
import capture.lib.state.derived.FastScrollerLocationSelector;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.SparseArray;
import capture.lib.views.photos.GalleryView;

import com.google.j2objc.annotations.ObjectiveCName;

import java.util.List;

public abstract class BaseSelectMediaView extends GestureDelegatingCoordinatorLayout implements GalleryView {

    // Views
    private final RecyclerView galleryView;
    private final BarController barController;
    private final View end;

    private final TextView countView;
    /**
     * startMultiSelection sets its active flag to true and endMultiSelection sets it to false; its
     * select callbacks drive range selection.
     */
    private DragSelectTouchListener galleryItemTouchListener;

    //Adapters
    protected final SelectMediaAdapter galleryAdapter;
    protected final FastScrollerRecyclerAdapter fastScrollerAdapter;


    /**
     * This constructor is only meant for Android Studio usage in the preview
     */
    @Deprecated
    public BaseSelectMediaView(Context context) {
        // The full setup runs first, and the check after it rejects any use outside the layout
        // editor.
        this(context, true);
        if (!isInEditMode()) {
            throw new UnsupportedOperationException("This constructor is not supported except for layout editor purposes.");
        }
    }

    public BaseSelectMediaView(Context context, boolean isFromAccount) {
        super(context);
        // Throws unless the context is a live FragmentActivity that implements
        // OnBackPressedListenable; the cast to OnBackPressedListenable further down relies on
        // this.
        FragmentActivity activity = requireActivity();

        setBackgroundColor(ContextCompat.getColor(context, R.color.White));
        setClickable(true);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Attaches the inflated layout to this view, which is why the findViewById calls that
        // follow can find the gallery, fast scroller and toolbar.
        inflater.inflate(R.layout.view_select_media, this, true);

        // Views
        galleryView = findViewById(R.id.gesture_recycler_view);
        RecyclerView fastScrollerView = findViewById(R.id.fast_scroller);
        View toolbarMode1 = findViewById(R.id.toolbar);

        //Adapters
        galleryAdapter = new SelectMediaAdapter(inflater);
        fastScrollerAdapter = new FastScrollerRecyclerAdapter(inflater);

        //Gallery config
        SectionedGridLayoutManager layoutManager = new SectionedGridLayoutManager(activity, galleryView, getColumnCount());
        // The layout manager and the scrollable wrapper share the gallery RecyclerView;
        // getColumnCount sets the grid width, e.g. 4 columns on a normal-size phone in portrait.
        GalleryScrollable galleryScrollable = new GalleryScrollable(layoutManager, galleryView);

        //Toolbar and status config
        barController = new BarController(activity, /* statusView= */ null, /* statusColor= */ 1, toolbarMode1);
        // Posted to the gallery's message queue, so the bar controller receives the scrollable
        // only after this constructor has returned.
        galleryView.post(() -> barController.setScrollable(galleryScrollable));

        OnBackPressedListenable backPressedListenable = (OnBackPressedListenable) activity;
        // Links the gallery, its layout manager, both adapters, the fast scroller and the bar
        // controller; the null arguments mean no container, no separate sectioned adapter and no
        // prefetcher are used here.
        new SectionedGalleryUtil().connectEverything(activity, /* container= */ null, galleryScrollable, barController,
                this, galleryView, layoutManager, galleryAdapter, fastScrollerView, fastScrollerAdapter,
                /* gallerySectionedRecyclerAdapter= */ null, backPressedListenable, /* prefetcher= */ null);

        // Set toolbar interactions
        toolbarMode1.findViewById(R.id.toolbar_button_start).setOnClickListener(v -> onToolbarCancel());
        end = toolbarMode1.findViewById(R.id.toolbar_button_end);
        end.setOnClickListener(v -> onToolbarDone());
        countView = toolbarMode1.findViewById(R.id.toolbar_select_count);

        // The count is shown only when opened for the account; otherwise it is INVISIBLE, which
        // still keeps its space in the toolbar layout.
        countView.setVisibility(isFromAccount ? VISIBLE : INVISIBLE);

        //setup drag select
        galleryItemTouchListener = new DragSelectTouchListener(
            0
        );
        galleryView.addOnItemTouchListener(galleryItemTouchListener
        );
        galleryItemTouchListener.setSelectListener(
            new DragSelectTouchListener.onSelectListener() {
                @Override
                public void onSelectChange(int start, int end) {
                    // start and end are adapter positions; getItemId turns them into the ids the
                    // grouping works with, and a negative id at either end aborts without
                    // selecting anything.
                    long startPosition = galleryAdapter.getItemId(start);
                    long endPosition = galleryAdapter.getItemId(end);
                    if (endPosition < 0 || startPosition < 0) {
                        return;
                    }
                    // Collects every file id the grouping places between the two ids and unboxes
                    // them into a primitive array for the binder.
                    long[] fileIds = galleryAdapter
                            .getGrouping()
                            .fileIdsBetween(startPosition, endPosition)
                            .stream()
                            .mapToLong(Long::longValue)
                            .toArray();
                    // Nothing is sent when no binder is set or the range holds no files, so the
                    // binder only ever receives non-empty selections.
                    if (galleryAdapter.getBinder() != null && fileIds.length > 0) {
                        galleryAdapter.getBinder().selectedOnMultipleSelection(fileIds);
                    }
                }

                @Override
                public void onSelectEnd() {
                    if (galleryAdapter.getBinder() != null) {
                        galleryAdapter.getBinder().clearOnMultipleSelectionEnded();
                    }
                }
            });
    }

    /**
     * Picks the column count from screen size class and orientation: large and extra-large screens
     * get 9 columns in landscape and 5 in portrait, all others 7 and 4. It is called from the
     * constructor, so an override runs before the subclass's own fields are initialised.
     */
    protected int getColumnCount() {
        Configuration configuration = getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // screenLayout packs several flags, so the size bits are masked out before comparing.
        int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isLargeScreen =
            screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (isLargeScreen) {
            return landscape ? 9 : 5;
        } else {
            return landscape ? 7 : 4;
        }
    }

    /** Exit the select media view */
    public void onToolbarCancel() {
        FragmentActivity activity = (FragmentActivity) getContext();
        // Cancel goes through the host activity's back handling rather than closing this view
        // directly.
        activity.onBackPressed();
    }

    /**
     * Returns null when the context is not a FragmentActivity or the activity is already
     * finishing; requireActivity turns that null into an exception.
     */
    protected FragmentActivity getActivity() {
        Context context = getContext();
        if (!(context instanceof FragmentActivity)) {
            return null;
        }
        FragmentActivity activity = (FragmentActivity) context;
        if (activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    private FragmentActivity requireActivity() {
        FragmentActivity activity = getActivity();
        // Sanity checks, crash the process if the expectations are not right
        if (activity == null) {
            throw new RuntimeException("Needs to be created in an activity");
        } else if (!(activity instanceof OnBackPressedListenable)) {
            throw new RuntimeException("Host activity needs to support onBackPressed listeners");
        }
        return activity;
    }

    public void setSelectionToolbarState(String itemCount, boolean isDone) {
        // String.valueOf turns a null count into the text "null"; the done button is enabled only
        // when isDone is true.
        ViewUtil.setText(countView, String.valueOf(itemCount));
        ViewUtil.setEnabled(end, isDone);
    }

    @Override
    public void setGalleryGroups(FileGrouping.Grouping galleryGroups, int totalNumberOfItems) {
        // totalNumberOfItems is not used; only the grouping reaches the adapter.
        galleryAdapter.setGrouping(galleryGroups);
    }

    @Override
    public void setFastScrollerRootNode(
            FastScrollerLocationSelector.FastScrollerLocationNode rootNode) {
        fastScrollerAdapter.setRootNode(rootNode);
    }

    @Override
    public void startMultiSelection() {
        // Gives a 35 ms one-shot vibration at the default strength when the device has a vibrator,
        // then arms the drag-select listener.
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        galleryItemTouchListener.setIsActive(true);
    }

    @Override
    public void endMultiSelection() {
        galleryItemTouchListener.setIsActive(false);
    }

    @Override
    public void openImageWithId(long id) {

    }

    @Override
    public void previewImageWithId(long id) {
        // Adds a fullscreen preview on top in the overlay container and puts the transaction on
        // the back stack so a back press can pop it; requireActivity throws if the activity is
        // already finishing.
        FullscreenPreviewFragment fullscreenFragment = FullscreenPreviewFragment.newInstance(id, false);
        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container_overlay, fullscreenFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void refreshItems() {
        galleryAdapter.notifyVisibleRangeChanged();
    }

    @Override
    public void scrollToIndex(int tripIndex, int fileIndex, boolean animated) {
        // Converts the (trip, file within trip) index to a flat adapter position, which both
        // scroll calls need.
        int adapterPosition = galleryAdapter.getAdapterPosition(new SectionedIndex(tripIndex, fileIndex));
        if (animated) {
            galleryView.smoothScrollToPosition(adapterPosition);
        } else {
            galleryView.scrollToPosition(adapterPosition);
        }
    }

    /**
     * Left to subclasses: fast scroller visibility, done handling and the per-year trip lists.
     */
    @Override
    @ObjectiveCName("showFastscrollerHideButton:")
    public abstract void showFastscrollerHideButton(boolean hide);
    @Override
    public abstract void hideFastscroller();
    protected abstract void onToolbarDone();
    @Override
    @ObjectiveCName("setTripListsByYearIndex:")
    public abstract void setTripListsByYearIndex(List<SparseArray> tripsList);
}
