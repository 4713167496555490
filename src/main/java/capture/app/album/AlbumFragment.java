/*
 * Runs one album screen. It reads the album id, entry id and mode flags from the arguments or the
 * saved state, builds an AlbumBinder through the service provider and then serves as that binder's
 * AlbumView, taking items, header props, select-mode changes and navigation requests from it. All
 * content sits in one RecyclerView whose layout manager and adapter are swapped between a table
 * and grids of two, three or four columns, and pinch gestures ask the binder for the next layout
 * up or down. The toolbar fades its background while the header scrolls away and animates between
 * its normal and selection styles. When a TV is connected the fragment also acts as the Chromecast
 * mini-controller and autoplay delegate, casting items instead of opening the slideshow.
 */
package capture.app.album;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.album.userlistdialog.UserListDialogFragment;
import capture.app.chromecast.ChromecastManager;
import capture.app.chromecast.MiniCastControllerTooltipFragment;
import capture.app.chromecast.MiniChromecastControllerFragment;
import capture.app.deeplink.AndroidNavigator;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.me.SetNameDialogFragment;
import capture.app.misc.share.ShareDialogFragment;
import capture.app.settings.secret.SecretSettingsActivator;
import capture.app.slideshow.SlideshowFragment;
import capture.app.util.AddPhotosHelper;
import capture.app.util.DragSelectTouchListener;
import capture.app.util.GridDecoration;
import capture.app.util.NavigationUtil;
import capture.app.util.OnBackPressedListener;
import capture.app.util.ShareMediaHelper;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.app.util.overscroller.OverScroller;
import capture.app.util.overscroller.OverscrollingLayoutManager;
import capture.app.widget.TopSmoothScroller;
import capture.app.widget.pinch.PinchBoundsSource;
import capture.app.widget.preview.FullscreenPreviewFragment;
import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.CaptureShareUtil;
import capture.lib.util.MathUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Consumer;
import capture.lib.util.async.Function;
import capture.lib.views.album.AlbumBinder;
import capture.lib.views.album.AlbumHeaderBinder;
import capture.lib.views.album.AlbumItemBinder;
import capture.lib.views.album.AlbumNameChangeProps;
import capture.lib.views.album.AlbumView;
import capture.lib.views.chromecast.MiniChromecastControllerDelegate;
import capture.lib.views.misc.share.ShareDialogBinder;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;

import java.util.List;
import java.util.UUID;

/**
 * getBoundsOnScreen answers PinchBoundsSource queries, the AlbumView methods are the binder's
 * callbacks, and the two Chromecast interfaces receive mini-controller button presses and autoplay
 * next or previous steps.
 */
public class AlbumFragment extends Fragment implements PinchBoundsSource, AlbumView, MiniChromecastControllerDelegate, ChromecastManager.ChromecastAutoPlayDelegate
{

    /**
     * Fragment tag under which showUserListDialog looks for an existing user-list dialog before it
     * adds one.
     */
    private static final String USER_LIST_DIALOG_FRAGMENT = "USER_LIST_DIALOG_FRAGMENT";

    /**
     * Created anew in every onCreateView. Every toolbar click, drag selection, back press and
     * pinch step is forwarded to it, and it calls back into the AlbumView methods below.
     */
    private AlbumBinder albumBinder;

    /**
     * Inflated only while null, so a fragment instance that outlives its view reuses the same view
     * tree on the next onCreateView and only rebinds listeners to it.
     */
    private CoordinatorLayout root;

    private RecyclerView recyclerView;
    private AddPhotosHelper addPhotosHelper;

    /**
     * Both managers are rebuilt in initContent on every onCreateView, and setLayout picks one of
     * them.
     */
    private OverScroller.LinearLayoutManager linearLayoutManager;
    private OverScroller.GridLayoutManager gridLayoutManager;

    /**
     * The manager in use, typed by the overscroll interface. It is cast to
     * RecyclerView.LayoutManager or LinearLayoutManager where the platform API needs one, which
     * works for both kinds because GridLayoutManager extends LinearLayoutManager.
     */
    private OverscrollingLayoutManager layoutManager;
    /**
     * The adapter currently attached, either tableAdapter or gridAdapter. Both receive every
     * setItems call, so a layout switch needs no reload of data.
     */
    private AlbumAdapter adapter;
    private TableAlbumAdapter tableAdapter;
    private GridAlbumAdapter gridAdapter;
    /**
     * Spacing decoration for grid layouts, built with 1dp for both arguments. setLayout removes it
     * for the table layout.
     */
    private GridDecoration gridDecoration;
    /**
     * Drag-selection listener. Its select callbacks feed the binder, and it is switched on and off
     * by startMultiSelection and endMultiSelection.
     */
    private DragSelectTouchListener albumItemTouchListener;
    /**
     * Kept in a field so that onDestroyView removes the same listener instance it pushed onto the
     * activity.
     */
    private OnBackPressedListener onBackPressedListener;

    /**
     * Fed from the RecyclerView touch listener only while the binder reports that pinch zoom is
     * available.
     */
    private ScaleGestureDetector scaleGestureDetector;

    private View toolbar;
    private View toolbarUp;
    private TextView selectionStatus;
    private View toolbarShare;
    private View toolbarDelete;

    private View toolbarOverflow;
    private View toolbarClose;
    /**
     * Background alpha from 0 to 255 derived from how far the header has scrolled. It is applied
     * only outside select mode.
     */
    private int toolbarBackgroundAlpha;

    /**
     * Toolbar elevation in pixels, converted from 2dp on first use and cached.
     */
    private @Nullable Integer toolbarElevation = null;
    /**
     * Base background color before the scroll alpha is applied. The select-mode color animation
     * writes it on every frame.
     */
    private int toolbarBackgroundColor;

    private int white;
    private int disabledGrey;
    private int grey;

    /**
     * Read from the arguments or the saved state. showSharePrompt is read only from the arguments
     * on first creation and is never saved, so it stays false after the fragment is recreated.
     */
    private boolean createMode;
    private boolean showSharePrompt;


    /** Whether the album is in multi-selection mode. */
    private boolean selectMode;
    /**
     * Reset in onResume so that the first updateToolbar after resuming applies the state at once,
     * and later calls animate it.
     */
    private boolean toolbarUpdatedOnce;

    /**
     * Set when a pinch begins and cleared once a layout step fires, so a single pinch moves at
     * most one layout step.
     */
    private boolean pinchEnabled;

    private ImageView toolbarShareIcon;
    private ImageView toolbarDeleteIcon;
    private ImageView toolbarOverflowIcon;

    private ServiceProviderImpl serviceProvider;
    private MiniChromecastControllerFragment miniChromecastControllerFragment;
    private MiniCastControllerTooltipFragment miniCastControllerTooltipFragment;

    /**
     * Layout code: 1 is the two-column grid, 2 the table, 3 and 4 the three- and four-column
     * grids. onZoomIn and onZoomOut read it to choose the next step.
     */
    int currentLayout;

    @Override
    public void showPotmTerms()
    {

    }

