/*
 * Runs the photos timeline tab: a sectioned photo grid with a fast scroller, a toolbar that
 * switches between display and selection content, a search FAB with an optional tooltip notice, an
 * upload status button and Chromecast mini controls. The fragment is the PhotosView for a
 * PhotosBinder built in onCreateView. Taps, scrolls and pinches are forwarded to the binder, and
 * the binder calls back into the view methods with groupings, modes and status. BarController,
 * SectionedGalleryUtil and GalleryScrollable all work on the gallery RecyclerView and layout
 * manager that init wires together. Scroll position is saved on pause or mode change and restored
 * afterwards, and a captured item timestamp later moves the fast scroller dot back to the same
 * date.
 */
package capture.app.photos;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.BottomNavigationBarFragment;
import capture.app.R;
import capture.app.TabFragment;
import capture.app.TabsActivity;
import capture.app.chromecast.ChromecastManager;
import capture.app.chromecast.MiniCastControllerTooltipFragment;
import capture.app.chromecast.MiniChromecastControllerFragment;
import capture.app.deeplink.AndroidNavigator;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.misc.share.ShareDialogFragment;
import capture.app.settings.secret.SecretSettingsActivator;
import capture.app.slideshow.SlideshowFragment;
import capture.app.util.AddPhotosHelper;
import capture.app.util.DragSelectTouchListener;
import capture.app.util.OnBackPressedListener;
import capture.app.util.PermissionUtil;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.app.util.overscroller.OverScroller;
import capture.app.util.sectioned.GalleryScrollable;
import capture.app.util.sectioned.SectionedGalleryUtil;
import capture.app.widget.BarController;
import capture.app.widget.FastScrollerRecyclerAdapter;
import capture.app.widget.GestureDelegatingCoordinatorLayout;
import capture.app.widget.ImageWithOverlayHolder;
import capture.app.widget.LipTooltipView;
import capture.app.widget.StatePinchable;
import capture.app.widget.pinch.PinchBoundsSource;
import capture.app.widget.preview.FullscreenPreviewFragment;
import capture.app.widget.sectioned.SectionedGridLayoutManager;
import capture.app.widget.sectioned.SectionedIndex;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.ServiceProvider;
import capture.lib.analytics.Analytics;
import capture.lib.deeplink.Navigator;
import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.derived.FastScrollerLocationSelector;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.state.derived.cards.UploadStatus;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Consumer;
import capture.lib.views.cards.CardListItemView;
import capture.lib.views.chromecast.MiniChromecastControllerDelegate;
import capture.lib.views.misc.share.ShareDialogBinder;
import capture.lib.views.photos.PhotosBinder;
import capture.lib.views.photos.PhotosView;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;

import java.util.List;

