/*
 * Shows a full-screen pager of media items over the activity's overlay container, with the layout
 * and control set picked by the slideshow type (photos, album or collections). A binder from the
 * service provider drives the content: it calls back through the SlideshowView methods (setItems,
 * goToShare, goToInfo, goToEdit, navigation), while pager, gesture and pinch events are passed on
 * to it. A PinchController animates the enter and exit between the grid thumbnail and the full
 * view, and the inner delegate locks swiping and disables playback and controls while it runs.
 * Cast session callbacks and a connection delegate keep the TV showing the current page. onCreate
 * reads state, onCreateView builds the binder, controls and adapter, and onResume/onPause start
 * and stop updates, listeners and the back-press hook.
 */
package capture.app.slideshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import capture.app.App;
import capture.app.R;
import capture.app.RequestCode;
import capture.app.album.AlbumActivity;
import capture.app.album.AlbumFragment;
import capture.app.album.comments.CommentListFragment;
import capture.app.chromecast.ChromecastManager;
import capture.app.deeplink.AndroidNavigator;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.misc.share.ShareDialogFragment;
import capture.app.photos.PhotosFragment;
import capture.app.slideshow.info.PhotoInfoFragment;
import capture.app.util.EditMediaHelper;
import capture.app.util.OnBackPressedListenable;
import capture.app.util.OnBackPressedListener;
import capture.app.util.SettingsUtil;
import capture.app.util.ShareMediaFragment;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.app.widget.LockableViewPager;
import capture.app.widget.TouchImageView;
import capture.app.widget.pinch.PinchBoundsSource;
import capture.app.widget.pinch.PinchController;
import capture.app.widget.pinch.Pinchable;
import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.services.UrlService;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.Consumer;
import capture.lib.views.misc.EditMediaCancellationError;
import capture.lib.views.misc.share.ShareDialogBinder;
import capture.lib.views.slideshow.SlideshowBinder;
import capture.lib.views.slideshow.SlideshowControls;
import capture.lib.views.slideshow.SlideshowType;
import capture.lib.views.slideshow.SlideshowView;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.List;
import java.util.Objects;

/**
 * Acts as the back-press interceptor for the host activity, as the view the slideshow binder talks
 * to, and as a listener for cast session events.
 */
public class SlideshowFragment extends Fragment implements OnBackPressedListener, SlideshowView, SessionManagerListener<CastSession> {

    /**
     * These keys are used both in the creation arguments and in the saved instance state, so
     * onCreate can read either source with the same names.
     */
    public static final String ARG_SLIDESHOW_TYPE = "slideshowType";
    public static final String ARG_CONTROLS_HIDDEN_BY_USER = "areControlsHiddenByUser";
    /**
     * Holds the adapter's own saved bundle, which is handed back to it in onCreateView on
     * recreation.
     */
    public static final String KEY_ADAPTER_STATE = "AdapterStateBundle";

    /**
     * shouldAllowNewSlideshow looks up this tag to refuse a second slideshow while one is already
     * attached.
     */
    public static final String FRAGMENT_TAG_SLIDESHOW = "slideshowFragment";

    /**
     * Used as the fragment tag and as the back-stack entry name of the comments overlay, which
     * openCommentFragment's listener checks by name.
     */
    public static final String TAG_COMMENTS = "TAG_COMMENTS";
    private static final String ARG_ITEM_ID = "initialItemId";
    private static final String ARG_COMMENTS = "withComments";
    private static final String ARG_EDIT_COMMENT_ID = "editCommentId";

    private UrlService urlService;
    private SlideshowType slideshowType;
    private SlideshowBinder binder;
    private EditMediaHelper editMediaHelper;

    private CoordinatorLayout view;
    private LockableViewPager viewPager;
    private View noConnection;
    private View slideshowGradientTop;
    private View slideshowGradientBottom;
    private PinchController pinchController;

    private SlideshowAdapter adapter;
    private SlideshowControls controls;
    private SlideshowVideoControls videoControls;
    private SlideshowLivePhotoControls livePhotoControls;
    private SlideshowBurstPhotoControls burstPhotoControls;

    /**
     * Items from setItems held back while the pager is mid-scroll; the scroll listener applies
     * them once the pager goes idle and then clears this field.
     */
    private List<FileObject> pendingItems;

    // Arguments
    private long initialItemId;
    private boolean withComments;
    /**
     * Read from the arguments on first creation only; a restored fragment sets it to 0.
     */
    private long editCommentId;

    /**
     * Set on a fresh open (no saved state) and consumed in onResume, so the pinch enter animation
     * runs once and not on later resumes.
     */
    private boolean pendingOpenTransition = false;
    /**
     * Lets onEnterTransitionEnded tell a real animated enter from the direct call that onResume
     * makes when no animation is pending.
     */
    private boolean hasEnterTransitionStarted = false;
    /**
     * Mirrors the main controls' hidden state so it survives recreation and can be reapplied after
     * the enter transition.
     */
    private boolean areControlsHiddenByUser = false;
    /**
     * Video position captured in onPause and sought back to in onResume; 0 until the first pause.
     */
    private double progressInSeconds = 0D;

    // Colors
    private int black;

    /**
     * True from onSessionStarting until the session starts, fails or begins ending; while true,
     * isPinchAllowed returns false.
     */
    private boolean inConnectingToTV = false;

    /**
     * Opens a photos slideshow at the given item with no comments, edit comment id -1 and controls
     * visible.
     */
    public static void showInPhotos(FragmentActivity activity, long itemId) {
        if (shouldAllowNewSlideshow(activity)) {
            SlideshowFragment fragment = newInstance(SlideshowType.PHOTOS, itemId, false, -1, false);
            showIn(activity, fragment);
        }
    }

    public static void showInAlbum(FragmentActivity activity, long itemId, boolean withComments, long editCommentId) {
        if (shouldAllowNewSlideshow(activity)) {
            SlideshowFragment fragment = newInstance(SlideshowType.ALBUM, itemId, withComments, editCommentId, false);
            showIn(activity, fragment);
        }
    }

