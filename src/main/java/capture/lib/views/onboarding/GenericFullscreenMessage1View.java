/*
 * Display contract driven by the full-screen message binder: it fills in text and an illustration,
 * runs a resolved deeplink navigation, and closes with an optional follow-up action.
 */
package capture.lib.views.onboarding;

import capture.lib.dataobject.FullScreenMessage;
import capture.lib.util.async.Consumer;

public interface GenericFullscreenMessage1View {
  void setContent(String text,
                  String primaryButtonText,
                  String bodyText,
                  String closeButtonText,
                  String secondaryButtonText,
                  FullScreenMessage.Illustration illustration);
  void performNavigation(Consumer deeplinkUnwrappedNavigation);
  void close(Runnable actionOnClose);
}