    /**
     * Reads the album identity and modes, creates the binder, then builds the toolbar and content
     * before it starts binding, because the binder may call back into views that must already
     * exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // On a repeated call the existing root is returned with fresh listeners instead of a newly
        // inflated tree.
        if (root == null)
        {
            root = (CoordinatorLayout) inflater.inflate(R.layout.fragment_album, container, false);
        }

        recyclerView = root.findViewById(R.id.album_list);

        // Starts at 0 so that a missing argument leaves a non-positive id, which sends control to
        // the UUID or default branch below.
        long albumId = 0;
        long entryId;
        UUID albumUuid;

        albumId = getArguments().getLong("ARG_ALBUM_ID", albumId);
        albumUuid = (UUID) getArguments().getSerializable("ARG_ALBUM_UUID");

        // A saved album id is used only when the arguments carried no positive one. A missing
        // saved entry id becomes -1.
        if (savedInstanceState != null)
        {
            // Restore all the things from the bundle...
            if (albumId <= 0)
            {
                albumId = savedInstanceState.getLong("ARG_ALBUM_ID", 0);
            }

            createMode = savedInstanceState.getBoolean("ARG_CREATE_MODE", false);
            selectMode = savedInstanceState.getBoolean("ARG_SELECT_MODE", false);
            entryId = savedInstanceState.getLong("ARG_ENTRY_ID", -1);
        } else
        {
            Bundle bundle = getArguments();
            createMode = bundle.getBoolean("ARG_CREATE_MODE", false);
            showSharePrompt = bundle.getBoolean("ARG_SHARE_PROMPT", false);
            selectMode = bundle.getBoolean("ARG_SELECT_MODE", false);
            entryId = bundle.getLong("ARG_ENTRY_ID", -1);
        }

        // The local variable shadows the field, but getServiceProvider also caches the provider in
        // the field. initToolbar reads that field, so this call must come before it.
        ServiceProviderImpl serviceProvider = getServiceProvider();

        addPhotosHelper = serviceProvider.createAddPhotosHelper(this);

        // The binder is created before initToolbar and initContent, because their click listeners,
        // setToolbarProperties and the adapters all use it.
        albumBinder = serviceProvider.createAlbumBinder(this, new SnackbarDelegate(root), addPhotosHelper);
        // The listener is pushed onto the host activity, so the host must be an AlbumActivity. It
        // is removed again in onDestroyView.
        onBackPressedListener = albumBinder::backButtonWasPressed;
        ((AlbumActivity) getActivity()).pushOnBackPressedListenable(onBackPressedListener);

        // Toolbar setup runs before initContent. On first creation layoutManager is still null, so
        // updateToolbarBackgroundAlpha inside it starts the toolbar fully opaque.
        initToolbar();
        initContent(inflater);

        // A positive id binds that album together with the entry to scroll to. Without one, a UUID
        // leads to a subscribe prompt instead of binding.
        if (albumId > 0)
        {
            albumBinder.beginBindingAlbum(albumId, entryId, createMode, showSharePrompt);
        } else if (albumUuid != null)
        {
            albumBinder.promptToSubscribe(albumUuid);
        } else
        {
            // Start with the album with ID 0.
            albumBinder.beginBindingAlbum(0, -1, false, false);
        }

        // Added on every onCreateView and removed in onDestroyView, so one view never holds two of
        // these listeners.
        albumItemTouchListener = new DragSelectTouchListener(0);
        recyclerView.addOnItemTouchListener(albumItemTouchListener);
        albumItemTouchListener.setSelectListener(new DragSelectTouchListener.onSelectListener()
        {
            @Override
            public void onSelectChange(int start, int end)
            {
                // Adapter position 0 is the header, so positions are shifted down by one into item
                // indices. For example, a drag over positions 3 to 5 asks for fileIdsBetween(2,
                // 4). A range that touches the header is ignored.
                if (start >= 1 && end >= 1)
                {
                    List<Long> longs = albumBinder.fileIdsBetween(start - 1, end - 1);
                    // Unboxes the ids into a long array. An empty range does not call the binder.
                    long[] fileIds = longs.stream().mapToLong(l -> l).toArray();

                    if (fileIds.length > 0)
                    {
                        albumBinder.selectedOnMultipleSelection(fileIds);
                    }

                }
            }

            @Override
            public void onSelectEnd()
            {
                // Lets the binder drop its temporary drag state once the finger lifts.
                albumBinder.clearOnMultipleSelectionEnded();
            }
        });

        // With limit 1.25 a zoom-out fires once the scale factor falls below 1 / 1.25 = 0.8, and a
        // zoom-in fires above 1.25.
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            float limit = 1.25f;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                // Arms a single layout step for this pinch.
                pinchEnabled = true;

                return super.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // After one step has fired, the rest of the same pinch is ignored.
                if (!pinchEnabled)
                {
                    return false;
                }

                float value = detector.getScaleFactor();

                // Returning false tells ScaleGestureDetector the event was not handled, so the
                // factor keeps accumulating from the last handled event. For example, fingers
                // spreading from a 200 px span to past 250 px exceed 1.25 and zoom in once.
                if (value < 1F / (limit))
                {
                    onZoomOut();
                    pinchEnabled = false;
                } else if (value > limit)
                {
                    onZoomIn(detector.getFocusX(), detector.getFocusY());
                    pinchEnabled = false;
                }

                // Always false, so the detector never resets its baseline while a pinch is in
                // progress.
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                pinchEnabled = false;
                super.onScaleEnd(detector);
            }

        });

        // Returns false so the RecyclerView still scrolls and its item touch listeners still
        // receive the event. The scale detector only observes the touches.
        recyclerView.setOnTouchListener((v, event) ->
        {

            if (albumBinder.pinchZoomAvailable())
            {
                scaleGestureDetector.onTouchEvent(event);
            }

            // Any touch on the list or on the root hides the soft keyboard.
            ViewUtil.hideKeyboardFrom(root);
            return false;
        });

        root.setOnTouchListener((v, event) ->
        {
            ViewUtil.hideKeyboardFrom(root);
            return false;
        });

        // Both child fragments are looked up by id and may be absent. The mini controller gets
        // this fragment as its delegate only when it is found.
        miniChromecastControllerFragment = (MiniChromecastControllerFragment)
                getChildFragmentManager().findFragmentById(R.id.castMiniController);

        if (miniChromecastControllerFragment != null)
        {
            miniChromecastControllerFragment.setDelegate(this);
        }

        ChromecastManager manager = ChromecastManager.getSharedInstance();
        // Autoplay callbacks are registered here only when the TV is already showing this album.
        // Otherwise maybeUpdateCastingStatus registers them once an item is cast.
        if (manager.isConnectedToTV() && manager.getCurrentAlbumId() == albumBinder.getAlbumId())
        {
            manager.setAutoPlayDelegate(this);
        }

        miniCastControllerTooltipFragment = (MiniCastControllerTooltipFragment) getChildFragmentManager().findFragmentById(R.id.castMiniControllerTooltip);

        return root;
    }

    /**
     * Saves the modes, the album id and the id of the first visible row, so that a recreated
     * fragment binds the same album and passes that entry back to beginBindingAlbum.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("ARG_CREATE_MODE", createMode);
        outState.putBoolean("ARG_SELECT_MODE", selectMode);

        // Only a positive album id is saved. On restore, a missing key yields 0, which is replaced
        // by the argument id whenever that one is positive.
        long albumId = albumBinder.getAlbumId();

        if (albumId > 0)
        {
            outState.putLong("ARG_ALBUM_ID", albumId);
        }

        // Returns -1 when nothing is laid out, and then no entry id is saved and restore falls
        // back to -1.
        int firstPosition = layoutManager.findFirstVisibleItemPosition();

        if (firstPosition >= 0)
        {
            // Only a positive item id is saved as the entry to return to.
            long itemId = adapter.getItemId(firstPosition);

            if (itemId > 0)
            {
                // Save the item which was most visible at the top of the position.
                // So we can scroll back to it later.
                outState.putLong("ARG_ENTRY_ID", itemId);
            }
        }
    }

    /**
     * Re-enables the hardware layer and binder updates, then redraws the items and the cast mini
     * controller, which may have changed while the fragment was paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Reset the toolbar updated once value.
        toolbarUpdatedOnce = false;

        // Undoes the software layer set by openSlideshowAtId before the slideshow was opened.
        recyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The binder listens for updates only while resumed.
        albumBinder.startListeningForUpdates();

        // Re-draw all items.
        adapter.refreshItems();

        // The mini controller is optional, and when present it recomputes its position, its
        // autoplay button and its bar visibility.
        if (miniChromecastControllerFragment != null)
        {
            miniChromecastControllerFragment.updateMiniControllerPositionWithoutTab();
            miniChromecastControllerFragment.maybeUpdateAutoplayDirectionButton();
            miniChromecastControllerFragment.updateControlBarsVisibility();
        }
    }

    /**
     * Forwards picker results to the helper created in onCreateView, which was constructed with
     * this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        addPhotosHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pairs with startListeningForUpdates in onResume, so binder updates arrive only while the
     * fragment is resumed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        albumBinder.stopListeningForUpdates();
    }

    /**
     * Ends a cast session when the whole app has left the foreground, not merely this screen.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        ChromecastManager manager = ChromecastManager.getSharedInstance();
        // Both conditions are needed: the app is in the background and a TV is connected. Items
        // are then redrawn and the binder is told why the cast ended.
        if (!getServiceProvider().getLifecycleManager().isAppCurrentlyInForeground() && manager.isConnectedToTV())
        {
            manager.disconnectWithCurrentDevice();

            adapter.refreshItems();
            albumBinder.onCastDisconnectionByBackgrounded();
        }

        // Clears the controller's record of its first visibility change, so the next start reports
        // it again.
        if (miniChromecastControllerFragment != null)
        {
            miniChromecastControllerFragment.clearInitVisibleChangNotified();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The kept root gets its listeners again from the next onCreateView.
        ((AlbumActivity) requireActivity()).removeOnBackPressedListenable(onBackPressedListener);
        // The item touch listener and the toolbar scroll listener are both added again by the next
        // onCreateView and initContent, so removing them here keeps them from piling up on the
        // reused RecyclerView.
        recyclerView.removeOnItemTouchListener(albumItemTouchListener);
        recyclerView.clearOnScrollListeners();
    }

    /**
     * Sets the toolbar colors, visibility and clickability for the current select mode.
     * Outside select mode the background is white with grey icons; in select mode it is grey with white icons.
     */
    private void setToolbarProperties()
    {
        //noinspection SuspiciousNameCombination
        setToolbarBackgroundColor(selectMode ? grey : white);

        // The up button is only visible when not in select mode.
        boolean canClickOnUpButton = !selectMode;
        // Clickability of share and delete comes from the binder and also sets the icon tints
        // below. Delete is white when usable and disabled grey when not in select mode, and it is
        // hidden outside select mode.
        boolean canClickOnShareButton = albumBinder.isShareClickable();

        boolean canClickOnDeleteButton = albumBinder.isDeleteSelectionClickable();
        // Up shows only outside select mode, while the selection text, close and delete show only
        // inside it. Share and overflow stay visible in both.
        int upSelectionVisibility = selectMode ? View.GONE : View.VISIBLE;

        int selectionVisibility = selectMode ? View.VISIBLE : View.GONE;
        int selectionCloseVisibiity = selectMode ? View.VISIBLE : View.GONE;

        toolbarUp.setClickable(canClickOnUpButton);
        toolbarShare.setClickable(canClickOnShareButton);
        toolbarOverflow.setClickable(true);

        toolbarUp.setVisibility(upSelectionVisibility);
        selectionStatus.setVisibility(selectionVisibility);

        toolbarShare.setVisibility(View.VISIBLE);
        toolbarOverflow.setVisibility(View.VISIBLE);
        toolbarClose.setVisibility(selectionCloseVisibiity);

        // The delete button shares its visibility with the selection status.
        toolbarDelete.setVisibility(selectionVisibility);

        //noinspection SuspiciousNameCombination
        toolbarDeleteIcon.setColorFilter(selectMode ? (canClickOnDeleteButton ? white : disabledGrey) : grey);

        //noinspection SuspiciousNameCombination
        toolbarShareIcon.setColorFilter(canClickOnShareButton ? (selectMode ? white : grey) : disabledGrey);

        //noinspection SuspiciousNameCombination
        toolbarOverflowIcon.setColorFilter(selectMode ? white : grey);

        // Fraction 1 is the end state of setToolbarAlpha: outside select mode up is opaque and
        // close transparent, in select mode the reverse.
        setToolbarAlpha(1f);
        updateToolbarBackgroundAlpha();
    }