    public static void showInCollections(FragmentActivity activity, long itemId) {
        if (shouldAllowNewSlideshow(activity)) {
            SlideshowFragment fragment = newInstance(SlideshowType.COLLECTIONS, itemId, false, -1, false);
            showIn(activity, fragment);
        }
    }

    /**
     * Refuses when the activity is finishing or a fragment with the slideshow tag is already
     * attached, so repeated taps do not stack two slideshows.
     */
    private static boolean shouldAllowNewSlideshow(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return !activity.isFinishing() && (fragmentManager.findFragmentByTag(FRAGMENT_TAG_SLIDESHOW) == null);
    }

    /**
     * Packs the launch values into arguments; onCreate reads them back only when there is no saved
     * state.
     */
    private static SlideshowFragment newInstance(SlideshowType slideshowType, long itemId, boolean withComments, long editCommentId, boolean areControlsHiddenByUser) {
        SlideshowFragment fragment = new SlideshowFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SLIDESHOW_TYPE, slideshowType);
        args.putLong(ARG_ITEM_ID, itemId);
        args.putBoolean(ARG_COMMENTS, withComments);
        args.putLong(ARG_EDIT_COMMENT_ID, editCommentId);
        args.putBoolean(ARG_CONTROLS_HIDDEN_BY_USER, areControlsHiddenByUser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the slideshow over container_overlay and onto the back stack so a back-stack pop
     * removes it; slide-up animations are set only when already connected to a TV.
     */
    private static void showIn(FragmentActivity activity, SlideshowFragment fragment) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
            transaction.setCustomAnimations(R.anim.slideshow_in_up, R.anim.slideshow_out_down, R.anim.slideshow_in_up, R.anim.slideshow_out_down);
        }
        transaction.add(R.id.container_overlay, fragment, FRAGMENT_TAG_SLIDESHOW)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Stores the binder's current item id instead of the initial one, so a recreated slideshow
     * reopens at the page being viewed; the edit comment id is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_SLIDESHOW_TYPE, slideshowType);
        outState.putBoolean(ARG_COMMENTS, withComments);
        // The view pager is null if the view was never created; then no item id is saved and
        // onCreate falls back to -1.
        if (viewPager != null) {
            long currentItemId = binder.getCurrentId();
            outState.putLong(ARG_ITEM_ID, currentItemId);
        }
        if (adapter != null) {
            Bundle adapterStateBundle = adapter.onSaveInstanceState();
            outState.putBundle(KEY_ADAPTER_STATE, adapterStateBundle);
        }
        outState.putBoolean(ARG_CONTROLS_HIDDEN_BY_USER, areControlsHiddenByUser);
    }

    /**
     * Saved state takes precedence over the creation arguments; if both are absent the fields keep
     * their defaults and slideshowType stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            slideshowType = (SlideshowType) savedInstanceState.get(ARG_SLIDESHOW_TYPE);
            initialItemId = savedInstanceState.getLong(ARG_ITEM_ID, -1);
            withComments = savedInstanceState.getBoolean(ARG_COMMENTS);
            editCommentId = 0;
            areControlsHiddenByUser = savedInstanceState.getBoolean(ARG_CONTROLS_HIDDEN_BY_USER);
        } else if (getArguments() != null) {
            slideshowType = (SlideshowType) getArguments().get(ARG_SLIDESHOW_TYPE);
            initialItemId = getArguments().getLong(ARG_ITEM_ID, -1);
            withComments = getArguments().getBoolean(ARG_COMMENTS);
            editCommentId = getArguments().getLong(ARG_EDIT_COMMENT_ID, 0);
            areControlsHiddenByUser = getArguments().getBoolean(ARG_CONTROLS_HIDDEN_BY_USER);
        }

        // Base colour that PinchDelegateImpl.setAlpha fades the background with.
        black = ContextCompat.getColor(requireActivity(), R.color.Black);

        // The observer is registered here and unregistered in navigateUp or onDestroy.
        requireActivity().getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, autoRotateLockObserver);
    }

    /**
     * Builds the layout, binder, controls, cast delegate, pinch controller, adapter and pager
     * listeners; the binder and controls must exist before the adapter, which takes them all.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId;
        // Each slideshow type has its own layout; an unrecognised type throws rather than
        // inflating nothing.
        switch (slideshowType) {
            case PHOTOS:
                layoutId = R.layout.fragment_slideshow_photos;
                break;
            case ALBUM:
                layoutId = R.layout.fragment_slideshow_album;
                break;
            case COLLECTIONS:
                layoutId = R.layout.fragment_slideshow_collections;
                break;
            default:
                throw new RuntimeException();
        }

        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        view = (CoordinatorLayout) inflater.inflate(layoutId, container, false);
        slideshowGradientTop = view.findViewById(R.id.slideshow_gradient_top);
        slideshowGradientBottom = view.findViewById(R.id.slideshow_gradient_bottom);
        noConnection = view.findViewById(R.id.no_connection);

        ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
        // The binder is given the initial item id and a snackbar delegate on this layout, and
        // later supplies the item list through setItems.
        binder = serviceProvider.createSlideshowBinder(this, slideshowType, initialItemId, new SnackbarDelegate(view));
        editMediaHelper = serviceProvider.createEditMediaHelper(getActivity());
        urlService = serviceProvider.getUrlService();

        // Controls
        switch (slideshowType) {
            case PHOTOS:
                controls = new PhotosSlideshowControls(view, binder);
                break;
            case ALBUM:
                controls = new AlbumSlideshowControls(view, binder);
                break;
            case COLLECTIONS:
                controls = new CollectionSlideshowControls(view, binder);
                break;
            default:
                throw new RuntimeException();
        }

        // Replaces the cast connection delegate each time the view is built; the callbacks use
        // pinchController and videoControls, which are assigned further down in this method.
        ChromecastManager.getSharedInstance().setConnectionDelegate(new ChromecastManager.ConnectionDelegate() {
            @Override
            public void onConnectedToTV() {
                // The position is read immediately, but casting it is posted 100 ms later on the
                // main looper; a negative position means there is no current item and nothing is
                // cast.
                int currentPosition = binder.getCurrentPosition();
                if (currentPosition >= 0) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable doAfterConnected = () -> setCurrentMediaInformation(currentPosition);
                    mainHandler.postDelayed(doAfterConnected, 100);
                }
                // Pinch bounds are recomputed because getSmallBoundsOnScreen returns a different
                // rectangle while connected to a TV.
                pinchController.updatePinchBounds();
                setupAutoplayDelegate();
                controls.setControlsHiddenByUser(false);
                controls.updateNavigateBackIcon(true);
                controls.updateAutoplayVisibility(true);
                binder.onCastConnectToTV();

                // The cast tooltip is posted 250 ms after the connect handling, later than the 100
                // ms media cast above.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable doAfterConnected = () -> controls.maybeShowChromecastTooltip();
                mainHandler.postDelayed(doAfterConnected, 250);

            }

            @Override
            public void onDisconnectedToTV() {
                pinchController.updatePinchBounds();
                // Autoplay is switched off on disconnect so it is not still set when a later
                // session connects.
                ChromecastManager.getSharedInstance().setAutoPlayOn(false);

                binder.onCastDisconnectionByIcon();
                controls.updateNavigateBackIcon(false);
                controls.updateAutoplayVisibility(false);
                videoControls.updateVisibilityOnDisconnectCast();
            }
        });

        // The video controls wrap the shared slideshow controls plus the play button, current-time
        // and length labels and the seek bar from this layout.
        videoControls = new SlideshowVideoControls(controls,
                view.findViewById(R.id.video_control_play),
                view.findViewById(R.id.video_control_current_time),
                view.findViewById(R.id.video_control_length),
                view.findViewById(R.id.video_control_seekbar));
        livePhotoControls = new SlideshowLivePhotoControls(view.findViewById(R.id.play_motion_button));
        burstPhotoControls = new SlideshowBurstPhotoControls(view.findViewById(R.id.burst_photo_items));

        // Pinch
        pinchDelegate = new PinchDelegateImpl();
        // The controller is given the delegate, the display metrics, the activity-level touch
        // interceptor view and this layout's parent view.
        pinchController = new PinchController(pinchDelegate,
                getResources().getDisplayMetrics(),
                requireActivity().findViewById(R.id.touch_interceptor),
                (View) view.getParent());
        // One adapter shares every control object, the pinch controller and the binder, so page
        // views drive the same controls the fragment enables and disables.
        adapter = new SlideshowAdapter(requireContext(), inflater, controls, videoControls, livePhotoControls, burstPhotoControls, pinchController, binder);

        // Gesture detector for pager transitions
        GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts as swipe up only when vertical velocity is below -1000 (upwards)
                // and larger than the horizontal one; for example vx 300, vy -1500 opens info,
                // while vx 1200, vy -1100 is ignored.
                if (velocityY < -1000 && Math.abs(velocityX) < Math.abs(velocityY)) {
                    // Swipe up
                    if (adapter.getActivePinchable() instanceof TouchImageView) {
                        TouchImageView pinchable = (TouchImageView) adapter.getActivePinchable();
                        // A zoomed image swallows the swipe up so panning inside the zoom does not
                        // open the info panel.
                        if (pinchable.isZoomed()) {
                            return true;
                        }
                    }
                    binder.onSwipeUpOpenInfo();
                }

                // Flings are reported as handled in every branch.
                return true;
            }
        });

        // View Pager
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        viewPager.addGestureDetector(detector);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Page index when the user began dragging; -1 means no drag is in progress.
            int userStartedDraggingPosition = -1;

            @Override
            public void onPageSelected(int position) {
                // The binder is told first, then the grid behind is scrolled to the item and the
                // TV is updated for the new page.
                binder.onCurrentPositionChanged(position);
                autoScrollCurrentItemToVisible();
                setCurrentMediaInformation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // SETTLING is ignored; only IDLE and DRAGGING change state here.
                if (state != ViewPager.SCROLL_STATE_SETTLING) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // Deferred items are swapped in only once scrolling has stopped; in that
                        // case no user-scroll event is reported for this settle.
                        if (pendingItems != null) {
                            adapter.updateFiles(pendingItems);
                            pendingItems = null;
                        } else {
                            // Reports a page change made by dragging; a drag from 4 that settles
                            // on 5 is reported, one that springs back to 4 is not.
                            if (userStartedDraggingPosition >= 0 && viewPager.getCurrentItem() != userStartedDraggingPosition) {
                                binder.onUserDidScrollToNewPosition();
                            }
                        }

                        // Reported on every idle, even without a change, because a deferred list
                        // swap can shift which item sits at the current index.
                        binder.onCurrentPositionChanged(viewPager.getCurrentItem());
                        userStartedDraggingPosition = -1;
                        // While casting, every settle tells the binder about the swipe together
                        // with the current autoplay setting.
                        if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
                            binder.onCastSwipeToNext(ChromecastManager.getSharedInstance().getAutoPlayOn());
                        }
                    }

                    // Dragging disables video and live-photo playback and idle enables it again.
                    onViewManipulation(state == ViewPager.SCROLL_STATE_DRAGGING);

                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        // Recorded after the idle branch so that a new drag starts with a fresh
                        // start position.
                        userStartedDraggingPosition = viewPager.getCurrentItem();
                    }
                }
            }
        });

        // A recreated fragment restores the adapter's state; a fresh one instead flags the enter
        // animation for onResume.
        if (savedInstanceState != null && adapter != null) {
            adapter.onRestoreInstanceState(savedInstanceState.getBundle(KEY_ADAPTER_STATE));
        } else {
            pendingOpenTransition = true;
        }

        return view;
    }

    /**
     * Casts the item at the given position only while connected and when the position is below the
     * item count; items without a remote id cannot be cast and the binder is told instead.
     */
    private void setCurrentMediaInformation(int currentPosition) {
        if (ChromecastManager.getSharedInstance().isConnectedToTV() && currentPosition < adapter.getCount()) {
            List<FileObject> mediaItems = adapter.getItems();
            FileObject fileObject = mediaItems.get(currentPosition);
            if (fileObject != null) {
                if (fileObject.hasRemoteId()) {
                    ChromecastManager.getSharedInstance().castFile(fileObject, urlService);
                } else {
                    binder.onCastUnsyncedFile();
                }
            }
        }
    }

    /**
     * Installs next/previous handlers that smooth-scroll the pager and tell the binder the new
     * position; nothing is installed when no TV is connected. Called from onResume and on connect.
     */
    public void setupAutoplayDelegate() {
        if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
            ChromecastManager.getSharedInstance().setAutoPlayDelegate(new ChromecastManager.ChromecastAutoPlayDelegate() {
                @Override
                public void playNextItem() {
                    // At the last page the call does nothing; with 9 items and current index 8, 9
                    // is not below 9 so the pager stays.
                    int nextItemIndex = viewPager.getCurrentItem() + 1;
                    if (nextItemIndex < viewPager.getAdapter().getCount()) {
                        viewPager.setCurrentItem(nextItemIndex, true);
                        binder.onCurrentPositionChanged(nextItemIndex);
                    }
                }

                @Override
                public void playPreviousItem() {
                    int previousItemIndex = viewPager.getCurrentItem() - 1;
                    // At the first page the index would be -1 and the pager stays on 0.
                    if (previousItemIndex > -1) {
                        viewPager.setCurrentItem(previousItemIndex, true);
                        binder.onCurrentPositionChanged(previousItemIndex);
                    }
                }
            });
        }
    }

    @Override
    public void internetConnectionReactivated() {
        // Reloads the current video so playback resumes after the connection returns.
        videoControls.getCurrentVideoHandler().reload();
    }

    /**
     * Shows a progress dialog tied to a cancellation token while the helper prepares the media,
     * then starts the photo or video editor; its result returns in onActivityResult.
     */
    @Override
    public void goToEdit(FileObject fileObject) {
        CancellationToken cancellationToken = new CancellationToken();
        String title = CaptureStrings.getString("Generic_Loading");
        binder.getDialogDisplayer().showDelayedProgressDialog(null, title, cancellationToken, 0);
        editMediaHelper.editImage(fileObject.id, cancellationToken)
                .setCallback(((value, error) -> {
                    // Dismissed before any check, so the dialog closes on error, on cancel and on
                    // success.
                    binder.getDialogDisplayer().dismiss();

                    if (error != null) {
                        Logger.exception(error, "Error during save to device: " + fileObject.id);
                        return;
                    }

                    // Checked after the error branch: a cancelled request without an error simply
                    // returns without opening an editor.
                    if (cancellationToken.isCancellationRequested()) {
                        return;
                    }

                    Intent intent = value;
                    Uri uri = intent.getData();
                    // Creation time in seconds from the prepared intent; 0 when the extra is
                    // absent. It is passed along to the editor.
                    double ctime = intent.getDoubleExtra("CREATION_DATE_IN_SECONDS", 0);
                    if (intent.getBooleanExtra("IS_VIDEO", false)) {
                        editMediaHelper.startVideoEditor(this, uri, ctime);
                    } else {
                        editMediaHelper.startPhotoEditor(this, uri, ctime);
                    }
                }));
    }

    /**
     * Handles editor results: a cancel, an error or an unchanged file reports onEditCancelled with
     * a reason, and a saved edit reports onEditComplete with the new asset id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            // Launched from gallery but returned nothing? Unlikely but it could happen
            if (intent == null) {
                Logger.warning("The external edit app returned no intent.");
                binder.onEditCancelled(false, EditMediaCancellationError.BAD_INTENT);
                return;
            }

            // Only handle results of the photo and video editors
            if (requestCode != EditMediaHelper.PHOTO_EDITOR_SDK_RESULT && requestCode != EditMediaHelper.VIDEO_EDITOR_SDK_RESULT) {
                return;
            }

            // Adding edited photo to gallery
            Uri imageUri = editMediaHelper.getEditedMediaUri(intent);
            // An edited URI equal to the source means the editor returned the media unchanged,
            // which is reported as a cancel with no error.
            if (editMediaHelper.getSourceUri().equals(imageUri)) {
                Logger.info("Tried to save an unedited media");
                binder.onEditCancelled(false, EditMediaCancellationError.NONE);
                return;
            }

            Logger.info("Media edit done: " + imageUri);

            // The edited file is added asynchronously with the creation time the helper kept for
            // the asset being edited.
            editMediaHelper.addEditedPhoto(imageUri, editMediaHelper.getEditAssetCtime()).setCallback((value, error) -> {
                // Tell the view if there was an error while adding the asset
                if (error != null) {
                    Logger.exception(error, "error adding assets from intent");
                    binder.onEditCancelled(false, EditMediaCancellationError.ADD_PHOTO);
                    return;
                }

                // Make sure the asset is even there
                Long assetId = value;
                // A missing id is treated like an add failure.
                if (assetId == null) {
                    Logger.error("Empty edited ID!");
                    binder.onEditCancelled(false, EditMediaCancellationError.ADD_PHOTO);
                    return;
                }

                // Return edited image ID.
                binder.onEditComplete(assetId);
            });
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.info("Cancelled media edit");
            binder.onEditCancelled(false, EditMediaCancellationError.NONE);
        } else {
            Logger.error("onActivityResult got " + resultCode + " from edit activity");
            binder.onEditCancelled(false, EditMediaCancellationError.BAD_INTENT);
        }
    }

    @Override
    public void updateUnsyncedIconVisibility() {
        controls.updateVisibility();
    }

    @Override
    public void showOfflineMessage(boolean state) {
        // Showing fades the banner in over one second; hiding has no animation.
        ViewUtil.setVisible(noConnection, state);
        if (state) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(1000);
            noConnection.setAnimation(animation);
            animation.start();
        }
    }

    @Override
    public void goToAlbum(long id) {
        // Started through the activity, not the fragment, so the result for RequestCode.ALBUM is
        // delivered to the activity.
        Activity activity = requireActivity();
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra("ARG_ALBUM_ID", id);
        intent.putExtra("ARG_CREATE_MODE", false);
        activity.startActivityForResult(intent, RequestCode.ALBUM);
    }

    //region Lifecycle

    @Override
    public void onResume() {
        super.onResume();

        // Updates flow from the binder only between onResume and onPause.
        binder.startListeningForUpdates();

        // Restores the position captured in the last onPause, or 0 on the first resume.
        videoControls.getCurrentVideoHandler().seekToProgressInSeconds(progressInSeconds);
        videoControls.setControlsEnabled(true);
        livePhotoControls.setControlsEnabled(true);
        burstPhotoControls.setControlsEnabled(true);

        // A fresh open plays the pinch enter animation once; otherwise the enter-end handling runs
        // directly to re-enable controls and reapply the hidden state.
        if (pendingOpenTransition) {
            pendingOpenTransition = false;
            pinchController.animateEnter();
        } else {
            pinchDelegate.onEnterTransitionEnded();
        }

        // Pushed here and popped in onPause unless the activity is only changing configuration.
        if (getActivity() instanceof OnBackPressedListenable) {
            ((OnBackPressedListenable) getActivity()).pushOnBackPressedListenable(this);
        }

        // Set Listeners
        setupAutoplayDelegate();
        // Cast session callbacks arrive only while resumed; the listener is removed again in
        // onPause.
        ChromecastManager.getSharedInstance().addSessionManagerListener(this);

        // Set UI status
        boolean isConnectedToTv = ChromecastManager.getSharedInstance().isConnectedToTV();
        // The back icon and autoplay button reflect the cast state when the slideshow becomes
        // visible.
        controls.updateNavigateBackIcon(isConnectedToTv);
        controls.updateAutoplayVisibility(isConnectedToTv);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onPause() {
        super.onPause();

        // Captured before pausing so the position can be restored in onResume.
        progressInSeconds = videoControls.getVideoProgressInSeconds();
        videoControls.pauseVideo();

        // Pairs with startListeningForUpdates in onResume.
        binder.stopListeningForUpdates();

        // Remove listeners
        ChromecastManager.getSharedInstance().removeSessionManagerListener(this);

        // We don't want to unlock orientation and pop the back listener if activity is recreating
        if (requireActivity().isChangingConfigurations()) {
            return;
        }

        // Portrait is requested and the back listener popped only when the activity is an
        // OnBackPressedListenable, matching the push in onResume.
        if (requireActivity() instanceof OnBackPressedListenable) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((OnBackPressedListenable) requireActivity()).popOnBackPressedListenable();
        }
        // Ends any running pinch animation so the slideshow is not left mid-transition while
        // paused.
        pinchController.forceFinish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (adapter != null) {
            // Releases the adapter's page resources when the view goes; the fragment itself may
            // still be kept.
            adapter.release();
        }
    }

    @Override
    public void onDestroy() {
        // The observer may already have been unregistered by navigateUp.
        requireActivity().getContentResolver().unregisterContentObserver(autoRotateLockObserver);
        super.onDestroy();
    }
    //endregion

    public void openCommentFragment() {
        // Opening is skipped if the comments are already shown; only album slideshows can report
        // them visible.
        if(areCommentsVisible()) { return; }

        // Media controls stay disabled while the comments cover the slideshow and are re-enabled
        // by the listener below.
        videoControls.setControlsEnabled(false);
        livePhotoControls.setControlsEnabled(false);
        burstPhotoControls.setControlsEnabled(false);
        CommentListFragment fragment = CommentListFragment.newInstance(editCommentId);

        FragmentManager fragmentManager = getParentFragmentManager();
        // commit returns the back-stack entry identifier, which the listener uses as the position
        // to check.
        final int backStackIndex = fragmentManager.beginTransaction()
                .replace(R.id.container_comments, fragment, TAG_COMMENTS)
                .addToBackStack(TAG_COMMENTS)
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .commit();
        // The listener stays registered while the entry at that position is still the comments
        // entry; once it is popped it re-enables the controls and removes itself. For example with
        // index 1 and count 2 it waits, and after back makes the count 1 it finishes.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getParentFragmentManager();
                // Runs on every back-stack change, including changes while the comments are still
                // open.
                controls.updateVisibility();

                // Waiting to remove comment fragment
                if (fm.getBackStackEntryCount() > backStackIndex
                        && TAG_COMMENTS.equals(fm.getBackStackEntryAt(backStackIndex).getName())) {
                    return;
                }

                videoControls.setControlsEnabled(true);
                livePhotoControls.setControlsEnabled(true);
                burstPhotoControls.setControlsEnabled(true);
                fm.removeOnBackStackChangedListener(this);
            }
        });
    }

    /**
     * Asks the grid fragment behind the slideshow to scroll so the current item is visible;
     * requireNonNull throws if that grid fragment is not found, and collections do nothing.
     */
    private void autoScrollCurrentItemToVisible() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        switch (slideshowType) {
            case PHOTOS:
                Fragment photoFragment = fragmentManager.findFragmentByTag("photosFragment");
                Objects.requireNonNull(photoFragment);
                ((PhotosFragment) photoFragment).maybeScrollToShowLastItem(adapter.getItemId(viewPager.getCurrentItem()));
                break;
            case ALBUM:
                Fragment albumFragment = fragmentManager.findFragmentByTag("TAG_FRAGMENT_ALBUM");
                Objects.requireNonNull(albumFragment);
                ((AlbumFragment) albumFragment).maybeScrollToShowLastItem(adapter.getItemId(viewPager.getCurrentItem()));
            case COLLECTIONS:
            default:
                break;
        }
    }

    /**
     * Acts only while resumed: disables the window fade, pops the slideshow, unregisters the
     * observer and then gives the grid fragment the current item id for its cast status and
     * tooltip.
     */
    private void navigateUp() {
        if (isResumed()) {
            requireActivity().getWindow().setTransitionBackgroundFadeDuration(0);
            requireActivity().overridePendingTransition(R.anim.no_fade, R.anim.no_fade);
            requireActivity().getSupportFragmentManager().popBackStack();
            requireActivity().getContentResolver().unregisterContentObserver(autoRotateLockObserver);
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            switch (slideshowType) {
                case PHOTOS:
                    PhotosFragment photosFragment = (PhotosFragment) fragmentManager.findFragmentByTag("photosFragment");
                    Objects.requireNonNull(photosFragment);
                    photosFragment.maybeUpdateCastingStatus(adapter.getItemId(viewPager.getCurrentItem()));
                    photosFragment.maybeShowChromecastTooltip();
                break;
                case ALBUM:
                    AlbumFragment albumFragment = (AlbumFragment) fragmentManager.findFragmentByTag("TAG_FRAGMENT_ALBUM");
                    Objects.requireNonNull(albumFragment);
                    albumFragment.maybeSetCastAlbumId();
                    albumFragment.maybeUpdateCastingStatus(adapter.getItemId(viewPager.getCurrentItem()));
                    albumFragment.maybeShowChromecastTooltip();
                break;
                case COLLECTIONS:
                    break;
                default:
                    // An unknown type throws after the slideshow has already been popped.
                    throw new RuntimeException("Unknown slideshow type");
            }
        }
    }

    /**
     * True while the user moves a page or pinches: the offline banner is hidden and video and
     * live-photo playback disabled; false enables playback again.
     */
    public void onViewManipulation(boolean state) {
        if (state) {
            showOfflineMessage(false);
            videoControls.disablePlayback();
            livePhotoControls.disablePlayback();
        } else {
            videoControls.enablePlayback();
            livePhotoControls.enablePlayback();
        }
    }

    /**
     * All four control sets are toggled together, then the field is copied from the main controls
     * so onSaveInstanceState stores the resulting state.
     */
    private void toggleControlsHiddenByUser() {
        livePhotoControls.toggleHiddenByUser();
        burstPhotoControls.toggleHiddenByUser();
        videoControls.toggleHiddenByUser();
        controls.toggleHiddenByUser();
        areControlsHiddenByUser = controls.areControlsHiddenByUser();
    }

    //region OnBackPressedListener Interface

    @Override
    public boolean onInterceptBackPressed() {
        // The back press is always consumed; navigateUp runs here only when animateExit returns
        // true, and onExitTransitionEnded also calls navigateUp.
        if (pinchController.animateExit()) {
            navigateUp();
        }
        return true;
    }

    //endregion

    // Unlocks the orientation again once auto-rotate gets enabled
    private final ContentObserver autoRotateLockObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only unlocks orientation; turning auto-rotate off does not change anything here.
            if (SettingsUtil.isAutoRotateEnabled(getActivity())) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
    };


    //region SlideshowView Interface

    @Override
    public boolean areCommentsVisible() {
        // Only album slideshows have comments; a missing activity or comments fragment, or one
        // that is not visible, counts as not visible.
        if (slideshowType != SlideshowType.ALBUM || getActivity() == null) {
            return false;
        }

        @SuppressWarnings("deprecation")
        Fragment commentFragment = getFragmentManager().findFragmentByTag(TAG_COMMENTS);
        if (commentFragment == null) {
            return false;
        }

        return commentFragment.isVisible();
    }

    @Override
    public void setItems(List<FileObject> items, int initialIndex, long firstItemId, boolean shouldSkipTransition) {
        // Applies a new list, keeping the pager stable when the transition is skipped.
        List<FileObject> oldItems = adapter.getItems();
        int newILIndex = initialIndex;
        boolean shouldDeferAdapterUpdate = false;

        // With a skipped transition the visible item should stay in place; if indexOfItemId does
        // not find it in the new list, the swap is deferred until the pager is idle and the target
        // index is looked up from firstItemId in the old list.
        if (oldItems != null && shouldSkipTransition) {
            int currentIndex = viewPager.getCurrentItem();
            // Reads the old list at the pager's current index, so the current index must lie
            // within the old list.
            long movedItemId = oldItems.get(currentIndex).getId();


            // If we need to skip the transition, then we should make sure the currently visible item
            // ends up at the same position in our new list. If that item no longer exists in the
            // new list, then we use the newILIndex and adapter value
            if (SlideshowBinder.indexOfItemId(items, currentIndex, movedItemId) == -1) {
                int trueIndex = SlideshowBinder.indexOfItemId(oldItems, newILIndex, firstItemId);
                if (trueIndex != -1) {
                    newILIndex = trueIndex;
                }
                shouldDeferAdapterUpdate = true;
            }
        }

        // A deferred list waits in pendingItems for the idle scroll state; otherwise any earlier
        // pending list is dropped and the new one applied now.
        if (shouldDeferAdapterUpdate) {
            pendingItems = items;
        } else {
            pendingItems = null;
            adapter.updateFiles(items);
        }
        // shouldSkipTransition is passed through as the pager's smoothScroll flag.
        viewPager.setCurrentItem(newILIndex, shouldSkipTransition);
    }

    @Override
    public void navigateBack() {
        // Same exit path as a back press.
        if (pinchController.animateExit()) {
            navigateUp();
        }
    }

    @Override
    public void goToShare(long assetId, boolean fromInfo) {
        // Requests while not resumed are dropped so no fragment transaction runs after the
        // fragment has stopped.
        if (!isResumed()) {
            return;
        }

        videoControls.pauseVideo();

        Fragment fragment = new ShareMediaFragment();
        Bundle args = new Bundle();
        // ShareMediaFragment receives a one-element id array under the fileIdsToShare key.
        args.putLongArray("fileIdsToShare", new long[]{assetId});
        fragment.setArguments(args);
        getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.container_overlay, fragment)
                .addToBackStack("ShareMediaFragment")
                .commit();
    }

    @Override
    public void shareAsLink(long assetId) {
        ViewUtil.shareFilesByIds(new long[]{assetId}, this, false, null);
    }

    @Override
    public void openShareDialog(AsyncResult<ShareDialogBinder> result) {
        // Dropped when not resumed; an already added dialog is left as it is.
        if (!isResumed()) {
            return;
        }

        videoControls.pauseVideo();

        FragmentManager fragmentManager = getParentFragmentManager();
        ShareDialogFragment existingFragment = (ShareDialogFragment) fragmentManager.findFragmentByTag("SHARE_DIALOG_FRAGMENT");

        if (existingFragment != null && existingFragment.isAdded()) {
            return;
        }

        // forSharing receives any existing fragment with the tag that is not currently added.
        ShareDialogFragment fragment = ShareDialogFragment.forSharing(existingFragment, result, getAddToAlbumFromMode());
        fragmentManager.beginTransaction()
                .add(R.id.container_overlay, fragment, "SHARE_DIALOG_FRAGMENT")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void goToInfo(long assetId) {
        // Dropped when not resumed so no transaction is committed while the fragment is not in the
        // foreground.
        if (!isResumed()) {
            return;
        }

        videoControls.pauseVideo();

        Fragment fragment = new PhotoInfoFragment();
        Bundle args = new Bundle();
        // The info panel receives the item id and slideshow type and is added with slow
        // fade-and-slide animations on the back stack.
        args.putLong("currentId", assetId);
        args.putSerializable(ARG_SLIDESHOW_TYPE, slideshowType);
        fragment.setArguments(args);
        getParentFragmentManager().beginTransaction().setCustomAnimations(R.anim.fadein_up_slow, R.anim.fadeout_down_slow,
                R.anim.fadein_up_slow, R.anim.fadeout_down_slow)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.container_overlay, fragment)
                .addToBackStack("PhotoInfoFragment").commit();
    }

    /**
     * Collections and any other type fall back to the timeline mode.
     */
    private ShareDialogBinder.AddToAlbumFromMode getAddToAlbumFromMode() {
        switch (slideshowType) {
            case PHOTOS:
                return ShareDialogBinder.AddToAlbumFromMode.ADD_FROM_TIMELINE;
            case ALBUM:
                return ShareDialogBinder.AddToAlbumFromMode.ADD_FROM_ALBUM;
            default:
                return ShareDialogBinder.AddToAlbumFromMode.ADD_FROM_TIMELINE;
        }
    }

    @Override
    public void showAlbumListDialog(List<Long> localAssetIds, AsyncResult result) {
        // The album list dialog uses the same add-to-album mode as the share dialog.
        ShareDialogFragment.showAlbumListDialog(this, result, getAddToAlbumFromMode(), false);
    }

    @Override
    public SlideshowView.BaseControls getControls() {
        return controls;
    }

    @Override
    public void showCommentsOverlay() {
        openCommentFragment();
    }

    //endregion

    //region SessionManagerListener Interface

    @Override
    public void onSessionStarting(CastSession castSession) {
        // Marks a session as starting so pinching is blocked until it settles.
        inConnectingToTV = true;
    }

    @Override
    public void onSessionStarted(CastSession castSession, String s) {
        // The manager is told first, then the connecting flag is cleared.
        ChromecastManager.getSharedInstance().onSessionStarted();
        inConnectingToTV = false;
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int i) {
        inConnectingToTV = false;

        // Only positive error codes are logged; 0 is treated as no error.
        if (i > 0) {
            Logger.error("Chromecast Start Failed with error code " + i);
        }
    }

    @Override
    public void onSessionEnding(CastSession castSession) {
        inConnectingToTV = false;
    }

    @Override
    public void onSessionEnded(CastSession castSession, int i) {
        // Unlike the other end callbacks, the connecting flag is left unchanged here.
        ChromecastManager.getSharedInstance().onSessionEnded();

        if (i > 0) {
            Logger.error("Chromecast Session Ended with error code " + i);
        }
    }

    @Override
    public void onSessionResuming(CastSession castSession, String s) {
        // No-op
    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean b) {
        // Resume handling is passed on to the manager.
        ChromecastManager.getSharedInstance().onSessionResumed();
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int i) {
        // Only positive error codes are logged after the manager is told.
        ChromecastManager.getSharedInstance().onSessionResumeFailed();

        if (i > 0) {
            Logger.error("Chromecast Session Resume Failed with error code " + i);
        }
    }

    @Override
    public void onSessionSuspended(CastSession castSession, int i) {
        // Suspension is passed on to the manager.
        ChromecastManager.getSharedInstance().onSessionSuspended();
    }

    //endregion

    //region Deeplinks

    @Override
    public void onDeleteLocalSelected(long currentAssetId) {
    }

    @Override
    public void onSaveToDeviceSelected(long currentAssetId) {
    }

    /**
     * Pops the activity's back stack; any exception from the pop is logged rather than thrown.
     */
    private void close() {
        if (getActivity() == null) {
            return;
        }

        try {
            getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            Logger.exception(e, "Failed to close the highlight fragment!");
        }
    }

    @Override
    public void backToTab() {
        // Returning to the tab is the same as closing the slideshow.
        close();
    }

    @Override
    public void performNavigation(Consumer action) {
        // The slideshow is closed first, then the action receives a navigator built from this
        // layout.
        close();
        action.call(AndroidNavigator.from(view));
    }

    //endregion

    //region Unsupported SlideshowView Interface

    @Override
    public void showTutorial(double time, boolean scrollEnabled, boolean isFinal, boolean hasBottom, boolean hasTop) {
        // NO-OP
    }

    //endregion

    private PinchDelegateImpl pinchDelegate;

    /**
     * Callbacks the PinchController uses to find the active page, read bounds and react to
     * transition and pinch events.
     */
    private class PinchDelegateImpl implements PinchController.PinchDelegate {
        /**
         * Cached after the first successful lookup of the grid fragment.
         */
        private PinchBoundsSource pinchBoundsSource;

        @Override
        public Pinchable getPinchable() {
            // The page currently shown by the adapter is the one pinched.
            return adapter.getActivePinchable();
        }

        @Override
        public void hide() {
            // Hides or shows the whole layout by alpha, so it stays laid out while invisible.
            view.setAlpha(0F);
        }

        @Override
        public void show() {
            view.setAlpha(1F);
        }

        @Override
        public void onExitTransitionStarted() {
            // During the exit swiping, playback and controls are all disabled.
            viewPager.setSwipeLocked(true);
            videoControls.disablePlayback();
            livePhotoControls.disablePlayback();
            controls.setControlsEnabled(false);
        }

        @SuppressLint("SourceLockedOrientationActivity")
        @Override
        public void onExitTransitionEnded() {
            // Navigation and the portrait request happen only while resumed; the swipe lock is
            // released in any case.
            if (isResumed()) {
                navigateUp();
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            viewPager.setSwipeLocked(false);
        }

        @Override
        public void onEnterTransitionStarted() {
            // Records that a real enter animation ran, so the end callback rebinds the adapter.
            hasEnterTransitionStarted = true;
            viewPager.setSwipeLocked(true);
            videoControls.disablePlayback();
            livePhotoControls.disablePlayback();
            controls.setControlsEnabled(false);
        }

        @Override
        public void onEnterTransitionEnded() {
            // Reverses what onEnterTransitionStarted disabled.
            videoControls.enablePlayback();
            livePhotoControls.enablePlayback();
            controls.setControlsEnabled(true);
            // Toggles the main controls until they match the saved hidden state; the video,
            // live-photo and burst controls are not toggled here.
            while (areControlsHiddenByUser != controls.areControlsHiddenByUser()) {
                controls.toggleHiddenByUser();
            }

            // Comments are opened 100 ms later, and the condition is checked again then because
            // the fragment may have paused in between.
            if (withComments && isResumed()) {
                // Open the comments after a short delay
                new Handler().postDelayed(() -> {
                    if (withComments && isResumed()) {
                        openCommentFragment();
                    }
                }, 100);
            }

            viewPager.setSwipeLocked(false);
            // Set only by onEnterTransitionStarted, so the direct call from onResume does not
            // rebind.
            if (hasEnterTransitionStarted) {
                adapter.rebind();
            }

            if(isResumed()) {
                // Orientation follows the user setting once the enter has finished.
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
            // Cleared so the next call counts as animated only if a new enter starts.
            hasEnterTransitionStarted = false;
        }

        @Override
        public Rect getSmallBoundsOnScreen() {
            // Default small bounds are a zero-height line along the pager's bottom edge; for a
            // pager at 0,0,1080,1920 that is (0,1920,1080,1920), so the exit collapses to the
            // bottom.
            Rect rect = new Rect(viewPager.getLeft(), viewPager.getBottom(), viewPager.getRight(), viewPager.getBottom());

            // While casting the bottom line is used without a grid lookup.
            if (!ChromecastManager.getSharedInstance().isConnectedToTV()) {
                long itemId = adapter.getItemId(viewPager.getCurrentItem());
                // Only positive item ids are looked up in the grid fragment.
                if (itemId > 0) {

                    PinchBoundsSource pinchBoundsSource = getPinchBoundsSource();
                    if (pinchBoundsSource != null) {
                        pinchBoundsSource.getBoundsOnScreen(rect, itemId);
                    }
                }
            }

            return rect;
        }

        /**
         * Finds the grid fragment behind the slideshow by a tag chosen from the slideshow type;
         * null when the activity is gone or finishing. A null result is not cached, so the lookup
         * repeats on the next call.
         */
        private PinchBoundsSource getPinchBoundsSource() {
            if (pinchBoundsSource != null) {
                return pinchBoundsSource;
            }

            FragmentActivity activity = getActivity();

            if (activity == null || activity.isFinishing()) {
                return null;
            }

            String tag;
            switch (slideshowType) {
                case PHOTOS:
                    tag = "photosFragment";
                    break;
                case ALBUM:
                    tag = "TAG_FRAGMENT_ALBUM";
                    break;
                case COLLECTIONS:
                    tag = "CollectionGridViewFragment";
                    break;
                default:
                    throw new RuntimeException();
            }

            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment found under that tag must implement PinchBoundsSource.
            pinchBoundsSource = (PinchBoundsSource) fragment;
            return pinchBoundsSource;
        }

        @Override
        public Rect getLargeBoundsOnScreen() {
            // Large bounds are the pager's full frame.
            return new Rect(viewPager.getLeft(), viewPager.getTop(), viewPager.getRight(), viewPager.getBottom());
        }

        @Override
        public boolean isPinchAllowed() {
            // Pinching is blocked while the comments cover the pager or while a cast session is
            // starting.
            return !areCommentsVisible() && !inConnectingToTV;
        }

        @Override
        public void onPinchBegin() {
            // Everything that reacts to touch is locked while a pinch is in progress.
            binder.onPinchBegan();
            onViewManipulation(true);
            viewPager.setSwipeLocked(true);
            controls.setControlsEnabled(false);
            livePhotoControls.setControlsEnabled(false);
            burstPhotoControls.setControlsEnabled(false);
        }

        @Override
        public void onPinchEnd(boolean isConsumed) {
            // When the pinch is consumed, swiping stays locked and playback and controls stay
            // disabled; otherwise all are restored.
            onViewManipulation(isConsumed);
            viewPager.setSwipeLocked(isConsumed);
            controls.setControlsEnabled(!isConsumed);
            livePhotoControls.setControlsEnabled(!isConsumed);
            burstPhotoControls.setControlsEnabled(!isConsumed);
        }

        @Override
        public void onPinchableClicked() {
            // A tap closes the comments through a back press when they are open and otherwise
            // toggles the controls.
            if (areCommentsVisible()) {
                requireActivity().onBackPressed();
            } else {
                toggleControlsHiddenByUser();
            }
        }

        @Override
        public void setAlpha(float alpha) {
            // Alpha 0..1 is scaled to 0..255; for example 0.5 gives 127 because the cast truncates
            // 127.5. The gradients fade by the same amount.
            int color = ColorUtils.setAlphaComponent(black, (int) (alpha * 0xFF));
            view.setBackgroundColor(color);

            slideshowGradientTop.setAlpha(alpha);
            slideshowGradientBottom.setAlpha(alpha);
        }
    }

}
