/*
 * Extends the Cast SDK mini controller with a stop-casting tap area, a chevron that returns to
 * full screen and an autoplay direction toggle, all added on top of the SDK layout in
 * onCreateView. Its visibility and vertical offset follow the connection state and a tab fraction,
 * and the delegate hears about each real visibility flip. A CustomUIController bound to the SDK's
 * media controller handles media status updates by rewriting the title and choosing between the
 * tab-offset and no-tab positions. The initVisibleChangNotified flag makes the first such update
 * notify the delegate once, until stopCasting or clearInitVisibleChangNotified resets it.
 */
package capture.app.chromecast;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.views.chromecast.MiniChromecastControllerDelegate;

import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

/**
 * Mini controller shown at the bottom of the screen while casting to a Chromecast.
 */
public class MiniChromecastControllerFragment extends MiniControllerFragment {
    /**
     * Receives visibility, stop and back-to-full-screen callbacks; updateMiniControllerPosition
     * and onMediaStatusUpdated call it directly, so setDelegate must run before either can change
     * visibility.
     */
    private MiniChromecastControllerDelegate delegate;
    /**
     * Created in onCreateView, so it is null until the view exists and
     * maybeUpdateAutoplayDirectionButton does nothing before then.
     */
    ImageView castDirectionControlButton;
    ChromecastManager manager = ChromecastManager.getSharedInstance();
    /**
     * Set to true once a media status update has notified the delegate; cleared by stopCasting and
     * clearInitVisibleChangNotified so the next update notifies again.
     */
    private boolean initVisibleChangNotified = false;

    public void setDelegate(MiniChromecastControllerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Hides the controller when not connected or when tabsToShow is below 0.1, otherwise lifts it
     * by that fraction of the tab height; the delegate is told only when visibility actually
     * changes from what it was on entry.
     */
    public void updateMiniControllerPosition(float tabsToShow) {
        if (getView() != null) {
            int firstVisibility = getView().getVisibility();
            if (!ChromecastManager.getSharedInstance().isConnectedToTV()) {
                getView().setVisibility(View.GONE);
                if (firstVisibility != View.GONE) {
                    delegate.onControlVisibilityChanged();
                }
            } else if (tabsToShow < 0.1){
                getView().setVisibility(View.GONE);
                if (firstVisibility != View.GONE) {
                    delegate.onControlVisibilityChanged();
                }
            } else {
                // getDimension returns pixels, truncated here; with a 56px tab and tabsToShow 0.5
                // the translation is -28px.
                int tabHeight = (int) getResources().getDimension(R.dimen.tab_height);
                getView().setTranslationY(-tabHeight * tabsToShow);
                getView().setVisibility(View.VISIBLE);
                if (firstVisibility != View.VISIBLE) {
                    delegate.onControlVisibilityChanged();
                }
            }

        }
    }

    public void updateMiniControllerPositionWithoutTab() {
        // Passing 1.0 makes the controller visible when connected, and the translation is reset
        // afterwards so it sits at the bottom with no tab offset.
        this.updateMiniControllerPosition(1.0f);
        getView().setTranslationY(0);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public void maybeUpdateAutoplayDirectionButton() {
        // Needs both the created button and an attached context, since getResources is used below.
        if (castDirectionControlButton != null && getContext() != null) {
            boolean showAutoplayDirectionButton = ChromecastManager.getSharedInstance().getAutoPlayOn();
            boolean isAutoplayLefttoRight = ChromecastManager.getSharedInstance().isAutoplayFromLeftToRight();
            // When autoplay is off the drawable is left as it was and the button is only hidden.
            if (showAutoplayDirectionButton) {
                if (isAutoplayLefttoRight) {
                    castDirectionControlButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cast_direction_right_black));
                } else {
                    castDirectionControlButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cast_direction_left_black));
                }
            }

            ViewUtil.setVisible(castDirectionControlButton, showAutoplayDirectionButton);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK builds the base layout; container_current is its row, which the extra views
        // below are added into.
        final View parent = super.onCreateView(inflater, container, savedInstanceState);

        final RelativeLayout controllerParent = parent.findViewById(com.google.android.gms.cast.framework.R.id.container_current);

        // The SDK button in slot 1 gets the stop icon; taps are taken by the overlay view added
        // next.
        ImageView stopButton =  getButtonImageViewAt(1);
        stopButton.setImageDrawable(getResources().getDrawable(R.drawable.button_stop_cast));

        // A transparent 60dp-wide, full-height TextView aligned right acts as the stop tap area;
        // added after the SDK children, it is drawn above them and receives touches first.
        TextView stopButtonParent = new TextView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        stopButtonParent.setWidth(ViewUtil.getPxFromDp(getContext(), 60));
        // -1 is the value of RelativeLayout.TRUE for rules that take no anchor.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        // The generated id must exist before the LEFT_OF rules further down reference it.
        stopButtonParent.setId(View.generateViewId());

        controllerParent.addView(stopButtonParent, params);
        stopButtonParent.setOnClickListener(view -> stopCasting());

