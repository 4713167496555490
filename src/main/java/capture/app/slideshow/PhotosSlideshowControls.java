/*
 * Binds the slideshow's overlay buttons to a SlideshowBinder and decides which ones show for the
 * current file, plus a Chromecast button, an autoplay switch with left and right direction arrows,
 * and a chain of one-time cast tooltips. The constructor wires each click to a binder callback
 * and, when casting is usable, reveals the cast button either at once or after a delay.
 * updateForCurrentFile stores the file and reruns updateVisibility, which combines the inherited
 * controlsVisible and controlsHiddenByUser flags with the file's remote-id state. Tooltip progress
 * is kept in AppSettingsService booleans, so completed tooltips are not shown again in later
 * sessions.
 */
package capture.app.slideshow;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.mediarouter.app.MediaRouteButton;

import capture.app.App;
import capture.app.R;
import capture.app.chromecast.ChromecastManager;
import capture.app.util.ViewUtil;
import capture.app.widget.ChromecastTooltipView;
import capture.lib.CaptureStrings;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.views.slideshow.SlideshowBinder;
import capture.lib.views.slideshow.SlideshowControls;
import capture.lib.views.slideshow.SlideshowView;

import com.google.android.gms.cast.framework.CastButtonFactory;

class PhotosSlideshowControls extends SlideshowControls implements SlideshowView.MainCollectionControls {

    private final SlideshowBinder binder;
    private final View up;
    private final View overflow;
    private final View unsynced;
    private final View share;
    private final View externalEdit;
    private final View favorite;
    private final View delete;
    private final View gradientTop;
    private final View gradientBottom;
    private final MediaRouteButton chromecastButton;
    private final SwitchCompat chromecastAutoplaySwitch;
    private final View chromecastAutoplayLeft;
    private final View chromecastAutoplayRight;
    private final AppSettingsService appSettingsService;
    /**
     * Current file; null until updateForCurrentFile is called, and while it is null only the up
     * button and the gradients can show.
     */
    private FileObject fileObject;

    /**
     * Stays null unless Play services are available and cast setup is done; the close calls and
     * both maybeShow methods do nothing when it is null.
     */
    private ChromecastTooltipView tooltipView;
    private int screenWidth;
    /**
     * Kept apart from the view's own visibility because updateVisibility hides the button whenever
     * the controls are hidden; this flag records whether casting allows the button at all.
     */
    private boolean chromecastButtonVisible;

