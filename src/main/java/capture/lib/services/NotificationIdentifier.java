/*
 * Names the fixed notification identifiers and maps any identifier string to the type name used
 * for analytics.
 */
package capture.lib.services;

import com.google.common.base.Strings;

public enum NotificationIdentifier {
  IOS_FORCE_QUIT("ios_force_quit"),
  IOS_BACKGROUND("ios_background"),
  IOS_LOCATION_BASED_UPLOAD("ios_location_based_upload"),
  LOGOUT("logout"),
  DOWNLOAD("download"),
  FREE_UP_SPACE("free_up_space"),
  UPLOADS_REMAINING("uploads_remaining"),
  DEFAULT("default");

  final public String identifier;

  NotificationIdentifier(String identifier) {
    this.identifier = identifier;
  }

  /**
   * Checks run in order and the first match wins: null or empty gives "none", and a
   * service-message identifier gives "service_message". A channel identifier gives its derived
   * type, so "channel:capture.photoUploads-parent:0-kind:5" yields a value starting with
   * "photo_uploads". An enum identifier such as "logout" is returned unchanged, and anything else
   * gives "unknown".
   */
  public static String analyticsTypeFromIdentifier(String identifier) {
    if (Strings.isNullOrEmpty(identifier)) {
      return "none";
    }
    if (ServiceMessageNotificationService.isServiceMessageIdentifier(identifier)) {
      return "service_message";
    }
    String channeledNotificationType = NotificationService.NotificationProps
        .notificationTypeFromIdentifier(identifier);
    if (channeledNotificationType != null) {
      return channeledNotificationType;
    }
    for (NotificationIdentifier id : NotificationIdentifier.values()) {
      if (identifier.equals(id.identifier)) {
        return identifier;
      }
    }
    return "unknown";
  }
}
