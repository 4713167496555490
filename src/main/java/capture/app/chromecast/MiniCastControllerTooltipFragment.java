/*
 * Shows a two-step first-run tooltip over the mini cast controller: first pointing at the up
 * button, then, when that tooltip closes, at the stop button, after which the fragment view is
 * hidden. The view is inflated invisible and revealed only by maybeShowChromecastTooltip, which
 * waits half a second and stores a settings flag so later calls return early. Screen width, the
 * tab-height offset and both buttons are captured in onCreateView and shared by both steps.
 */
package capture.app.chromecast;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.ChromecastTooltipView;
import capture.lib.CaptureStrings;
import capture.lib.platform.AppSettingsService;

public class MiniCastControllerTooltipFragment extends Fragment {
    private AppSettingsService appSettingsService;
    ChromecastTooltipView tooltipView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated hidden so nothing shows until the tooltip is placed; the fields below must be
        // set before maybeShowChromecastTooltip runs.
        View view = inflater.inflate(R.layout.fragment_mini_cast_controller_tooltip, container, false);
        // Uses the system display width, not this view's width, for both tooltip steps.
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        appSettingsService = App.getServiceProvider(view.getContext()).getAppSettingsService();

        stopCastButtonView = view.findViewById(R.id.mini_tooltip_stop_button);
        upButtonView = view.findViewById(R.id.mini_tooltip_up_button);
        tooltipView = view.findViewById(R.id.mini_cast_tooltip_view);
        // Tab height in pixels, used as the upward translation and added back to the button
        // bounds.
        offsetY = (int) getResources().getDimension(R.dimen.tab_height);

        view.setVisibility(View.INVISIBLE);

        return view;
    }

    private Boolean hasShownTooltip() {
        return appSettingsService.getBoolean("userHasShownCastMiniToolBarTooltip", false);
    }

    int screenWidth;
    int offsetY;
    View upButtonView;
    View stopCastButtonView;

    /**
     * Returns early once the flag is stored or before the view exists. When not animating, offsetY
     * is set to 0 for good, so the stop step uses no offset either.
     */
    public void maybeShowChromecastTooltip(boolean animate) {
        if (hasShownTooltip() || getView() == null) {
            return;
        }

        // Show the tooltip after half a second.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getView() == null) {
                return;
            }
            if (!animate) {
                offsetY = 0;
            }
            getView().setTranslationY(-offsetY);
            getView().setVisibility(View.VISIBLE);

            Rect boundsUp = new Rect();
            upButtonView.getGlobalVisibleRect(boundsUp);
            // Bounds are shifted by offsetY minus the status bar height; e.g. with a 24 px status
            // bar and a 56 px offset, a top edge at 500 moves to 532.
            boundsUp.offset(0, -ViewUtil.getStatusBarHeight(tooltipView.getContext()) + offsetY);

            tooltipView.open(boundsUp, screenWidth,
                    new Point(128, 12),
                    new Point(222, 137),
                    CaptureStrings.getString("Chromecast_Tooltip_Full_Screen_Heading"),
                    CaptureStrings.getString("Chromecast_Tooltip_Full_Screen_Text"));
            // Closing the first tooltip chains to the stop-button tooltip.
            tooltipView.setOnClose(() -> {
                ViewUtil.sendViewToBack(upButtonView);
                showStopIconTooltip();
            });

            upButtonView.bringToFront();
            // Stored as soon as the first tooltip opens, not when both steps are finished.
            appSettingsService.edit().setBoolean("userHasShownCastMiniToolBarTooltip", true).apply();
        }, 500);
    }

    /**
     * Reuses the same tooltip view with new bounds and text, shifted the same way as for the up
     * button; closing it hides the whole fragment view with GONE.
     */
    private void showStopIconTooltip() {
        Rect boundsStop = new Rect();
        stopCastButtonView.getGlobalVisibleRect(boundsStop);
        boundsStop.offset(0, -ViewUtil.getStatusBarHeight(tooltipView.getContext()) + offsetY);

        tooltipView.open(boundsStop, screenWidth,
                new Point(-120, 12),
                new Point(188, 112),
                CaptureStrings.getString("Chromecast_Tooltip_Stop_Heading"),
                CaptureStrings.getString("Chromecast_Tooltip_Stop_Text"));
        tooltipView.setOnClose(() -> {
            ViewUtil.sendViewToBack(stopCastButtonView);
            if (getView() != null) {
                getView().setVisibility(View.GONE);
            }
        });

        stopCastButtonView.bringToFront();
    }
}
