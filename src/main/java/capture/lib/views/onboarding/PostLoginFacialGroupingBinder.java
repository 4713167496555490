/*
 * Binds the face-grouping consent screen, either as a post-login onboarding step or standalone,
 * depending on isPostLoginStep. On each state update it records the current full-screen message's
 * card id and derives ViewProps from setting 1110: the not-now button shows when it is true, the
 * step text when it is false. The returned task pushes only changed flags to the view. All three
 * taps go through finish, which hands the choice to DataProtectionUtil.setFaceGrouping along with
 * closeView as a callback. closeView advances the step and stores the asked flag in post-login
 * mode, dismisses the full-screen message on the server when a card id was seen, and closes the
 * view.
 */
package capture.lib.views.onboarding;

import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.dataobject.FullScreenMessage;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.services.SettingsService;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.DataProtectionUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.concurrent.Executor;

public class PostLoginFacialGroupingBinder extends BaseUpdatingViewBinder {
  /**
   * True when setting 1110 is true; defaults to false when unset.
   */
  private static final Selector showNotNowButtonSelector = SettingSelector.setting(1110L, false);
  /**
   * Complement of the same setting, so the two ViewProps flags are always opposite.
   */
  private static final Selector showOnboardingStepTextSelector = BooleanSelectors.not(SettingSelector.setting(1110L, false));
  private static final Selector viewPropsSelector =
      new MappingSelector2<Boolean, Boolean, PostLoginFacialGroupingBinder.ViewProps>(
          showNotNowButtonSelector,
          showOnboardingStepTextSelector) {
        @Override
        public ViewProps map(Boolean showNotNowButton, Boolean showOnboardingStepText) {
          return new ViewProps(showNotNowButton, showOnboardingStepText);
        }
      };

  private final PostLoginFacialGroupingView view;
  private final boolean isPostLoginStep;
  private final PlatformDelegate platformDelegate;
  private final ApiClientFactory apiClientFactory;
  private final Analytics analytics;
  private final SettingsService settingsService;
  private final AppSettingsService appSettingsService;
  public final DialogDisplayer dialogDisplayer;
  private final Executor threadPoolExecutor;

  /**
   * Null outside post-login mode; every use is guarded by isPostLoginStep.
   */
  private final PostLoginHelper postLoginHelper;

  /**
   * Refreshed on every selectDerivedState; null when no full-screen message is present.
   */
  private String cardId;
  /**
   * Props last pushed to the view; null until the first update task runs, which forces both
   * setters.
   */
  private ViewProps currViewProps;

  /**
   * @param isPostLoginStep - If this is true, the screen is shown as a step of the post-login
   *    onboarding and advances the onboarding step counter when closed.
   */
  public PostLoginFacialGroupingBinder(
      PostLoginFacialGroupingView view,
      boolean isPostLoginStep,
      UpdateCoordinator updateCoordinator,
      PlatformDelegate platformDelegate,
      ApiClientFactory apiClientFactory,
      Analytics analytics,
      AppSettingsService appSettingsService,
      SettingsService settingsService,
      DialogDisplayer dialogDisplayer,
      Executor threadPoolExecutor) {
    super(updateCoordinator);
    this.view = view;
    this.isPostLoginStep = isPostLoginStep;
    this.platformDelegate = platformDelegate;
    this.apiClientFactory = apiClientFactory;
    this.analytics = analytics;
    this.settingsService = settingsService;
    this.appSettingsService = appSettingsService;
    this.dialogDisplayer = dialogDisplayer;
    this.threadPoolExecutor = threadPoolExecutor;

    if (isPostLoginStep) {
      postLoginHelper = new PostLoginHelper(appSettingsService, settingsService, analytics);
      analytics.moveToState("Onboarding post facial grouping");
    } else {
      postLoginHelper = null;
    }
  }

  public void onDialogSeen() {
    analytics.backend().onboardFacialGroupingScreenOpen();
    analytics.onboardFacialGroupingScreenOpen();
  }

  public void setOnboardingStep() {
    if (isPostLoginStep) {
      postLoginHelper.setCurrentOnboardingStep(view);
    } else {
      // Standalone mode shows no step counter.
      view.setOnboardingStepText("");
    }
  }

  public void onNotNowTapped() {
    // Not now and Do not allow both map to false; only Allow enables grouping.
    finish(false);
  }

  public void onAllowTapped() {
    finish(true);
  }

  public void onDoNotAllowTapped() {
    finish(false);
  }

  private void finish(boolean wantsGrouping) {
    // closeView is passed as a method reference, so the view-closing work below is handed to
    // DataProtectionUtil rather than run here.
    DataProtectionUtil.setFaceGrouping(wantsGrouping,
        this.isPostLoginStep,
        this.platformDelegate, this.settingsService,
        this.apiClientFactory, this.dialogDisplayer,
        this.threadPoolExecutor, this::closeView);
  }

  private void closeView() {
    // Advance the onboarding step and remember that the question was asked
    if (isPostLoginStep) {
      postLoginHelper.incrementCurrentOnboardingStep();
      // Stores the string "true", not a Boolean; a failed write is only logged.
      settingsService.storeSetting(1143L, Boolean.toString(true))
          .logException("Failed to store a setting for asked question about facial grouping!");
    }

    // isNullOrEmpty treats both null and "" as having no card to dismiss.
    if (!Strings.isNullOrEmpty(this.cardId)) {
      // The locally cached message is removed before the server call, so it is gone locally even
      // if the server dismissal fails.
      appSettingsService.edit().remove("fullScreenMessage").apply();
      // The server call runs on threadPoolExecutor and failures are only logged; view.close()
      // below does not wait for it.
      AsyncResult.onExecutor(this.threadPoolExecutor, () -> {
        this.apiClientFactory.createAccountApiClient().dismissFullscreenMessage(cardId,
            FullScreenMessage.DismissReason.PRIMARY_CTA.name().toLowerCase(Locale.getDefault()));
        return null;
      }).logException("Error dismissing face grouping fullscreen message!");
    }

    view.close();
  }

  @Override
  public Runnable selectDerivedState(SelectorContext selector) {

    Optional<FullScreenMessage> fullScreenMessage = selector.select(
        FullScreenMessage.selector);
    if (fullScreenMessage.isPresent()) {
      cardId = fullScreenMessage.get().cardId;
    } else {
      cardId = null;
    }

    ViewProps props = (ViewProps) selector.select(viewPropsSelector);

    // No change
    if (selector.selectPrev(this) != null && props == selector.selectPrev(viewPropsSelector)) {
      return UpdateCoordinator.noop;
    }

    return () -> {
      boolean isFirstUpdate = currViewProps == null;

      // Example: going from (false, true) to (true, false) calls both setters; unchanged flags
      // call neither.
      if (isFirstUpdate || props.showNotNowButton != currViewProps.showNotNowButton) {
        view.showNotNowButton(props.showNotNowButton);
      }

      if (isFirstUpdate || props.showOnboardingStepText != currViewProps.showOnboardingStepText) {
        view.showOnboardingStepText(props.showOnboardingStepText);
      }

      // Recorded inside the task, so currViewProps tracks what the view was actually given, not
      // just what was selected.
      currViewProps = props;
    };
  }

  /**
   * Immutable pair of display flags produced by viewPropsSelector.
   */
  private static final class ViewProps {
    public final boolean showNotNowButton;
    public final boolean showOnboardingStepText;

    ViewProps(boolean showNotNowButton, boolean showOnboardingStepText) {
      this.showNotNowButton = showNotNowButton;
      this.showOnboardingStepText = showOnboardingStepText;
    }
  }
}
