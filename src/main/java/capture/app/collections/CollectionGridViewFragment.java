/*
 * Shows a collection's items in a RecyclerView grid and acts as the view for a CollectionBinder.
 * The binder pushes items, header text, theme color and selection state in through the
 * CollectionView callbacks, while toolbar clicks and drag-select gestures are forwarded back to
 * the binder. The collection URL travels in the argument bundle, is parsed in onCreate and is
 * handed to the binder created in onCreateView. onViewCreated then wires the grid, the touch
 * listener and the toolbar views that setToolbarProperties later reads. Binder updates are
 * listened for only between onResume and onPause, and PinchBoundsSource is served by locating a
 * visible thumbnail on screen.
 */
package capture.app.collections;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.misc.share.ShareDialogFragment;
import capture.app.slideshow.SlideshowFragment;
import capture.app.util.DragSelectTouchListener;
import capture.app.util.GridDecoration;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.app.widget.pinch.PinchBoundsSource;
import capture.lib.logger.Logger;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.collections.CollectionBinder;
import capture.lib.views.collections.CollectionItemBinder;
import capture.lib.views.collections.CollectionView;
import capture.lib.views.misc.share.ShareDialogBinder;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Shows the items of a collection in a grid
 */
public class CollectionGridViewFragment extends Fragment implements CollectionView, PinchBoundsSource
{
    public static final String FRAGMENT_TAG_COLLECTION_GRID = "CollectionGridViewFragment";

    /**
     * Argument key for the collection URL string, written by newInstance and read back in
     * onCreate.
     */
    public static final String COLLECTION_URL = "url";

    /**
     * Keeps the URL in the fragment arguments rather than a field, so it is still available when
     * the system recreates the fragment from its arguments.
     */
    public static CollectionGridViewFragment newInstance(String collectionUrl)
    {
        CollectionGridViewFragment fragment = new CollectionGridViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(COLLECTION_URL, collectionUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Parsed in onCreate; it stays null when there are no arguments or the string is malformed,
     * and is passed as-is to createCollectionBinder.
     */
    private URL url;

    /**
     * Reused buffer for getLocationOnScreen in getBoundsOnScreen, so a lookup allocates nothing.
     */
    private final int[] locationOnScreen = new int[2];

    private CoordinatorLayout root;
    private RecyclerView galleryView;
    private GridLayoutManager galleryLM;
    private TextView collectionHeader;
    private FragmentManager fragmentManager;
    private ServiceProviderImpl serviceProvider;
    private CollectionBinder binder;
    private CollectionGridAdapter gridAdapter;
    /**
     * Mirrors the select state last pushed by the binder; it drives toolbar colors and visibility
     * and inverts the alpha in setToolbarAlpha.
     */
    private boolean selectMode;
    private DragSelectTouchListener itemTouchListener;
    /**
     * Last color chosen by setToolbarProperties; it is shown opaque only in select mode.
     */
    private int toolbarBackgroundColor;
    private View toolbar;
    private TextView selectionStatus;
    private View toolbarUp;
    private View toolbarShare;
    private ImageView toolbarShareIcon;
    private View toolbarOverflow;
    private ImageView toolbarOverflowIcon;
    private View toolbarClose;
    private int white;
    private int disabledGrey;
    private int grey;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments the URL is left null.
        if ((getArguments() != null))
            try
            {
                url = new URL(getArguments().getString(COLLECTION_URL));
            }
            catch (MalformedURLException e)
            {
                Logger.error("Collection url is malformed " + e);
                close();
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = (CoordinatorLayout) inflater.inflate(R.layout.fragment_collection_grid_view, container, false);
        // Uses the activity's fragment manager, so close pops the activity's back stack, not a
        // child stack.
        fragmentManager = getActivity().getSupportFragmentManager();
        // The binder gets this fragment as its view and a SnackbarDelegate on the root for its
        // messages; the adapter shares the same binder.
        binder = getServiceProvider().createCollectionBinder(this, new SnackbarDelegate(root), url);
        gridAdapter = new CollectionGridAdapter(binder, inflater);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        galleryView = view.findViewById(R.id.collection_mosaic);
        galleryLM = new GridLayoutManager(getContext(), getColumnCount());
        galleryLM.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // View type 0 spans the full width of the grid, every other item takes one column
                return gridAdapter.getItemViewType(position) == 0 ? getColumnCount() : 1;
            }
        });
        galleryView.setAdapter(gridAdapter);
        galleryView.setLayoutManager(galleryLM);

