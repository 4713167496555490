/*
 * Tracks remote cards meant to be shown once, each keyed by an identifier derived from the card's
 * text, with a Boolean per key recording whether the user dismissed it. The map is loaded from app
 * settings under one key at construction. It is written back only when flush is called, so changes
 * made through add or the flag setters stay in memory until then. The second constructor takes a
 * map directly and leaves no settings service, so flush does nothing for it.
 */
package capture.lib.state;

import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class OnceOnlyRemoteCardManager {
    private final AppSettingsService appSettingsService;
    /**
     * Values are Boolean objects; isDismissed casts them, so any other value type stored here
     * makes that call throw ClassCastException.
     */
    private final Map<String, Object> onceOnlyIdentifiersAndDismissedFlags;

    public OnceOnlyRemoteCardManager(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
        onceOnlyIdentifiersAndDismissedFlags = appSettingsService.getMap(
                "onceOnlyRemoteCardIdentifiersAndDismissedFlags", new HashMap<>());
    }

    public OnceOnlyRemoteCardManager(Map<String, Object> onceOnlyIdentifiersAndDismissedFlags) {
        this.appSettingsService = null;
        this.onceOnlyIdentifiersAndDismissedFlags = onceOnlyIdentifiersAndDismissedFlags;
    }

    public void flush() {
        if (appSettingsService != null) {
            appSettingsService.edit().setMap(
                    "onceOnlyRemoteCardIdentifiersAndDismissedFlags",
                    onceOnlyIdentifiersAndDismissedFlags).apply();
        }
    }

    /**
     * A new key starts as not dismissed; an existing key keeps its flag, so adding a dismissed
     * card again does not undo the dismissal.
     */
    public void add(String onceOnlyIdentifier) {
        if (onceOnlyIdentifiersAndDismissedFlags.containsKey(onceOnlyIdentifier)) {
            return;
        }
        onceOnlyIdentifiersAndDismissedFlags.put(onceOnlyIdentifier, Boolean.FALSE);
    }

    public boolean contains(String onceOnlyIdentifier) {
        return onceOnlyIdentifiersAndDismissedFlags.containsKey(onceOnlyIdentifier);
    }

    /**
     * Unknown identifiers are ignored rather than inserted, so setting a flag never registers a
     * card; add must run first.
     */
    public void setDismissedFlag(String onceOnlyIdentifier) {
        if (!onceOnlyIdentifiersAndDismissedFlags.containsKey(onceOnlyIdentifier)) {
            return;
        }
        onceOnlyIdentifiersAndDismissedFlags.replace(onceOnlyIdentifier, Boolean.TRUE);
    }

    public void resetDismissedFlag(String onceOnlyIdentifier) {
        if (!onceOnlyIdentifiersAndDismissedFlags.containsKey(onceOnlyIdentifier)) {
            return;
        }
        onceOnlyIdentifiersAndDismissedFlags.replace(onceOnlyIdentifier, Boolean.FALSE);
    }

    /**
     * An identifier that was never added reads as not dismissed.
     */
    public boolean isDismissed(String onceOnlyIdentifier) {
        return (Boolean) onceOnlyIdentifiersAndDismissedFlags.getOrDefault(onceOnlyIdentifier, Boolean.FALSE);
    }

    /**
     * A null subtitle or action text counts as empty, but a null title is appended as the text
     * "null". The parts are joined with no separator, so title "ab" with subtitle "c" gives the
     * same identifier as "a" with "bc". The 20-byte digest encodes to 27 characters.
     */
    public static String calculateOnceOnlyIdentifier(String title, String subtitle, String actionText) {
        try {
            byte[] identifierDigestInSha1 = MessageDigest.getInstance("SHA-1")
                    .digest((title + (subtitle != null ? subtitle : "")
                            + (actionText != null ? actionText : ""))
                            .getBytes(StandardCharsets.UTF_8));
            // Flags 11: URL-safe alphabet, no line wrapping, no padding
            return Base64.encodeToString(identifierDigestInSha1, 11);
        } catch (NoSuchAlgorithmException e) {
            // The caller gets null here; RemoteCard stores nothing in that case and tries the
            // calculation again on its next call.
            Logger.exception(e, "Failed to create an SHA-1 instance to calculate the once only identifier!");
            return null;
        }
    }
}
