/*
 * Opens secret settings through two gestures. One is a tap sequence across two views that share
 * counters: three or more touches on v0, then exactly two on v1, then one more touch on v0 runs
 * the callback. The other is a long press on a text view that navigates straight to secret
 * settings. Touch listeners return false, so each view's normal touch handling still runs.
 */
package capture.app.settings.secret;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import capture.app.App;
import capture.app.deeplink.AndroidNavigator;
import capture.app.libimpl.ServiceProviderImpl;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;

public class SecretSettingsActivator {
    private boolean isEnabled = true;
    /**
     * Touches counted on v0. The count is reset only by a v1 touch that comes too early, or by
     * disabling.
     */
    private int secretTapCount0;
    /**
     * Touches counted on v1 after v0 reached three. Any v0 touch that does not trigger the
     * callback resets this count.
     */
    private int secretTapCount1;

    public SecretSettingsActivator(View v0, View v1, Runnable showSecretSettings) {
        setUpListener(v0, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (!isEnabled) {
                    return false;
                }

                // With t0=3 and t1=2, this touch fires. If v1 was touched three times instead, t1
                // is reset to 0 and the sequence must reach v1 twice again.
                if (secretTapCount1 == 2) {
                    showSecretSettings.run();
                } else {
                    secretTapCount1 = 0;
                    secretTapCount0++;
                    Logger.debug("t0=" + secretTapCount0 + " t1=" + secretTapCount1);
                }

                return false;
            }
        });

        setUpListener(v1, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A v1 touch before three v0 touches restarts the whole sequence.
                if (secretTapCount0 >= 3) {
                    secretTapCount1++;
                    Logger.debug("t0=" + secretTapCount0 + " t1=" + secretTapCount1);
                } else {
                    secretTapCount0 = 0;
                    secretTapCount1 = 0;
                }

                return false;
            }
        });
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        // Clearing both counts means a sequence started before disabling cannot finish later.
        if (!isEnabled) {
            secretTapCount0 = 0;
            secretTapCount1 = 0;
        }
    }

    private void setUpListener(View v, GestureDetector.OnGestureListener listener) {
        final GestureDetector gestureDetectorThankYou = new GestureDetector(v.getContext(), listener);
        v.setOnTouchListener((view, event) -> {
            gestureDetectorThankYou.onTouchEvent(event);
            return false;
        });
    }

    public static void setUpLongPressActivator(View textView, FragmentActivity activity, AppSettingsService appSettingsService) {
        final GestureDetector gestureDetector = new GestureDetector(textView.getContext(), new GestureDetector.SimpleOnGestureListener() {

            public void onLongPress(MotionEvent e) {
                ServiceProviderImpl serviceProvider = App.getServiceProvider(activity);
                // Debug builds that are not running tests open settings unconditionally. Other
                // builds also need a non-null settings service whose secretSettingsHasBeenOpen
                // flag is true.
                if ((!ServiceProvider.isDebugBuild() || serviceProvider.getPlatformDelegate().isRunningTests()) &&
                        (appSettingsService == null || !appSettingsService.getBoolean("secretSettingsHasBeenOpen", false))) {
                    // In debug mode skip the app open condition
                    return;
                }

                new AndroidNavigator(activity).goToSecretSettings();
            }
        });

        // Without this, the view would not claim ACTION_DOWN, later events would never arrive, and
        // the long press would not be detected.
        textView.setClickable(true);
        textView.setOnTouchListener((view, event) -> {
            gestureDetector.onTouchEvent(event);
            return false;
        });
    }
}
