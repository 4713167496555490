/*
 * Platform-side hooks for the Adjust SDK, called by AdjustService; the ObjectiveCName annotations
 * fix the Objective-C selector names when j2objc translates the interface.
 */
package capture.lib.analytics;

import com.google.j2objc.annotations.ObjectiveCName;

public interface AdjustAttributionDelegate {

  void initSdk();

  @ObjectiveCName("appWillOpenUrl:")
  void appWillOpenUrl(String link);

  void onResume();

  void onPause();

  @ObjectiveCName("trackIfExists:")
  void trackIfExists(String event);
}
