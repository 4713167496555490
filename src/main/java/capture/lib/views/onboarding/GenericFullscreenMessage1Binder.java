/*
 * Binds a server-driven full-screen message to its view: each update pass reads the optional
 * FullScreenMessage from state, parses its values map into a title, body, close label, up to two
 * call-to-action buttons and an illustration, and pushes them to the view. The parsed deeplinks
 * and dismiss-on-tap flags are kept in fields that the tap handlers read later, so a render must
 * come before taps do anything. Each tap that dismisses goes through dismiss, which clears the
 * persisted message, reports the reason to the server when the message has a card ID, and sends an
 * analytics close event.
 */
package capture.lib.views.onboarding;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.dataobject.FullScreenMessage;
import capture.lib.dataobject.FullScreenMessage.DismissReason;
import capture.lib.dataobject.FullScreenMessage.Illustration;
import capture.lib.deeplink.DeeplinkParser;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Consumer;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

public class GenericFullscreenMessage1Binder extends BaseUpdatingViewBinder {
  private final GenericFullscreenMessage1View view;
  private final AppSettingsService appSettingsService;
  private final Analytics analytics;
  private final ApiClientFactory apiClientFactory;
  private final DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory;
  private final PlatformDelegate platformDelegate;
  private final Executor threadPoolExecutor;

  /**
   * Last message rendered. Each update pass compares against it to skip re-rendering, and dismiss
   * and onDialogSeen read its card ID and template.
   */
  FullScreenMessage fullScreenMessage;
  /**
   * Set on each render and read by the tap handlers. The secondary deeplink is null when the
   * message has no usable secondary_cta map.
   */
  DeeplinkRequest primaryCtaDeeplink;
  boolean primaryCtaDismissOnTap;
  DeeplinkRequest secondaryCtaDeeplink;
  boolean secondaryCtaDismissOnTap;

  public GenericFullscreenMessage1Binder(
      GenericFullscreenMessage1View view,
      UpdateCoordinator updateCoordinator,
      AppSettingsService appSettingsService,
      Analytics analytics,
      Executor threadPoolExecutor,
      ApiClientFactory apiClientFactory,
      DeeplinkResolver.DeeplinkResolverFactory deeplinkResolverFactory,
      PlatformDelegate platformDelegate) {
    super(updateCoordinator);
    this.view = view;
    this.appSettingsService = appSettingsService;
    this.analytics = analytics;
    this.threadPoolExecutor = threadPoolExecutor;
    this.apiClientFactory = apiClientFactory;
    this.deeplinkResolverFactory = deeplinkResolverFactory;
    this.platformDelegate = platformDelegate;
  }

  @Override
  public void startListeningForUpdates() {
    super.startListeningForUpdates();
    // Requests an immediate update after registering, so the view is filled or closed straight
    // away instead of on the next state change.
    updateCoordinator.updateSynchronously();
  }

