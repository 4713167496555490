package capture.lib.util;

import capture.lib.CaptureStrings;
import capture.lib.json.JsonUtil;
import capture.lib.json.JsonWriterFactory;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.state.SettingsState;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Assorted helpers for strings, sizes, ids and links.
 */
public final class MiscUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final int MAX_USER_NAME_LENGTH = 30;
    private static final int MAX_NAMES_IN_LABEL = 2;
    /**
     * Height of the synthetic size given to media whose only known dimension is the aspect ratio.
     */
    private static final int SYNTHETIC_HEIGHT = 1000;

    private MiscUtil() {
    }

    public static boolean hasFlag(int flags, int flag) {
        // True only when all bits of flag are set; a flag of 0 is always true.
        return (flags & flag) == flag;
    }

    /**
     * True when the value equals one of the candidates.
     */
    @SafeVarargs
    public static <T> boolean anyOf(T value, T... candidates) {
        // A null value matches a null candidate; no candidates gives false.
        for (T candidate : candidates) {
            if (Objects.equals(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    public static String safeString(String value) {
        return value == null ? "" : value;
    }

    public static String join(String separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // The separator is added only once something has been written, so leading items that
            // print as "" get none.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Upper-cases the first character and lower-cases none of the rest.
     */
    public static String toSentenceCase(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Uses the default locale's case rules.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Inserts a zero-width space before each capital letter after the first character, so long
     * camel-case names can wrap.
     */
    public static String addZeroWidthSpacesToCamelCaseString(String text) {
        StringBuilder sb = new StringBuilder();
        // text must not be null.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                sb.append('\u200B');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Shortens names longer than 30 characters to 29 characters and an ellipsis.
     */
    public static String ellipsizeUserName(String name) {
        // The untrimmed length counts; 31 characters become the first 29 plus the ellipsis, 30 in
        // all.
        if (name == null || name.length() <= MAX_USER_NAME_LENGTH) {
            return name;
        }
        return name.substring(0, MAX_USER_NAME_LENGTH - 1) + "\u2026";
    }

    /**
     * A user name must have a non-blank character and at most 30 characters after trimming.
     */
    public static boolean isValidUserName(String name) {
        if (name == null) {
            return false;
        }
        // e.g. "  Ann  " is valid; "   " is not.
        String trimmed = name.trim();
        return !trimmed.isEmpty() && trimmed.length() <= MAX_USER_NAME_LENGTH;
    }

    public static String formatAsString(Integer value) {
        // Grouping separators follow the default locale, e.g. "1,234,567" in English.
        return value == null ? "-" : String.format(Locale.getDefault(), "%,d", value);
    }

    // ---- sizes and numbers ----

    public static String createSizeStringFromBytes(long bytes) {
        return createSizeStringFromBytes(bytes, 1);
    }

    public static String createSizeStringFromBytes(Long bytes) {
        return createSizeStringFromBytes(bytes == null ? 0 : bytes, 1);
    }

    /**
     * Bytes as "512 B", "1.5 KB", "20.3 MB" or "1.2 GB" (1024 based) with the given number of
     * decimals.
     */
    public static String createSizeStringFromBytes(Object bytes, int decimals) {
        // Strings and numbers are accepted; anything unconvertible counts as 0 and gives "0 B".
        // Below 1024 the value is shown as is, negatives included; 1536 with one decimal gives
        // "1.5 KB".
        long value = SafeTypeConverter.toLong(bytes, 0);
        if (value < 1024) {
            return value + " B";
        } else if (value < 1024L * 1024) {
            return formatDecimal(value / 1024.0, decimals) + " KB";
        } else if (value < 1024L * 1024 * 1024) {
            return createMegabyteSizeStringFromBytes(value, decimals);
        }
        return createGigabyteSizeStringFromBytes(value, decimals);
    }

    public static String createMegabyteSizeStringFromBytes(long bytes, int decimals) {
        return formatDecimal(bytes / (1024.0 * 1024), decimals) + " MB";
    }

    public static String createGigabyteSizeStringFromBytes(long bytes, int decimals) {
        return formatDecimal(bytes / (1024.0 * 1024 * 1024), decimals) + " GB";
    }

    private static String formatDecimal(double value, int decimals) {
        // Negative decimals count as 0; the decimal separator follows the default locale.
        return String.format(Locale.getDefault(), "%." + Math.max(0, decimals) + "f", value);
    }

    /**
     * part of total as a whole percentage without the sign (the callers' texts add it), e.g. "25";
     * "0" for a total of 0.
     */
    public static String createPercentageStringOf(long part, long total) {
        // Rounded to nearest, e.g. 2 of 3 gives 67.
        long percent = total <= 0 ? 0 : Math.round(100.0 * part / total);
        return Long.toString(percent);
    }

    public static String createPercentageStringOf(Object part, Object total) {
        return createPercentageStringOf(SafeTypeConverter.toLong(part, 0), SafeTypeConverter.toLong(total, 0));
    }

    public static String formatMegapixels(double megapixels) {
        return String.format(Locale.getDefault(), "%.1f MP", megapixels);
    }

    public static String formatDurationInMilliseconds(long millis) {
        return formatDurationInSeconds(millis / 1000.0);
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; fractions of a second are dropped.
     */
    public static String formatDurationInSeconds(double seconds) {
        // Negative durations show as "0:00"; e.g. 3725 s gives "1:02:05" and 65 s gives "1:05".
        // Locale.US keeps the digits ASCII.
        long total = Math.max(0, (long) seconds);
        long hours = total / 3600;
        long minutes = (total / 60) % 60;
        long secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static int getSyntheticWidth(float aspectRatio) {
        // e.g. aspect ratio 1.5 gives 1500 by 1000.
        return Math.round(SYNTHETIC_HEIGHT * aspectRatio);
    }

    public static int getSyntheticHeight(float aspectRatio) {
        // The height is fixed; the ratio goes only into the width.
        return SYNTHETIC_HEIGHT;
    }

    public static boolean isValidLatitude(double latitude) {
        // NaN fails both bounds and so is invalid.
        return latitude >= -90 && latitude <= 90;
    }

    public static boolean isValidLatitude(Double latitude) {
        return latitude != null && isValidLatitude(latitude.doubleValue());
    }

    public static boolean isValidLongitude(double longitude) {
        return longitude >= -180 && longitude <= 180;
    }

    public static boolean isValidLongitude(Double longitude) {
        return longitude != null && isValidLongitude(longitude.doubleValue());
    }

    /**
     * Compares dotted version strings numerically ("9.3" is below "26.1"); missing parts count
     * as 0 and non-numeric parts as 0.
     */
    public static boolean isVersionBelow(String version, String other) {
        // A null version counts as all zeros; other must not be null. "1.2" is not below "1.2.0",
        // and a part such as "2-beta" counts as 0.
        String[] a = version == null ? new String[0] : version.split("\\.");
        String[] b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? SafeTypeConverter.toInt(a[i], 0) : 0;
            int y = i < b.length ? SafeTypeConverter.toInt(b[i], 0) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    /**
     * Null ordering for comparators: null if both are non-null (compare them yourself), else 0
     * when both are null, and nulls last.
     */
    public static Integer nullCompare(Object a, Object b) {
        if (a != null && b != null) {
            return null;
        } else if (a == null && b == null) {
            return 0;
        }
        // Non-null sorts before null.
        return a == null ? 1 : -1;
    }

    public static String getMimeTypeFromAssetType(int assetType) {
        switch (assetType) {
            case 1:
                return "image/*";
            case 2:
                return "video/*";
            case 3:
                return "image/*";
            default:
                return "*/*";
        }
    }

    // ---- hex, base64 and UUIDs ----

    public static int getHexVal(char c) {
        // Accepts upper- and lower-case digits.
        int value = Character.digit(c, 16);
        if (value < 0) {
            throw new IllegalArgumentException("not a hex digit: " + c);
        }
        return value;
    }

    public static byte[] hexStringToByteArray(String hex) {
        // e.g. "0aFF" gives bytes 10 and -1; "" gives an empty array.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex string length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((getHexVal(hex.charAt(2 * i)) << 4) | getHexVal(hex.charAt(2 * i + 1)));
        }
        return bytes;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that >> carries in from negative bytes, so -1 gives
            // "ff".
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * Standard Base64 to its URL-safe form: '+' to '-', '/' to '_', padding dropped.
     */
    public static String base64ToWebSafe(String base64) {
        return base64.replace('+', '-').replace('/', '_').replace("=", "");
    }

    /**
     * Parses the dashed form, or 32 hex digits without dashes; null for null.
     */
    public static UUID parseUUID(String value) {
        if (value == null) {
            return null;
        }
        // Adds the dashes at 8-4-4-4-12; any other malformed text makes UUID.fromString throw
        // IllegalArgumentException.
        if (value.length() == 32 && value.indexOf('-') < 0) {
            value = value.substring(0, 8) + "-" + value.substring(8, 12) + "-" + value.substring(12, 16)
                    + "-" + value.substring(16, 20) + "-" + value.substring(20);
        }
        return UUID.fromString(value);
    }

    /**
     * The 16 bytes of the UUID as 22 characters of URL-safe Base64 without padding.
     */
    public static String encodeUUID(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        // 16 bytes make 22 characters without padding; with padding there would be 24.
        return Base64.encodeToString(bb.array(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Reverse of encodeUUID; throws IllegalArgumentException when the text is not such a UUID.
     */
    public static UUID decodeUuid(String encoded) {
        // The URL decoder accepts text with or without padding and throws IllegalArgumentException
        // for characters outside its alphabet.
        byte[] bytes = java.util.Base64.getUrlDecoder().decode(encoded);
        if (bytes.length != 16) {
            throw new IllegalArgumentException("not an encoded UUID: " + encoded);
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        return new UUID(bb.getLong(), bb.getLong());
    }

    public static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    // ---- users, hashing and diffs ----

    /**
     * The distinct user ids of the cards, in card order.
     */
    public static ImmutableSet<Long> getUserIds(List<?> cards) {
        ImmutableSet.Builder<Long> builder = ImmutableSet.builder();
        for (Object card : cards) {
            // Each card must be a CardObject; the set keeps each id at its first place.
            builder.add(((CardObject) card).userId);
        }
        return builder.build();
    }

    /**
     * Names of the users: "A", "A and B", or for more users "A, B, and more"; unknown users are
     * skipped, and no known user gives the unknown-user name.
     */
    public static String getUsersLabel(SparseArray<?> users, ImmutableSet<Long> userIds) {
        List<String> names = new ArrayList<>();
        for (long id : userIds) {
            Object user = users.get(id);
            if (user instanceof UserObject && ((UserObject) user).getName() != null) {
                // Names are trimmed before being shortened; users that are not UserObjects or have
                // no name are skipped.
                names.add(ellipsizeUserName(((UserObject) user).getName().trim()));
            }
        }
        if (names.isEmpty()) {
            return CaptureStrings.getString("Generic_NoUserName");
        }
        if (names.size() == 1) {
            return names.get(0);
        } else if (names.size() <= MAX_NAMES_IN_LABEL) {
            return names.get(0) + " " + CaptureStrings.getString("Generic_And") + " " + names.get(1);
        }
        // Only the first two names appear, whatever the count.
        return CaptureStrings.formatString("Photos_Header_AndMore", names.get(0) + ", " + names.get(1));
    }

    /**
     * Hash of all the values, looking into arrays.
     */
    public static int deepHash(Object... values) {
        // The values go in as one array, so the same values in the same order give the same hash.
        return Arrays.deepHashCode(values);
    }

    /**
     * Names of the public instance fields whose values differ, comma separated; "" when none do.
     */
    public static String diff(Object a, Object b) {
        StringBuilder sb = new StringBuilder();
        // Fields come from a's class; b must be of that class too, or field.get throws. deepEquals
        // compares array contents.
        for (Field field : a.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                if (!Objects.deepEquals(field.get(a), field.get(b))) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(field.getName());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    // ---- platform and links ----

    /**
     * Norwegian SIM (calling code 47) or Norwegian locale region.
     */
    public static boolean isNorway(PlatformDelegate platformDelegate) {
        return platformDelegate.getSimCountryCallingCode() == 47
                || "NO".equalsIgnoreCase(platformDelegate.getLocaleRegion());
    }

    public static String generateReleaseNotesLink(PlatformDelegate platformDelegate, int count) {
        // Platform and version are percent-encoded so they can sit in the path and query.
        return "https://web.photoapp.example/release-notes/" + UriHelper.percentEncode(platformDelegate.getPlatform())
                + "?version=" + UriHelper.percentEncode(platformDelegate.getVersion()) + "&count=" + count;
    }

    /**
     * Link to the feedback form, prefilled with the app, device and user, and the log share.
     */
    public static String generatePrefilledFeedbackLink(PlatformDelegate platformDelegate, JsonWriterFactory jsonWriterFactory,
                                                       UUID logShareUuid, SettingsState settings) {
        byte[] json = JsonUtil.withWriter(jsonWriterFactory, w -> {
            w.writeStartObject();
            JsonUtil.writeField(w, "platform", platformDelegate.getPlatform());
            JsonUtil.writeField(w, "version", platformDelegate.getVersion());
            JsonUtil.writeField(w, "os_version", platformDelegate.getOsVersion());
            JsonUtil.writeField(w, "device_model", platformDelegate.getDeviceModel());
            JsonUtil.writeField(w, "user_id", settings.getSetting(1000L, null));
            JsonUtil.writeField(w, "log_share", logShareUuid != null ? logShareUuid.toString() : null);
            w.writeEndObject();
        });
        // The JSON is taken as UTF-8 text and percent-encoded into one query value.
        return "https://web.photoapp.example/feedback?prefill="
                + UriHelper.percentEncode(new String(json, StandardCharsets.UTF_8));
    }
}
