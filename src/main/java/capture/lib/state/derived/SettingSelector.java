/*
 * Selects one typed value from the settings state by numeric key, falling back to a default. The
 * public factories pick the value type from the default through overloads. map then dispatches on
 * that type to the matching typed getter, with String as the fallback for any other type.
 */
package capture.lib.state.derived;

import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.state.SettingsState;

import com.google.common.base.Objects;

public class SettingSelector<T> extends MappingSelector<SettingsState, T>  {
  private final long key;
  private final T defaultVal;
  private final Class<?> type;

  public SettingSelector(long key, T defaultVal, Class<T> type) {
    super(SettingsState.selector);
    this.key = key;
    this.defaultVal = defaultVal;
    this.type = type;
  }

  /**
   * The type comes from the boxed default, so setting(k, 5) gives Integer, setting(k, 5L) gives
   * Long, and setting(k, true) gives Boolean.
   */
  private SettingSelector(long key, T defaultVal) {
    super(SettingsState.selector);
    this.key = key;
    this.defaultVal = defaultVal;
    this.type = defaultVal.getClass();
  }

  @Override
  public T map(SettingsState settings) {
    if (type == Boolean.class) {
      return (T) Boolean.valueOf(settings.getSettingAsBoolean(key, (Boolean) defaultVal));
    } else if (type == Long.class) {
      return (T) Long.valueOf(settings.getSettingAsLong(key, (Long) defaultVal));
    } else if (type == Integer.class) {
      return (T) Integer.valueOf(settings.getSettingAsInt(key, (Integer) defaultVal));
    } else if (type == Double.class) {
      return (T) Double.valueOf(settings.getSettingAsDouble(key, (Double) defaultVal));
    } else {
      return (T) settings.getSetting(key, (String) defaultVal);
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), key, defaultVal, type);
  }

  /**
   * Equality adds the key, default and type to the parent's check, so two selectors built with the
   * same key and default compare equal.
   */
  @Override
  public boolean equals(Object other) {
    if (!super.equals(other)) {
      return false;
    }
    SettingSelector otherSettingSelector = (SettingSelector) other;
    return key == otherSettingSelector.key && Objects.equal(defaultVal, otherSettingSelector.defaultVal) &&
        type.equals(otherSettingSelector.type);
  }

  public static Selector<Boolean> setting(long key, boolean defVal) {
    return new SettingSelector<Boolean>(key, defVal);
  }

  public static Selector<Integer> setting(long key, int defVal) {
    return new SettingSelector<Integer>(key, defVal);
  }

  public static Selector<Long> setting(long key, long defVal) {
    return new SettingSelector<Long>(key, defVal);
  }

  public static Selector<Double> setting(long key, double defVal) {
    return new SettingSelector<Double>(key, defVal);
  }

  public static Selector<String> setting(long key, String defVal) {
    return new SettingSelector<String>(key, defVal);
  }
}
