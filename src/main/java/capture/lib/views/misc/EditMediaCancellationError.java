/*
 * Enumerates twelve cancellation error kinds, starting with NONE; the constants carry no fields or
 * behaviour.
 */
package capture.lib.views.misc;

public enum EditMediaCancellationError {
    NONE,
    SDK,
    NO_NETWORK,
    URL_SESSION,
    HTTP_RESPONSE,
    CREATE_FILE,
    ALREADY_DOWNLOADED,
    NO_FILE_OBJECT_PARENT,
    NO_REMOTE_FILE,
    NOT_AUTHENTICATED,
    BAD_INTENT,
    ADD_PHOTO
}