        // A 1dp gap converted to pixels and passed as both arguments of the grid decoration.
        int offset = ViewUtil.getPxFromDp(getActivity(), 1);
        galleryView.addItemDecoration(new GridDecoration(offset, offset));
        RecyclerView.ItemAnimator animator = galleryView.getItemAnimator();
        // Turning off change animations makes item updates, such as selection toggles, rebind in
        // place instead of cross-fading.
        if (animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        /* For getting hold of finger position & adding multiselection */
        float toolbarHeight = getResources().getDimension(R.dimen.toolbar_height);
        // The toolbar height is truncated to whole pixels before it is handed to the drag
        // listener.
        itemTouchListener = new DragSelectTouchListener((int) toolbarHeight);
        galleryView.addOnItemTouchListener(itemTouchListener);
        itemTouchListener.setSelectListener(new DragSelectTouchListener.onSelectListener()
        {
            @Override
            public void onSelectChange(int startPos, int endPos)
            {
                // Converts the binder's boxed ids for the dragged adapter range into a long array;
                // an empty range is not forwarded, so the binder only sees non-empty selections.
                long[] fileIdsBetween = binder.fileIdsBetween(startPos, endPos)
                        .stream().mapToLong(l -> l).toArray();

                if(fileIdsBetween.length > 0) {
                    binder.selectedOnMultipleSelection(fileIdsBetween);
                }
            }

            @Override
            public void onSelectEnd()
            {
                // Called when the drag gesture finishes, letting the binder drop its per-drag
                // state.
                binder.clearOnMultipleSelectionEnded();
            }
        });

        toolbar = view.findViewById(R.id.toolbar);
        toolbarUp = view.findViewById(R.id.toolbar_button_up);
        toolbarShare = view.findViewById(R.id.toolbar_button_select_share);
        selectionStatus = view.findViewById(R.id.selector_header);
        toolbarShareIcon = view.findViewById(R.id.toolbar_icon_share);
        toolbarOverflow = view.findViewById(R.id.toolbar_button_overflow);
        toolbarOverflowIcon = view.findViewById(R.id.toolbar_icon_overflow);
        toolbarClose = view.findViewById(R.id.toolbar_select_button_close);
        collectionHeader = view.findViewById(R.id.collection_header);
        // Colors are resolved once here and reused by every setToolbarProperties call.
        white = ContextCompat.getColor(requireContext(), R.color.White);
        disabledGrey = ContextCompat.getColor(requireContext(), R.color.CaptureGrey500);
        grey = ContextCompat.getColor(requireContext(), R.color.CaptureGrey700);

        // Up closes the screen directly; share, overflow and close are delegated to the binder,
        // which answers through setSelectMode and the other callbacks.
        toolbarUp.setOnClickListener(view1 -> close());
        toolbarShare.setOnClickListener(view1 -> binder.sharePressed());
        toolbarOverflow.setOnClickListener(view1 -> binder.overflowWasPressed());
        toolbarClose.setOnClickListener(view1 -> binder.closeButtonWasPressed());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with stopListeningForUpdates in onPause, so updates arrive only while the
        // fragment is resumed.
        binder.startListeningForUpdates();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        binder.stopListeningForUpdates();
    }

    /**
     * Example: a phone gets 4 columns in portrait and 7 in landscape, a large or xlarge screen
     * gets 5 and 9; small, normal and undefined sizes count as phones.
     */
    private int getColumnCount()
    {
        Configuration config = getResources().getConfiguration();
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isTablet = size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        int columns;
        if (isTablet)
            columns = isLandscape ? 9 : 5;
        else
            columns = isLandscape ? 7 : 4;
        return columns;
    }

    public void close()
    {
        try
        {
            // Failures here are logged instead of propagated, so close never throws to its
            // callers.
            fragmentManager.popBackStack();
        }
        catch (Exception e)
        {
            Logger.exception(e, "Failed to close the collection gridview fragment!");
        }

    }

    /**
     * Looked up once and cached for later calls.
     */
    private ServiceProviderImpl getServiceProvider()
    {
        if (serviceProvider == null)
            serviceProvider = App.getServiceProvider(this);
        return serviceProvider;
    }

    @Override
    public void setSelectMode(boolean selectMode)
    {
        // Rebuilding the toolbar rereads the binder's share and selection state.
        this.selectMode = selectMode;
        setToolbarProperties();
    }

    private void setToolbarBackgroundColor(int color)
    {
        this.toolbarBackgroundColor = color;
        updateToolbarBackground();
    }

    private void updateToolbarBackground()
    {
        // Outside select mode the alpha is set to 0, so the toolbar background is fully
        // transparent; for example white becomes transparent white.
        int color = selectMode ? toolbarBackgroundColor : ColorUtils.setAlphaComponent(toolbarBackgroundColor, 0);
        toolbar.setBackgroundColor(color);
    }

