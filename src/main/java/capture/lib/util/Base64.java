package capture.lib.util;

/**
 * Base64 encoding with Android's flags: NO_PADDING drops the trailing '=', NO_WRAP keeps
 * everything on one line (otherwise lines of 76 characters, each ended by a line break), CRLF ends
 * lines with "\r\n" instead of "\n", URL_SAFE uses '-' and '_' instead of '+' and '/'.
 */
public final class Base64 {
    public static final int DEFAULT = 0;
    public static final int NO_PADDING = 1;
    public static final int NO_WRAP = 2;
    public static final int CRLF = 4;
    public static final int URL_SAFE = 8;

    private static final int LINE_LENGTH = 76;

    private Base64() {
    }

    /**
     * Every line, the last one included, ends with the line break; e.g. 100 characters give 76, a
     * break, 24 and a break. NO_PADDING applies to the URL-safe alphabet as well.
     */
    public static String encodeToString(byte[] input, int flags) {
        java.util.Base64.Encoder encoder = (flags & URL_SAFE) != 0
                ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
        if ((flags & NO_PADDING) != 0) {
            encoder = encoder.withoutPadding();
        }
        String encoded = encoder.encodeToString(input);
        // Empty input gives "" with no line break.
        if ((flags & NO_WRAP) != 0 || encoded.isEmpty()) {
            return encoded;
        }
        String lineEnd = (flags & CRLF) != 0 ? "\r\n" : "\n";
        // Room for two break characters per full line plus two for the last line, which is enough
        // for CRLF.
        StringBuilder sb = new StringBuilder(encoded.length() + encoded.length() / LINE_LENGTH * 2 + 2);
        for (int start = 0; start < encoded.length(); start += LINE_LENGTH) {
            sb.append(encoded, start, Math.min(encoded.length(), start + LINE_LENGTH)).append(lineEnd);
        }
        return sb.toString();
    }
}
