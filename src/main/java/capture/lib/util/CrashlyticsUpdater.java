/*
 * Keeps crash-report custom keys in step with settings. A selector derives the feature-flag JSON
 * and a combined login-server string. Each update then pushes only the keys whose values changed,
 * while init sets the locale once per session.
 */
package capture.lib.util;

import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.derived.SettingSelector;
import capture.lib.views.onboarding.LoginHelper;

import com.google.common.base.Objects;

public class CrashlyticsUpdater implements UpdateCoordinator.Updater {
  private final Selector propsSelector;
  private PlatformDelegate platformDelegate;
  private CrashlyticsProps currProps;

  public CrashlyticsUpdater(PlatformDelegate platformDelegate) {
    this.platformDelegate = platformDelegate;

    String defaultServer = LoginHelper.getProductionLoginServer(platformDelegate);
    // Joins three settings with single spaces. Example: "srv", "" and "" give "srv  ", with two
    // trailing spaces.
    Selector loginServerSelector = new MappingSelector3<String, String, String, String>(
      new SettingSelector<>(1100L, defaultServer, String.class),
      new SettingSelector<>(1210L, "", String.class),
      new SettingSelector<>(1211L, "", String.class)) {

      @Override
      public String map(String loginServer, String googleAdId, String captureAppId) {
        return loginServer + " " + googleAdId + " " + captureAppId;
      }
    };

    // The combined login-server string is stored in the serverVersion field.
    propsSelector = new MappingSelector2<String, String, CrashlyticsProps>(
      new SettingSelector<>(1120L, "", String.class),
      loginServerSelector
    ) {
      @Override
      public CrashlyticsProps map(String featureFlagsJson, String loginServer) {
        return new CrashlyticsProps(featureFlagsJson, loginServer);
      }
    };
  }

  public void init() {
    //Some data is static for a session.
    platformDelegate.setCrashlyticsCustomString("locale", platformDelegate.getLocaleLanguageTag());
  }

  @Override
  public Runnable selectDerivedState(SelectorContext selectorContext) {
    CrashlyticsProps props = (CrashlyticsProps) selectorContext.select(propsSelector);
    // Identity check: any new props instance schedules the runnable, which compares field values
    // so unchanged keys are not re-sent.
    if (currProps == props) {
      return UpdateCoordinator.noop;
    }

    final CrashlyticsProps newProps = props;
    // currProps changes only when this runnable runs, so selects made before then still compare
    // against the older props.
    return () -> {
      CrashlyticsProps prevProps = currProps;
      // On the first run both keys are written, even when empty.
      boolean isFirstRun = null == prevProps;

      if (isFirstRun || !Objects.equal(newProps.featureFlagsJson, prevProps.featureFlagsJson)) {
        platformDelegate.setCrashlyticsCustomString("feature_flags", newProps.featureFlagsJson);
      }

      if (isFirstRun || !Objects.equal(newProps.serverVersion, prevProps.serverVersion)) {
        platformDelegate.setCrashlyticsCustomString("server_version", newProps.serverVersion);
      }

      currProps = newProps;
    };
  }

  private static class CrashlyticsProps {
    final String featureFlagsJson;
    final String serverVersion;

    private CrashlyticsProps(String featureFlagsJson, String serverVersion) {
      this.featureFlagsJson = featureFlagsJson;
      this.serverVersion = serverVersion;
    }
  }
}