    /**
     * Cross-fades the up and close buttons for the toolbar animation, with fraction as its
     * progress. Share and overflow always stay opaque.
     */
    private void setToolbarAlpha(float fraction)
    {
        if (selectMode)
        {
            // Select mode inverts the progress. For example, at fraction 0.25 in select mode up
            // gets alpha 0.75 and close 0.25, and at fraction 1 up is transparent and close
            // opaque.
            fraction = 1f - fraction;
        }

        float oppositeFraction = 1f - fraction;

        toolbarUp.setAlpha(fraction);
        toolbarShare.setAlpha(1f);
        toolbarOverflow.setAlpha(1f);

        toolbarClose.setAlpha(oppositeFraction);
    }

    /**
     * Finds the toolbar views, routes each click to the binder and resolves the three colors
     * before the first setToolbarProperties, which reads them.
     */
    private void initToolbar()
    {
        toolbar = root.findViewById(R.id.toolbar);

        // Uses the serviceProvider field, which must already be filled by getServiceProvider in
        // onCreateView.
        SecretSettingsActivator.setUpLongPressActivator(toolbar, getActivity(), serviceProvider.getAppSettingsService());

        toolbarUp = toolbar.findViewById(R.id.toolbar_button_up);

        selectionStatus = toolbar.findViewById(R.id.selector_header);

        toolbarShare = toolbar.findViewById(R.id.toolbar_button_select_share);
        toolbarShareIcon = toolbar.findViewById(R.id.toolbar_icon_share);

        toolbarDelete = toolbar.findViewById(R.id.toolbar_button_select_delete);
        toolbarDeleteIcon = toolbar.findViewById(R.id.toolbar_icon_delete);

        toolbarOverflow = toolbar.findViewById(R.id.toolbar_button_overflow);
        toolbarOverflowIcon = toolbar.findViewById(R.id.toolbar_icon_overflow);

        toolbarClose = toolbar.findViewById(R.id.toolbar_select_button_close);

        // Each button only reports to the binder, and the binder decides what happens.
        toolbarUp.setOnClickListener(v -> albumBinder.upButtonWasPressed());
        toolbarShare.setOnClickListener(v -> albumBinder.shareOrSharingOptionsWasPressed());
        toolbarDelete.setOnClickListener(v -> albumBinder.onTapDeleteSelection());
        toolbarOverflow.setOnClickListener(v -> albumBinder.overflowWasPressed());
        toolbarClose.setOnClickListener(v -> albumBinder.closeButtonWasPressed());

        // Resolved on every onCreateView, before setToolbarProperties reads them.
        white = ContextCompat.getColor(requireContext(), R.color.White);
        disabledGrey = ContextCompat.getColor(requireContext(), R.color.CaptureGrey500);
        grey = ContextCompat.getColor(requireContext(), R.color.CaptureGrey700);

        setToolbarProperties();
    }

