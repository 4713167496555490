/*
 * Turns a deep-link string or URI into a DeeplinkRequest by trying four matchers in fixed order:
 * custom scheme, app-domain /deeplink/ path, redirect host with an intent parameter, then
 * share-host album path. The first result with a destination wins. Each matcher returns
 * DeeplinkRequest.none when the URI is not its kind. Destinations are found by primary or
 * alternative path, query parameters are percent-decoded into a map, and album links become
 * SUBSCRIBE_TO_ALBUM requests that carry the album UUID. Malformed input and exceptions from any
 * matcher are logged and yield none.
 */
package capture.lib.deeplink;

import capture.lib.logger.Logger;
import capture.lib.util.MiscUtil;
import capture.lib.util.UriHelper;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * this class is responsible for interpreting deep links. Deep links come in these flavors:
 *
 * capture-app://<destination>
 * capture-app://story/<uuid> (or album/<uuid>)
 * https://<app domain>/deeplink/<destination>
 * https://<share host>/(a|s)/<short uuid>
 * https://<redirect host>/?intent=<percent-encoded album path>
 */
public abstract class DeeplinkParser {
  /**
   * Authorities accepted for /deeplink/<destination> universal links.
   */
  private static final String[] CAPTURE_AUTHORITIES = {"brand-a.example", "brand-b.example"};
  /**
   * Hosts whose path is read as an a/ or s/ album share path.
   */
  private static final String[] RECOGNIZED_SHARE_HOSTS = {
      "shortlink.example",
      "web.brand-a.example",
      "web.brand-b.example",
      "historier.brand-b.example",
      "album.brand-b.example",
      "stories.brand-a.example",
      "stories-staging.brand-a.example"
  };


  public static DeeplinkRequest parse(String deeplink) {
    // Null or empty input returns none without logging; only syntax errors are logged.
    if (Strings.isNullOrEmpty(deeplink)) {
      return DeeplinkRequest.none;
    }

    URI uri;

    try {
      uri = new URI(deeplink);
    } catch (URISyntaxException e) {
      Logger.error("invalid deeplink URI: " + deeplink);
      return DeeplinkRequest.none;
    }

    return parse(uri);
  }


  public static DeeplinkRequest parse(URI uri) {
    if (uri == null) return DeeplinkRequest.none;

    if ("login_redirect".equals(uri.getAuthority())) {
      return DeeplinkRequest.none;
    }

    // An exception thrown inside any matcher is logged and becomes none rather than reaching the
    // caller.
    try {
      DeeplinkRequest request = maybeParseCaptureSchemeLink(uri);
      if (!request.isInvalid()) return request;

      request = maybeParseCaptureAuthorityLink(uri);
      if (!request.isInvalid()) return request;

      request = maybeParseCaptureRedirectIntentLink(uri);
      if (!request.isInvalid()) return request;

      request = maybeParseAlbumLink(uri);
      if (!request.isInvalid()) return request;
    } catch (Exception e) {
      Logger.exception(e, "error parsing deep link");
    }

    return DeeplinkRequest.none;
  }


  /**
   * Destinations are scanned in enum order, checking the primary path before alternatives, so the
   * first declared destination wins when paths overlap.
   */
  private static Destination getRequestDestination(String path) {
    for (Destination destination : Destination.values()) {
      if (destination.path.equals(path)) return destination;

      for (Object altPath : destination.alternativePaths) {
        if (((String) altPath).equals(path)) return destination;
      }
    }
    return null;
  }


  private static DeeplinkRequest maybeParseCaptureSchemeLink(URI uri) {
    if (!"capture-app".equals(uri.getScheme())) {
      return DeeplinkRequest.none;
    }

    ArrayDeque<String> path = getPath(uri, true);
    if (path.size() == 0) {
      return DeeplinkRequest.none;

    } else if (path.size() == 2 && MiscUtil.anyOf(path.peek(), new String[] {"story", "album"})) { // shorthand #1: "capture-app://story/<uuid>"
      path.pop(); // strip off "story" / "album"
      // The UUID is normalised by parsing and re-encoding; a value that cannot be parsed throws
      // into the catch in parse.
      String albumUuid = MiscUtil.encodeUUID(MiscUtil.parseUUID(path.pop()));
      HashMap parameters = new HashMap<String, Object>();
      parameters.put(Destination.Param.ALBUM_UUID.parser.key, albumUuid);

      String query = uri.getQuery();
      // getQuery is already decoded; any query containing source=spotlight, such as
      // source=spotlight&x=1, adds the analytics event name, and other query keys are ignored.
      if (query != null && query.contains("source=spotlight")) {
        return DeeplinkRequest.of(Destination.SUBSCRIBE_TO_ALBUM, parameters, uri, "Spotlight album result clicked");
      } else {
        return DeeplinkRequest.of(Destination.SUBSCRIBE_TO_ALBUM, parameters, uri);
      }

    } else if (path.size() != 1) {
      return DeeplinkRequest.none;

    } else {
      // "capture-app://<destination>"
      Destination destination = getRequestDestination(path.pop());
      if (destination == null) {
        Logger.debug("unrecognized capture schema deeplink: " + uri);
        return DeeplinkRequest.none;
      }

      return DeeplinkRequest.of(destination, getQueryParameters(uri), uri);
    }
  }


