package capture.lib.views.settings.secret;

import capture.lib.logger.Logger;
import capture.lib.util.MiscUtil;

/**
 * Equality uses name and description only, so binders can detect unchanged lists.
 */
public abstract class SecretSettingsItem<T extends SecretSettingsItem<T>> {

  //name displayed on list item
  protected String name;

  //text displayed under the name
  protected String description;

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  //setters
  public T name(String name) {

    //internal names can get crazy long
    if (name.length() > 30) {
      this.name = MiscUtil.addZeroWidthSpacesToCamelCaseString(name);
    } else {
      this.name = name;
    }
    return (T) this;
  }

  public T description(String description) {
    this.description = description;
    return (T) this;
  }

  //java doesn't generate equals implementations by default
  @Override
  public boolean equals(Object obj) {

    if (!(obj instanceof SecretSettingsItem)) {
      return false;
    } else {
      SecretSettingsItem otherItem = (SecretSettingsItem) obj;
      // Compares the stored name, which may already contain zero-width spaces.
      return com.google.common.base.Objects.equal(otherItem.name, this.name) &&
             com.google.common.base.Objects.equal(otherItem.description, this.description);
    }
  }


  //more complex items that can take user input
  public static abstract class ValueItem<T extends ValueItem<T>> extends SecretSettingsItem<T> {

    private String value;
    private Setter setter;

    public String getValue() {
      return value;
    }

    //getters and setters
    public void setValue(String value) {

      //enforces same behaviour for any views that set the value
      this.value = value;

      //call through to the setter
      if (setter == null) {
        Logger.warning("Trying to set secret setting value on item with no setter member");
      } else {
        setter.set(value);
      }
    }

    /**
     * An item with no setter has nowhere to store edits.
     */
    public boolean isReadOnly() {
      return (setter == null);
    }

    //setters
    public T value(String value) {
      this.value = value;
      return (T) this;
    }

    public T setter(Setter setter) {
      this.setter = setter;
      return (T) this;
    }


    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      // Also true for a plain SecretSettingsItem versus a ValueItem check in the other direction,
      // so the comparison is not symmetric.
      if (!(obj instanceof ValueItem)) {
        return false;
      }

      ValueItem value = (ValueItem) obj;
      return com.google.common.base.Objects.equal(value.value, this.value);
    }
  }

  public static class IntItem extends ValueItem<IntItem> {
  }

  public static class StringItem extends ValueItem<StringItem> {
  }

  public static class DoubleItem extends ValueItem<DoubleItem> {
  }

  public static class ChoiceItem extends ValueItem<ChoiceItem> {

    //choices for user to select between
    private String[] choices;
    private String[] labels;

    public String[] getChoices() {
      return choices;
    }

    public String[] getLabels() {
      return labels;
    }

    //setters
    public ChoiceItem choices(String[] choices) {
      this.choices = choices;
      return this;
    }

    public ChoiceItem labels(String[] labels) {
      this.labels = labels;
      return this;
    }
  }

  public static class ActionItem extends SecretSettingsItem<ActionItem> {

    private Runnable onTap;

    //called from view when user taps item
    public void onTap() {
      // Throws if no onTap handler has been set.
      onTap.run();
    }

    public ActionItem onTap(Runnable onTap) {
      this.onTap = onTap;
      return this;
    }
  }


  //used as a callback to update the underlying settings object
  public interface Setter {

    /**
     * Receives the raw text from the view; an empty string means "remove the override" in the
     * binders here.
     */
    void set(String value);
  }
}
