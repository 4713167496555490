/*
 * Turns the account's service status and the device locale into an optional header and description
 * pair, and shows that pair in a dialog when it changes. The static selector does the mapping
 * through serviceStatusLabel. selectDerivedState reads that selector and keeps the last pair in
 * curr. It returns a task that opens the dialog, or a no-op when there is nothing new to show.
 */
package capture.lib.state.derived;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.AccountState;
import capture.lib.state.DeviceState;
import capture.lib.util.Pair;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

public class ServiceStatusDialogUpdater implements UpdateCoordinator.Updater {
  public static final Selector<Optional<Pair<String, String>>> serviceStatusLabelSelector = MappingSelector.map(
      AccountState.serviceStatusSelector,
      DeviceState.localeSelector,
      (status, locale) -> serviceStatusLabel(status, locale));

  private final DialogDisplayer dialogDisplayer;
  private Pair<String, String> curr;

  public ServiceStatusDialogUpdater(DialogDisplayer dialogDisplayer) {
    this.dialogDisplayer = dialogDisplayer;
  }

  @Override
  public Runnable selectDerivedState(SelectorContext selectorContext) {
    Optional<Pair<String, String>> serviceStatusLabel = selectorContext.select(serviceStatusLabelSelector);
    if (!serviceStatusLabel.isPresent()) {
      return UpdateCoordinator.noop;
    }
    // Compared by reference, so a new pair with equal text still counts as a change and shows the
    // dialog again.
    if (curr == serviceStatusLabel.get()) {
      return UpdateCoordinator.noop;
    }
    curr = serviceStatusLabel.get();

    // The task reads curr when it runs, not when it is made, so it shows the pair stored last.
    return () -> {
      dialogDisplayer.showDialog(curr.first, curr.second, DialogDisplayer.Button.Ok, null, null, null);
    };
  }

  public static Optional<Pair<String, String>> serviceStatusLabel(Optional<ImmutableMap<String, Object>> serviceStatus, Locale locale) {
    if (!serviceStatus.isPresent()) {
      return Optional.absent();
    }
    ImmutableMap<String, Object> status = serviceStatus.get();
    String headerString = status.containsKey("header") ? String.valueOf(status.get("header")) : CaptureStrings.getString("ServiceStatus_Header");
    String descriptionString = getDescriptionLabel(status, locale.getLanguage().toLowerCase());
    return Optional.of(Pair.makePair(headerString, descriptionString));
  }

  /**
   * A "message" entry wins over any language entry; otherwise the locale's language is used, then
   * "en", then a default string. For a French locale and a map holding "fr" and "en", the "fr"
   * text is used.
   */
  private static String getDescriptionLabel(ImmutableMap<String, Object> status, String lang) {
    if (status.containsKey("message")) {
      return String.valueOf(status.get("message"));
    } else if (status.containsKey(lang)) {
      return String.valueOf(status.get(lang));
    } else if (status.containsKey("en")) {
      return String.valueOf(status.get("en"));
    } else {
      return CaptureStrings.getString("ServiceStatus_Unknown");
    }
  }
}