  private static DeeplinkRequest maybeParseCaptureAuthorityLink(URI uri) {
    // universal link: https://<capture domain>/deeplink/<destination>
    if (!MiscUtil.anyOf(uri.getAuthority(), CAPTURE_AUTHORITIES)) {
      return DeeplinkRequest.none;
    }

    ArrayDeque<String> path = getPath(uri, false);
    if (path.size() < 2) {
      return DeeplinkRequest.none; // too short
    }

    if (!"deeplink".equals(path.pop())) {
      return DeeplinkRequest.none; // didn't start with /deeplink/
    }

    Destination destination = getRequestDestination(path.pop());
    if (destination == null) {
      return DeeplinkRequest.none;
    }

    return DeeplinkRequest.of(destination, getQueryParameters(uri), uri);
  }


  private static DeeplinkRequest maybeParseCaptureRedirectIntentLink(URI uri) {
    // redirect link: https://<redirect host>/?intent=<percent-encoded album path>
    if (!"goto.shortlink.example".equals(uri.getAuthority())) {
      return DeeplinkRequest.none;
    }

    String path = uri.getPath();
    // Only an empty or root path qualifies; all the data is in the query.
    if (!Strings.isNullOrEmpty(path) && !"/".equals(path)) {
      return DeeplinkRequest.none;
    }

    HashMap<String, String> parameters = getQueryParameters(uri);
    // getQueryParameters has already percent-decoded the value, so intent=%2Fa%2Fabc arrives as
    // "/a/abc".
    String intentQuery = parameters.get("intent");
    if (intentQuery == null) {
      return DeeplinkRequest.none;
    }

    return maybeParseAlbumLinkPath(intentQuery, uri);
  }


  private static DeeplinkRequest maybeParseAlbumLink(URI uri) {
    // universal / js link: https://<share host>/(s|a)/<uuid in short format>
    if (!MiscUtil.anyOf(uri.getAuthority(), RECOGNIZED_SHARE_HOSTS)) {
      return DeeplinkRequest.none;
    }

    return maybeParseAlbumLinkPath(uri.getPath(), uri);
  }


  private static DeeplinkRequest maybeParseAlbumLinkPath(String path, URI uri) {
    if (path == null) {
      return DeeplinkRequest.none;
    }

    if (path.startsWith("/")) {
      path = path.substring(1);
    }

    if (!(path.startsWith("a/") || path.startsWith("s/"))) {
      return DeeplinkRequest.none;
    }

    // Everything after "a/" or "s/" is kept verbatim as the UUID, so "/s/AbC" gives "AbC"; unlike
    // the scheme shorthand, it is not re-encoded.
    String albumUuid = path.substring(2);

    HashMap parameters = new HashMap<String, Object>();
    parameters.put(Destination.Param.ALBUM_UUID.parser.key, albumUuid);
    return DeeplinkRequest.of(Destination.SUBSCRIBE_TO_ALBUM, parameters, uri);
  }


  private static ArrayDeque<String> getPath(URI uri, boolean stripScheme) {
    String path = uri.getPath();
    // For the path "/a//b", split gives ["", "a", "", "b"]; reversing and then pushing onto the
    // head restores the order [a, b] with empty segments dropped, so peek and pop read left to
    // right.
    List<String> pathParts = Arrays.asList(path.split("/"));
    pathParts = Lists.reverse(pathParts);
    ArrayDeque<String> parts = new ArrayDeque<String>();

    for (String part : pathParts) {
      if (!Strings.isNullOrEmpty(part)) {
        parts.push(part);
      }
    }

    if (stripScheme) {
      parts.push(uri.getAuthority());
    }

    return parts;
  }


  private static HashMap getQueryParameters(URI uri) {
    // The raw query is split before decoding, so an encoded & or = inside a value does not break
    // the split.
    String query = uri.getRawQuery();
    HashMap<String, String> result = new HashMap<String, String>();

    if (!Strings.isNullOrEmpty(query)) {
      String[] parameters = query.split("&");
      for (String parameter : parameters) {
        int separatorPos = parameter.indexOf("=");
        // Entries without '=' are skipped, keys are not decoded, and a repeated key keeps its last
        // value.
        if (separatorPos < 0) continue;
        String key = parameter.substring(0, separatorPos);
        String value = parameter.substring(separatorPos + 1);
        result.put(key, UriHelper.percentDecode(value));
      }
    }

    return result;
  }
}
