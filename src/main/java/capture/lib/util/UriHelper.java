/*
 * Encodes strings as percent-escaped UTF-8 and decodes them back, and uses the decoder to look up
 * query parameters in a URI string. getAuthParameters builds a query string from a user-id setting
 * and a JSON rendering of the settings' service info. It percent-encodes each value so that JSON
 * punctuation survives inside the URI.
 */
package capture.lib.util;

import capture.lib.json.JsonUtil;
import capture.lib.json.JsonWriterFactory;
import capture.lib.serverapi.ServiceInfo;
import capture.lib.state.SettingsState;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Query parameters and percent-encoding (RFC 3986, UTF-8) of URIs.
 */
public final class UriHelper {
    /**
     * The unreserved set; every other byte is written as %XX.
     */
    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

    private UriHelper() {
    }

    /**
     * Encodes every byte except unreserved characters as %XX.
     */
    public static String percentEncode(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // The mask maps bytes above 0x7F to 128–255 rather than negative chars, and the c <
            // 128 test then escapes every byte of a multi-byte character. For example, "é" is the
            // bytes C3 A9 and becomes "%C3%A9", and a space becomes "%20".
            char c = (char) (b & 0xff);
            if (c < 128 && UNRESERVED.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                // Character.forDigit gives lowercase hex digits, and toUpperCase turns them into
                // uppercase.
                sb.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * Decodes %XX sequences (as UTF-8); '+' is kept as is. A malformed sequence throws
     * IllegalArgumentException.
     */
    public static String percentDecode(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%') {
                // Two characters must follow '%', so a trailing "%4" throws.
                if (i + 2 >= value.length()) {
                    throw new IllegalArgumentException("bad percent-encoding: " + value);
                }
                int hi = Character.digit(value.charAt(i + 1), 16);
                int lo = Character.digit(value.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    throw new IllegalArgumentException("bad percent-encoding: " + value);
                }
                // Decoded bytes are collected and turned into text only at the end, so "%C3%A9"
                // yields one character instead of two.
                out.write((hi << 4) | lo);
                i += 2;
            } else {
                // Literal characters go into the same byte buffer as UTF-8, keeping their order
                // relative to the escaped bytes.
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The decoded value of the first query parameter with the name, or null.
     */
    public static String findQueryParameter(String uri, String name) {
        int query = uri.indexOf('?');
        if (query < 0) {
            return null;
        }
        // Anything after '#' is a fragment and is left out of the search.
        int end = uri.indexOf('#', query);
        String queryString = uri.substring(query + 1, end < 0 ? uri.length() : end);
        // For "x?a=1&b&c=%20", the name "b" returns "" and "c" returns " ". Parts come in order,
        // so the first match wins.
        for (String part : queryString.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            // Keys are decoded before the comparison, and a malformed escape in any part examined
            // throws IllegalArgumentException.
            if (percentDecode(key).equals(name)) {
                return eq < 0 ? "" : percentDecode(part.substring(eq + 1));
            }
        }
        return null;
    }

    /**
     * Like findQueryParameter, but a missing parameter throws IllegalArgumentException.
     */
    public static String requireQueryParameter(String uri, String name) {
        String value = findQueryParameter(uri, name);
        if (value == null) {
            throw new IllegalArgumentException("missing query parameter '" + name + "'");
        }
        return value;
    }

    /**
     * The hosts and token of the service info as a JSON object; null for no service info.
     */
    public static String formatServiceInfoAsJSON(JsonWriterFactory factory, ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            return null;
        }
        // Writes the fields in a fixed order and decodes the writer's bytes as UTF-8.
        return new String(JsonUtil.withWriter(factory, w -> {
            w.writeStartObject();
            JsonUtil.writeField(w, "apiKey", serviceInfo.apiKey);
            JsonUtil.writeField(w, "appHost", serviceInfo.appHost);
            JsonUtil.writeField(w, "thumbHost", serviceInfo.thumbHost);
            JsonUtil.writeField(w, "videoHost", serviceInfo.videoHost);
            JsonUtil.writeField(w, "searchHost", serviceInfo.searchHost);
            JsonUtil.writeField(w, "downloadHost", serviceInfo.downloadHost);
            JsonUtil.writeField(w, "authToken", serviceInfo.authToken);
            w.writeEndObject();
        }), StandardCharsets.UTF_8);
    }

    /**
     * Query string ("?user_id=..&service_info=..[&lang=..]") that signs a web page in as the
     * current user; empty when not logged in.
     */
    public static String getAuthParameters(JsonWriterFactory factory, SettingsState settings, String language) {
        // Reads the setting stored under 1000L, defaulting to null. Both it and the service info
        // must be present, or the result is empty.
        String userId = settings.getSetting(1000L, null);
        String serviceInfo = formatServiceInfoAsJSON(factory, settings.serviceInfo);
        if (userId == null || serviceInfo == null) {
            return "";
        }
        // Each value is percent-encoded, so the JSON's quotes, braces and colons become %XX
        // escapes.
        StringBuilder sb = new StringBuilder("?user_id=").append(percentEncode(userId))
                .append("&service_info=").append(percentEncode(serviceInfo));
        if (language != null) {
            sb.append("&lang=").append(percentEncode(language));
        }
        return sb.toString();
    }
}