    private void setToolbarProperties()
    {
        // setting toolbar background color
        setToolbarBackgroundColor(selectMode ? grey : white);

        // setting up button
        boolean upButtonClickable = !selectMode;
        // Share clickability comes from the binder in both modes, not from the select mode.
        boolean shareButtonClickable = binder.isShareSelectionClickable();
        // share and overflow are always visible, but status is not
        int upButtonVisibility = !selectMode ? View.VISIBLE : View.GONE;
        int selectionStatusVisibility = selectMode ? View.VISIBLE : View.GONE;
        int closeButtonVisibility = selectMode ? View.VISIBLE : View.GONE;
        // Overflow needs select mode and at least one selected file.
        boolean overflowButtonClickable = selectMode && binder.selectedFileCount() > 0;

        toolbarUp.setClickable(upButtonClickable);
        toolbarShare.setClickable(shareButtonClickable);

        toolbarUp.setVisibility(upButtonVisibility);
        selectionStatus.setVisibility(selectionStatusVisibility);
        toolbarShare.setVisibility(View.VISIBLE);
        toolbarOverflow.setVisibility(View.VISIBLE);
        toolbarClose.setVisibility(closeButtonVisibility);
        toolbarClose.setVisibility(selectionStatusVisibility);

        collectionHeader.setVisibility(!selectMode ? View.VISIBLE : View.GONE);

        // A clickable share icon is white on the grey select-mode toolbar and grey on the normal
        // one; a non-clickable icon is always the disabled grey.
        toolbarShareIcon.setColorFilter(selectMode ? (shareButtonClickable ? white : disabledGrey) : (shareButtonClickable ? grey : disabledGrey));
        // overflowButtonClickable already implies select mode, so the icon is white exactly when
        // the button works.
        toolbarOverflowIcon.setColorFilter(selectMode && overflowButtonClickable ? white : disabledGrey);

        toolbarOverflow.setClickable(overflowButtonClickable);

        // With alpha 1.0 the normal mode shows up at 1 and close at 0; select mode inverts this to
        // up 0 and close 1.
        setToolbarAlpha(1.0f);
    }

    /**
     * Worked example: alpha 0.25 in select mode becomes 0.75 for the up button and 0.25 for close;
     * outside select mode up gets 0.25 and close 0.75.
     */
    private void setToolbarAlpha(float alpha)
    {
        // in selection mode the alpha is inverted
        if(selectMode)
            alpha = 1 - alpha;

        float selectionAlpha = 1.0f - alpha;

        toolbarUp.setAlpha(alpha);
        // Share and overflow stay fully opaque whatever the alpha, since they are visible in both
        // modes.
        toolbarShare.setAlpha(1.0f);
        toolbarOverflow.setAlpha(1.0f);
        toolbarClose.setAlpha(selectionAlpha);
    }

    @Override
    public void setItems(List<CollectionItemBinder.ViewProps> viewProps)
    {
        gridAdapter.setItems(viewProps);
    }

    @Override
    public void setHeader(String headerText)
    {
        ViewUtil.setText(collectionHeader, headerText);
    }

    @Override
    public void setThemeColor(int themeColor)
    {
        gridAdapter.setThemeColor(themeColor);
    }

    @Override
    public void openSlideshowAtId(long fileId)
    {
        SlideshowFragment.showInCollections(requireActivity(), fileId);
    }

    @Override
    public void showAlbumListDialog(List<Long> fileIds, AsyncResult asyncResult)
    {
        ShareDialogFragment.showAlbumListDialog(this, asyncResult, ShareDialogBinder.AddToAlbumFromMode.ADD_FROM_COLLECTION, false);
    }

    @Override
    public void shareSelection(ImmutableSet selectedFiles)
    {
        // Sharing is dropped unless the fragment is resumed; the third argument is true when
        // exactly one file is selected.
        if (isResumed())
            ViewUtil.shareFilesByIds(Longs.toArray(selectedFiles), CollectionGridViewFragment.this, selectedFiles.size() == 1, null);
    }

    @Override
    public void updateItems()
    {
        gridAdapter.refreshItems();
    }

    @Override
    public void onSelectionCountChanged(String selectedCount)
    {
        // The count text comes preformatted from the binder; the toolbar is rebuilt because share
        // and overflow clickability depend on the selection.
        ViewUtil.setText(selectionStatus, selectedCount);
        setToolbarProperties();
    }

    @Override
    public void startMultiSelection()
    {
        // Vibrating the device for feedback
        final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        // Activating the listener lets further finger movement extend the selection through
        // onSelectChange until onSelectEnd.
        itemTouchListener.setIsActive(true);
    }

    @Override
    public void endMultiSelection()
    {
        itemTouchListener.setIsActive(false);
    }

    @Override
    public void getBoundsOnScreen(Rect boundsToFill, long fileId)
    {
        // Only attached children are scanned, so for an off-screen item boundsToFill is left
        // unchanged.
        int childCount = galleryView.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View item = galleryView.getChildAt(i);
            // Header holders have no thumbnail and are skipped; every other holder is treated as
            // the adapter's item ViewHolder.
            if (!(galleryView.getChildViewHolder(item) instanceof CollectionGridAdapter.HeaderViewHolder))
            {
                CollectionGridAdapter.ViewHolder viewHolder = (CollectionGridAdapter.ViewHolder) galleryView.getChildViewHolder(item);
                View thumb = viewHolder.thumb;
                // Matches by the holder's item id against the file id and requires a thumbnail
                // view.
                if (fileId == viewHolder.getItemId() && thumb != null)
                {
                    thumb.getLocationOnScreen(locationOnScreen);
                    boundsToFill.left = locationOnScreen[0];
                    boundsToFill.top = locationOnScreen[1];
                    // Right and bottom come from the size, e.g. a 90x90 thumb at (100, 200) fills
                    // (100, 200, 190, 290).
                    boundsToFill.right = boundsToFill.left + thumb.getWidth();
                    boundsToFill.bottom = boundsToFill.top + thumb.getHeight();
                    return; // found the one!
                }
            }
        }
    }
}
