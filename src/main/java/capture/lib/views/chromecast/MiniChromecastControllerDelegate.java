/*
 * Declares three parameterless void callbacks that an implementer supplies to receive these
 * events.
 */
package capture.lib.views.chromecast;

public interface MiniChromecastControllerDelegate {

  void onControlVisibilityChanged();

  void backToFullScreen();

  void stopButtonPressed();
}
