/*
 * Runs the overlay controls of an album slideshow: back, overflow, reaction, comment, delete, an
 * owner label, a Chromecast button with an autoplay switch and direction arrows, and a chain of
 * first-run cast tooltips. The constructor looks up the views and wires the cast button only when
 * Google Play services is available and cast setup is done. updateVisibility combines the
 * per-control flags stored here with the inherited controlsVisible and controlsHiddenByUser state
 * and the binder's comment state. Taps are forwarded to the SlideshowBinder. Autoplay state lives
 * in the shared ChromecastManager, and the tooltip-shown flags are kept in AppSettingsService.
 */
package capture.app.slideshow;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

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

class AlbumSlideshowControls extends SlideshowControls implements SlideshowView.AlbumControls {
    /**
     * Holds the two tooltip-shown flags that keep each tooltip from opening again once its flag is
     * written.
     */
    private final AppSettingsService appSettingsService;
    private final SlideshowBinder binder;
    private final TextView ownerName;
    private final TextView commentCount;
    private final MediaRouteButton chromecastButton;
    private final SwitchCompat chromecastAutoplaySwitch;
    private final View chromecastAutoplayLeft;
    private final View chromecastAutoplayRight;
    private final View gradientTop;
    private final View gradientBottom;
    private final View ownerContainer;
    private View overflow;
    private View up;
    private View reaction;
    private View comment;
    private View delete;
    /**
     * Assigned only when cast is available and set up, and null otherwise, which is why the back
     * and switch listeners and the tooltip entry points check it.
     */
    private ChromecastTooltipView tooltipView;
    /**
     * Per-control flags written by setControlsEnabled; updateVisibility ANDs them with the overall
     * visibility instead of applying them directly.
     */
    private boolean reactionVisible;
    private boolean commentVisible;
    private boolean ownerVisible;
    private boolean deleteVisible;
    private boolean overflowVisible;
    /**
     * Becomes true when the cast button is revealed in the constructor, in the connected case only
     * after a delay, and is combined with the other state in updateVisibility.
     */
    private boolean chromecastButtonVisible;
    /**
     * Display width in pixels, passed to every tooltipView.open call.
     */
    private int screenWidth;

