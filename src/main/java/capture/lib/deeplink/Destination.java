/*
 * Declares each deep-link destination with its canonical path, any alternative path names, and the
 * query parameters it reads, and gives those parameters types. Each Param pairs a query key with a
 * Parser that turns the raw string into a UUID, Long, Double, Boolean or the string itself.
 * Param.get looks the key up in a parameter map and parses it only when present. DeeplinkResolver
 * switches on these constants and reads their values through Param.get.
 */
package capture.lib.deeplink;

import capture.lib.util.MiscUtil;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.UUID;

public enum Destination {
    /**
     * params lists the parameters the destination reads, and alts adds other path names stored
     * with the same constant, such as "notifications" here.
     */
    ME("me", alts("notifications"), Param.CARD_ID),
    SETTINGS("settings"),
    FREE_UP_SPACE("free-up-space"),
    BUY_MORE_STORAGE("buy-more-storage"),
    DEVICE_FOLDERS("device-folders"),
    BETA("beta"),
    SECRET_UPLOADER("uploader"),
    ALBUMS("albums", alts("stories")),
    VIEW_ALBUM("view-album", Param.ALBUM_UUID, Param.LOCAL_ID, Param.ITEM_UUID),
    ALBUM_SLIDESHOW("album-fullscreen", Param.ALBUM_UUID, Param.LOCAL_ID, Param.ITEM_UUID),
    SUBSCRIBE_TO_ALBUM("subscribe-to-album", Param.ALBUM_UUID),
    CREATE_ALBUM("create-album", alts("create_story", "create-story"), Param.SHARED),
    PHOTOS("photos", alts("timeline"), Param.SELECT_ALL, Param.MODAL, Param.TIMESTAMP),
    PHOTOS_SLIDESHOW("photos-fullscreen", Param.ITEM_UUID),
    EXTERNAL_WEBVIEW("webview", Param.EXTERNAL_LINK),
    INSTANTS("instants", Param.URL),
    MEMORIES("memories"),
    TAKEOUT("takeout"),

    FEEDBACK("feedback"),
    SUPPORT("support"),
    SUPPORT_CONTACT("support-contact"),
    TRASH("trash"),
    TRASH_TIMELINE("trash-timeline"),
    TRASH_ALBUMS("trash-albums"),
    SEARCH_SIGNUP("search-signup"),
    UPLOAD_TIP("upload-tip"),
    COLLECTION("collections", Param.URL),

    ;

    public final String path;
    public final ImmutableSet<String> alternativePaths;
    public final ImmutableSet<Param> params;

    Destination(String path) {
        this(path, ImmutableSet.of());
    }

    Destination(String path, Param ...params) {
        this(path, ImmutableSet.of(), params);
    }

    Destination(String path, ImmutableSet<String> alternativePaths) {
        this(path, alternativePaths, new Param[0]);
    }

    Destination(String path, ImmutableSet<String> alternativePaths, Param ...params) {
        this.path = path;
        this.alternativePaths = alternativePaths;
        this.params = ImmutableSet.copyOf(params);
    }

    private static ImmutableSet<String> alts(String... paths) {
        return ImmutableSet.copyOf(paths);
    }

    /**
     * Any implicit string conversion, including string concatenation, throws; use path or name()
     * for text.
     */
    @Override public String toString() {
        throw new IllegalStateException("toString mustn't be called on this class");
    }

    public enum Param {
        LOCAL_ID(Param.string("local-id")),
        ALBUM_UUID(uuid("album-uuid")),
        ITEM_UUID(uuid("item-uuid")),
        TIMESTAMP(doubleParser("timestamp")),
        SHARED(bool("shared")),
        EXTERNAL_LINK(string("external-link")),
        SELECT_ALL(bool("select-all")),
        CARD_ID(Param.string("card-id")),
        SHARE_ID(longParser("share-id")),
        URL(string("url")),
        MODAL(string("modal")),
        JWT(string("jwt")),
        ;

        final Parser parser;

        Param(Parser parser) {
            this.parser = parser;
        }

        /**
         * Tries MiscUtil.decodeUuid first and falls back to UUID.fromString when that throws
         * IllegalArgumentException; if the fallback also fails, its IllegalArgumentException
         * propagates.
         */
        static Parser uuid(String key) {
            return new Parser(key) {
                @Override
                Object parse(String input) {
                    try {
                        return MiscUtil.decodeUuid(input);
                    } catch (IllegalArgumentException _ignoredException){}
                    return UUID.fromString(input);
                }
            };
        }

        static Parser longParser(String key) {
            return new Parser(key) {
                @Override public Object parse(String input) {
                    // When called through get this null check cannot trigger, since get returns
                    // before parsing a missing value; a non-numeric string throws
                    // NumberFormatException.
                    return input == null ? null : Long.parseLong(input);
                }
            };
        }


        static Parser doubleParser(String key) {
            return new Parser(key) {
                @Override public Object parse(String input) {
                    return input == null ? null : Double.parseDouble(input);
                }
            };
        }

        static Parser string(String key) {
            return new Parser(key) {
                @Override public Object parse(String input) {
                    return input;
                }
            };
        }

        static Parser bool(String key) {
            return new Parser(key) {
                @Override public Object parse(String input) {
                    // Boolean.valueOf ignores case and maps anything but "true" to false; for
                    // example, "yes" becomes false.
                    return input == null ? null : Boolean.valueOf(input);
                }
            };
        }

        /**
         * Needs a non-null map of raw string values keyed by the parser key; a missing key returns
         * null without parsing. Callers cast the result to the type this Param's parser produces.
         */
        public Object get(Map parameters) {
            String value = (String)parameters.get(parser.key);
            if (value == null) return null;
            return parser.parse(value);
        }

        /**
         * Only for Params built with bool, since the result is cast to Boolean; defaultValue
         * covers an absent key. Example: SHARED absent with default true gives true.
         */
        public boolean get(ImmutableMap parameters, boolean defaultValue) {
            Boolean value = (Boolean)get(parameters);
            return value == null ? defaultValue : value;
        }
    }

    /**
     * Holds the query key, while the factories in Param supply the conversion.
     */
    public static abstract class Parser {
        public final String key;

        Parser(String key) {
            this.key = key;
        }

        abstract Object parse(String in);
    }
}