    /**
     * Makes the toolbar background transparent while the header row sits well below it and opaque
     * once the header has scrolled under it. Any row other than the header at the top, or no
     * manager yet, leaves it fully opaque.
     */
    private void updateToolbarBackgroundAlpha()
    {
        float fraction = 1f;

        if (layoutManager != null &&
                layoutManager.findFirstVisibleItemPosition() == 0)
        {

            View firstView = ((RecyclerView.LayoutManager) layoutManager).findViewByPosition(0);

            if (firstView != null)
            {

                // The header's bottom edge in RecyclerView coordinates. Divided by the toolbar
                // height and subtracted from 2, it gives 0 when the bottom is two toolbar heights
                // down and 1 at one toolbar height. For example, with a 56 px toolbar a bottom at
                // 84 gives 2 - 1.5 = 0.5, and alpha 127.
                int y = firstView.getBottom();

                fraction = (float) y / toolbar.getHeight();
                fraction = 2 - fraction;
                fraction = MathUtil.clamp(fraction, 0, 1);
            }
        }


        // Truncates to an int in 0 to 255.
        int newAlpha = (int) (fraction * 255);

        // Redraws the background only when the alpha actually changes, because this runs on every
        // scroll event.
        if (toolbarBackgroundAlpha != newAlpha)
        {
            toolbarBackgroundAlpha = newAlpha;
            updateToolbarBackground();
        }

        // We'll elevate if the toolbar is selection mode,
        // OR if the toolbar background is fully opaque.
        boolean shouldElevate = selectMode || newAlpha == 255;
        updateToolbarElevation(shouldElevate);
    }

    /**
     * Sets the toolbar to the cached elevation or to 0, computing the elevation only once.
     */
    private void updateToolbarElevation(boolean shouldElevate)
    {
        if (null == toolbarElevation)
        {
            //noinspection SuspiciousNameCombination
            toolbarElevation = ViewUtil.getPxFromDp(getActivity(), 2);
        }

        toolbar.setElevation(shouldElevate ? toolbarElevation : 0);
    }

    /**
     * Stores the base color and redraws it with the current alpha.
     */
    private void setToolbarBackgroundColor(int newColor)
    {
        toolbarBackgroundColor = newColor;
        updateToolbarBackground();
    }

    /**
     * In select mode the scroll alpha is ignored, so the grey stays solid. Otherwise the base
     * color takes the alpha from updateToolbarBackgroundAlpha.
     */
    private void updateToolbarBackground()
    {
        int newColor = selectMode ? toolbarBackgroundColor : ColorUtils.setAlphaComponent(toolbarBackgroundColor, toolbarBackgroundAlpha);
        toolbar.setBackgroundColor(newColor);
    }

    /**
     * Applies the toolbar properties directly the first time,
     * and animates to the new state afterwards.
     */
    private void updateToolbar()
    {

        // The first call after onResume applies the state directly. Every later call animates from
        // the current background color to grey or white over 100 ms and cross-fades up and close.
        if (!toolbarUpdatedOnce)
        {
            toolbarUpdatedOnce = true;

            setToolbarProperties();
            return;
        }

        // The cast to ColorDrawable relies on every earlier path having set the background through
        // setBackgroundColor, which the unanimated first call makes sure of.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), ((ColorDrawable) toolbar.getBackground()).getColor(),
                selectMode ? grey : white);

        colorAnimation.addUpdateListener(valueAnimator ->
        {
            // Writes the animated color into the base color too, so a later
            // updateToolbarBackground starts from it.
            toolbarBackgroundColor = (int) valueAnimator.getAnimatedValue();
            toolbar.setBackgroundColor(toolbarBackgroundColor);
            setToolbarAlpha(valueAnimator.getAnimatedFraction());

        });

