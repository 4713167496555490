/*
 * Connects the lib's attribution interface to the Adjust SDK. initSdk configures and starts the
 * SDK, and after that event tracking, opened links and the pause and resume lifecycle calls are
 * passed on to static Adjust methods. The stored Context serves both the SDK configuration and the
 * reporting of opened URLs.
 */
package capture.app.adjust;

import android.content.Context;
import android.net.Uri;

import capture.lib.analytics.AdjustAttributionDelegate;
import capture.lib.analytics.AdjustUtil;
import capture.lib.logger.Logger;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import java.net.URI;
import java.net.URISyntaxException;

public class AdjustDelegateImpl implements AdjustAttributionDelegate {
    private final Context context;

    public AdjustDelegateImpl(final Context context) {
        this.context = context;
    }

    @Override
    public void trackIfExists(String event) {
        // Only events that have an Android mapping are sent; an unmapped name gets null from the
        // lookup and is dropped without any log entry.
        String adjustEvent = AdjustUtil.ANDROID_EVENT_MAPPING.get(event);
        if (adjustEvent != null) {
            AdjustEvent adjustEventObject = new AdjustEvent(adjustEvent);
            Adjust.trackEvent(adjustEventObject);
        }
    }

    @Override
    public void appWillOpenUrl(String url) {
        Adjust.appWillOpenUrl(Uri.parse(url), context);
    }

    @Override
    public void initSdk() {
        AdjustConfig adjustConfig = new AdjustConfig(context, "YOUR_ADJUST_APP_TOKEN", "production");
        adjustConfig.setOnDeeplinkResponseListener(uri -> {
            boolean deferredDeeplinkProcessedByCaptureApp = false;
            try {
                String uriString = uri.toString();
                URI parsed = new URI(uriString);
                String scheme = parsed.getScheme();
                if ("capture-app".equals(scheme)) {
                    deferredDeeplinkProcessedByCaptureApp = true;
                }
            } catch (URISyntaxException e) {
                Logger.exception(e, "Unable to parse adjust link");
            }
            return deferredDeeplinkProcessedByCaptureApp;
        });
        // Secret id followed by the four secret info parts
        adjustConfig.setAppSecret(1L, 0L, 0L, 0L, 0L);
        adjustConfig.setSendInBackground(true);
        Adjust.onCreate(adjustConfig);
    }

    public void setEnabled(boolean enabled){
        Adjust.setEnabled(enabled);
    }

    @Override
    public void onPause(){
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }
}