        final ImageView backToFullScreenButton = new ImageView(getContext());
        backToFullScreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_up_24));
        backToFullScreenButton.setOnClickListener(view -> backToFullScreen());

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        // The chevron sits 12dp from the left edge, vertically centered.
        params.leftMargin = ViewUtil.getPxFromDp(getContext(), 12);
        controllerParent.addView(backToFullScreenButton, params);

        // Tapping anywhere on the controller returns to full screen
        controllerParent.setOnClickListener(view -> backToFullScreen());

        // Add listener for when the controller should be visible
        CustomUIController controller = new CustomUIController();
        // Binding registers the controller with the SDK so onMediaStatusUpdated is called on
        // status changes.
        getUIMediaController().bindViewToUIController(parent, controller);

        // Placed left of the stop area; its icon and visibility come from
        // maybeUpdateAutoplayDirectionButton.
        castDirectionControlButton = new ImageView(getContext());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.addRule(RelativeLayout.LEFT_OF, stopButtonParent.getId());
        controllerParent.addView(castDirectionControlButton, params);

        // A second 60dp transparent tap area over the direction icon toggles the autoplay
        // direction.
        TextView directionButtonParent = new TextView(getContext());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        directionButtonParent.setWidth(ViewUtil.getPxFromDp(getContext(), 60));
        params.addRule(RelativeLayout.LEFT_OF, stopButtonParent.getId());
        controllerParent.addView(directionButtonParent, params);
        directionButtonParent.setOnClickListener(view -> toggleAutoplayDirection());

        return parent;
    }

    private void backToFullScreen() {
        if (delegate != null) {
            delegate.backToFullScreen();
        }
    }

    private void stopCasting() {
        // Disconnects first, then resets the flag so a later connection notifies again, then
        // informs the delegate of the stop and the visibility change.
        manager.disconnectWithCurrentDevice();
        initVisibleChangNotified = false;

        if (delegate != null) {
            delegate.stopButtonPressed();
            delegate.onControlVisibilityChanged();
        }
    }

    private void toggleAutoplayDirection() {
        // The manager flips the stored direction and the icon is then re-read from it.
        manager.toggleAutoplayDirection();
        maybeUpdateAutoplayDirectionButton();
    }

    public void clearInitVisibleChangNotified() {
        initVisibleChangNotified = false;
    }

    /**
     * Turns the SDK title view into two centered lines, a bold label and the connected device
     * name, ellipsized at the end.
     */
    public void updateControlBarsVisibility () {
        TextView viewText = getView().findViewById(com.google.android.gms.cast.framework.R.id.title_view);

        // Set two lines, first line bold
        String firstLineText = CaptureStrings.getString("Chromecast_MiniCast_Text");
        String secondLineText = manager.getConnectedDeviceName();
        Spannable wordtoSpan = new SpannableString(firstLineText + "\n" + secondLineText);
        // The bold span covers only the first line's characters, from 0 to its length.
        wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, firstLineText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Use center in case we have to move the text into the next line
        viewText.setSingleLine(false);
        viewText.setLines(2);
        viewText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The single-argument setTextSize uses sp units.
        viewText.setTextSize(16);
        viewText.setEllipsize(TextUtils.TruncateAt.END);
        // Width is the screen width minus 96dp on each side; at 1080px and density 3 that is 1080
        // - 576 = 504px.
        viewText.setWidth(Resources.getSystem().getDisplayMetrics().widthPixels - (2 * ViewUtil.getPxFromDp(getContext(), 96)));
        viewText.setText(wordtoSpan);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        viewText.setLayoutParams(params);
    }

    /**
     * Inner class so it can read the fragment's view and manager when the SDK reports status.
     */
    class CustomUIController extends UIController {

        @Override
        public void onMediaStatusUpdated() {
            // Nothing to update without a view or an active connection.
            if (getView() == null || !manager.isConnectedToTV()) {
                return;
            }

            // Only acts on a controller that is already visible, so it repositions or hides it but
            // never reveals a hidden one.
            if (getView().getVisibility() != View.VISIBLE) {
                return;
            }

            // The presence of photos_fast_scroller in the root hierarchy picks the tab-offset
            // layout; selection_toolbar is then assumed to be present too.
            if (getView().getRootView().findViewById(R.id.photos_fast_scroller) != null) {
                boolean isFastScrollerShowing = getView().getRootView().findViewById(R.id.photos_fast_scroller).getVisibility() == View.VISIBLE;
                boolean isSelectionToolnbarShowing = getView().getRootView().findViewById(R.id.selection_toolbar).getVisibility() == View.VISIBLE;

                updateControlBarsVisibility();

                if (isFastScrollerShowing || isSelectionToolnbarShowing) {
                    // Hiding goes straight to setVisibility here, so the delegate is not called
                    // from this branch.
                    getView().setVisibility(View.GONE);
                } else {
                    updateMiniControllerPosition(1);
                }
            } else {
                updateMiniControllerPositionWithoutTab();
            }

            // The first update after connecting, or after the flag is cleared, notifies the
            // delegate exactly once.
            if (!initVisibleChangNotified) {
                initVisibleChangNotified = true;
                delegate.onControlVisibilityChanged();
            }
        }
    }
}