        // setToolbarProperties at the end restores clickability, visibility, tints and alpha for
        // the new select mode.
        colorAnimation.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);

                // Up, share and overflow take no clicks while the animation runs.
                toolbarUp.setClickable(false);
                toolbarShare.setClickable(false);
                toolbarOverflow.setClickable(false);
                setToolbarAlpha(0f);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Reapplies the full final state, including the clickability switched off at the
                // start.
                setToolbarProperties();
            }
        });

        // The duration is in milliseconds.
        colorAnimation.setDuration(100);
        colorAnimation.start();
    }

    /**
     * Builds both adapters and both layout managers, starts in the two-column grid and keeps the
     * toolbar alpha in step with scrolling.
     */
    private void initContent(LayoutInflater inflater)
    {
        tableAdapter = new TableAlbumAdapter(albumBinder, inflater);

        // smoothScrollToPosition is overridden in both managers to use TopSmoothScroller in place
        // of the default scroller.
        linearLayoutManager = new OverScroller.LinearLayoutManager(recyclerView, getActivity())
        {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
            {
                RecyclerView.SmoothScroller smoothScroller = new TopSmoothScroller(this, recyclerView.getContext());
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        gridAdapter = new GridAlbumAdapter(albumBinder, inflater);

        gridLayoutManager = new OverScroller.GridLayoutManager(recyclerView, getActivity(), 2)
        {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
            {
                RecyclerView.SmoothScroller smoothScroller = new TopSmoothScroller(this, recyclerView.getContext());
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        // Lets the header at position 0 span both columns. setLayout replaces this lookup with one
        // for the chosen span count.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                if (position == 0)
                {
                    return 2;
                }
                return 1;
            }
        });

        // The dp value is converted to whole pixels for the grid spacing.
        int px = ViewUtil.getPxFromDp(getActivity(), 1);
        gridDecoration = new GridDecoration(px, px);

        // Layout 1 is the two-column grid. setLayout also attaches the manager and the adapter.
        setLayout(1);

        // Fixed size lets RecyclerView skip relayout of itself when only the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // Item changes use the album's own animator.
        recyclerView.setItemAnimator(new AlbumAnimator());

        // Runs on every scroll step, and updateToolbarBackgroundAlpha redraws only when the alpha
        // changes.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                updateToolbarBackgroundAlpha();
            }
        });
    }

    /**
     * Looks the provider up on first use and caches it in the field.
     */
    private ServiceProviderImpl getServiceProvider()
    {
        if (serviceProvider == null)
        {
            serviceProvider = App.getServiceProvider(this);
        }

        return serviceProvider;
    }

    /**
     * Switches between table and grid and then tries to keep the same row at the same vertical
     * offset.
     */
    @Override
    public void setLayout(int layout)
    {
        // Both stay -1 when no manager exists yet, and then no scroll position is restored.
        int firstPosition = -1;
        int firstOffset = -1;

        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        if (manager != null)
        {
            firstPosition = manager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition != -1)
            {
                View firstView = manager.findViewByPosition(firstPosition);
                if (firstView != null)
                {
                    firstOffset = firstView.getTop();
                }
            }
        }

        // Recorded before the switch, so the zoom handlers read the new layout.
        currentLayout = layout;
        // Layout 2 is the table layout, all others are grids.
        if (layout == 2)
        {
            // The table layout drops the grid spacing.
            layoutManager = linearLayoutManager;
            adapter = tableAdapter;
            recyclerView.removeItemDecoration(gridDecoration);
        } else
        {
            // Codes map to column counts 1 to 2, 3 to 3, 4 to 4, and any other value to 2.
            int spanCount;

            switch (layout)
            {
                case 1:
                    spanCount = 2;
                    break;
                case 3:
                    spanCount = 3;
                    break;
                case 4:
                    spanCount = 4;
                    break;
                default:
                    spanCount = 2;
            }

            //noinspection UnnecessaryLocalVariable
            final int finalSpan = spanCount;

            gridLayoutManager.setSpanCount(spanCount);

            // The lookup captures the span count, so the header fills a whole row in every grid
            // while each item takes one cell.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
            {
                @Override
                public int getSpanSize(int position)
                {
                    if (position == 0)
                    {
                        return finalSpan;
                    }
                    return 1;
                }
            });

            layoutManager = gridLayoutManager;
            adapter = gridAdapter;

            // Removing before adding keeps the decoration from being attached twice when switching
            // from one grid to another.
            recyclerView.removeItemDecoration(gridDecoration);
            recyclerView.addItemDecoration(gridDecoration);
        }

        recyclerView.setLayoutManager((RecyclerView.LayoutManager) layoutManager);
        // Passing true removes and recycles the current views, so no view holder from the other
        // adapter is reused.
        recyclerView.swapAdapter(adapter, true);
        // Restores the earlier top row and offset. For example, row 7 whose top was 40 px becomes
        // scrollToPosition(7) followed by scrollBy(0, -40). A header at position 0 is not
        // restored.
        if (firstPosition > 0 && firstPosition < adapter.getItemCount())
        {
            recyclerView.scrollToPosition(firstPosition);
            recyclerView.scrollBy(0, -firstOffset);
        }


        // Update all the items, triggers a redraw on the header as well.
        if (layout != 2 && manager != null)
        {
            // The range is read from manager, the layout manager that was in use before this
            // switch.
            int start = manager.findFirstVisibleItemPosition();
            int end = manager.findLastVisibleItemPosition();
            gridAdapter.notifyItemRangeChanged(start, end - start + 1);
        }
    }


    /**
     * Both adapters always hold the same list, so a later setLayout can show either one at once.
     */
    @Override
    public void setItems(List<AlbumItemBinder.ViewProps> items)
    {
        tableAdapter.setItems(items);
        gridAdapter.setItems(items);
    }

    /**
     * Only the adapter on screen is refreshed.
     */
    @Override
    public void updateItems()
    {
        adapter.refreshItems();

    }

    /**
     * Only the active adapter receives the header props.
     */
    @Override
    public void setHeaderProps(AlbumHeaderBinder.ViewProps viewProps)
    {
        adapter.updateHeader(viewProps);
    }

    /**
     * Sharing options open as their own activity.
     */
    @Override
    public void openSharingOptions()
    {
        startActivity(new Intent(getActivity(), SharingOptionsActivity.class));
    }

    /**
     * Added over the album in the overlay container and put on the back stack, so back removes it.
     */
    @Override
    public void openPostCreateShareDialog()
    {
        // Show the album share dialogue.
        ShareAlbumFragment fragment = new ShareAlbumFragment();

        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container_overlay, fragment)
                .addToBackStack("")
                .commit();
    }

    /**
     * While a TV is connected and the item has a remote id, the item is cast instead of opened
     * locally. Every other case falls through to the local slideshow.
     */
    @Override
    public void openSlideshowAtId(long fileId, boolean startTimer, long mediaFilePhotoIndex)
    {
        if (ChromecastManager.getSharedInstance().isConnectedToTV())
        {
            FileObject fileObject = albumBinder.fileObjectOfItemId(fileId);
            if (fileObject != null && fileObject.hasRemoteId() && getServiceProvider() != null)
            {
                ChromecastManager.getSharedInstance().castFile(fileObject, getServiceProvider().getUrlService());
                // Registers this fragment as the autoplay delegate, resets the cast album when
                // needed and redraws items.
                maybeUpdateCastingStatus(fileId);

                if (ChromecastManager.getSharedInstance().getAutoPlayOn())
                {
                    ChromecastManager.getSharedInstance().resetAutoplayTimer();
                }
                // The binder learns whether autoplay is on, after the timer has been reset for the
                // newly cast item.
                albumBinder.onCastPhotoSelect(ChromecastManager.getSharedInstance().getAutoPlayOn());
                return;
            }
        }

        // Switch the list to a software layer while the slideshow is shown.
        recyclerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Opened in the hosting activity with the given start timer and media index.
        SlideshowFragment.showInAlbum(requireActivity(), fileId, startTimer, mediaFilePhotoIndex);
    }

    /**
     * Shows the cast tooltip only while a TV is connected.
     */
    public void maybeShowChromecastTooltip()
    {
        ChromecastManager manager = ChromecastManager.getSharedInstance();
        if (manager.isConnectedToTV())
        {
            miniCastControllerTooltipFragment.maybeShowChromecastTooltip(false);
        }
    }

    /**
     * Scrolls only when the item lies outside the visible area under the toolbar. An item above it
     * is placed just below the toolbar, and an item below it is placed about one thumbnail height
     * above the bottom.
     */
    public void maybeScrollToShowLastItem(long itemId)
    {
        // When no row qualifies, first is the item count plus one, so any found position takes the
        // upper branch.
        int firstPostion = getCurrentFirstVisibleItemPosition();
        int lastPostion = getCurrentLastVisibleItemPosition();
        int pos = adapter.getPositionOfItemWithId(itemId);
        if (pos < firstPostion)
        {
            View toolbar = root.findViewById(R.id.toolbar);
            // The offset is the toolbar height, so the item's top lines up with the toolbar's
            // bottom edge.
            layoutManager.scrollToPositionWithOffset(pos,
                    toolbar.getHeight());
        } else if (pos > lastPostion)
        {
            // We will scroll to position until we see the pictures are under the toolbar or share with us text
            int scroolOffset = root.getHeight() - getImageHeight();
            // Offset example: a 2000 px root with 300 px thumbnails gives 1700. The table layout
            // subtracts the comment bar height, and casting also subtracts the mini controller
            // height.
            if (layoutManager instanceof OverScroller.LinearLayoutManager)
            {
                scroolOffset -= root.findViewById(R.id.comment_bar).getHeight();
            }

            if (ChromecastManager.getSharedInstance().isConnectedToTV())
            {
                if (miniChromecastControllerFragment != null && miniChromecastControllerFragment.getView() != null)
                {
                    scroolOffset -= miniChromecastControllerFragment.getView().getHeight();
                }
            }
            layoutManager.scrollToPositionWithOffset(pos,
                    scroolOffset);
        }
    }

    /**
     * Returns the highest positive adapter position among children that are fully shown: not
     * shorter than one thumbnail and inside the list below the toolbar. Returns 0 when none
     * qualifies.
     */
    private int getCurrentLastVisibleItemPosition()
    {
        int childCount = recyclerView.getChildCount();
        Rect currentRect = new Rect();
        int postion = 0;
        for (int i = 0; i < childCount; i++)
        {
            View currentChild = recyclerView.getChildAt(i);
            currentChild.getGlobalVisibleRect(currentRect);
            // Comparing against one thumbnail height excludes rows that are only partly on screen.
            if (getImageHeight() <= currentRect.height())
            {
                if (isVisibleRect(currentRect))
                {
                    int tempPosition = getPositionFromRecyclerChildView(currentChild);
                    if (tempPosition > 0)
                    {
                        if (postion < tempPosition)
                        {
                            postion = tempPosition;
                        }
                    }
                }
            }
        }
        return postion;
    }

    /**
     * Returns the lowest positive adapter position among children inside the list and below the
     * toolbar, with no height check. Returns the item count plus one when none qualifies.
     */
    private int getCurrentFirstVisibleItemPosition()
    {
        int childCount = recyclerView.getChildCount();
        Rect currentRect = new Rect();
        int position = adapter.getItemCount() + 1;
        for (int i = 0; i < childCount; i++)
        {
            View currentChild = recyclerView.getChildAt(i);
            currentChild.getGlobalVisibleRect(currentRect);
            if (isVisibleRect(currentRect))
            {
                int tempPosition = getPositionFromRecyclerChildView(currentChild);
                if (tempPosition > 0)
                {
                    if (position > tempPosition)
                    {
                        position = tempPosition;
                    }
                }
            }
        }
        return position;
    }

    /**
     * Maps a child view back to its adapter position through the id its holder carries. Holders of
     * neither entry type, such as the header, give -1.
     */
    private int getPositionFromRecyclerChildView(View o)
    {
        int itemPosition = -1;
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(o);
        // Table rows use AlbumEntryHolder and grid cells use GridEntryHolder, and each exposes its
        // id differently.
        if (holder instanceof AlbumEntryHolder)
        {
            AlbumEntryHolder albumEntryHolder = (AlbumEntryHolder) holder;
            itemPosition = adapter.getPositionOfItemWithId(albumEntryHolder.getId());
        }

        if (holder instanceof GridEntryHolder)
        {
            GridEntryHolder gridEntryHolder = (GridEntryHolder) holder;
            itemPosition = adapter.getPositionOfItemWithId(gridEntryHolder.itemBinder.getCurrentItemId());
        }
        return itemPosition;
    }

    /**
     * Returns the on-screen visible rectangle of the child whose id matches, or an empty Rect when
     * no child matches.
     */
    private Rect checkSelectedRect(long itemId)
    {
        int childCount = recyclerView.getChildCount();
        Rect currentRect = new Rect();
        long tempItemId = -1;
        Rect finalRect = new Rect();
        for (int i = 0; i < childCount; i++)
        {
            View currentChild = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(currentChild);
            if (holder instanceof AlbumEntryHolder)
            {
                AlbumEntryHolder albumEntryHolder = (AlbumEntryHolder) holder;
                tempItemId = albumEntryHolder.getId();
            }

            if (holder instanceof GridEntryHolder)
            {
                GridEntryHolder gridEntryHolder = (GridEntryHolder) holder;
                tempItemId = gridEntryHolder.itemBinder.getCurrentItemId();
            }

            if (itemId == tempItemId)
            {
                currentChild.getGlobalVisibleRect(currentRect);
                finalRect = currentRect;
            }
        }

        return finalRect;
    }

    /**
     * True when the child's global rectangle lies fully within the list and its top is at least a
     * toolbar height below the list's top. For example, with the list top at 100 and a 150 px
     * toolbar, the child's top must be 250 or more.
     */
    private boolean isVisibleRect(Rect currentChild)
    {
        Rect rvRect = new Rect();
        View toolbar = root.findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();
        recyclerView.getGlobalVisibleRect(rvRect);
        if (rvRect.top + toolbarHeight <= currentChild.top && rvRect.bottom >= currentChild.bottom)
        {
            return true;
        }
        return false;
    }

    /**
     * Height of the thumbnail in the first entry holder among the children, or 0 when no entry is
     * laid out. Every entry in one layout is taken as the same height.
     */
    private int getImageHeight()
    {
        int height = 0;
        int itemCount = recyclerView.getChildCount();
        if (itemCount < 1)
        {
            return height;
        }

        for (int i = 0; i < itemCount; i++)
        {
            View currentChild = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(currentChild);

            if (holder instanceof AlbumEntryHolder)
            {
                AlbumEntryHolder albumEntryHolder = (AlbumEntryHolder) holder;
                View albumThumbnail = albumEntryHolder.image;
                return albumThumbnail.getHeight();
            }

            if (holder instanceof GridEntryHolder)
            {
                GridEntryHolder gridEntryHolder = (GridEntryHolder) holder;
                View gridThumbnail = gridEntryHolder.thumb;
                return gridThumbnail.getHeight();
            }
        }
        return height;
    }


    /**
     * Reused buffer for getLocationOnScreen, so bounds queries allocate nothing.
     */
    private final int[] locationOnScreen = new int[2];

    /**
     * Writes the screen bounds of an item's thumbnail into dst. When the item is not laid out, dst
     * gets a square off screen above or below the list.
     */
    @Override
    public void getBoundsOnScreen(Rect dst, long itemId)
    {
        int itemCount = recyclerView.getChildCount();
        long tempItemId = -1;
        for (int i = 0; i < itemCount; i++)
        {
            View currentChild = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(currentChild);
            View imageView = null;
            if (holder instanceof AlbumEntryHolder)
            {
                AlbumEntryHolder albumEntryHolder = (AlbumEntryHolder) holder;
                tempItemId = albumEntryHolder.getId();
                imageView = albumEntryHolder.image;
            }

            if (holder instanceof GridEntryHolder)
            {
                GridEntryHolder gridEntryHolder = (GridEntryHolder) holder;
                tempItemId = gridEntryHolder.itemBinder.getCurrentItemId();
                imageView = gridEntryHolder.thumb;

            }

            // A visible match gives the thumbnail's exact screen rectangle.
            if (itemId == tempItemId && imageView != null)
            {
                imageView.getLocationOnScreen(locationOnScreen);

                dst.left = locationOnScreen[0];
                dst.top = locationOnScreen[1];
                dst.right = dst.left + imageView.getWidth();
                dst.bottom = dst.top + imageView.getHeight();
                return;
            }
        }

        // The item is not on screen: place a square above or below the list depending on its index.
        recyclerView.getLocationOnScreen(locationOnScreen);
        // The fallback square has a side of half the list width. For example, a 1080 px wide list
        // gives 540, with left at 270 and right at 810.
        int recyclerWidth = recyclerView.getWidth();
        int squareRadius = recyclerWidth / 2;

        // tempItemId now holds the id of the last child checked, or -1 when there are no children.
        // Its index is compared with the target's to choose above or below.
        int openItemIndex = albumBinder.indexOfItemId(tempItemId);
        int targetItemIndex = albumBinder.indexOfItemId(itemId);

        // An earlier item goes two half-widths above the list's top, and a later one goes below
        // the root's bottom.
        if (targetItemIndex < openItemIndex)
        {
            dst.top = locationOnScreen[1] - (2 * squareRadius);
        } else
        {
            dst.top = locationOnScreen[1] + root.getMeasuredHeight() + squareRadius;
        }
        dst.left = (recyclerWidth - squareRadius) / 2;
        dst.right = dst.left + squareRadius;
        dst.bottom = dst.top + squareRadius;

    }

    /**
     * The popup is built from this fragment and the props given by the binder.
     */
    @Override
    public void showAlbumNameChangePopup(AlbumNameChangeProps albumNameChangeProps)
    {
        new AlbumNameChangePopup(this, albumNameChangeProps).show();
    }

    /**
     * Stores the mode before updateToolbar, because the animation and the final properties read
     * it.
     */
    @Override
    public void setSelectMode(boolean selectMode)
    {
        this.selectMode = selectMode;

        updateToolbar();
    }

    /**
     * Adds one for the header row at position 0. For example, item index 0 is placed at position
     * 1, flush with the top.
     */
    @Override
    public void setScrollPosition(int itemIndex)
    {
        layoutManager.scrollToPositionWithOffset(itemIndex + 1, 0);
    }

    /**
     * Opens the system share sheet with generated album text and target tracking.
     */
    @Override
    public void shareLinkToAlbum(String shareLink, String albumTitle)
    {
        ShareMediaHelper.shareLinkWithTargetTracking(this.getActivity(),
                CaptureShareUtil.generateShareTextForAlbum(albumTitle, shareLink),
                CaptureStrings.getString("Generic_NativeShareTitle"),
                true,
                "");
    }

    @Override
    public void shareSelection(ImmutableSet<Long> fileIds)
    {
        // Checked because this call can arrive after the fragment has left the resumed state.
        if (!isResumed())
        {
            // Don't open the share sheet if the view is no longer loaded.
            return;
        }

        // The set is converted to a primitive array of ids.
        ViewUtil.shareFilesByIds(Longs.toArray(fileIds), this, false, null);
    }

    /**
     * The activity performs the leave or delete for this album id and then navigates up.
     */
    @Override
    public void leaveOrDeleteAlbum()
    {
        // Let the activity leave or delete the album and navigate up.
        AlbumActivity activity = (AlbumActivity) getActivity();

        // With no activity attached, only a warning is logged.
        if (activity == null)
        {
            Logger.warning("Failed to get the activity on leaving or deletion of the album with ID " + albumBinder.getAlbumId());
            return;
        }
        activity.leaveOrDeleteAndNavigateUpFromAlbum(albumBinder.getAlbumId());
    }

    /**
     * Sets RESULT_OK and then navigates up, adding resumedTab 2 to the parent's intent.
     */
    @Override
    public void exitToAlbumList()
    {
        final Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        activity.setResult(Activity.RESULT_OK);

        // The callback only adds the extra to the intent used to recreate the parent task.
        NavigationUtil.navigateUpOrRecreateParentTask(activity, intent -> intent.putExtra("resumedTab", 2));
    }

    /**
     * The navigator is built from the root view and handed to the binder's handler, which performs
     * the navigation itself.
     */
    @Override
    public void performNavigation(Consumer handler)
    {
        AndroidNavigator navigator = AndroidNavigator.from(root);
        handler.call(navigator);
    }

    /**
     * Opens the album-list share dialog in add-from-album mode, with dismissHandler passed through
     * to it.
     */
    @Override
    public void showAlbumListDialog(List<Long> items, AsyncResult dismissHandler)
    {
        ShareDialogFragment.showAlbumListDialog(this, dismissHandler, ShareDialogBinder.AddToAlbumFromMode.ADD_FROM_ALBUM, false);
    }

    /**
     * The preview is added over the album in the overlay container and put on the back stack.
     */
    @Override
    public void previewImageWithId(long fileId)
    {
        FullscreenPreviewFragment fragment = FullscreenPreviewFragment.newInstance(fileId, true);

        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container_overlay, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Gives a 35 ms haptic pulse when the device has a vibrator, then lets drags extend the
     * selection.
     */
    @Override
    public void startMultiSelection()
    {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator())
        {
            v.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        // From here on, drags over items are reported to onSelectChange until endMultiSelection.
        albumItemTouchListener.setIsActive(true);
    }

    /**
     * Turns off drag selection started by startMultiSelection.
     */
    @Override
    public void endMultiSelection()
    {
        albumItemTouchListener.setIsActive(false);
    }

    @Override
    public void openEditUserNameDialog(String oldName, Function onCompleted)
    {
        SetNameDialogFragment.showEditNameDialog(getParentFragmentManager(), oldName, onCompleted);
    }

    /**
     * Adds the dialog at most once. A fragment already found by its tag is reused instead of
     * created, and it is re-added only when it is no longer attached.
     */
    @Override
    public void showUserListDialog(int type)
    {

        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            UserListDialogFragment fragment = (UserListDialogFragment) fragmentManager.findFragmentByTag(USER_LIST_DIALOG_FRAGMENT);

            // A found but detached fragment keeps its original type, because newInstance runs only
            // when none exists.
            if (fragment != null)
            {
                if (fragment.isAdded())
                {
                    // If already added, don't add a duplicate
                    return;
                }
            } else
            {
                fragment = UserListDialogFragment.newInstance(type);
            }
            // The dialog goes into the overlay container under the shared tag and onto the back
            // stack.
            fragmentManager.beginTransaction().add(R.id.container_overlay, fragment, USER_LIST_DIALOG_FRAGMENT).addToBackStack("").commit();

        }
    }

    /**
     * Sets the selection text and then re-reads share and delete clickability from the binder
     * through setToolbarProperties.
     */
    @Override
    public void onSelectionCountChanged(String text)
    {
        selectionStatus.setText(text);
        setToolbarProperties();
    }

    /**
     * When a TV is connected, makes this fragment the autoplay delegate and moves the cast to this
     * album. A change of album turns autoplay off. Items are redrawn in every case.
     */
    public void maybeUpdateCastingStatus(long itemId)
    {
        ChromecastManager manager = ChromecastManager.getSharedInstance();
        if (manager.isConnectedToTV())
        {
            manager.setAutoPlayDelegate(this);
            // Autoplay stays on only when the TV was already showing this album.
            if (manager.getCurrentAlbumId() != albumBinder.getAlbumId())
            {
                manager.setCurrentAlbumId(albumBinder.getAlbumId());
                manager.setAutoPlayOn(false);
            }
            miniChromecastControllerFragment.maybeUpdateAutoplayDirectionButton();
        }
        // Runs whether or not a TV is connected.
        adapter.refreshItems();
    }

    /**
     * Records this album as the cast album, only while connected.
     */
    public void maybeSetCastAlbumId()
    {
        ChromecastManager manager = ChromecastManager.getSharedInstance();
        if (manager.isConnectedToTV())
        {
            manager.setCurrentAlbumId(albumBinder.getAlbumId());
        }
    }

    /**
     * Casts the next castable item after the one on the TV. It stops at the last row and does
     * nothing without a cast file.
     */
    @Override
    public void playNextItem()
    {
        long castFileId = ChromecastManager.getSharedInstance().getCastFileId();
        if (castFileId >= 0)
        {
            // The cast file is mapped to its row through the active adapter, so the order follows
            // the current layout.
            int photoIndex = adapter.getPositionOfItemWithId(castFileId);
            // Only moves from a position between the header and the last row; the search stops
            // past the last row.
            if (photoIndex > 0 && photoIndex < adapter.getItemCount() - 1)
            {
                photoIndex++;
            } else
            {
                return;
            }

            // A row without a valid id ends the step.
            long itemId = adapter.getItemId(photoIndex);
            if (itemId < 0)
            {
                return;
            }

            FileObject fileObject = albumBinder.fileObjectOfItemId(itemId);

            // Skip items that can't be cast.
            while (fileObject == null || !fileObject.hasRemoteId() || fileObject.isBlacklisted())
            {
                // Skips rows with no file object, no remote id or a blacklisted file. For example,
                // a cast at row 4 with rows 5 and 6 not castable moves on to row 7.
                photoIndex++;
                if (photoIndex > 0 && photoIndex < adapter.getItemCount())
                {
                    itemId = adapter.getItemId(photoIndex);
                } else
                {
                    return;
                }
                fileObject = albumBinder.fileObjectOfItemId(itemId);
            }

            // The item has a remote id, so while connected openSlideshowAtId casts it.
            openSlideshowAtId(itemId, false, -1);
        }
    }

    /**
     * Casts the nearest castable item before the one on the TV, and never steps past the header at
     * position 0.
     */
    @Override
    public void playPreviousItem()
    {
        long castFileId = ChromecastManager.getSharedInstance().getCastFileId();
        if (castFileId >= 0)
        {
            // A cast file at position 0, or one not in the list, ends the step.
            int photoIndex = adapter.getPositionOfItemWithId(castFileId);
            if (photoIndex > 0 && photoIndex < adapter.getItemCount())
            {
                photoIndex--;
            } else
            {
                return;
            }

            long itemId = adapter.getItemId(photoIndex);
            if (itemId < 0)
            {
                return;
            }

            FileObject fileObject = albumBinder.fileObjectOfItemId(itemId);

            // Skip items that can't be cast.
            while (fileObject == null || !fileObject.hasRemoteId() || fileObject.isBlacklisted())
            {
                // Steps backwards over items that cannot be cast and returns once position 0 is
                // reached.
                photoIndex--;
                if (photoIndex > 0 && photoIndex < adapter.getItemCount() - 1)
                {
                    itemId = adapter.getItemId(photoIndex);
                } else
                {
                    return;
                }
                fileObject = albumBinder.fileObjectOfItemId(itemId);
            }

            openSlideshowAtId(itemId, false, -1);
        }
    }

    /**
     * Opens the local slideshow on the cast item, unless its id is not positive or it maps to
     * position 0.
     */
    @Override
    public void backToFullScreen()
    {
        long castFileId = ChromecastManager.getSharedInstance().getCastFileId();

        if (castFileId > 0 && adapter.getPositionOfItemWithId(castFileId) != 0)
        {
            SlideshowFragment.showInAlbum(requireActivity(), castFileId, false, -1);
        }
    }

    @Override
    public void onControlVisibilityChanged()
    {

    }

    /**
     * Redraws items and tells the binder that the cast was stopped from the mini controller.
     */
    @Override
    public void stopButtonPressed()
    {
        adapter.refreshItems();
        albumBinder.onCastDisconnectionByMinicontrol();
    }

    /**
     * Zoom-in order is four columns, then three, then two, then the table. In the table a further
     * pinch opens the item under the focus point. The binder is told of the zoom before any
     * change.
     */
    private void onZoomIn(float focusX, float focusY)
    {
        albumBinder.onLayoutZoomIn();
        // The layout change goes through the binder instead of calling setLayout directly.
        switch (currentLayout)
        {
            case 2:
                openSlideshowAtLocation(focusX, focusY);
                break;
            case 3:
                albumBinder.onLayoutChanged(1);
                break;
            case 4:
                albumBinder.onLayoutChanged(3);
                break;
            case 1:
                albumBinder.onLayoutChanged(2);
                break;
            default:
        }

    }

    /**
     * Presses every child whose hit rectangle holds the point. Focus coordinates come from touches
     * on the RecyclerView, so they share the children's parent coordinates.
     */
    private void openSlideshowAtLocation(float x, float y)
    {
        Rect hitRect = new Rect();
        long itemId;

        for (int i = 0; i < recyclerView.getChildCount(); i++)
        {
            View child = recyclerView.getChildAt(i);
            child.getHitRect(hitRect);
            // Coordinates are truncated to ints for Rect.contains.
            if (hitRect.contains((int) x, (int) y))
            {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                itemId = holder.getItemId();
                albumBinder.onItemPressed(itemId);
            }
        }
    }

    /**
     * Zoom-out order is table, then two, three and four columns. At four columns only the binder
     * is told.
     */
    private void onZoomOut()
    {
        albumBinder.onLayoutZoomOut();
        switch (currentLayout)
        {
            case 2:
                albumBinder.onLayoutChanged(1);
                break;
            case 1:
                albumBinder.onLayoutChanged(3);
                break;
            case 3:
                albumBinder.onLayoutChanged(4);
                break;
            default:
                ;
        }
    }
}
