/*
 * Base for platform notification services: subclasses show and clear notifications, while this
 * class keeps the identifiers of shown notifications in the "notificationIdentifiers" string-set
 * setting and reports some dismissals to analytics. NotificationProps describes one notification
 * and builds and parses channel identifiers of the form "channel:<channel>-parent:<id>-kind:<n>".
 * Sending adds an identifier to the stored set once the subclass reports the notification shown.
 * Clearing or dismissing removes identifiers, and the card service is told which source ids were
 * cleared.
 */
package capture.lib.services;

import capture.lib.analytics.Analytics;
import capture.lib.analytics.CardTypeNames;
import capture.lib.deeplink.DeeplinkParser;
import capture.lib.logger.Logger;
import capture.lib.media.Image;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.util.MathUtil;
import capture.lib.util.TimeUtil;

import com.google.common.base.CaseFormat;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NotificationService {
  private final AppSettingsService appSettingsService;
  private final Analytics analytics;
  private final PlatformDelegate platformDelegate;

  public static class NotificationProps {
    public final String identifier;
    public final String channel;
    public final String title;
    public final String message;
    public final String deeplink;
    public final long[] sourceIds;
    public final Long imageId;
    public final double timestamp;

    /**
     * Turns ("capture.photoUploads", 0, 5) into "channel:capture.photoUploads-parent:0-kind:5".
     * Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale.
     */
    public static String identifier(String channel,
                                    long parentId,
                                    int kind) {
      return String.format(Locale.ENGLISH, "channel:%1$s-parent:%2$d-kind:%3$d",
          channel, parentId, kind);
    }

    public static String identifier(String channel,
                                    long parentId,
                                    long userId,
                                    int kind) {
      return String.format(Locale.ENGLISH, "channel:%1$s-parent:%2$d-user:%3$d-kind:%4$d",
          channel, parentId, userId, kind);
    }

    /**
     * Group 1 is the channel after an optional "capture." prefix, up to the first '-'; group 2 is
     * everything after the last "kind:". For "channel:capture.photoUploads-parent:0-kind:5" these
     * are "photoUploads" and "5".
     */
    private static final Pattern channelPattern =
        Pattern.compile("channel:(?:capture\\.)?([^-]+).+kind:(.+)");

    /**
     * Returns null when the identifier does not match the pattern. Otherwise the channel is
     * converted from lowerCamel to lower_underscore ("photoUploads" becomes "photo_uploads"). If
     * the kind parses and has an analytics card type name, ":" and that name are appended; a
     * non-numeric kind just drops the suffix.
     */
    public static String notificationTypeFromIdentifier(String identifier) {
      Matcher m = channelPattern.matcher(identifier);
      if (m.matches()) {
        String channelName = m.group(1);

        String typeName = null;
        try {
          typeName = CardTypeNames.getAnalyticsCardTypeName(Integer.parseInt(m.group(2)));
        } catch (Exception e) {
          // carry on
        }

        String result = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, channelName);
        result += typeName == null ? "" : ":" + typeName;
        return result;
      }
      return null;
    }

    /**
     * True only when the pattern matches, the kind is numeric and equal, and channelName equals
     * the stored channel with or without the "capture." prefix. So "capture.albums.photosAdded"
     * matches an identifier whose channel part is "albums.photosAdded".
     */
    public static boolean notificationIdentifierEqualWith(String identifier,
                                                          String channelName,
                                                          int kind) {
      Matcher m = channelPattern.matcher(identifier);
      if (m.matches()) {
        String storedChannel = m.group(1);
        int storedKind;
        try {
          storedKind = Integer.parseInt(m.group(2));
        } catch (Exception e) {
          return false;
        }
        return (channelName.equals("capture." + storedChannel) || channelName.equals(storedChannel))
            && kind == storedKind;
      }
      return false;
    }

    /**
     * Creates props on the default channel with no source ids, image id 0 and the current time.
     */
    public NotificationProps(String identifier,
                             String title,
                             String message,
                             String deeplink) {
      this("capture.default",
          identifier,
          title,
          message,
          deeplink,
          null,
          0L,
          TimeUtil.currentTimeSeconds());
    }

    public NotificationProps(String channel,
                             String identifier,
                             String title,
                             String message,
                             String deeplink,
                             long[] sourceIds,
                             Long imageId,
                             double timestamp) {
      this.imageId = imageId;
      this.timestamp = timestamp;
      // An invalid deeplink is reported and stored as null, so the props are still built; a null
      // deeplink is accepted without parsing.
      if (deeplink != null && DeeplinkParser.parse(deeplink).isInvalid()) {
        Logger.exception(new IllegalArgumentException("Invalid deeplink"),
            "deeplink parameter must be a valid deeplink, or null");
        deeplink = null;
      }
      this.title = title;
      this.message = message;
      this.channel = channel;
      this.deeplink = deeplink;
      this.sourceIds = sourceIds;
      this.identifier = identifier;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }

      if (!(obj instanceof NotificationProps)) {
        return false;
      }
      NotificationProps p = (NotificationProps) obj;
      // sourceIds are compared by content, and hashCode uses Arrays.hashCode to agree with that;
      // timestamps are compared through MathUtil.equals.
      return p.identifier.equals(identifier) &&
          Objects.equal(p.channel, channel) &&
          Objects.equal(p.title, title) &&
          Objects.equal(p.message, message) &&
          Objects.equal(p.deeplink, deeplink) &&
          Arrays.equals(p.sourceIds, sourceIds) &&
          Objects.equal(p.imageId, imageId) &&
          MathUtil.equals(p.timestamp, timestamp);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(NotificationProps.class,
          channel,
          identifier,
          title,
          message,
          deeplink,
          Arrays.hashCode(sourceIds),
          imageId,
          timestamp);
    }
  }

  protected NotificationService(AppSettingsService appSettingsService,
                                Analytics analytics,
                                PlatformDelegate platformDelegate) {
    this.appSettingsService = appSettingsService;
    this.analytics = analytics;
    this.platformDelegate = platformDelegate;
  }

  /**
   * Implemented per platform; the returned flag says whether the notification was shown, which
   * decides whether its identifier is recorded.
   */
  protected abstract boolean createOrUpdateNotification(NotificationProps props, Image image);

  /**
   * Returns whether clearing succeeded; callers update the stored identifiers only when it did.
   */
  protected abstract boolean doClearNotifications(Set<String> notifications);

  /**
   * Sends a notification specified by props, without an image.
   */
  @ObjectiveCName("sendNotification:")
  public final void sendNotification(NotificationProps props) {
    sendNotification(props, null);
  }

  /**
   * Sends a notification specified by props and displayed with an optional image.
   */
  public void sendNotification(NotificationProps props, Image image) {
    // On iOS, an identifier already in the stored set is not sent again. On other platforms a
    // repeated identifier is passed to createOrUpdateNotification once more.
    Set notificationIdentifiers = appSettingsService.getStringSet("notificationIdentifiers",
        new HashSet<String>());
    boolean ioDevice = platformDelegate.getPlatform().equals("iOS");
    boolean notificationsEngaged = notificationIdentifiers.contains(props.identifier);
    if (notificationsEngaged && ioDevice) {
      return;
    }
    boolean notificationWasSent = createOrUpdateNotification(props, image);
    if (notificationWasSent) {
      // Set.add returns false for an identifier that is already present, which skips rewriting the
      // setting.
      boolean serviceUpdated = notificationIdentifiers.add(props.identifier);
      if (serviceUpdated) {
        appSettingsService.edit()
            .setStringSet("notificationIdentifiers", notificationIdentifiers)
            .commit();
      }
    }
  }

  @ObjectiveCName("clearNotifications:")
  final void clearNotifications(CardService cardService) {
    // The null default means nothing is cleared when no identifiers were ever stored. The stored
    // set is emptied only if the platform clear succeeds, and the card service is told in every
    // case.
    Set notificationIdentifiers = appSettingsService.getStringSet("notificationIdentifiers", null);
    if (notificationIdentifiers != null) {
      boolean notificationWasCleared = doClearNotifications(notificationIdentifiers);
      if (notificationWasCleared) {
        appSettingsService.edit().setStringSet("notificationIdentifiers", new HashSet()).commit();
      }
    }
    cardService.onNotificationsCleared();
  }

  @ObjectiveCName("clearNotification:identifier:sourceIds:")
  public final void clearNotification(CardService cardService,
                                      String identifier,
                                      long[] sourceIds) {
    if (doClearNotifications(ImmutableSet.of(identifier))) {
      onNotificationDismissed(identifier);
    }
    if (sourceIds != null) {
      cardService.onNotificationCleared(sourceIds);
    }
  }

  /**
   * Unlike clearNotification, this does not ask the platform to clear anything; it logs the
   * dismissal for analytics and drops the identifier from the stored set.
   */
  @ObjectiveCName("onNotificationFinished:identifier:sourceIds:")
  protected final void onNotificationFinished(CardService cardService,
                                              String identifier,
                                              long[] sourceIds) {
    if (identifier != null) {
      logNotificationDismissedForAnalytics(identifier);
      onNotificationDismissed(identifier);
    }
    if (sourceIds != null) {
      cardService.onNotificationCleared(sourceIds);
    }
  }

  private void onNotificationDismissed(String identifier) {
    Set notificationIdentifiers = appSettingsService.getStringSet("notificationIdentifiers", null);
    if (notificationIdentifiers != null) {
      boolean identifierWasRemoved = notificationIdentifiers.remove(identifier);
      if (identifierWasRemoved) {
        appSettingsService.edit()
            .setStringSet("notificationIdentifiers", notificationIdentifiers)
            .commit();
      }
    }
  }

  private void logNotificationDismissedForAnalytics(String identifier) {
    // Only the identifier built from "capture.photoUploads", parent 0 and kind 5 counts as a
    // background-upload dismissal.
    if (identifier.equals(NotificationProps.identifier("capture.photoUploads", 0L, 5))) {
      analytics.backgroundUploadingNotificationDismissed();
    }
  }

  /**
   * Matches the dismissed identifier against channel "capture.albums.photosAdded" and kind 306
   * through notificationIdentifierEqualWith, so the stored channel may lack the "capture." prefix.
   */
  public void logNotificationDismissAction(String dismissedIdentifier) {
    String channelAndKind = "capture.albums.photosAdded";
    int kind = 306;
    if (NotificationProps
        .notificationIdentifierEqualWith(dismissedIdentifier, channelAndKind, kind)) {
      analytics.sharedAlbumPhotoAddedNotificationDismissed();
    }
  }
}