    PhotosSlideshowControls(View root, SlideshowBinder binder) {
        this.binder = binder;
        appSettingsService = App.getServiceProvider(root.getContext()).getAppSettingsService();
        up = root.findViewById(R.id.slideshow_button_up);
        overflow = root.findViewById(R.id.slideshow_button_overflow);
        unsynced = root.findViewById(R.id.slideshow_unsynced_icon);
        share = root.findViewById(R.id.slideshow_button_share);
        externalEdit = root.findViewById(R.id.slideshow_button_edit);
        favorite = root.findViewById(R.id.slideshow_button_favorite);
        delete = root.findViewById(R.id.slideshow_button_delete);
        gradientTop = root.findViewById(R.id.slideshow_gradient_top);
        gradientBottom = root.findViewById(R.id.slideshow_gradient_bottom);
        chromecastButton = root.findViewById(R.id.slideshow_button_chromecast);
        chromecastAutoplaySwitch = root.findViewById(R.id.cast_autoplay_switch);
        chromecastAutoplayLeft = root.findViewById(R.id.cast_autoplay_left_icon);
        chromecastAutoplayRight = root.findViewById(R.id.cast_autoplay_right_icon);

        boolean chromecastAvailable = ChromecastManager.isGooglePlayServiceAvailable(root.getContext());
        boolean chromecastSetupDone = ChromecastManager.getSharedInstance().isSetupDone();
        // The button starts hidden and stays hidden unless both Play services are available and
        // cast setup is done.
        chromecastButton.setVisibility(View.GONE);
        chromecastButtonVisible = false;
        if (chromecastAvailable && chromecastSetupDone) {
            chromecastButton.setOnClickListener((View v) -> {
                // Passes true when no TV is connected and false while one is.
                binder.onCastIconTapped(!ChromecastManager.getSharedInstance().isConnectedToTV());
            });
            CastButtonFactory.setUpMediaRouteButton(root.getContext(), chromecastButton);
            tooltipView = root.findViewById(R.id.cast_tooltip_view);
            if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
                // When already connected, the reveal waits until the root's posted task runs and
                // then a further 700 ms before marking the button visible and rerunning
                // updateVisibility.
                root.post(() -> {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        chromecastButton.setVisibility(View.VISIBLE);
                        chromecastButtonVisible = true;
                        updateVisibility();
                    }, 700);
                });
            } else {
                chromecastButton.setVisibility(View.VISIBLE);
                chromecastButtonVisible = true;
                updateVisibility();
                if (ChromecastManager.isGooglePlayServiceAvailable(root.getContext())) {
                    // The no-argument Handler uses the calling thread's Looper, so this relies on
                    // the constructor running on the main thread.
                    Handler handler = new Handler();
                    // Report the cast icon as seen shortly after it is shown, if it is enabled
                    handler.postDelayed(() -> {
                        if (chromecastButton.isEnabled()) {
                            binder.onCastIconSeen();
                        }
                    }, 100);
                }
            }
        }

        setControlsEnabled(false);
        up.setOnClickListener((View v) -> {
            if (tooltipView != null) {
                tooltipView.close();
            }
            binder.navigateBack();
        });
        overflow.setOnClickListener((View v) -> binder.onOverflowTapped());
        share.setOnClickListener((View v) -> binder.onShareTapped(false));
        externalEdit.setOnClickListener((View v) -> this.binder.onEditTapped());
        favorite.setOnClickListener((View v) -> binder.onFavoriteTapped());
        delete.setOnClickListener(v -> binder.onDeleteTapped());
        unsynced.setOnClickListener(v -> binder.onUnsyncedIconTapped());
        // Stores the new state, refreshes the arrows (which may schedule the direction tooltip),
        // notifies the binder, then closes any open tooltip; the direction tooltip is posted 600
        // ms later, so this close does not dismiss it.
        chromecastAutoplaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ChromecastManager.getSharedInstance().setAutoPlayOn(isChecked);
            updateDirectionIcon();
            binder.onCastAutoplayEnableChanged(isChecked);
            if (tooltipView != null) {
                tooltipView.close();
            }
        });
        chromecastAutoplayLeft.setOnClickListener(v -> toggleAutoplayDirection());
        chromecastAutoplayRight.setOnClickListener(v -> toggleAutoplayDirection());
        // Resources.getSystem() gives the whole display's width in pixels, not this window's; it
        // is the width passed to every tooltip open.
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public void updateForCurrentFile(FileObject fileObject) {
        this.fileObject = fileObject;
        updateVisibility();
    }

    @Override
    public void updateVisibility() {
        // Both flags are inherited from SlideshowControls; the file-specific buttons additionally
        // need a non-null file.
        boolean visible = controlsVisible && !controlsHiddenByUser;
        boolean visibleAndFileNotNull = visible && fileObject != null;

        // Captured before any change so the edit-button-seen report below fires only on a
        // hidden-to-visible transition.
        boolean wasExternalEditVisible = ViewUtil.isVisible(externalEdit);
        ViewUtil.setVisible(up, visible);
        ViewUtil.setVisible(overflow, visibleAndFileNotNull);
        // Unsynced and external edit never show together: a file without a remote id shows the
        // unsynced icon, one with a remote id shows edit.
        ViewUtil.setVisible(unsynced, visibleAndFileNotNull && !fileObject.hasRemoteId());
        ViewUtil.setVisible(share, visibleAndFileNotNull);
        boolean externalEditVisible = visibleAndFileNotNull && fileObject.hasRemoteId();
        ViewUtil.setVisible(externalEdit, externalEditVisible);
        ViewUtil.setVisible(favorite, visibleAndFileNotNull);
        ViewUtil.setVisible(delete, visibleAndFileNotNull);
        ViewUtil.setVisible(gradientTop, visible);
        ViewUtil.setVisible(gradientBottom, visible);
        ViewUtil.setVisible(chromecastButton, visibleAndFileNotNull && chromecastButtonVisible);

        // The autoplay row also needs an active TV connection; without one the switch and both
        // arrows are hidden.
        updateAutoplayVisibility(visibleAndFileNotNull
                && chromecastButtonVisible
                && ChromecastManager.getSharedInstance().isConnectedToTV());

        // Example: moving from an unsynced file to a synced one shows edit and reports it; moving
        // on to another synced file leaves edit visible and reports nothing.
        if (visibleAndFileNotNull && !wasExternalEditVisible && externalEditVisible) {
            binder.onEditButtonSeen();
        }
    }

    @Override
    public void updateNavigateBackIcon(boolean isTimelineCollectionFull) {
        // Exactly one of the up button's two child icons shows: the down icon when the timeline
        // collection is full, the right icon otherwise.
        ViewUtil.setVisible(up.findViewById(R.id.slideshow_button_right), !isTimelineCollectionFull);
        ViewUtil.setVisible(up.findViewById(R.id.slideshow_button_down), isTimelineCollectionFull);
    }

    @Override
    public void updateAutoplayVisibility(boolean visible) {
        if (visible) {
            boolean autoplayOn = ChromecastManager.getSharedInstance().getAutoPlayOn();
            ViewUtil.setVisible(chromecastAutoplaySwitch, true);
            // If the switch's state differs from the stored setting, setChecked runs the
            // constructor's change listener, which writes the same value back, notifies the binder
            // and closes any tooltip.
            chromecastAutoplaySwitch.setChecked(autoplayOn);
            updateDirectionIcon();
        } else {
            ViewUtil.setVisible(chromecastAutoplaySwitch, false);
            ViewUtil.setVisible(chromecastAutoplayLeft, false);
            ViewUtil.setVisible(chromecastAutoplayRight, false);
        }
    }

    @Override
    public void setShareEnabled(boolean enabled) {
        ViewUtil.setEnabled(share, enabled);
    }

    @Override
    public void setFavoriteEnabled(boolean enabled) {
        ViewUtil.setEnabled(favorite, enabled);
    }

    @Override
    public void updateFavoriteIcon(boolean isFavorite) {
        favorite.setActivated(isFavorite);
    }

    @Override
    public void externalEditEnabled(boolean enabled) {
        ViewUtil.setEnabled(externalEdit, enabled);
    }

    private void updateDirectionIcon() {
        // Only the arrow matching the stored direction shows, right for left-to-right and left
        // otherwise; both hide while the switch is off.
        if (chromecastAutoplaySwitch.isChecked()) {
            ViewUtil.setVisible(chromecastAutoplayLeft, !ChromecastManager.getSharedInstance().isAutoplayFromLeftToRight());
            ViewUtil.setVisible(chromecastAutoplayRight, ChromecastManager.getSharedInstance().isAutoplayFromLeftToRight());
            // Each call while the switch is on schedules a direction tooltip 600 ms later; once
            // its flag is stored, those later calls return without showing anything.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeShowAutoplayDirectionTooltip();
                }
            }, 600);
        } else {
            ViewUtil.setVisible(chromecastAutoplayLeft, false);
            ViewUtil.setVisible(chromecastAutoplayRight, false);
        }
    }

    /**
     * Flips the stored direction, redraws the arrows from it and closes any open tooltip; the
     * tooltip re-scheduled by updateDirectionIcon fires 600 ms later, after the close.
     */
    private void toggleAutoplayDirection() {
        ChromecastManager.getSharedInstance().toggleAutoplayDirection();
        updateDirectionIcon();
        if (tooltipView != null) {
            tooltipView.close();
        }
    }

    /**
     * Set only by maybeShowAutoplayDirectionTooltip, at the moment it opens the tooltip.
     */
    private boolean hasShownDirectionTooltip() {
        return appSettingsService.getBoolean("userHasShownCastDirectionTooltip", false);
    }

    /**
     * Set only at the end of the chain in showDownIconTooltip, so a chain left unfinished starts
     * again from the autoplay tooltip next time.
     */
    private boolean hasShownSlideshowTooltip() {
        return appSettingsService.getBoolean("userHasShownCastSlideshowTooltip", false);
    }

    @Override
    public void maybeShowChromecastTooltip() {
        // Entry to the tooltip chain: autoplay switch, then the direction arrow if autoplay is on
        // and that tooltip is still unseen, then the up button.
        if (tooltipView == null || hasShownSlideshowTooltip()) return;

        // Reported each time the guard passes, before anything is drawn.
        binder.onCastTooltipSeen();

        Rect targetRect = new Rect();
        chromecastAutoplaySwitch.getGlobalVisibleRect(targetRect);
        // Every tooltip target is taken in screen coordinates and shifted up by the status bar
        // height before being passed to open.
        targetRect.offset(0, -ViewUtil.getStatusBarHeight(tooltipView.getContext()));
        int titleMargin = -19;
        int titleBottom = 74;
        int arrowMargin = 135;
        int arrowTop = 278;
        tooltipView.open(targetRect, PhotosSlideshowControls.this.screenWidth,
                new Point(titleMargin, titleBottom),
                new Point(arrowMargin, arrowTop),
                CaptureStrings.getString("Chromecast_Autoplay"),
                CaptureStrings.getString("Chromecast_Tooltip_Autoplay_Text"));
        // The close handler is replaced mid-chain: closing this tooltip may open the direction
        // tooltip and install a new handler that leads to the up-button tooltip, so each close
        // advances the chain one step.
        tooltipView.setOnClose(new Runnable() {
            @Override
            public void run() {
                // Each tooltip raises its target with bringToFront when opened and sends it back
                // on close, so the highlighted control draws above its siblings only while its
                // tooltip is up.
                ViewUtil.sendViewToBack(chromecastAutoplaySwitch);
                if (ChromecastManager.getSharedInstance().getAutoPlayOn() && !hasShownDirectionTooltip()) {
                    maybeShowAutoplayDirectionTooltip();
                    tooltipView.setOnClose(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtil.sendViewToBack(chromecastAutoplayRight);
                            showDownIconTooltip();
                        }
                    });
                } else {
                    showDownIconTooltip();
                }
            }
        });
        chromecastAutoplaySwitch.bringToFront();
    }

    private void maybeShowAutoplayDirectionTooltip() {
        if (tooltipView == null || hasShownDirectionTooltip()) return;

        Rect targetRect = new Rect();
        chromecastAutoplayRight.getGlobalVisibleRect(targetRect);
        targetRect.offset(0, -ViewUtil.getStatusBarHeight(tooltipView.getContext()));
        int titleMargin = 43;
        int titleBottom = 74;
        int arrowMargin = 150;
        int arrowTop = 298;
        tooltipView.open(targetRect, PhotosSlideshowControls.this.screenWidth,
                new Point(titleMargin, titleBottom),
                new Point(arrowMargin, arrowTop),
                CaptureStrings.getString("Chromecast_Tooltip_Direction_Heading"),
                CaptureStrings.getString("Chromecast_Tooltip_Direction_Text"));
        chromecastAutoplayRight.bringToFront();
        // The flag is stored as soon as the tooltip opens, not when it closes.
        appSettingsService.edit().setBoolean("userHasShownCastDirectionTooltip", true).apply();
    }

    /**
     * Reached only from tooltip close handlers, so tooltipView is non-null here.
     */
    private void showDownIconTooltip() {
        Rect targetRect = new Rect();
        up.getGlobalVisibleRect(targetRect);
        targetRect.offset(0, -ViewUtil.getStatusBarHeight(tooltipView.getContext()));
        int titleMargin = 141;
        int titleBottom = 63;
        int arrowMargin = 233;
        int arrowTop = 270;
        tooltipView.open(targetRect, PhotosSlideshowControls.this.screenWidth,
                new Point(titleMargin, titleBottom),
                new Point(arrowMargin, arrowTop),
                CaptureStrings.getString("Chromecast_Tooltip_Go_Timeline_Heading"),
                CaptureStrings.getString("Chromecast_Tooltip_Go_Timeline_Text"));
        // Last step of the chain: closing only sends the up button back.
        tooltipView.setOnClose(new Runnable() {
            @Override
            public void run() {
                ViewUtil.sendViewToBack(up);
            }
        });
        appSettingsService.edit().setBoolean("userHasShownCastSlideshowTooltip", true).apply();
        up.bringToFront();
    }
}
