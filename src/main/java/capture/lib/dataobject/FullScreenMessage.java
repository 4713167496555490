/*
 * Describes a full-screen message as a template, a card id and a map of template values.
 * storeInAppSettings saves it into app settings as a map, and the selector reads the
 * "fullScreenMessage" setting back through parseStoredMessage, which gives absent when the
 * template string is unknown or parsing throws. isSupported checks that the values hold the keys
 * its template requires. getIllustration and parseDismissOnTap read optional display keys from
 * those values.
 */
package capture.lib.dataobject;

import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.state.SettingsState;
import capture.lib.util.SafeTypeConverter;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * This class represents a full-screen message we can show to the user.
 * It is stored as a map in the app settings and read back through {@link #selector}.
 */
public class FullScreenMessage {
  public final Template template;
  public final String cardId;
  public final Map<String, Object> values;

  /**
   * An empty default map has no "template" entry, so Template.of(null) matches nothing and the
   * selector yields absent.
   */
  public static final Selector<Optional<FullScreenMessage>> selector = MappingSelector.map(
      SettingsState.appSetting("fullScreenMessage", ImmutableMap.of()),
      messageMap -> parseStoredMessage((Map) messageMap)
  );

  public FullScreenMessage() {
    // Every field is null, so isSupported returns false for this instance.
    this(null, null, null);
  }
  public FullScreenMessage(Template template, String cardId, Map<String, Object> values) {
    this.template = template;
    this.cardId = cardId;
    this.values = values;
  }

  public boolean isSupported() {
    if (template == null || cardId == null) {
      return false;
    }

    // Each template lists the value keys it requires; presence is checked with containsKey, so a
    // key mapped to null still counts.
    String[] requiredFieldNames;
    switch (template) {
      case USER_SUNSET: {
        requiredFieldNames = new String[] {
            "delete_date"
        };
        break;
      }
      case GENERIC_MESSAGE_1: {
        requiredFieldNames = new String[] {
            "primary_cta",
            "title"
        };
        break;
      }
      default: {
        // FACIAL_GROUPING_MIGRATION lands here, so it needs no value keys.
        requiredFieldNames = new String[0];
      }
    }

    if (requiredFieldNames.length == 0) return true;
    if (values == null) return true;

    // For example, GENERIC_MESSAGE_1 with only "title" fails because "primary_cta" is absent.
    for (String name : requiredFieldNames) {
      if (!values.containsKey(name)) return false;
    }

    return true;
  }

  /*
   * Encode this message into the given app settings under the given key.
   */
  public void storeInAppSettings(AppSettingsService appSettings, String key) {
    // Guava's ImmutableMap.of rejects null values, so template, cardId and values must all be set.
    // The template is stored by its strval so Template.of can read it back.
    Map stored = ImmutableMap.of(
        "template", template.strval,
        "cardId", cardId,
        "values", values
    );
    // The selector reads only the "fullScreenMessage" key, so a message is seen there only when
    // stored under that key.
    appSettings.edit().setMap(key, stored).apply();
  }

  private static Optional<FullScreenMessage> parseStoredMessage(Map messageMap) {
    try {
      // A non-String template or a non-Map values entry throws ClassCastException, which is caught
      // below.
      Template template = Template.of((String) messageMap.get("template"));
      if (template != null) {
        return Optional.of(
            new FullScreenMessage(
                template,
                (String) messageMap.get("cardId"),
                (Map) messageMap.get("values")
            )
        );
      }
    } catch (Exception e) {
      // After logging, control falls through to the absent result.
      Logger.exception(e, "Problem parsing stored full screen message");
    }

    return Optional.absent();
  }

  // The icon / illustration to display alongside the message.
  public Illustration getIllustration(Illustration defaultValue) {
    if (values != null) {
      // A missing or unrecognised illustration string maps to null, so the caller's default is
      // returned.
      Illustration value = Illustration.of((String) values.get("illustration"));
      if (value != null) return value;
    }

    return defaultValue;
  }

  public static boolean parseDismissOnTap(Map values) {
    if (values == null) return false;

    // A missing key passes false to the converter.
    return SafeTypeConverter.toBoolean(values.getOrDefault("dismiss_on_tap", false));
  }

  public enum DismissReason {
    CLOSE,
    PRIMARY_CTA,
    SECONDARY_CTA,
  }

  public enum Illustration {
    INFO("info"),
    WARNING("warning"),
    BACKUP("backup"),
    PHOTOS("photos"),
    SUBSCRIPTIONS("subscriptions");

    public final String strval;

    Illustration(String strval) {
      this.strval = strval;
    }

    /**
     * Linear match on strval; a null or unknown string returns null instead of throwing as valueOf
     * would.
     */
    public static Illustration of(String strVal) {
      for (Illustration value: values()) {
        if (value.strval.equals(strVal)) return value;
      }
      return null;
    }
  }

  public enum Template {
    /** Deleting files with sunset date */
    USER_SUNSET("user_sunset"),
    /** Message announcing a facial grouping migration. */
    FACIAL_GROUPING_MIGRATION("facial_grouping_migration"),

    // Generic Message
    // Keys read from values:
    // - title (required)
    // - primary_cta (required)
    // - dismiss_on_tap: e.g. true
    // - illustration: one of the Illustration values (info, warning, backup, photos, subscriptions)
    GENERIC_MESSAGE_1("generic_message_1");

    public final String strval;

    Template(String strval) {
      this.strval = strval;
    }

    /**
     * Same lookup as Illustration.of: a null or unknown string gives null, and parseStoredMessage
     * turns that into absent.
     */
    public static Template of(String strVal) {
      for (Template value: values()) {
        if (value.strval.equals(strVal)) return value;
      }
      return null;
    }
  }
}
