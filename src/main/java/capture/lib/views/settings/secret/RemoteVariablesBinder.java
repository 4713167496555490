/*
 * Builds the secret settings rows for the view, grouped by category. One "Client Experiment" group
 * has a row for each ClientExperiment value, and there is one group for each entry in the remote
 * variable definitions map. A selector combines the definitions with SettingsState, and the base
 * class compares its multimap result and hands it to the view. Each row carries a Setter that
 * writes edits back through AppSettingsService for experiments or RemoteVariablesService for
 * remote variables. Within a group, rows are sorted by name.
 */
package capture.lib.views.settings.secret;

import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.RemoteVariablesService;
import capture.lib.state.SettingsState;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.RemoteVariable;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.util.SparseArray;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Map;

public class RemoteVariablesBinder extends SecretSettingsBinderBase {

  //sorts items by name
  private static final Ordering ordering =
    Ordering.from((SecretSettingsItem section, SecretSettingsItem section1) -> section.getName().compareTo(section1.getName()));

  private final RemoteVariablesService remoteVariablesService;
  private final AppSettingsService appSettingsService;
  /**
   * Rebuilt from both inputs each time the selector computes; experiment rows depend only on
   * SettingsState, while variable rows need both inputs.
   */
  private final Selector itemsSelector = MappingSelector.map(RemoteVariableSelectors.definitionsSelector, SettingsState.selector,
      (remoteVariableDefinitions, settingsState) -> {
        ImmutableMap<String, SparseArray> definitions = (ImmutableMap) remoteVariableDefinitions;
        SettingsState state = settingsState;

        //collect into an immutable multimap keyed by category
        ImmutableListMultimap.Builder<String, SecretSettingsItem> settings = ImmutableListMultimap.builder();
        // Added first, so the ImmutableListMultimap builder keeps this category ahead of the
        // definition categories. A definitions key with the same name would append its rows under
        // this key.
        settings.putAll("Client Experiment", createClientExperimentItems(state));
        for (Map.Entry<String, SparseArray> entry : definitions.entrySet()) {
          settings.putAll(entry.getKey(), createItems(state, entry.getValue()));
        }
        return settings.build();
      });

  public RemoteVariablesBinder(SecretSettingsView view, UpdateCoordinator updateCoordinator, RemoteVariablesService remoteVariablesService,
      AppSettingsService appSettingsService) {
    super(view, updateCoordinator);
    this.remoteVariablesService = remoteVariablesService;
    this.appSettingsService = appSettingsService;
  }

  /**
   * Returns the same selector instance each time, so the base class's select and selectPrev calls
   * read the current and previous results of one selector.
   */
  @Override
  protected Selector getItemsSelector() {
    return itemsSelector;
  }