    AlbumSlideshowControls(View view, SlideshowBinder binder) {
        this.binder = binder;
        appSettingsService = App.getServiceProvider(view.getContext()).getAppSettingsService();
        up = view.findViewById(R.id.slideshow_button_up);
        up.setContentDescription("album_slideshow_back");
        overflow = view.findViewById(R.id.slideshow_button_overflow);
        overflow.setContentDescription("album_slideshow_overflow");
        reaction = view.findViewById(R.id.slideshow_button_reaction);
        reaction.setContentDescription("album_slideshow_react_icon");
        comment = view.findViewById(R.id.slideshow_button_comment);
        comment.setContentDescription("album_slideshow_comment_icon");
        commentCount = view.findViewById(R.id.comment_count);
        commentCount.setContentDescription("album_slideshow_comment_count");
        delete = view.findViewById(R.id.slideshow_button_delete);
        delete.setContentDescription("album_slideshow_delete_icon");
        chromecastButton = view.findViewById(R.id.slideshow_button_chromecast);
        chromecastAutoplaySwitch = view.findViewById(R.id.cast_autoplay_switch);
        chromecastAutoplayLeft = view.findViewById(R.id.cast_autoplay_left_icon);
        chromecastAutoplayRight = view.findViewById(R.id.cast_autoplay_right_icon);

        // Cast UI is wired only when both checks pass; otherwise the button stays GONE,
        // chromecastButtonVisible stays false and tooltipView stays null.
        boolean googlePlayServiceAvailable = ChromecastManager.isGooglePlayServiceAvailable(view.getContext());
        boolean isSetupDone = ChromecastManager.getSharedInstance().isSetupDone();
        chromecastButton.setVisibility(View.GONE);
        chromecastButtonVisible = false;
        if (googlePlayServiceAvailable && isSetupDone) {
            // The binder receives the negation of isConnectedToTV at tap time: true when not
            // connected, false when already connected.
            chromecastButton.setOnClickListener(v -> {
                if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
                    this.binder.onCastIconTapped(false);
                } else {
                    this.binder.onCastIconTapped(true);
                }
            });
            tooltipView = view.findViewById(R.id.cast_tooltip_view);

            // Lets the Cast framework configure the route selector this button opens.
            CastButtonFactory.setUpMediaRouteButton(view.getContext(), chromecastButton);
            // When already connected, view.post waits for the view's queue to run the runnable,
            // then a main-looper handler waits another 700 ms before revealing the button;
            // otherwise the button is revealed at once.
            if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
                view.post(() -> new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chromecastButton.setVisibility(View.VISIBLE);
                        chromecastButtonVisible = true;
                        updateVisibility();
                    }
                }, 700));
            } else {
                chromecastButton.setVisibility(View.VISIBLE);
                chromecastButtonVisible = true;
                updateVisibility();
                // After 100 ms, binder.onCastIconSeen is called only if the button is enabled by
                // then.
                if (ChromecastManager.isGooglePlayServiceAvailable(view.getContext())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (chromecastButton.isEnabled()) {
                                binder.onCastIconSeen();
                            }
                        }
                    }, 100);
                }
            }
        }
        // This one-argument call resolves to the inherited SlideshowControls method, not the
        // private four-flag overload below.
        setControlsEnabled(false);
        ownerContainer = view.findViewById(R.id.owner_container);
        ownerName = view.findViewById(R.id.owner_name);
        gradientTop = view.findViewById(R.id.slideshow_gradient_top);
        gradientBottom = view.findViewById(R.id.slideshow_gradient_bottom);
        // initViews attaches listeners to up, overflow, reaction, comment, delete and the autoplay
        // views, all of which are looked up above.
        initViews();
    }

    private void initViews() {
        // Back closes an open tooltip first, then navigates.
        up.setOnClickListener(v -> {
            if (tooltipView != null) {
                tooltipView.close();
            }
            binder.navigateBack();
        });
        overflow.setOnClickListener(v -> binder.onOverflowTapped());
        reaction.setOnClickListener(v -> binder.onLoveReactionTapped());
        comment.setOnClickListener(v -> binder.onCommentTapped());
        delete.setOnClickListener(v -> binder.onDeleteTapped());
        // The shared manager is updated first so updateDirectionIcon reads the new state; then the
        // binder is told and any open tooltip is closed. A direction tooltip that
        // updateDirectionIcon queues for 600 ms later is not affected by this close.
        chromecastAutoplaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ChromecastManager.getSharedInstance().setAutoPlayOn(isChecked);
            updateDirectionIcon();
            binder.onCastAutoplayEnableChanged(isChecked);
            if (tooltipView != null) {
                tooltipView.close();
            }
        });
        chromecastAutoplayLeft.setOnClickListener(v -> {
            toggleAutoplayDirection();
        });
        chromecastAutoplayRight.setOnClickListener(v -> {
            toggleAutoplayDirection();
        });

        // The width comes from system display metrics, not from this view's layout.
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        screenWidth = metrics.widthPixels;
    }

    @Override
    public void updateForCurrentFile(FileObject currentMediaObject) {
        // no state needs to change for albums
    }

    @Override
    public void updateVisibility() {
        // The main buttons show only when the base class allows it, the user has not hidden them
        // and comments are closed. For example, controlsVisible true, hidden false and comments
        // open gives false, so every button hides.
        boolean commentsVisible = binder.areCommentsVisible();
        boolean controlsVisible = this.controlsVisible && !controlsHiddenByUser && !commentsVisible;
        ViewUtil.setVisible(up, controlsVisible);
        ViewUtil.setVisible(overflow, controlsVisible && overflowVisible);
        ViewUtil.setVisible(reaction, controlsVisible && reactionVisible);
        ViewUtil.setVisible(comment, controlsVisible && commentVisible);
        ViewUtil.setVisible(commentCount, controlsVisible && commentVisible);
        ViewUtil.setVisible(delete, controlsVisible && deleteVisible);
        // The owner row ignores the comment state, and the gradients depend only on the user's
        // hide toggle, so both can stay on screen while comments are open.
        ViewUtil.setVisible(ownerContainer, this.controlsVisible && !controlsHiddenByUser && ownerVisible);
        ViewUtil.setVisible(gradientTop, !controlsHiddenByUser);
        ViewUtil.setVisible(gradientBottom, !controlsHiddenByUser);
        ViewUtil.setVisible(chromecastButton, controlsVisible && chromecastButtonVisible);
        // Autoplay controls show only together with the cast button and an active TV connection.
        updateAutoplayVisibility(controlsVisible && chromecastButtonVisible
                && ChromecastManager.getSharedInstance().isConnectedToTV());
    }

    @Override
    public void updateNavigateBackIcon(boolean useDownIcon) {
        // Switches between two child icons inside the back button, and exactly one of them is
        // visible.
        ViewUtil.setVisible(up.findViewById(R.id.slideshow_button_right), !useDownIcon);
        ViewUtil.setVisible(up.findViewById(R.id.slideshow_button_down), useDownIcon);
    }

    @Override
    public void updateAutoplayVisibility(boolean visible) {
        ViewUtil.setVisible(chromecastAutoplaySwitch, visible);
        // The autoplay switch takes the owner name's place, so showing one hides the other.
        ViewUtil.setVisible(ownerName, !visible);
        if (visible) {
            // Syncs the switch to the manager each time it is shown. setChecked fires the change
            // listener only when the state differs, and that listener writes the same value back
            // and notifies the binder.
            chromecastAutoplaySwitch.setChecked(ChromecastManager.getSharedInstance().getAutoPlayOn());
            updateDirectionIcon();
        } else {
            ViewUtil.setVisible(chromecastAutoplayLeft, false);
            ViewUtil.setVisible(chromecastAutoplayRight, false);
        }
    }

    @Override
    public void setReaction(boolean isReacted) {
        reaction.setSelected(isReacted);
    }

    @Override
    public void setOwnerLabel(String owner) {
        ownerName.setText(owner);
    }

    @Override
    public void setCommentCount(String commentCount) {
        this.commentCount.setText(commentCount);
    }

    /**
     * Public entry point that forwards the four flags; overflow is forced visible regardless of
     * them.
     */
    @Override
    public void setAlbumControlsEnabled(boolean reactionVisible, boolean commentVisible, boolean deleteVisible, boolean ownerVisible) {
        setControlsEnabled(reactionVisible, commentVisible, deleteVisible, ownerVisible);
    }

    // TODO: separate out overflowVisible from other props
    private void setControlsEnabled(boolean reactionVisible, boolean commentVisible, boolean deleteVisible, boolean ownerVisible) {
        // Overflow button is always enabled.
        this.overflowVisible = true;

        this.reactionVisible = reactionVisible;
        this.commentVisible = commentVisible;
        this.deleteVisible = deleteVisible;
        this.ownerVisible = ownerVisible;
        updateVisibility();
    }

    /**
     * While autoplay is on, only one arrow shows: right when the manager reports left-to-right,
     * left otherwise. Both are hidden when autoplay is off.
     */
    private void updateDirectionIcon() {
        if (chromecastAutoplaySwitch.isChecked()) {
            ViewUtil.setVisible(chromecastAutoplayLeft,
                    !ChromecastManager.getSharedInstance().isAutoplayFromLeftToRight());
            ViewUtil.setVisible(chromecastAutoplayRight,
                    ChromecastManager.getSharedInstance().isAutoplayFromLeftToRight());
            // The direction tooltip is attempted 600 ms after each redraw with autoplay on; the
            // flag check inside maybeShowAutoplayDirectionTooltip stops it once the flag is
            // stored.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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
     * Flips the direction in the shared manager, redraws the arrows from the new value, then
     * closes any open tooltip.
     */
    private void toggleAutoplayDirection() {
        ChromecastManager.getSharedInstance().toggleAutoplayDirection();
        updateDirectionIcon();
        if (tooltipView != null) {
            tooltipView.close();
        }
    }

    private boolean hasShownDirectionTooltip() {
        // A missing flag reads as false, so the tooltip is offered until the flag is written.
        return appSettingsService.getBoolean("userHasShownCastDirectionTooltip", false);
    }

    private boolean hasShownSlideshowTooltip() {
        return appSettingsService.getBoolean("userHasShownCastSlideshowTooltip", false);
    }

    @Override
    public void maybeShowChromecastTooltip() {
        // The anchor is the switch's global visible rect shifted up by the status bar height, the
        // same adjustment the other tooltips use.
        if (tooltipView != null && !hasShownSlideshowTooltip()) {
            // The binder is told when this tooltip opens, but the slideshow flag is only stored
            // later by showDownIconTooltip, so the chain can start again if it is never closed
            // through to that step.
            binder.onCastTooltipSeen();
            Rect rect = new Rect();
            chromecastAutoplaySwitch.getGlobalVisibleRect(rect);
            rect.offset(0, -ViewUtil.getStatusBarHeight(tooltipView.getContext()));
            tooltipView.open(rect, screenWidth, new Point(-19, 74),
                    new Point(135, 278),
                    CaptureStrings.getString("Chromecast_Autoplay"),
                    CaptureStrings.getString("Chromecast_Tooltip_Autoplay_Text"));
            // Chain: autoplay tooltip, then the direction tooltip only when autoplay is on and it
            // has not been shown yet, then the down-icon tooltip. Each step replaces the close callback.
            tooltipView.setOnClose(new Runnable() {
                @Override
                public void run() {
                    // Each close step sends the highlighted view back, undoing the bringToFront
                    // done when its tooltip opened.
                    ViewUtil.sendViewToBack(chromecastAutoplaySwitch);
                    if (ChromecastManager.getSharedInstance().getAutoPlayOn() && !hasShownDirectionTooltip()) {
                        //handles tooltip for autoplay direction
                        maybeShowAutoplayDirectionTooltip();
                        tooltipView.setOnClose(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtil.sendViewToBack(chromecastAutoplayRight);
                                // continuing through to down icon tooltip, after direction tooltip
                                // disappears
                                showDownIconTooltip();
                            }
                        });
                    } else {
                        //if not autoplay, shows down icon tooltip, after autoplay tooltip disappears
                        showDownIconTooltip();
                    }
                }
            });
            // The switch is raised after the tooltip opens, and the close callback above sends it
            // back.
            chromecastAutoplaySwitch.bringToFront();
        }
    }

    private void maybeShowAutoplayDirectionTooltip() {
        // Stores its flag as soon as it opens, so it is shown at most once even if never closed
        // normally. It sets no close callback, so whatever callback is already installed stays in
        // place.
        if (tooltipView != null && !hasShownDirectionTooltip()) {
            Rect rect = new Rect();
            chromecastAutoplayRight.getGlobalVisibleRect(rect);
            rect.offset(0, -ViewUtil.getStatusBarHeight(tooltipView.getContext()));
            tooltipView.open(rect, screenWidth, new Point(43, 74),
                    new Point(150, 298), CaptureStrings.getString("Chromecast_Tooltip_Direction_Heading"),
                    CaptureStrings.getString("Chromecast_Tooltip_Direction_Text"));
            chromecastAutoplayRight.bringToFront();
            appSettingsService.edit().setBoolean("userHasShownCastDirectionTooltip",true).apply();
        }
    }

    /**
     * Last link of the chain: it anchors at the back button and writes the slideshow flag so
     * maybeShowChromecastTooltip won't start the chain again. It also replaces the close callback
     * so closing only restores the button's z-order.
     */
    private void showDownIconTooltip() {
        Rect rect = new Rect();
        up.getGlobalVisibleRect(rect);
        rect.offset(0, -ViewUtil.getStatusBarHeight(tooltipView.getContext()));
        tooltipView.open(rect, screenWidth, new Point(141, 63),new Point(233, 270),
                CaptureStrings.getString("Chromecast_Tooltip_Go_Timeline_Heading"),
                CaptureStrings.getString("Chromecast_Tooltip_Go_Timeline_Text"));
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