  @Override
  public Runnable selectDerivedState(SelectorContext selectorContext) {
    Optional<FullScreenMessage> optMsg =
        selectorContext.select(FullScreenMessage.selector);
    // With no message in state there is nothing to show, so the view closes without a follow-up
    // action.
    if (!optMsg.isPresent()) {
      return () -> view.close(null);
    }
    return () -> {
      try {
        if (optMsg.get().equals(fullScreenMessage)) {
          // avoid re-rendering for reasons other than fullscreenMessage change
          return;
        }
        // Stored before parsing. If parsing below throws, the same message compares equal next
        // time and is not parsed again; the view is closed instead.
        fullScreenMessage = optMsg.get();

        Map<String, Object> vals = fullScreenMessage.values;
        // A missing key yields the empty default, and a key present with a null value stays null.
        // Both fail isNullOrEmpty and abort the render through the catch.
        String title = (String) vals.getOrDefault("title", "");
        if (Strings.isNullOrEmpty(title)) {
          throw new RuntimeException("Missing title");
        }

        // primary_cta is required: if it is absent, the get on the null map throws and the catch
        // closes the view.
        Map<String, Object> primaryCta = (Map<String, Object>) vals.get("primary_cta");
        String primaryCtaText = (String) primaryCta.get("label");
        primaryCtaDeeplink = DeeplinkParser.parse((String) primaryCta.get("deeplink"));
        primaryCtaDismissOnTap = FullScreenMessage.parseDismissOnTap(primaryCta);

        Object secondaryCtaObj = vals.get("secondary_cta");
        Map<String, Object> secondaryCta = null;
        // A secondary_cta of any other type is logged and treated as absent, which leaves the
        // secondary text and deeplink null.
        if (secondaryCtaObj instanceof Map)  {
          secondaryCta = (Map) secondaryCtaObj;
        } else if (secondaryCtaObj != null) {
          Logger.warning("secondary_cta is not a Map: " + secondaryCtaObj.getClass().getName());
        }
        String secondaryCtaText =
            (secondaryCta == null ? null : (String) secondaryCta.get("label"));
        secondaryCtaDeeplink =
            secondaryCta == null ? null : DeeplinkParser.parse((String) secondaryCta.get("deeplink"));
        secondaryCtaDismissOnTap = FullScreenMessage.parseDismissOnTap(secondaryCta);

        String body = (String) vals.get("body");
        // The localized default applies only when the key is absent; an explicit null in the map
        // is passed through as null.
        String closeLabel = (String) vals.getOrDefault("close_label",
            CaptureStrings.getString("Generic_Close"));

        Illustration illustration = fullScreenMessage.getIllustration(Illustration.INFO);

        view.setContent(
            title,
            primaryCtaText,
            body,
            closeLabel,
            secondaryCtaText,
            illustration);

      } catch (Exception e) {
        // Any parse failure, such as a value of the wrong type failing a cast, ends here: it is
        // logged and the view closes rather than showing partial content.
        Logger.exception(e, "Failed parsing fullscreen message");
        view.close(null);
        return;
      }
    };
  }

  public void onPrimaryButtonTap() {
    // When dismiss-on-tap is off, the tap is ignored. Otherwise the dismissal is recorded first,
    // and the deeplink is passed as the close action so navigation happens after the view closes.
    if (primaryCtaDismissOnTap) {
      dismiss(DismissReason.PRIMARY_CTA);
      view.close(() -> activateDeeplinkRequest(primaryCtaDeeplink));
    }
  }

  public void onSecondaryButtonTap() {
    if (secondaryCtaDismissOnTap) {
      dismiss(DismissReason.SECONDARY_CTA);
      view.close(() -> activateDeeplinkRequest(secondaryCtaDeeplink));
    }
  }

  private void activateDeeplinkRequest(DeeplinkRequest deeplinkRequest) {
    // A resolver is fetched on each tap. resolve turns the request into a navigation Consumer,
    // which the view then executes.
    DeeplinkResolver resolver = deeplinkResolverFactory.getDeeplinkResolver();
    Consumer deeplinkUnwrappedNavigation = resolver.resolve(deeplinkRequest);
    view.performNavigation(deeplinkUnwrappedNavigation);
  }

  public void onCloseTap() {
    dismiss(DismissReason.CLOSE);
    view.close(null);
  }

  private void dismiss(DismissReason dismissReason) {
    appSettingsService.edit().remove("fullScreenMessage").apply();
    // The lower-cased enum name is used as the reason in both the server call and analytics; for
    // example, PRIMARY_CTA becomes primary_cta.
    final String dismissReasonText = dismissReason.name().toLowerCase(Locale.getDefault());
    // Only messages carrying a card ID are reported to the server. The call runs on the thread
    // pool and a failure is only logged, so the UI path neither waits for it nor fails because of
    // it.
    if (fullScreenMessage.cardId != null) {
      AsyncResult.onExecutor(threadPoolExecutor, () -> {
        apiClientFactory.createAccountApiClient().dismissFullscreenMessage(
            fullScreenMessage.cardId, dismissReasonText);
        return null;
      }).logException("Error dismissing fullscreen message");
    }

    analytics.backend().backendControlledFullscreenMessageClose(
        fullScreenMessage.template.strval, dismissReasonText);
  }

  public void onDialogSeen() {
    // Reads the message stored by the last render, so it is meaningful only after content has been
    // set.
    analytics.backend().backendControlledFullscreenMessageOpen(fullScreenMessage.template.strval);
  }
}