  /**
   * Creates the item through its no-arg constructor, so itemType must be a ValueItem subclass with
   * one; any reflection failure is rethrown unchecked. The shown value is picked as override, else
   * defaultValue, else variable.valueAsString(). For example, with override null and default true
   * the description becomes "true (no override)".
   */
  private static SecretSettingsItem.ValueItem createItem(RemoteVariable variable, Class itemType, Object defaultValue, Object override) {
    SecretSettingsItem.ValueItem item;
    try {
      item = (SecretSettingsItem.ValueItem) itemType.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    String value = variable.valueAsString();
    if (override != null) {
      value = override.toString();
      item.description(value);
    } else {
      if (defaultValue != null) {
        value = defaultValue.toString();
      }
      item.description(value + " (no override)");
    }

    // For choices, "no override" is itself the first choice, so picking it reaches the setter as
    // that string and clears the override.
    if (itemType.equals(SecretSettingsItem.ChoiceItem.class)) {
      //no override value should show up as 'no override', which removes the override when selected
      if (override != null) {
        item.value(value);
      } else {
        item.value("no override");
      }
      ((SecretSettingsItem.ChoiceItem) item).choices(new String[]{
          "no override", Boolean.toString(false), Boolean.toString(true)
      });
    } else {
      item.value(value);
    }

    // Set last; the shown name() inserts zero-width spaces into names longer than 30 characters.
    item.name(variable.name);
    return item;
  }

  private ImmutableList<SecretSettingsItem> createClientExperimentItems(SettingsState settingsState) {
    ArrayList<SecretSettingsItem.IntItem> items = new ArrayList(ClientExperiment.values().length);

    for (ClientExperiment experiment : ClientExperiment.values()) {
      SecretSettingsItem.IntItem item = new SecretSettingsItem.IntItem();
      // Assigned to the field directly, so the long-name handling in name() is not applied to enum
      // names.
      item.name = experiment.name();

      //secret override value > backend override / stopped enrollment > assigned group (no override)

      int override = settingsState.getAppSettingAsInt(experiment.secretSettingsKey(), Integer.MIN_VALUE);
      // Integer.MIN_VALUE is the default passed to getAppSettingAsInt, so it marks that no secret
      // override is stored. A stored override wins over every backend value.
      if (override != Integer.MIN_VALUE) {
        item.value(Integer.toString(override));
        item.description = item.getValue();
      } else {
        // The -1 and -4 defaults mark a missing assignment and a missing backend variable; the
        // descriptions below treat -1 as unassigned.
        int current = settingsState.getAppSettingAsInt(experiment.assignmentKey(), -1);
        int backendOverride = settingsState.getAppSettingAsInt(experiment.backendVariable, -4);
        if (backendOverride != -4) {
          // When the backend value is -3, the assigned group stays the value and the description
          // notes the stopped enrollment. For example, with current 0 the row shows "0 (not part
          // of test, enrollment stopped by backend)".
          if (backendOverride == -3) {
            item.value(Integer.toString(current));
            if (current == -1) {
              item.description = current + " (unassigned, enrollment stopped by backend)";
            } else if (current == 0) {
              item.description = current + " (not part of test, enrollment stopped by backend)";
            } else {
              item.description = current + " (further enrollment stopped by backend)";
            }
          } else {
            // Any other backend value replaces the assigned group as the shown value.
            item.value(Integer.toString(backendOverride));
            item.description = item.getValue() + " (backend override)";
          }
        } else {
          item.value(Integer.toString(current));
          if (current == -1) {
            item.description = current + " (unassigned, no override)";
          } else if (current == 0) {
            item.description = current + " (not part of test, no override)";
          } else {
            item.description = item.getValue() + " (no override)";
          }
        }
      }

      //an empty value removes the override
      SecretSettingsItem.Setter setter = (value) -> {
        // Non-empty input must parse as an int, or Integer.parseInt throws NumberFormatException
        // from the setter.
        if (Strings.isNullOrEmpty(value)) {
          appSettingsService.edit()
              .remove(experiment.secretSettingsKey())
              .apply();
        } else {
          appSettingsService.edit()
              .setInt(experiment.secretSettingsKey(), Integer.parseInt(value))
              .apply();
        }
      };
      item.setter(setter);

      items.add(item);
    }
    return ordering.immutableSortedCopy(items);
  }

  //build the items from the remote variable definitions
  private ImmutableList<SecretSettingsItem> createItems(SettingsState settingsState, SparseArray items) {
    ArrayList<SecretSettingsItem> result = new ArrayList<>(items.size());

    // Each key is the variable id passed to the override and read calls, and each lambda captures
    // its own key.
    for (int key : items.keys()) {
      RemoteVariable variable = (RemoteVariable) items.get(key);

      // Type 2 becomes a boolean ChoiceItem, 4 a double, 3 an int, and any other value a string
      // item.
      switch (variable.type) {
        case 2: {
          Boolean override = settingsState.getBooleanOverride(key);
          SecretSettingsItem.ValueItem item = createItem(variable, SecretSettingsItem.ChoiceItem.class, settingsState.getVariableAsBoolean(key), override);
          SecretSettingsItem.Setter setter = (value) -> {
            //no override value set
            if (Strings.isNullOrEmpty(value) || value.equals("no override")) {
              remoteVariablesService.removeOverride(key);
            } else {
              // Boolean.parseBoolean maps anything other than case-insensitive "true" to false.
              remoteVariablesService.overrideVariable(key, Boolean.parseBoolean(value));
            }
          };
          item.setter(setter);
          result.add(item);
        }
        break;
        case 4: {
          Double override = settingsState.getDoubleOverride(key);
          SecretSettingsItem.ValueItem item = createItem(variable, SecretSettingsItem.DoubleItem.class, settingsState.getVariableAsDouble(key), override);
          SecretSettingsItem.Setter setter = (value) -> {
            if (Strings.isNullOrEmpty(value)) {
              remoteVariablesService.removeOverride(key);
            } else {
              // Non-numeric input makes Double.parseDouble throw NumberFormatException.
              remoteVariablesService.overrideVariable(key, Double.parseDouble(value));
            }
          };
          item.setter(setter);
          result.add(item);
        }
        break;
        case 3: {
          Integer override = settingsState.getIntegerOverride(key);
          SecretSettingsItem.ValueItem item = createItem(variable, SecretSettingsItem.IntItem.class, settingsState.getVariableAsInt(key), override);
          SecretSettingsItem.Setter setter = (value) -> {
            if (Strings.isNullOrEmpty(value)) {
              remoteVariablesService.removeOverride(key);
            } else {
              // Non-numeric input makes Integer.parseInt throw NumberFormatException.
              remoteVariablesService.overrideVariable(key, Integer.parseInt(value));
            }
          };
          item.setter(setter);
          result.add(item);
        }
        break;
        default:
          String override = settingsState.getStringOverride(key);
          SecretSettingsItem.ValueItem item = createItem(variable, SecretSettingsItem.StringItem.class, settingsState.getVariableAsString(key), override);
          SecretSettingsItem.Setter setter = (value) -> {
            if (Strings.isNullOrEmpty(value)) {
              remoteVariablesService.removeOverride(key);
            } else {
              // Stored as typed; only null or empty input clears the override.
              remoteVariablesService.overrideVariable(key, value);
            }
          };
          item.setter(setter);
          result.add(item);
      }

    }
    // Sorted by display name, which for names over 30 characters includes the inserted zero-width
    // spaces.
    return ordering.immutableSortedCopy(result);
  }

  public void refreshRemoteVariables() {
    remoteVariablesService.refresh();
  }

}