public class PhotosFragment extends TabFragment implements
    StatePinchable, PinchBoundsSource, PhotosView, MiniChromecastControllerDelegate, ChromecastManager.ChromecastAutoPlayDelegate {

    /**
     * Fragment tag used by both showShareDialog and showAlbumListDialog, so at most one
     * ShareDialogFragment is found under it at a time, whichever mode it was opened in.
     */
    private static final String SHARE_DIALOG_FRAGMENT = "SHARE_DIALOG_FRAGMENT";
    private static final String ALBUM_LIST_DIALOG_FRAGMENT = "ALBUM_LIST_DIALOG_FRAGMENT";
    /**
     * Bundle key for the first visible SectionedIndex, saved in its string form by
     * onSaveInstanceState and parsed back in onCreateView.
     */
    private static final String STATE_KEY_SCROLL_POS = "scrollPos";
    private static final String SEARCH_LIP_FRAGMENT = "SEARCH_LIP_FRAGMENT";
    /**
     * Height in dp that scrollToBelowUploadCard multiplies by display density; at density 3.0 it
     * becomes 411 px of scroll distance.
     */
    private static final int APPROXIMATE_UPLOAD_CARD_TITLE_HEIGHT = 137;
    /**
     * Height in dp subtracted from the FAB's vertical offset when the mini cast controller is
     * visible, so the FAB sits above it.
     */
    private static final int APPROXIMATE_MINICASTCONTROL_HEIGHT = 69;

    private RecyclerView galleryView;
    private GalleryScrollable scrollable;
    private PhotosAdapter galleryAdapter;
    private View emptyPlaceholder;
    private View readOnlyUserPlaceholder;
    private SectionedGridLayoutManager galleryLM;
    private TabsActivity tabsActivity;
    private GestureDelegatingCoordinatorLayout root;
    private PhotosBinder binder;
    private BarController barController;
    private View toolbar;
    private View toolbarDisplayContent;
    private View toolbarSelectionContent;
    private View toolbarTitle;
    private View toolbarOverflow;
    private View toolbarFilter;
    private Drawable uploadFinishedIcon;
    private Drawable uploadUploadingIcon;
    private Drawable uploadPreparingIcon;
    private Drawable uploadStalledIcon;
    private TextView toolbarSelectCount;
    private View toolbarSelectClose;
    private View toolbarSelectAdd;
    private View toolbarSelectDelete;
    private View toolbarSelectOverflow;
    private View toolbarSelectShare;
    private FrameLayout fabContainer;
    private FrameLayout fabButton;
    private ImageView fabButtonIcon;
    private TextView fabResultsText;
    private TextView fabSearchText;
    private FrameLayout fabResultClearButton;
    private FrameLayout fabExitFastscroller;
    /**
     * Last translationY in px applied to the FAB container; getFabRect adds it so the tooltip
     * targets where the FAB is actually drawn rather than its laid-out position.
     */
    private int fabPositionOffsetY;
    private DialogDisplayer dialogDisplayer;
    private MiniChromecastControllerFragment miniChromecastControllerFragment;
    private MiniCastControllerTooltipFragment miniCastControllerTooltipFragment;
    private AppSettingsService appSettingsService;

    // used to see if the configuration changed between onCreateView and onResume
    private ViewHierarchyChangingRemoteVariables remoteVariablesUsedOnCreateView;

    private RecyclerView fastScrollerView;
    private FastScrollerRecyclerAdapter fastScrollerAdapter;
    private FastScrollerLocationAdapter fastScrollerLocationAdapter;
    /**
     * Fade that starts after 650 ms with a linear-out-slow-in curve; hideFilters uses it when the
     * gallery is made visible again.
     */
    private TransitionSet transitionGalleryView;

    /**
     * Timestamp of the first fully visible item, captured by setPreserveTimestamp before search,
     * selection or fast scroller changes; null means there is nothing to move back to.
     * refreshItems and moveToPreserveTimestamp read it.
     */
    private Double preserveTimestamp;
    /**
     * When true, moveToPreserveTimestamp drops the timestamp after one move; init sets it to
     * false, so the same timestamp is reused on each later refresh.
     */
    private boolean isClearingPreserveTimestampAfterMove;

    private LipTooltipView lipTooltipView;
    private SearchLipFragment lipFragment;
    /**
     * Set only by setSearchButtonMode when the FAB enters mode 1; maybeShowLipSearchNotice does
     * nothing while it is false.
     */
    private boolean isReadyToShowLipSearchNotice;
    /**
     * Notice settings from the binder; option 0 disables the notice, 1 shows a dialog and 2 shows
     * the tooltip over the FAB.
     */
    private PhotosView.SearchLipNoticeConfig showLipSearchNoticeConfig;

    /**
     * Signed running sum of vertical scroll deltas from the gallery's scroll listener, so it grows
     * when scrolling down and shrinks when scrolling back; scrollToBelowUploadCard compares it
     * with the upload card height.
     */
    private int scrolledY;

    // Selection status
    private boolean selectionModeActive = false;
    private AddPhotosHelper addPhotosHelper;

    /**
     * Current layout mode, 1 or 2. Mode 1 uses one extra column and no day groups; mode 2 uses day
     * groups. Pinch gestures move between the two.
     */
    private int viewMode = 1;
    /**
     * Set when selection mode ends so the next refreshItems returns after rebinding, skipping the
     * fast scroller refresh and timestamp move once; refreshItems clears it.
     */
    private boolean justExistSelectionMode = false;

    private Button uploadStatusButton;
    /**
     * Latest status from setUploadStatus; refreshItems only restores the preserved timestamp while
     * it is STALLED or FINISHED.
     */
    private UploadStatus currentUploadStatus = UploadStatus.STALLED;
    /**
     * Refreshed on each root layout pass; onResume uses it to choose the FAB offset fraction.
     */
    private boolean isFastScrollerVisible;

    /**
     * Back handler pushed while the tooltip notice is open; it reports the notice closed without
     * acceptance, closes the tooltip (which also removes this handler) and consumes the press.
     */
    private final OnBackPressedListener lipTooltipBackPress = () -> {
        binder.onSearchLipNoticeClose(2, false);
        closeLipTooltipView();
        return true;
    };

    /**
     * Back handler that consumes the press by asking the binder to remove the active filter.
     */
    private final OnBackPressedListener filterBannerBackPress = () -> {
        binder.removeFilter();
        return true;
    };

    /**
     * Position captured by storeScrollPos or onSaveInstanceState and consumed by restoreScrollPos,
     * which clears it after use.
     */
    @Nullable
    private SectionedIndex storedScrollIndex;
    /**
     * File id of the item at storedScrollIndex; lets restoreScrollPos find that item again when
     * inserts or removals have shifted its index.
     */
    @Nullable
    private Long storedScrollId = null;
    private SectionedGalleryUtil sectionedGalleryUtil;
    /**
     * Reused output array for getLocationOnScreen and getLocationInWindow calls in bounds, title
     * and upload button calculations.
     */
    private final int[] locationOnScreen = new int[2];
    /**
     * Drag-select listener that acts only between startMultiSelection and endMultiSelection.
     */
    private DragSelectTouchListener galleryItemTouchListener;

    /**
     * Back handler during selection mode: a visible fast scroller is hidden first, and only a
     * later press cancels the selection. Both branches consume the press.
     */
    private final OnBackPressedListener selectionModeBackPress = () -> {
        if (fastScrollerView.getVisibility() == View.VISIBLE) {
            sectionedGalleryUtil.hideFastScroller();
            return true;
        }

        binder.onCancelSelectTapped();
        return true;
    };

    /**
     * Back handler outside selection mode: hides a visible fast scroller first, otherwise lets the
     * binder decide whether the press is consumed.
     */
    private final OnBackPressedListener backPressed = () -> {
        if (fastScrollerView.getVisibility() == View.VISIBLE) {
            sectionedGalleryUtil.hideFastScroller();
            return true;
        }

        return binder.onBackButtonTapped();
    };

    /**
     * Builds the view and every helper the other callbacks use. Order matters: the binder must
     * exist before init, since init passes binder.galleryBinder to the fast scroller and
     * SectionedGalleryUtil, and setupFab must follow init because updateFabPosition reads
     * fastScrollerView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
        root = (GestureDelegatingCoordinatorLayout) inflater.inflate(R.layout.fragment_photos, container, false);
        galleryView = root.findViewById(R.id.photos_mosaic);

        transitionGalleryView = new TransitionSet()
            .setStartDelay(650)
            .addTransition(new Fade())
            .setInterpolator(new LinearOutSlowInInterpolator());

        lipFragment = new SearchLipFragment();
        // When the search fragment signals its delegate and the user has interacted with the fast
        // scroller since the last capture, the first visible item's timestamp is captured and the
        // interaction flag reset, so a later refresh can move back to that date.
        lipFragment.setDelegate(() -> {
            if (sectionedGalleryUtil.getDidUserInteract()) {
                setPreserveTimestamp();
                sectionedGalleryUtil.setDidUserInteract(false);
            }
        });
        tabsActivity = (TabsActivity) requireActivity();

        // Snackbars are padded by the tab bar height, and each shown snackbar is registered with
        // the root layout.
        SnackbarDelegate snackbarDelegate = new SnackbarDelegate(root, R.dimen.tab_height) {
            @Override
            protected void onSnackbarShown(View snackbar) {
                root.setSnackbarView(snackbar);
            }
        };

        // Bar controller for the tab bar container, with the toolbar added later in setupToolbar.
        // The listener gets the bars' visibility fraction; the FAB and mini controller follow it
        // only outside selection mode, because setSelectionModeActive places them itself with
        // fraction 0.
        barController = new BarController(tabsActivity, tabsActivity.findViewById(R.id.container_tab_bar), 2);
        barController.setBarVisibilityChangeListener(fraction -> {
            snackbarDelegate.scaleBottomPadding(fraction);
            if (!selectionModeActive) {
                updateFabPosition(fraction);
                if (miniChromecastControllerFragment != null) {
                    miniChromecastControllerFragment.updateMiniControllerPosition(fraction);
                }
            }
        });

        // The add-photos helper is shared by the binder and onActivityResult, which forwards
        // picker results to it.
        addPhotosHelper = serviceProvider.createAddPhotosHelper(this);
        binder = serviceProvider.createPhotosBinder(this, addPhotosHelper, snackbarDelegate);
        galleryAdapter = new PhotosAdapter(tabsActivity);
        galleryAdapter.setBinder(binder);

        // Settings are read once here for init's trips check and for the snapshot compared again
        // in onResume.
        State state = serviceProvider.getStateStore().getState();

        init(inflater, serviceProvider.getAnalytics(), state.settings);
        setupToolbar();
        setupFab();

        // Only the index is restored from saved state; storedScrollId stays null, so
        // restoreScrollPos falls back to the index alone.
        if (savedInstanceState != null) {
            String positionString = savedInstanceState.getString(STATE_KEY_SCROLL_POS, null);
            if (positionString != null) {
                storedScrollIndex = SectionedIndex.fromString(positionString);
            }
        }
        // Snapshot of the settings that change this view hierarchy; onResume rebuilds the fragment
        // if they differ at that time.
        remoteVariablesUsedOnCreateView = new ViewHierarchyChangingRemoteVariables(state.settings);
        dialogDisplayer = serviceProvider.createDialogDisplayer();
        // The mini controller may be absent from the child fragment manager; every later use
        // checks for null, and when present it gets this fragment as delegate for next, previous,
        // stop and visibility callbacks.
        miniChromecastControllerFragment =
            (MiniChromecastControllerFragment) getChildFragmentManager().findFragmentById(R.id.castMiniController);
        if (miniChromecastControllerFragment != null) {
            miniChromecastControllerFragment.setDelegate(this);
        }

        miniCastControllerTooltipFragment =
            (MiniCastControllerTooltipFragment) getChildFragmentManager().findFragmentById(R.id.castMiniControllerTooltip);
        return root;
    }

    /**
     * Places the FAB and the exit-fast-scroller button for a bar visibility fraction. The FAB
     * moves up 50 dp times the fraction; at fraction 0.5 and density 2 that is -50 px, and a
     * visible mini controller adds a further -69 dp.
     */
    private void updateFabPosition(float fraction) {
        if (fabContainer != null) {
            fabPositionOffsetY = ViewUtil.getPxFromDp(getContext(), (int) (50 * fraction * -1));
            if (miniChromecastControllerFragment != null && miniChromecastControllerFragment.getView() != null &&
                miniChromecastControllerFragment.getView().getVisibility() == View.VISIBLE) {
                fabPositionOffsetY = fabPositionOffsetY - ViewUtil.getPxFromDp(getContext(), APPROXIMATE_MINICASTCONTROL_HEIGHT);
            }
            fabContainer.setTranslationY(fabPositionOffsetY);
        }

        if (fabExitFastscroller != null) {
            // 위치: { (Fastscrollr의 넓이) - (돋보기의 넓이) - (Fastscroller dots의 넓이) } / 2
            int dotsWidth = (int) fastScrollerView.getContext().getResources().getDimension(R.dimen.fast_scroller_dot_indicator_radius);
            // Worked case: fast scroller 200 px wide, dots 20 px, button 56 px gives (200 - 20 -
            // 56) / 2 = 62 px of margin.
            int position = (fastScrollerView.getWidth() - dotsWidth - fabExitFastscroller.getWidth()) / 2;
            ViewUtil.setMargins(fabExitFastscroller, position);
            // The exit button fades in as the bars hide: fraction 0 makes it opaque and fraction 1
            // makes it transparent.
            fabExitFastscroller.setAlpha(1 - fraction);
        }
    }

    /**
     * Wires the gallery, layout manager, fast scroller, scroll and touch listeners and the upload
     * status button; it reads binder and barController, so both must be set first.
     */
    private void init(LayoutInflater inflater, Analytics analytics, SettingsState settingsState) {
        uploadStatusButton = root.findViewById(R.id.upload_status_button);

        DisplayMetrics metrics = new DisplayMetrics();
        tabsActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sets the gallery's layout height to twice the display height; with a 1170 px display
        // that is 2340 px.
        galleryView.getLayoutParams().height = metrics.heightPixels * 2;

        // The initial span count comes from getColumnCount(1); onResume then applies the stored
        // viewMode through applyViewMode.
        galleryLM = new SectionedGridLayoutManager(tabsActivity, galleryView, getColumnCount(1));
        // Overscroll distance is first passed to the bar controller, and whatever it returns goes
        // back to the overscroller.
        galleryLM.getOverScroller().setOnOverScrollListener(new OverScroller.OnOverScrollListener() {
            @Override
            public float onOverScroll(float distance) {
                return barController.maybeConsumeOverScroll(distance);
            }
        });

        fastScrollerView = root.findViewById(R.id.photos_fast_scroller);

        // With trips enabled the fast scroller is widened and a location adapter created;
        // otherwise fastScrollerLocationAdapter stays null and setTripListsByYearIndex does
        // nothing. A change to this setting triggers recreation in onResume.
        if (settingsState.tripsEnabled()) {
            ViewGroup.LayoutParams fastScrollerLayoutParmas = fastScrollerView.getLayoutParams();
            fastScrollerLayoutParmas.width = (int) getResources().getDimension(R.dimen.fast_scroller_full_width);
            fastScrollerView.setLayoutParams(fastScrollerLayoutParmas);
            ViewManager vm = (ViewManager) fastScrollerView.getParent();
            // The widened params are applied through the parent's ViewManager as well as set on
            // the view itself.
            vm.updateViewLayout(fastScrollerView, fastScrollerLayoutParmas);
            Logger.debug("trips adjusted width: " + fastScrollerLayoutParmas.width);

            fastScrollerLocationAdapter = new FastScrollerLocationAdapter();
        }
        fastScrollerAdapter = new FastScrollerRecyclerAdapter(inflater);
        fastScrollerAdapter.setBinderFactory(binder.galleryBinder);

        scrollable = new GalleryScrollable(galleryLM, galleryView);
        sectionedGalleryUtil = new SectionedGalleryUtil();
        // Hands every shared gallery piece to SectionedGalleryUtil, which then owns fast scroller
        // show and hide, the dot position and user interaction tracking used throughout this
        // fragment.
        sectionedGalleryUtil.connectEverything(
            tabsActivity,
            this,
            scrollable,
            barController,
            root,
            galleryView,
            galleryLM,
            galleryAdapter,
            fastScrollerView,
            fastScrollerAdapter,
            binder.galleryBinder,
            tabsActivity,
            uploadStatusButton
        );
        // Gallery scroll listener. The 40 dp threshold is 80 px at density 2; totalScrolled only
        // grows, so once it passes the threshold every later scroll event notifies the binder.
        galleryView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private final int scrollThreshold = ViewUtil.getPxFromDp(tabsActivity, 40);

            // total distance scrolled in either direction
            private int totalScrolled;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledY += dy;
                totalScrolled += Math.abs(dy);
                if (totalScrolled > scrollThreshold) {
                    binder.onPhotosViewScrolled();
                }

                // Upload button alpha and toolbar title alpha are recomputed on every scroll
                // callback, because both depend on where the first row sits in the window.
                updateUploadStatusButton();
                updateToolbarTitle();
            }
        });

        galleryItemTouchListener = new DragSelectTouchListener();
        galleryView.addOnItemTouchListener(galleryItemTouchListener);

        // Drag selection maps both ends' adapter positions to item ids. Nothing is selected if
        // either id is negative; otherwise all file ids between them are taken from the current
        // grouping and sent to the binder as one batch, skipping an empty range.
        galleryItemTouchListener.setSelectListener(new DragSelectTouchListener.onSelectListener() {
            @Override
            public void onSelectChange(int start, int end) {
                long startPosition = galleryAdapter.getItemId(start);
                long endPosition = galleryAdapter.getItemId(end);

                if (endPosition >= 0 && startPosition >= 0) {
                    long[] fileIds = galleryAdapter.getGrouping().fileIdsBetween(startPosition, endPosition).stream()
                        .mapToLong(Long::longValue).toArray();

                    if (fileIds.length > 0) {
                        binder.galleryBinder.selectedOnMultipleSelection(fileIds);
                    }
                }
            }

            @Override
            public void onSelectEnd() {
                binder.galleryBinder.clearOnMultipleSelectionEnded();
            }
        });

        // Same accumulate-then-notify pattern for the fast scroller, with a 20 dp threshold.
        fastScrollerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private final int scrollThreshold = ViewUtil.getPxFromDp(tabsActivity, 20);

            // total distance scrolled in either direction
            private int totalScrolled;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalScrolled += Math.abs(dy);
                if (totalScrolled > scrollThreshold) {
                    binder.onFastScrollerScrolled();
                }
            }
        });

        // On every root layout pass the upload button's top margin is reset: 5 dp when the fast
        // scroller is visible, otherwise the gallery's top padding plus 8 dp, for example 112 + 16
        // = 128 px at density 2.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            isFastScrollerVisible = fastScrollerView.getVisibility() == View.VISIBLE;
            int topMargin = isFastScrollerVisible
                ? ViewUtil.getPxFromDp(getContext(), 5)
                : galleryView.getPaddingTop() + ViewUtil.getPxFromDp(getContext(), 8);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) uploadStatusButton.getLayoutParams();
            layoutParams.setMargins(0, topMargin, 0, 0);
        });

        // Tapping the upload status button smoothly scrolls the gallery to adapter position 2.
        uploadStatusButton.setOnClickListener(v -> {
            galleryView.smoothScrollToPosition(2);
        });

        initUploadStatusIcons();
        isClearingPreserveTimestampAfterMove = false;
    }

    /**
     * Loads the four upload status icons once and tints them, grey for finished and blue for the
     * rest; getDrawableFromUploadStatus hands them out.
     */
    private void initUploadStatusIcons() {
        Context context = getContext();
        @ColorInt int greyColor = ContextCompat.getColor(context, R.color.CaptureGrey700);
        @ColorInt int blueColor = ContextCompat.getColor(context, R.color.CaptureBlue500);
        uploadFinishedIcon = ContextCompat.getDrawable(context, R.drawable.material_upload_finished);
        DrawableCompat.setTint(uploadFinishedIcon, greyColor);
        uploadUploadingIcon = ContextCompat.getDrawable(context, R.drawable.material_upload);
        DrawableCompat.setTint(uploadUploadingIcon, blueColor);
        uploadPreparingIcon = ContextCompat.getDrawable(context, R.drawable.material_upload_preparing);
        DrawableCompat.setTint(uploadPreparingIcon, blueColor);
        uploadStalledIcon = ContextCompat.getDrawable(context, R.drawable.material_upload_stalled);
        DrawableCompat.setTint(uploadStalledIcon, blueColor);
    }

    /**
     * Saves the index of the first adapter position, also overwriting storedScrollIndex; an
     * undefined index is not written, so recreation then starts without a stored position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        storedScrollIndex = galleryAdapter.getIndexForAdapterPosition(galleryLM.getFirstAdapterPosition());
        if (!SectionedIndex.isUndefined(storedScrollIndex))
            outState.putString(STATE_KEY_SCROLL_POS, storedScrollIndex.toString());
    }

    /**
     * Resumes updates and layout, then checks whether the view-changing settings differ from those
     * used in onCreateView. If they do, the bottom navigation fragment is asked to recreate this
     * fragment; if that fragment cannot be found, the method returns before placing the mini
     * controller and FAB and before restoring scroll.
     */
    @Override
    public void onResume() {
        super.onResume();
        binder.startListeningForUpdates();
        applyViewMode(viewMode);
        galleryView.requestLayout();
        barController.setScrollable(scrollable);
        State state = App.getServiceProvider(this).getStateStore().getState();
        // appSettingsService is first set here, so maybeShowLipSearchNotice returns early before
        // the first resume.
        appSettingsService = App.getServiceProvider(this).getAppSettingsService();

        final ViewHierarchyChangingRemoteVariables currentVariables = new ViewHierarchyChangingRemoteVariables(state.settings);
        if (!currentVariables.equals(remoteVariablesUsedOnCreateView)) {
            Logger.debug("Recreating view for PhotosFragment");

            FragmentManager manager = requireFragmentManager();
            Fragment fragment = manager.findFragmentByTag("tabBarFragment");
            if (fragment == null) {
                Logger.warning("Couldn't find bottom navigation fragment");
                return;
            }

            ((BottomNavigationBarFragment) fragment).recreatePhotosFragment();
        }

        if (miniChromecastControllerFragment != null) {
            miniChromecastControllerFragment.updateMiniControllerPosition(1);
            miniChromecastControllerFragment.maybeUpdateAutoplayDirectionButton();
            miniChromecastControllerFragment.updateControlBarsVisibility();
        }
        // The FAB gets fraction 0 while the fast scroller is visible and 1 otherwise, matching
        // where the bottom bars are expected.
        updateFabPosition(isFastScrollerVisible ? 0 : 1);
        // A full rebind runs before restoreScrollPos so the restore works on current data and span
        // count.
        galleryAdapter.notifyDataSetChanged();
        restoreScrollPos();
    }

    /**
     * Stops binder updates and records the scroll position that onResume restores.
     */
    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
        storeScrollPos();
    }

    /**
     * When the app has gone to the background while casting, the cast is disconnected, the adapter
     * rebound and the binder told why. The mini controller's init-visibility flag is cleared on
     * every stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        ChromecastManager manager = ChromecastManager.getSharedInstance();
        if (!App.getServiceProvider(this).getLifecycleManager().isAppCurrentlyInForeground() &&
            manager.isConnectedToTV()) {
            manager.disconnectWithCurrentDevice();
            galleryAdapter.notifyDataSetChanged();
            binder.onCastDisconnectionByBackgrounded();
        }
        if (miniChromecastControllerFragment != null) {
            miniChromecastControllerFragment.clearInitVisibleChangNotified();
        }
    }

    /**
     * Entering the tab restarts updates and may show the notice, which still needs a ready mode, a
     * config and a laid-out FAB.
     */
    @Override
    public void onNavigatedTo() {
        binder.startListeningForUpdates();
        maybeShowLipSearchNotice();
    }

    @Override
    public void onNavigatedFrom() {
        closeLip();
        binder.stopListeningForUpdates();
    }

    /**
     * Already at the top, the gallery is smoothly pulled 250 px upward; otherwise it
     * smooth-scrolls to position 0.
     */
    @Override
    public void scrollToTop() {
        SectionedGridLayoutManager manager = (SectionedGridLayoutManager) galleryView.getLayoutManager();
        if (manager != null && manager.isAtTop()) {
            galleryView.smoothScrollBy(0, -250);
        } else {
            galleryView.smoothScrollToPosition(0);
        }
    }

    /**
     * The FAB's bounds in root coordinates: its drawing rect converted from its own coordinates,
     * then shifted by the current vertical offset. A new Rect is returned.
     */
    private Rect getFabRect() {
        Rect targetRect = new Rect();
        fabButton.getDrawingRect(targetRect);
        root.offsetDescendantRectToMyCoords(fabButton, targetRect);
        targetRect.offset(0,  fabPositionOffsetY);
        return new Rect(targetRect);
    }

    /**
     * Shows the search notice once per install. It returns without marking it shown when the
     * settings service is missing, the notice was already shown, the FAB is not in mode 1, option
     * is 0, or the FAB has no size yet. Option 1 uses a dialog, option 2 a tooltip over the FAB,
     * and any other option only logs a warning.
     */
    public void maybeShowLipSearchNotice() {
        // if the user hasn't yet seen new Lip Surface Widget showing modal, show it now.
        if (appSettingsService == null
            || appSettingsService.getBoolean("userHasShownLipSearchNotice", false)
            || !isReadyToShowLipSearchNotice
            || showLipSearchNoticeConfig.option == 0
        ) return;

        Rect targetRect = getFabRect();

        if (targetRect.width() <= 0 || targetRect.height() <= 0) return ;

        if (showLipSearchNoticeConfig.option == 1) {
            binder.onSearchLipNoticeOpen(1);
            dialogDisplayer.showDialog(
                CaptureStrings.getString("SearchLip_Notice_Heading"),
                CaptureStrings.getString("SearchLip_Notice_Text"),
                DialogDisplayer.Button.OkCancel,
                CaptureStrings.getString("SearchLip_Notice_try"),
                CaptureStrings.getString("SearchLip_Notice_later"),
                () -> {
                    binder.onSearchLipNoticeClose(1, true);
                    openLip();
                },
                () -> binder.onSearchLipNoticeClose(1, false)
            );
        } else if (showLipSearchNoticeConfig.option == 2) {
            DisplayMetrics metrics = new DisplayMetrics();
            // Real metrics give the full display width, which the tooltip receives along with the
            // FAB rect and the emphasis and hint settings.
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            lipTooltipView.open(targetRect, metrics.widthPixels, showLipSearchNoticeConfig.fabEmphasis, showLipSearchNoticeConfig.closeHint);
            // While the tooltip is open, back closes it, manual fast scroller opening is blocked
            // and the bottom bars are hidden; closeLipTooltipView undoes all three.
            tabsActivity.pushOnBackPressedListenable(lipTooltipBackPress);
            sectionedGalleryUtil.disableManualOpenFastScroller(true);
            barController.toggleBottomBars(false).start();
            binder.onSearchLipNoticeOpen(2);
        } else {
            Logger.warning("wrong setting of SearchLipNoticeOption");
            return;
        }

        // The shown flag is written only after a dialog or tooltip was opened, so the early
        // returns and the unknown option leave the notice eligible for next time.
        appSettingsService.edit().setBoolean("userHasShownLipSearchNotice", true).apply();
    }

    @Override
    public void showFastscrollerHideButton(boolean show) {
        ViewUtil.setVisible(fabExitFastscroller, show);
    }

    @Override
    public void updateRecentsFilterIconVisibility(boolean showFilter) {
        ViewUtil.setVisible(toolbarFilter, showFilter);
    }

    @Override
    public void hideFastscroller() {
        sectionedGalleryUtil.hideFastScroller();
    }

    @Override
    public void setLipSearchNoticeConfig(SearchLipNoticeConfig config) {
        showLipSearchNoticeConfig = config;
    }

    @Override
    public void setScrollTargetId(long fileId) {
        binder.setPendingScrollTargetId(fileId);
    }

    public void setScrollTargetTimestamp(double timestamp) {
        binder.setPendingScrollTimestamp(timestamp);
    }

    @Override
    public void setModal(String modal) {
        if ("search".equals(modal)) {
            binder.openSearch();
        }
    }

    /**
     * The empty placeholder is created on first use and registered with the scrollable while
     * visible; hiding before it was ever created does nothing.
     */
    @Override
    public void setEmptyPlaceholderVisible(boolean visible) {
        if (visible) {
            ensureEmptyPlaceholderCreated();
            emptyPlaceholder.setVisibility(View.VISIBLE);
            scrollable.setPlaceholderView(emptyPlaceholder);
        } else if (emptyPlaceholder != null) {
            emptyPlaceholder.setVisibility(View.GONE);
            scrollable.setPlaceholderView(null);
        }
    }

    /**
     * Inflates the placeholder into the root once, then brings the FAB container to the front so
     * the later-added placeholder does not cover it.
     */
    private void ensureEmptyPlaceholderCreated() {
        if (emptyPlaceholder == null) {
            emptyPlaceholder = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.view_empty_timeline, root, false);
            root.addView(emptyPlaceholder);
            fabContainer.bringToFront();
        }
    }

    /**
     * Read-only mode swaps the gallery and FAB for the read-only placeholder; leaving it only
     * restores them if the placeholder was ever created.
     */
    @Override
    public void setReadOnlyPlaceholderVisible(boolean isReadOnly) {
        if (isReadOnly) {
            ensureUserReadOnlyPlaceholderCreated();
            ViewUtil.setVisible(readOnlyUserPlaceholder, true);
            scrollable.setPlaceholderView(readOnlyUserPlaceholder);
            ViewUtil.setVisible(fabContainer, false);
            ViewUtil.setVisible(galleryView, false);
        } else {
            if (readOnlyUserPlaceholder != null) {
                ViewUtil.setVisible(readOnlyUserPlaceholder, false);
                scrollable.setPlaceholderView(null);
                ViewUtil.setVisible(fabContainer, true);
                ViewUtil.setVisible(galleryView, true);
            }
        }
    }

    /**
     * Inflates the read-only placeholder once, hides its description, and routes its button to the
     * binder's subscription flow.
     */
    private void ensureUserReadOnlyPlaceholderCreated() {
        if (readOnlyUserPlaceholder == null) {
            readOnlyUserPlaceholder =
                LayoutInflater
                        .from(getActivity())
                        .inflate(R.layout.view_read_only_user_timeline, root, false);
            ViewUtil.setVisible(readOnlyUserPlaceholder.findViewById(R.id.description), false);
            Button button = readOnlyUserPlaceholder.findViewById(R.id.see_subscriptions);
            button.setOnClickListener(v -> binder.openBuyMoreStorageFromSeeSubscriptions());
            root.addView(readOnlyUserPlaceholder);
        }
    }

    @Override
    public void setEmptyPlaceholderText(String text) {
        ensureEmptyPlaceholderCreated();

        TextView textView = emptyPlaceholder.findViewById(R.id.empty_timeline_placeholder_text);
        textView.setText(text);
    }

    @Override
    public void setEmptyPlaceholderIllustration(String name) {
        ensureEmptyPlaceholderCreated();

        // getIdentifier returns 0 for an unknown name, so an unknown drawable name leaves the
        // current illustration unchanged.
        int drawableId = getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        if (drawableId > 0) {
            ImageView illustrationContainer = ((ImageView) emptyPlaceholder.findViewById(R.id.empty_timeline_placeholder_illustration));
            illustrationContainer.setImageResource(drawableId);
        }
    }

    /**
     * Sets FAB content for a mode. The icon is reset to search on every call; mode 0 and unknown
     * modes only make the button unclickable without changing visibility, 1 and 2 show the bare
     * button, 3 adds the result count and clear button, 4 switches to the filter icon, and 5 shows
     * the search text.
     */
    private void setSearchFabButtonMode(int mode) {
        fabButtonIcon.setImageResource(R.drawable.material_search);

        switch (mode) {
            case 0:
                fabButton.setClickable(false);
                break;
            case 1:
            case 2:
                ViewUtil.setVisible(fabButton, true);
                ViewUtil.setVisible(fabResultsText, false);
                ViewUtil.setVisible(fabSearchText, false);
                ViewUtil.setVisible(fabResultClearButton, false);
                fabButton.setClickable(true);
                break;
            case 3:
                ViewUtil.setVisible(fabButton, true);
                ViewUtil.setVisible(fabResultsText, true);
                ViewUtil.setVisible(fabSearchText, false);
                ViewUtil.setVisible(fabResultClearButton, true);
                fabButton.setClickable(true);
                break;
            case 4:
                ViewUtil.setVisible(fabButton, true);
                ViewUtil.setVisible(fabResultsText, false);
                ViewUtil.setVisible(fabSearchText, false);
                ViewUtil.setVisible(fabResultClearButton, false);
                fabButton.setClickable(true);
                fabButtonIcon.setImageResource(R.drawable.material_filter);
                break;
            case 5:
                ViewUtil.setVisible(fabButton, true);
                ViewUtil.setVisible(fabResultsText, false);
                ViewUtil.setVisible(fabSearchText, true);
                ViewUtil.setVisible(fabResultClearButton, false);
                fabButton.setClickable(true);
                break;
            default:
                fabButton.setClickable(false);
                break;
        }
    }

    @Override
    public void setSearchButtonMode(int mode) {
        // Readiness is reset before every mode change, so only a mode of 1 leaves the notice
        // eligible.
        isReadyToShowLipSearchNotice = false;
        setSearchFabButtonMode(mode);
        if (mode == 1) {
            // The Lip Search notice may only be shown in this mode.
            isReadyToShowLipSearchNotice = true;
        }
    }

    @Override
    public void performNavigation(Consumer<Navigator> action) {
        // The navigator is built from the gallery view, so navigation needs the view to be
        // attached.
        action.call(AndroidNavigator.from(galleryView));
    }

    @Override
    public void goToShare(ImmutableSet<Long> fileIds, boolean includeActionTypeClip) {
        // Sharing is ignored unless the fragment is resumed.
        if (!isResumed()) return;
        ViewUtil.shareFilesByIds(Longs.toArray(fileIds), this, includeActionTypeClip, null);
    }

    /**
     * Opens the share dialog in the overlay container. An already added dialog blocks a second
     * one; a found but detached instance is passed to forSharing along with the ids.
     */
    @Override
    public void showShareDialog(@Nullable AsyncResult<ImmutableSet<Long>> fileIdsResult) {
        if (!isResumed()) return;

        FragmentManager fragmentManager = getParentFragmentManager();
        ShareDialogFragment shareDialog = (ShareDialogFragment) fragmentManager.findFragmentByTag(SHARE_DIALOG_FRAGMENT);

        if (shareDialog != null && shareDialog.isAdded()) return;

        shareDialog = ShareDialogFragment.forSharing(
            shareDialog,
            fileIdsResult,
            ShareDialogBinder.AddToAlbumFromMode.ADD_FROM_TIMELINE
        );
        fragmentManager.beginTransaction()
            .add(R.id.container_overlay, shareDialog, SHARE_DIALOG_FRAGMENT)
            .addToBackStack(null)
            .commit();
    }

    @Override
    public void setUploadStatus(CardEntry cardEntry, UploadStatus uploadStatus, String statusText) {
        galleryAdapter.setUploadCardEntry(cardEntry);
        currentUploadStatus = uploadStatus;
        uploadStatusButton.setText(statusText);
        uploadStatusButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawableFromUploadStatus(uploadStatus), null);
    }

    @Override
    public void goToSettings(CardListItemView cardListItemView) {
        performNavigation(navigator -> navigator.goToSettings());
    }

    @Override
    public void goToUploads(CardListItemView cardListItemView) {
        performNavigation(navigator -> navigator.goToUploads());
    }

    @Override
    public void goToBuyMoreStorage(CardListItemView cardListItemView) {
        performNavigation(navigator -> navigator.goToBuyMoreStorage());
    }

    @Override
    public void goToFreeUpSpace() {
        performNavigation(navigator -> navigator.goToFreeUpSpace());
    }

    /**
     * Opens the add-to-album dialog. In selection mode any existing dialog is removed and the
     * removal executed at once, so the tag is free before a new instance is added; outside
     * selection mode an added dialog blocks, and a found detached one is reused.
     */
    @Override
    public void showAlbumListDialog(List<Long> selectedFileIds, AsyncResult result, boolean selectionModeActive, boolean checkContentSync) {
        if (!isResumed()) return;

        FragmentManager fragmentManager = getParentFragmentManager();
        ShareDialogFragment shareDialog = (ShareDialogFragment) fragmentManager.findFragmentByTag(SHARE_DIALOG_FRAGMENT);

        if (shareDialog != null) {
            if (selectionModeActive) {
                fragmentManager.beginTransaction().remove(shareDialog).commit();
                fragmentManager.executePendingTransactions();
            } else if (shareDialog.isAdded()) return;
        }

        shareDialog =
            ShareDialogFragment.forAddToAlbum(
                selectionModeActive ? null : shareDialog,
                result,
                ShareDialogBinder.AddToAlbumFromMode.ADD_FROM_TIMELINE,
                checkContentSync
            );

        fragmentManager.beginTransaction()
            .add(R.id.container_overlay, shareDialog, SHARE_DIALOG_FRAGMENT)
            .addToBackStack(null)
            .commit();
    }

    /**
     * A new grouping with an unchanged mode just replaces the data. A mode change stores the
     * scroll position before the swap, applies the new span count and day grouping, then restores,
     * so the same item stays in view.
     */
    @Override
    public void setGalleryGroups(FileGrouping.Grouping grouping, int viewMode) {
        boolean viewModeChanged = viewMode != this.viewMode;
        if (viewModeChanged) storeScrollPos();

        galleryAdapter.setGrouping(grouping);
        if (viewModeChanged) {
            this.viewMode = viewMode;
            applyViewMode(viewMode);
            restoreScrollPos();
        }
    }

    @Override
    public void goToAlbum(long albumId, boolean isReadOnly) {
        AndroidNavigator.from(getView()).goToAlbumFromPhotos(albumId, isReadOnly);
    }

    @Override
    public void shareAlbum(long albumId) {
        ViewUtil.shareAlbum(albumId, this);
    }

    /**
     * Makes the gallery visible through the delayed fade set up in onCreateView.
     */
    public void hideFilters() {
        TransitionManager.beginDelayedTransition(galleryView, transitionGalleryView);
        galleryView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the search overlay. The gallery first scrolls past the upload card, an open tooltip is
     * closed and reported as accepted, and the first visible timestamp is captured. The fragment
     * is added to the activity's manager with a back stack entry, and only if it is not already
     * added.
     */
    @Override
    public void openLip() {
        scrollToBelowUploadCard();
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (lipTooltipView.getVisibility() == View.VISIBLE) {
            binder.onSearchLipNoticeClose(showLipSearchNoticeConfig.option, true);
            closeLipTooltipView();
        }
        setPreserveTimestamp();
        sectionedGalleryUtil.setDidUserInteract(false);
        if (!lipFragment.isAdded()) {
            activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fade_in_immediate, R.animator.fade_out_immediate)
                .add(R.id.container_overlay, lipFragment, SEARCH_LIP_FRAGMENT)
                .addToBackStack(null)
                .commit();
        }
    }

    /**
     * Scrolls just enough to move past the upload card title; at density 2.0 the height is 274 px,
     * so scrolledY 100 gives a 174 px scroll, and 274 or more does nothing.
     */
    private void scrollToBelowUploadCard() {
        int uploadCardHeight = (int) (getResources().getDisplayMetrics().density * APPROXIMATE_UPLOAD_CARD_TITLE_HEIGHT);
        if (scrolledY < uploadCardHeight) {
            galleryView.smoothScrollBy(0, uploadCardHeight - scrolledY);
        }
    }

    @Override
    public void closeLip() {
        lipFragment.closeLip();
    }

    /**
     * Captures the timestamp of the first completely visible item. A missing or negative section
     * or item index, or a failing lookup, leaves the previous timestamp in place.
     */
    public void setPreserveTimestamp() {
        SectionedIndex firstIndex = galleryLM.getFirstCompletelyVisibleIndex();
        if (firstIndex == null || firstIndex.getSection() < 0 || firstIndex.getItemIndex() < 0) return;

        try {
            preserveTimestamp = galleryAdapter.getTimeStampOfItemAt(firstIndex);
        } catch (Exception e) {
            Logger.exception(e, "Failed to get a timestamp of item at " + firstIndex);
        }
    }

    /**
     * Moves the fast scroller dot to the preserved timestamp. The fast scroller index for the
     * timestamp is found, and an offset within that node is used only when the node's year-month
     * key matches the timestamp's; otherwise the offset is 0. The offset is truncated to int
     * before both the index path and the dot position are set.
     */
    public void moveToPreserveTimestamp() {
        if (preserveTimestamp == null) return;

        SectionedIndex selectedIndex = fastScrollerAdapter.getIndexForTimestampAndYearMonthKey(preserveTimestamp);
        if (selectedIndex != null && selectedIndex.getSection() > -1 && selectedIndex.getItemIndex() > -1) {
            FastScrollerLocationSelector.FastScrollerLocationNode node = fastScrollerAdapter.getNodeAtIndex(selectedIndex);
            // only offset within the node when it belongs to the same month as the timestamp
            double offset = node.parseKeyToYearMonthKey() == FileGrouping.timestampToYearMonthKey(preserveTimestamp.longValue())
                ? fastScrollerAdapter.getOffsetWithinLocationNodeToTimestamp(node, galleryAdapter.getGrouping(), preserveTimestamp.doubleValue())
                : 0.0;
            sectionedGalleryUtil.setDotMovedToIndexPath(selectedIndex, (int) offset);
            sectionedGalleryUtil.setDotPosition(selectedIndex, (int) offset);
        } else {
            Logger.error("SelectedIndex in moveToPreserveTimestamp is null");
        }

        if (isClearingPreserveTimestampAfterMove) {
            preserveTimestamp = null;
        }
    }

    @Override
    public void setFastScrollerRootNode(FastScrollerLocationSelector.FastScrollerLocationNode rootNode) {
        fastScrollerAdapter.setRootNode(rootNode);
    }

    @Override
    public void setTripListsByYearIndex(List<SparseArray> tripListsByYearIndex) {
        // Trip lists are ignored when trips are disabled, since no location adapter exists then.
        if (fastScrollerLocationAdapter == null) return;
        fastScrollerLocationAdapter.setGroupsAndTrips(fastScrollerAdapter.getRootNode(), tripListsByYearIndex);
    }

    /**
     * Scrolls to a section and item. Smooth scrolling targets the item itself. The instant path
     * waits 50 ms and targets one row earlier: adapter position 40 with 4 columns scrolls to 36. A
     * failed index lookup is logged and nothing scrolls.
     */
    @Override
    public void scrollToIndex(final int section, final int index, boolean smoothScroll) {
        try {
            final int adapterPosition = galleryAdapter.getAdapterPosition(new SectionedIndex(section, index));

            if (smoothScroll)
                galleryView.smoothScrollToPosition(adapterPosition);
            else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        galleryLM.scrollToPosition(adapterPosition - galleryLM.getSpanCount());
                    }
                }, 50);
            }
        } catch (Exception e) {
            Logger.exception(e, "Item specified for scrolling to is not available, section: " + section + " item: " + index);
        }
    }

    /**
     * When casting, the file is loaded on the object store executor and cast only if it has a
     * remote id. The cast call, status update, autoplay timer reset and binder notice then run on
     * the UI thread. Without a cast connection the item opens in the slideshow.
     */
    @Override
    public void openImageWithId(long id) {
        if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
            final ServiceProvider serviceProvider = App.getServiceProvider(this);
            serviceProvider.getObjectStore().runOnExecutor(() -> {
                final FileObject file = (FileObject) serviceProvider.getObjectStore().getObject(id);
                if (file.hasRemoteId()) {
                    serviceProvider.getUiThreadExecutor().execute(() -> {
                        ChromecastManager.getSharedInstance().castFile(file, serviceProvider.getUrlService());
                        maybeUpdateCastingStatus(id);
                        if (ChromecastManager.getSharedInstance().getAutoPlayOn()) {
                            ChromecastManager.getSharedInstance().resetAutoplayTimer();
                        }
                        binder.onCastPhotoSelect(ChromecastManager.getSharedInstance().getAutoPlayOn());
                    });
                }
                return null;
            }, "Cast item with id " + id).ignore();
        } else {
            SlideshowFragment.showInPhotos(requireActivity(), id);
        }
    }


    @Override
    public void previewImageWithId(long id) {
        // The preview is added to the activity's overlay container with a back stack entry.
        FullscreenPreviewFragment fragment = FullscreenPreviewFragment.newInstance(id, false);
        requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.container_overlay, fragment)
            .addToBackStack(null)
            .commit();
    }

    /**
     * Gives a 35 ms haptic pulse when a vibrator exists, then turns on drag selection.
     */
    @Override
    public void startMultiSelection() {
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

    /**
     * Visible items are always rebound. In selection mode, or on the first refresh after leaving
     * it, that is all. Otherwise, after the next layout pass, the fast scroller width is refreshed
     * and the dot moved to the preserved timestamp when uploads are stalled or finished.
     */
    @Override
    public void refreshItems() {
        galleryAdapter.notifyVisibleRangeChanged();
        if (selectionModeActive) return;

        if (justExistSelectionMode) {
            justExistSelectionMode = false;
            return;
        }

        galleryView.post(() -> {
            sectionedGalleryUtil.refreshFastscrollerWidth();
            if (preserveTimestamp != null
                && (currentUploadStatus == UploadStatus.STALLED || currentUploadStatus == UploadStatus.FINISHED)) {
                moveToPreserveTimestamp();
            }
        });
    }

    @Override
    public void setResults(int numberOfResults) {
        String resultsText = CaptureStrings.formatString("Fab_Results", numberOfResults);
        ViewUtil.setText(fabResultsText, resultsText);
    }

    /**
     * Share and add need an enabled action and album support; delete needs only the enabled
     * action. The large title shows the selection count in selection mode.
     */
    @Override
    public void setSelectionToolbarState(String selectionTitle, boolean enableAction, boolean unableToAddAlbums) {
        ViewUtil.setText(toolbarSelectCount, selectionTitle);
        ViewUtil.setEnabled(toolbarSelectShare, enableAction && !unableToAddAlbums);
        ViewUtil.setEnabled(toolbarSelectAdd, enableAction && !unableToAddAlbums);
        ViewUtil.setEnabled(toolbarSelectDelete, enableAction);

        if (selectionModeActive) {
            galleryAdapter.setLargeTitleText(selectionTitle);
        } else {
            galleryAdapter.setLargeTitleText(CaptureStrings.getString("Main_Photos"));
        }
    }

    /**
     * Entering selection mode swaps in the selection back handler and pins the FAB and mini
     * controller at fraction 0. Leaving restores the normal handler, flags the skip for
     * refreshItems, captures the timestamp and resets the title. The push happens before the
     * removal in both branches.
     */
    @Override
    public void setSelectionModeActive(boolean isSelectionModeActive) {
        selectionModeActive = isSelectionModeActive;

        if (isSelectionModeActive) {
            tabsActivity.pushOnBackPressedListenable(selectionModeBackPress);
            tabsActivity.removeOnBackPressedListenable(backPressed);
        } else {
            tabsActivity.pushOnBackPressedListenable(backPressed);
            tabsActivity.removeOnBackPressedListenable(selectionModeBackPress);
            justExistSelectionMode = true;
            setPreserveTimestamp();
            galleryAdapter.setLargeTitleText(CaptureStrings.getString("Main_Photos"));
        }

        updateFabPosition(isSelectionModeActive ? 0 : 1);
        updateToolbar(isSelectionModeActive);
        updateUploadStatusButton();
        if (miniChromecastControllerFragment != null) {
            miniChromecastControllerFragment.updateMiniControllerPosition(isSelectionModeActive ? 0 : 1);
        }
    }

    /**
     * Mode 1 and mode 2 set day grouping and span count; any other value changes nothing.
     */
    private void applyViewMode(int viewMode) {
        switch (viewMode) {
            case 1:
                galleryAdapter.setUseDayGroups(false);
                galleryLM.setSpanCount(getColumnCount(viewMode));
                break;

            case 2:
                galleryAdapter.setUseDayGroups(true);
                galleryLM.setSpanCount(getColumnCount(viewMode));
                break;
        }
    }

    /**
     * Worked cases: portrait phone in mode 1 gives 3 + 1 = 4 columns; in landscape 4 * 9 / 5 gives
     * 7 after integer division. A large or extra-large screen adds one column before the landscape
     * step. Without an activity the result is 4 for mode 1 and 3 otherwise.
     */
    private int getColumnCount(int viewMode) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return (viewMode == 1 ? 1 : 0) + 3;
        }
        Configuration configuration = this.getResources().getConfiguration();
        boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int landscapeExtraColumns =
                (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 1 : 0) |
                        (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0)
        ;
        int columns =
                3 +
                        (viewMode == 1 ? 1 : 0) +
                        landscapeExtraColumns;
        if (isLandscape) {
            columns = columns * 9 / 5;
        }
        return columns;
    }

    /**
     * Records the first completely visible index and, when an entry exists there, its id.
     */
    private void storeScrollPos() {
        storedScrollIndex = galleryLM.getFirstCompletelyVisibleIndex();
        StoredObject entry = galleryAdapter.getEntryAt(storedScrollIndex);
        storedScrollId = entry != null ? entry.id : null;
    }

    /**
     * Restores the stored position. A stored section 0 scrolls smoothly to the top and returns at
     * once. Otherwise the stored id is preferred when the entry at the stored index has a
     * different id. The result is anchored to its section header when its item index is under 10,
     * and the stored values are cleared.
     */
    private void restoreScrollPos() {
        if (storedScrollId != null ||
            !SectionedIndex.isUndefined(storedScrollIndex) || galleryLM.getItemCount() >= 1) {
            if (storedScrollIndex != null && storedScrollIndex.getSection() == 0) {
                galleryView.smoothScrollToPosition(0);
                return;
            } else {
                SectionedIndex scrollIndex = storedScrollIndex;
                if (storedScrollId != null) {
                    StoredObject entry = galleryAdapter.getEntryAt(scrollIndex);
                    if (entry == null || entry.id != storedScrollId) {
                        scrollIndex = galleryAdapter.indexOfEntryWithId(storedScrollId);
                    }
                }
                if (!SectionedIndex.isUndefined(scrollIndex)) {
                    if (scrollIndex.getItemIndex() < 10) {
                        // Force show header
                        scrollIndex = SectionedIndex.anchor(scrollIndex.getSection());
                    }
                    if (!scrollIndex.isInvalid()) {
                        try {
                            // An index that became out of range is logged rather than thrown.
                            galleryLM.scrollToIndex(scrollIndex);
                        } catch (IndexOutOfBoundsException e) {
                            Logger.exception(e, "Failed to restore scroll position: " + scrollIndex);
                        }
                    }
                }
            }

            storedScrollIndex = null;
            storedScrollId = null;
        }
    }

    @Override
    public boolean canPinchIn() {
        // Mode 1 cannot pinch in; pinching in is how mode 2 returns to mode 1.
        return viewMode != 1;
    }

    private SlideshowFragment getSlideshowFragment() {
        Fragment fragment = getParentFragmentManager().findFragmentByTag("slideshowFragment");
        if (fragment instanceof SlideshowFragment) {
            return (SlideshowFragment) fragment;
        } else {
            return null;
        }
    }

    /**
     * Pinching in first closes an open slideshow; without one, mode 2 asks the binder for mode 1.
     */
    @Override
    public void pinchIn() {
        SlideshowFragment fragment = getSlideshowFragment();
        if (fragment != null) {
            fragment.navigateBack();
        } else if (viewMode == 2) {
            binder.onLayoutChanged(1);
        }
    }

    @Override
    public boolean canPinchOut() {
        return true;
    }

    /**
     * Pinching out in mode 1 asks the binder for mode 2; in mode 2 it opens the slideshow at the
     * pinch point.
     */
    @Override
    public void pinchOut(float x, float y) {
        switch (viewMode) {
            case 2:
                openSlideshowAtLocation(x, y);
                break;
            case 1:
                binder.onLayoutChanged(2);
                break;
        }
    }

    /**
     * When no slideshow is open, each photo holder whose hit rect contains the point is told it
     * was pinched. The point is compared in the gallery's own coordinates.
     */
    private void openSlideshowAtLocation(float x, float y) {
        SlideshowFragment slideshowFragment = getSlideshowFragment();
        if (slideshowFragment == null) {
            Rect hitRect = new Rect();
            for (int i = 0; i < galleryView.getChildCount(); i++) {
                final View child = galleryView.getChildAt(i);
                child.getHitRect(hitRect);
                if (hitRect.contains((int) x, (int) y)) {
                    RecyclerView.ViewHolder holder = galleryView.getChildViewHolder(child);
                    if (holder instanceof ImageWithOverlayHolder) {
                        ((ImageWithOverlayHolder) holder).onPinched();
                    }
                }
            }
        }
    }

    /**
     * Casting from the timeline clears any album context, setting the album id to -1 and turning
     * autoplay off. Autoplay then goes through this fragment. The adapter is rebound in every case
     * so cast markers update.
     */
    public void maybeUpdateCastingStatus(long fileId) {
        ChromecastManager manager = ChromecastManager.getSharedInstance();
        if (manager.isConnectedToTV()) {
            manager.setAutoPlayDelegate(this);
            if (manager.getCurrentAlbumId() != -1) {
                manager.setCurrentAlbumId(-1);
                manager.setAutoPlayOn(false);
            }
            miniChromecastControllerFragment.maybeUpdateAutoplayDirectionButton();
        }
        galleryAdapter.notifyDataSetChanged();
    }

    public void maybeShowChromecastTooltip() {
        if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
            miniCastControllerTooltipFragment.maybeShowChromecastTooltip(true);
        }
    }

    /**
     * Scrolls just enough to bring an item into view. Above the first fully visible item, the view
     * scrolls up by the estimated distance, adjusted so the item lands below the header and
     * toolbar. Below the last one, it scrolls down, adjusted for the tab bar and a visible mini
     * controller. Visible items cause no scroll.
     */
    public void maybeScrollToShowLastItem(long fileId) {
        Rect fastScrollerRect = new Rect();
        Rect lastItemRect = new Rect();
        int firstVisibleItemPostion = getCurrentFirstVisibleItemPosition(fastScrollerRect);
        int lastVisibleItemPostion = getCurrentLastVisibleItemPosition(lastItemRect);
        int selectedItemPostion = galleryAdapter.getPositionOfItemWithId(fileId);
        Rect galleryRect = new Rect();
        galleryView.getGlobalVisibleRect(galleryRect);
        RecyclerView fastscrollerView = root.findViewById(R.id.photos_fast_scroller);
        if (selectedItemPostion < firstVisibleItemPostion) {
            View toolbar = root.findViewById(R.id.photos_toolbar);
            // Worked case: first item bottom 600, header 100, item 200, gallery top 80 gives 220;
            // with the fast scroller hidden and a 150 px toolbar it becomes 70. An estimated
            // distance of 800 then scrolls by -730.
            int offset = fastScrollerRect.bottom - galleryLM.getActualHeaderHeight() - galleryLM.getItemHeight() - galleryRect.top;
            if (fastscrollerView.getVisibility() != View.VISIBLE) {
                offset = offset - toolbar.getHeight();
            }
            int scrollDistanceExpected = galleryLM.getEstimatedDistanceInPixelsBetweenContentPosition(selectedItemPostion, firstVisibleItemPostion);
            scrollDistanceExpected = - scrollDistanceExpected + offset;
            galleryView.smoothScrollBy(0, scrollDistanceExpected);
        } else if (selectedItemPostion > lastVisibleItemPostion) {
            View tabBar = tabsActivity.findViewById(R.id.container_tab_bar);
            int offset;
            if (fastscrollerView.getVisibility() != View.VISIBLE) {
                // With bars shown: item 200, gallery bottom 1800, tab bar 112, last item top 1500
                // gives 200 - 188 = 12 extra pixels on top of the estimated distance.
                offset = galleryLM.getItemHeight() - (galleryRect.bottom - tabBar.getHeight() - lastItemRect.top);
            } else {
                offset = - (galleryRect.bottom - lastItemRect.top - galleryLM.getItemHeight());
            }
            if (miniChromecastControllerFragment != null) {
                View miniCastControllerView = miniChromecastControllerFragment.requireView();
                if (miniCastControllerView.getVisibility() == View.VISIBLE) {
                    offset = offset + miniCastControllerView.getHeight();
                }
            }
            int scrollDistanceExpected = galleryLM.getEstimatedDistanceInPixelsBetweenContentPosition(lastVisibleItemPostion, selectedItemPostion);
            scrollDistanceExpected = scrollDistanceExpected + offset;
            galleryView.smoothScrollBy(0, scrollDistanceExpected);
        }
    }

    /**
     * Returns the largest adapter position among photo holders that are both at least a full row
     * tall on screen (item height minus separator minus 1 px) and inside the visible band. It
     * returns 0 if none qualify, and fills the rect with that child's global bounds, or child 0's
     * when none matched.
     */
    private int getCurrentLastVisibleItemPosition(Rect lastChildRect) {
        int count = galleryView.getChildCount();
        int biggestPosition = 0;
        View lastChild = galleryView.getChildAt(0);
        Rect hitRect = new Rect();
        for (int i = 0; i < count; i++) {
            final View child = galleryView.getChildAt(i);
            RecyclerView.ViewHolder holder = galleryView.getChildViewHolder(child);
            if (holder instanceof ImageWithOverlayHolder) {
                child.getGlobalVisibleRect(hitRect);
                if ((galleryLM.getItemHeight() - galleryLM.getSeparatorThickness() - 1 <= hitRect.height()) && isVisibleRect(hitRect)) {
                    int position = galleryAdapter.getPositionOfItemWithId(((ImageWithOverlayHolder) holder).getId());
                    if (biggestPosition < position) {
                        biggestPosition = position;
                        lastChild = child;
                    }
                }
            }
        }
        if (lastChild != null) {
            lastChild.getGlobalVisibleRect(lastChildRect);
        }
        return biggestPosition;
    }

    /**
     * Returns the smallest adapter position among photo holders inside the visible band; with none
     * it returns item count plus 1, so every real position compares smaller. The rect gets that
     * child's global bounds, or child 0's.
     */
    private int getCurrentFirstVisibleItemPosition(Rect firstChildRect) {
        int count = galleryView.getChildCount();
        int smallestPosition = galleryAdapter.getItemCount() + 1;
        View firstChild = galleryView.getChildAt(0);
        Rect hitRect = new Rect();
        for (int i = 0; i < count; i++) {
            final View child = galleryView.getChildAt(i);
            RecyclerView.ViewHolder holder = galleryView.getChildViewHolder(child);
            if (holder instanceof ImageWithOverlayHolder) {
                child.getGlobalVisibleRect(hitRect);
                if (isVisibleRect(hitRect)) {
                    int position = galleryAdapter.getPositionOfItemWithId(((ImageWithOverlayHolder) holder).getId());
                    if (smallestPosition > position) {
                        smallestPosition = position;
                        firstChild = child;
                    }
                }
            }
        }
        if (firstChild != null) {
            firstChild.getGlobalVisibleRect(firstChildRect);
        }
        return smallestPosition;
    }

    private void checkSelectedRect(long fileId) {
        Rect hitRect = new Rect();
        int count = galleryView.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = galleryView.getChildAt(i);
            RecyclerView.ViewHolder holder = galleryView.getChildViewHolder(child);
            if (holder instanceof ImageWithOverlayHolder && ((ImageWithOverlayHolder) holder).getId() == fileId) {
                child.getGlobalVisibleRect(hitRect);
                break;
            }
        }
    }

    /**
     * The visible band starts below the gallery's top plus the header height and ends at the
     * gallery's bottom. When the fast scroller is hidden the toolbar height is added at the top
     * and the tab bar height removed at the bottom. A rect counts only if it fits the band
     * entirely.
     */
    private boolean isVisibleRect(Rect hitRect) {
        Rect viewRect = new Rect();
        View toolbar = root.findViewById(R.id.photos_toolbar);
        RecyclerView fastscrollerView = root.findViewById(R.id.photos_fast_scroller);
        View tabBar = tabsActivity.findViewById(R.id.container_tab_bar);
        int offsetTop = galleryLM.getActualHeaderHeight();
        int offsetBottom = 0;

        if (fastscrollerView.getVisibility() != View.VISIBLE) {
            offsetBottom = tabBar.getHeight();
            offsetTop = offsetTop + toolbar.getHeight();
        }

        galleryView.getGlobalVisibleRect(viewRect);
        return ((viewRect.top + offsetTop) <= hitRect.top) && ((viewRect.bottom - offsetBottom) >= hitRect.bottom);
    }

    /**
     * Fills the screen bounds of an item for pinch transitions. A visible item gives its measured
     * size at its screen location. Otherwise a square one column wide is centered horizontally,
     * for example 1080 px over 4 columns gives 270 px at left 405, and placed off-screen.
     */
    @Override
    public void getBoundsOnScreen(Rect outBounds, long fileId) {
        int count = galleryView.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = galleryView.getChildAt(i);
            RecyclerView.ViewHolder holder = galleryView.getChildViewHolder(child);
            if (holder instanceof ImageWithOverlayHolder) {
                if (fileId == ((ImageWithOverlayHolder) holder).getId()) {
                    child.getLocationOnScreen(locationOnScreen);
                    outBounds.left = locationOnScreen[0];
                    outBounds.top = locationOnScreen[1];
                    outBounds.right = outBounds.left + child.getMeasuredWidth();
                    outBounds.bottom = outBounds.top + child.getMeasuredHeight();
                    return;
                }
            }
        }

        galleryView.getLocationOnScreen(locationOnScreen);
        int width = galleryView.getWidth();
        int itemDim = width / galleryLM.getSpanCount();

        // The item is not currently visible, animate offscreen
        int firstVisiblePosition = galleryLM.getFirstAdapterPosition();
        int position = galleryAdapter.getPositionOfItemWithId(fileId);
        // Items before the first visible position go two item heights above the gallery; all
        // others go one item height below the root's bottom.
        if (position < firstVisiblePosition) {
            // Animate to offscreen top
            outBounds.top = locationOnScreen[1] - itemDim * 2;
        } else {
            // Animate to offscreen bottom
            outBounds.top = locationOnScreen[1] + root.getMeasuredHeight() + itemDim;
        }

        outBounds.left = (width - itemDim) / 2;
        outBounds.right = outBounds.left + itemDim;
        outBounds.bottom = outBounds.top + itemDim;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        addPhotosHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds toolbar views and their binder actions. The title starts transparent and the toolbar
     * flat, and updateToolbarTitle fades them in while scrolling. appSettingsService is read here
     * as it stands, which on first creation is before onResume assigns it.
     */
    private void setupToolbar() {
        toolbar = root.findViewById(R.id.photos_toolbar);
        SecretSettingsActivator.setUpLongPressActivator(toolbar, getActivity(), appSettingsService);

        toolbarDisplayContent = toolbar.findViewById(R.id.display_toolbar);
        toolbarSelectionContent = toolbar.findViewById(R.id.selection_toolbar);

        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setAlpha(0);
        toolbar.setElevation(0);

        toolbarOverflow = toolbarDisplayContent.findViewById(R.id.toolbar_button_overflow);
        toolbarFilter = toolbarDisplayContent.findViewById(R.id.toolbar_button_recent_filter);

        toolbarSelectClose = toolbarSelectionContent.findViewById(R.id.toolbar_button_select_close);
        toolbarSelectCount = toolbarSelectionContent.findViewById(R.id.toolbar_select_count);
        toolbarSelectShare = toolbarSelectionContent.findViewById(R.id.toolbar_button_select_share);
        toolbarSelectAdd = toolbarSelectionContent.findViewById(R.id.toolbar_select_button_add);
        toolbarSelectDelete = toolbarSelectionContent.findViewById(R.id.toolbar_select_button_delete);
        toolbarSelectOverflow = toolbarSelectionContent.findViewById(R.id.toolbar_button_select_overflow);

        barController.addTopBar(toolbar);

        toolbarOverflow.setContentDescription("photos_overflow");
        toolbarOverflow.setOnClickListener(v -> binder.onOverflowTapped());
        toolbarFilter.setOnClickListener(v -> binder.onRecentFilterTapped());
        toolbarSelectClose.setOnClickListener(v -> binder.onCancelSelectTapped());
        toolbarSelectShare.setOnClickListener(v -> binder.onShareTapped());
        toolbarSelectAdd.setOnClickListener(v -> binder.onAddToAlbumTapped());
        toolbarSelectDelete.setOnClickListener(v -> binder.onDeleteSelectedTapped());
        toolbarSelectOverflow.setOnClickListener(v -> binder.onSelectionOverflowTapped());

        // Selection buttons are made visible once; updateToolbar controls which group shows and
        // whether its buttons are clickable.
        toolbarSelectAdd.setVisibility(View.VISIBLE);
        toolbarSelectDelete.setVisibility(View.VISIBLE);
        toolbarSelectShare.setVisibility(View.VISIBLE);

        // Filter icon starts hidden
        toolbarFilter.setVisibility(View.INVISIBLE);
    }

    /**
     * Crossfades toolbar content over 100 ms. Both groups stay visible and every button
     * unclickable during the animation; at the end the outgoing group is hidden and only the
     * incoming group's buttons become clickable. Entering selection hides the bottom bars, and a
     * null bar animator leaves only the alpha animation.
     */
    private void updateToolbar(boolean isEnter) {
        toolbarDisplayContent.setVisibility(View.VISIBLE);
        toolbarSelectionContent.setVisibility(View.VISIBLE);
        toolbarOverflow.setClickable(false);
        toolbarSelectClose.setClickable(false);
        toolbarSelectShare.setClickable(false);
        toolbarSelectAdd.setClickable(false);
        toolbarSelectDelete.setClickable(false);
        toolbarSelectOverflow.setClickable(false);

        Animator barAnim = barController.toggleBottomBars(!isEnter);
        Animator contentAnim = ObjectAnimator.ofFloat(toolbarSelectionContent, "alpha", isEnter ? 1f : 0f);
        contentAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isEnter) {
                    toolbarDisplayContent.setVisibility(View.GONE);
                } else {
                    toolbarSelectionContent.setVisibility(View.GONE);
                }

                toolbarOverflow.setClickable(!isEnter);
                toolbarSelectClose.setClickable(isEnter);
                toolbarSelectShare.setClickable(isEnter);
                toolbarSelectAdd.setClickable(isEnter);
                toolbarSelectDelete.setClickable(isEnter);
                toolbarSelectOverflow.setClickable(isEnter);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(100);
        if (barAnim != null) {
            animatorSet.playTogether(barAnim, contentAnim);
        } else {
            animatorSet.play(contentAnim);
        }
        animatorSet.start();
    }

    /**
     * Binds the FAB, its clear button, the tooltip view and the exit-fast-scroller button. It runs
     * after init because updateFabPosition reads fastScrollerView.
     */
    private void setupFab() {
        fabContainer = root.findViewById(R.id.fab_container);
        fabButton = fabContainer.findViewById(R.id.fab_button);
        fabButton.setOnClickListener(e -> binder.onSearchFabTapped());
        fabButtonIcon = fabContainer.findViewById(R.id.fab_button_icon);
        fabResultsText = fabContainer.findViewById(R.id.fab_results_text);
        fabSearchText = fabContainer.findViewById(R.id.fab_search_text);
        fabResultClearButton = fabContainer.findViewById(R.id.fab_result_clear_button);
        // Clearing search captures the first visible timestamp first when the fast scroller was
        // used, so the refresh after clearing can move back to that date.
        fabResultClearButton.setOnClickListener(all-> {
            if (sectionedGalleryUtil.getDidUserInteract()) {
                setPreserveTimestamp();
                sectionedGalleryUtil.setDidUserInteract(false);
            }
            binder.onSearchFabClearTapped();
        });
        updateFabPosition(1);

        lipTooltipView = root.findViewById(R.id.lip_tooltip_view);
        // Every ACTION_UP on the tooltip is consumed, but only one inside its close area closes
        // it; other touch actions pass through.
        lipTooltipView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if (event.getAction() == MotionEvent.ACTION_UP){
                    int x = (int)event.getX();
                    int y = (int)event.getY();

                    if (lipTooltipView.isInReactAreaToClose(new Point(x, y))) {
                        binder.onSearchLipNoticeClose(2, false);
                        closeLipTooltipView();
                    }
                    return true;
                }
                return false;
            }
        });
        fabExitFastscroller = root.findViewById(R.id.fab_exit_fastscroller);
        fabExitFastscroller.setOnClickListener(e -> binder.onHideFastscrollerFabTapped());
    }

    /**
     * Animates the tooltip back toward the FAB while the bottom bars return, re-enables manual
     * fast scroller opening and removes the tooltip's back handler.
     */
    private void closeLipTooltipView() {
        Rect targetRect = getFabRect();

        lipTooltipView.close(targetRect, barController.toggleBottomBars(true));
        sectionedGalleryUtil.disableManualOpenFastScroller(false);
        tabsActivity.removeOnBackPressedListenable(lipTooltipBackPress);
    }

    /**
     * A positive alpha makes the button visible and enabled; 0 hides and disables it.
     */
    private void updateUploadStatusButton() {
        float alpha = getUpdateUploadStatusButtonVisibility();
        uploadStatusButton.setAlpha(alpha);
        uploadStatusButton.setEnabled(alpha > 0);
        ViewUtil.setVisible(uploadStatusButton, alpha > 0);
    }

    /**
     * Title alpha follows how far adapter position 0 has moved relative to its own height: a row
     * at y 300 with height 300 gives 0, and at y 0 gives 1. A visible fast scroller subtracts 0.3,
     * the result is clamped to 0..1, and 1 is used when that row is off-screen. Elevation scales
     * from 0 to 4 with it.
     */
    private void updateToolbarTitle() {
        if (this.galleryLM.getFirstAdapterPositionOfContent() < 0) {
            return;
        }
        float alpha = 1;

        View firstRow = this.galleryLM.findViewByPosition(0);

        if (firstRow != null) {
            Boolean isFastScrollerShown = fastScrollerView.getVisibility() == View.VISIBLE;
            firstRow.getLocationInWindow(locationOnScreen);
            alpha = 1 - (locationOnScreen[1] / (float) firstRow.getHeight());
            alpha = isFastScrollerShown ? alpha - 0.3f : alpha;
            alpha = Math.min(1, Math.max(alpha, 0));
        }
        boolean isFastScrollerHidden = (fastScrollerView.getVisibility() != View.VISIBLE);
        galleryAdapter.setLargeTitleVisibility(isFastScrollerHidden);
        if (selectionModeActive) {
            galleryAdapter.setLargeTitleText(toolbarSelectCount.getText().toString());
        } else {
            galleryAdapter.setLargeTitleText(CaptureStrings.getString("Main_Photos"));
        }
        toolbarSelectCount.setAlpha(alpha);
        toolbarTitle.setAlpha(alpha);
        toolbar.setElevation(4 * alpha);
    }

    /**
     * Alpha for the upload status button. Selection mode gives 0; a first content row past the
     * adapter's first content position gives 1; a negative position gives 0. Otherwise alpha comes
     * from the row's window position: y 200 with height 400 gives 0.5, then +0.2 to 0.7, or -0.3
     * to 0.2 with the fast scroller shown.
     */
    private float getUpdateUploadStatusButtonVisibility() {
        if (selectionModeActive) return 0;

        // The button is shown and enabled before the alpha is computed; updateUploadStatusButton
        // then sets the final state from the returned value.
        ViewUtil.setVisible(uploadStatusButton, true);
        uploadStatusButton.setEnabled(true);

        int firstRowPosition = this.galleryLM.getFirstAdapterPositionOfContent();
        if (firstRowPosition > this.galleryAdapter.whichIsFirstAdapterPositionOfContent()) return 1;
        if (firstRowPosition < 0) return 0;

        final View firstRow = this.galleryLM.findViewByPosition(firstRowPosition);

        if (firstRow != null) {
            boolean isFastScrollerShown = fastScrollerView.getVisibility() == View.VISIBLE;
            firstRow.getLocationInWindow(locationOnScreen);
            float alpha = 1 - (locationOnScreen[1] / (float) firstRow.getHeight());
            alpha = isFastScrollerShown ? alpha - 0.3f : alpha + 0.2f;

            return Math.min(1, Math.max(alpha, 0));
        } else {
            return 1;
        }
    }

    /**
     * STALLED and any status not listed share the stalled icon.
     */
    private Drawable getDrawableFromUploadStatus(UploadStatus uploadStatus) {
        switch (uploadStatus) {
            case FINISHED:
                return uploadFinishedIcon;
            case UPLOADING:
                return uploadUploadingIcon;
            case PREPARING:
                return uploadPreparingIcon;
            default:
                return uploadStalledIcon;
        }
    }

    /**
     * Requests photo access; only a permanent denial leads to the dialog that opens system
     * settings.
     */
    @Override
    public void fixNoPhotosPermission(CardListItemView cardListItemView) {
        PermissionUtil
            .requestPhotosAccessPermission(getActivity(), (permissionResult, err) -> {
                if (permissionResult.isPermissionPermanentlyDenied()) {
                    showPermissionsDialog();
                }
            });
    }

    /**
     * The confirm action opens this app's system details page; cancel has no action.
     */
    private void showPermissionsDialog() {
        dialogDisplayer.showDialog(
            CaptureStrings.getString("Permission_FileAccess_Header"),
            CaptureStrings.getString("Permission_FileAccess_Text"),
            DialogDisplayer.Button.OkCancel,
            CaptureStrings.getString("Permission_FileAccess_OpenSettingsButtonText"),
            CaptureStrings.getString("Generic_Cancel"),
            () -> {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
                intent.setData(uri);
                requireContext().startActivity(intent);
            }
        );
    }

    /**
     * Casts the next file in grouping order, skipping files without a remote id or blacklisted
     * ones. It stops without casting when no current cast id exists or the grouping runs out,
     * which is signalled by a negative id.
     */
    @Override
    public void playNextItem() {
        long currentCastItemId = ChromecastManager.getSharedInstance().getCastFileId();
        if (currentCastItemId >= 0) {
            FileGrouping.Grouping grouping = galleryAdapter.getGrouping();
            long nextCastItemId = grouping.nextFileIdToId(currentCastItemId);
            if (nextCastItemId >= 0) {
                FileObject nextCastItem = grouping.fileWithId(nextCastItemId);
                while (!nextCastItem.hasRemoteId() || nextCastItem.isBlacklisted()) {
                    nextCastItemId = grouping.nextFileIdToId(nextCastItemId);
                    if (nextCastItemId < 0) return;
                    nextCastItem = grouping.fileWithId(nextCastItemId);
                }
                openImageWithId(nextCastItemId);
            }
        }
    }

    /**
     * Same walk as playNextItem but backwards through the grouping.
     */
    @Override
    public void playPreviousItem() {
        long currentCastItemId = ChromecastManager.getSharedInstance().getCastFileId();
        if (currentCastItemId >= 0) {
            FileGrouping.Grouping grouping = galleryAdapter.getGrouping();
            long previousCastItemId = grouping.previousFileIdToId(currentCastItemId);
            if (previousCastItemId >= 0) {
                FileObject nextCastItem = grouping.fileWithId(previousCastItemId);
                while (!nextCastItem.hasRemoteId() || nextCastItem.isBlacklisted()) {
                    previousCastItemId = grouping.previousFileIdToId(previousCastItemId);
                    if (previousCastItemId < 0) return;
                    nextCastItem = grouping.fileWithId(previousCastItemId);
                }
                openImageWithId(previousCastItemId);
            }
        }
    }

    /**
     * Reopens the slideshow on the cast file only when its id is positive and the adapter still
     * holds it.
     */
    @Override
    public void backToFullScreen() {
        long currentCastItemId = ChromecastManager.getSharedInstance().getCastFileId();
        if (currentCastItemId > 0 && galleryAdapter.getPositionOfItemWithId(currentCastItemId) > -1) {
            SlideshowFragment.showInPhotos(requireActivity(), currentCastItemId);
        }
    }

    /**
     * Rebinds so cast markers clear, then tells the binder the mini controller stopped casting.
     */
    @Override
    public void stopButtonPressed() {
        galleryAdapter.notifyDataSetChanged();
        binder.onCastDisconnectionByMinicontrol();
    }

    /**
     * Positions the FAB for the mini controller's new visibility. The tab bar offset is removed
     * only when the fast scroller is hidden, and a visible controller adds -69 dp. With a 112 px
     * tab bar at density 2 that gives -112 - 138 = -250 px.
     */
    @Override
    public void onControlVisibilityChanged() {
        View miniCastController = miniChromecastControllerFragment.getView();
        if (miniCastController != null) {
            int newVisibility = miniCastController.getVisibility();
            float tabBarHeight = getResources().getDimension(R.dimen.tab_height);
            float fastScrollHeight = fastScrollerView.getVisibility() == View.VISIBLE ? 0f : -tabBarHeight;
            float newY = fastScrollHeight + ((newVisibility == View.VISIBLE) ? - ViewUtil.getPxFromDp(getContext(), APPROXIMATE_MINICASTCONTROL_HEIGHT) : 0f);
            fabContainer.setTranslationY(newY);
        }
    }

    /**
     * When shown again, the bar controller is pointed back at this gallery's scrollable before the
     * binder is told.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            barController.setScrollable(scrollable);
        }

        binder.onHiddenChanged(hidden);
    }

    @Override
    public void setEnableClear(boolean enableClear) {
    }

    @Override
    public void showSearchTooltip(double timestamp) {
    }

    /**
     * Settings that change the built view hierarchy; equality compares only the trips flag, and a
     * null or other type is never equal.
     */
    static class ViewHierarchyChangingRemoteVariables {
        boolean fastScrollerTripsEnabled;

        ViewHierarchyChangingRemoteVariables(SettingsState settingsState) {
            this.fastScrollerTripsEnabled = settingsState.tripsEnabled();
        }

        @Override
        public boolean equals(@Nullable final Object obj) {
            if (!(obj instanceof ViewHierarchyChangingRemoteVariables)) {
                return false;
            }

            final ViewHierarchyChangingRemoteVariables other = (ViewHierarchyChangingRemoteVariables) obj;
            return this.fastScrollerTripsEnabled == other.fastScrollerTripsEnabled;
        }
    }
}
