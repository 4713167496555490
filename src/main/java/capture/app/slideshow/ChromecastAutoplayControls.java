/*
 * Drives the cast autoplay switch shown over a slideshow. The switch writes the choice to the
 * shared ChromecastManager and reports it to the slideshow binder, and its visibility follows the
 * TV connection. The fragment is held weakly and is asked to install its autoplay delegate when a
 * TV is connected.
 */
package capture.app.slideshow;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import capture.app.chromecast.ChromecastManager;
import capture.lib.views.slideshow.SlideshowBinder;

import java.lang.ref.WeakReference;

public class ChromecastAutoplayControls {

    private WeakReference<SlideshowFragment> slideshowFragment;

    private View autoPlayController;
    private SwitchCompat autoPlaySwitch;

    ChromecastAutoplayControls(SlideshowFragment slideshowFragment, View autoPlayView, SwitchCompat toggle, SlideshowBinder binder) {
        this.slideshowFragment = new WeakReference<>(slideshowFragment);
        autoPlayController = autoPlayView;
        autoPlaySwitch = toggle;
        int swidth = autoPlayView.getContext().getResources().getDisplayMetrics().widthPixels;
        // The vertical offset scales with screen width; a screen 1080 px wide gives 1080 * 140 /
        // 812 ≈ 186.2 px.
        float offset = swidth * 140.0f / 812.0f;
        autoPlayController.setTranslationY(offset);
        autoPlaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ChromecastManager.getSharedInstance().setAutoPlayOn(isChecked);
            binder.onCastAutoplayEnableChanged(isChecked);
        });
        setupAutoplayDeletegate();
    }

    public void setupAutoplayDeletegate() {
        if (ChromecastManager.getSharedInstance().isConnectedToTV()) {
            // The fragment installs the delegate that steps its pager to the next or previous item.
            slideshowFragment.get().setupAutoplayDelegate();
        }
    }

    public void setAlpha(float alpha) {
        autoPlayController.setAlpha(alpha);
    }

    /**
     * setChecked fires the change listener when the state differs. So hiding also turns autoplay
     * off in ChromecastManager and tells the binder, and the stored value then reads false when
     * the controller is shown again.
     */
    public void setAutoPlayControllerHidden(boolean hidden) {

        if (!hidden && ChromecastManager.getSharedInstance().isConnectedToTV()) {
            autoPlayController.setVisibility(View.VISIBLE);
            autoPlaySwitch.setChecked(ChromecastManager.getSharedInstance().getAutoPlayOn());
        } else {
            autoPlayController.setVisibility(View.GONE);
            autoPlaySwitch.setChecked(false);
        }
    }

    public boolean isAutoPlay() {
        return autoPlaySwitch.isChecked();

    }

}
