package capture.lib.serverapi;

import capture.lib.util.Base64;

import java.nio.charset.Charset;

/**
 * Holds the relevant info for making calls to the api, download, video, and search servers.
 */
public class ServiceInfo {

  private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  public final String apiKey;
  public final String appHost;
  public final String thumbHost;
  public final String videoHost;
  public final String searchHost;
  public final String downloadHost;
  public final int authType;
  public final String authToken; // can be null
  public final String password;
  // authHeader is derived from the above 3 values (should be null if authToken is null)
  public final String authHeader;

  public ServiceInfo() {
    this.apiKey = null;
    this.appHost = null;
    this.thumbHost = null;
    this.videoHost = null;
    this.searchHost = null;
    this.downloadHost = null;
    this.authType = 0;
    this.authToken = null;
    this.password = null;
    this.authHeader = null;
  }

  public ServiceInfo(final String apiKey, final String appHost, final String thumbHost, final String videoHost, final String searchHost, final String downloadHost, final int authType, final String authToken, final String password) {
    this.apiKey = apiKey;
    this.appHost = maybeAddProtocol(appHost);
    this.thumbHost = maybeAddProtocol(thumbHost);
    this.videoHost = maybeAddProtocol(videoHost);
    this.searchHost = maybeAddProtocol(searchHost);
    this.downloadHost = maybeAddProtocol(downloadHost);
    this.authType = authType;
    this.authToken = authToken;
    this.password = password;
    // This must come after authType, authToken and password are assigned, because calcAuthHeader
    // reads those fields.
    this.authHeader = calcAuthHeader();
  }

  public static String maybeAddProtocol(final String url) {
    return (url == null || url.startsWith("https://")) ? url : ("https://" + url);
  }

  public static boolean areEqualWithoutProtocol(final String url1, final String url2) {
    if (url1 == null) return url2 == null;
    if (url2 == null) return false; // url1 is not null, but url2 is.
    final int prefix1Len = (url1.startsWith("https://") ? 8 : 0);
    final int prefix2Len = (url2.startsWith("https://") ? 8 : 0);
    final int len1 = url1.length() - prefix1Len;
    final int len2 = url2.length() - prefix2Len;
    return len1 == len2 && url1.regionMatches(prefix1Len, url2, prefix2Len, len1);
  }

  private String calcAuthHeader() {
    // With a null token the header stays null and authType is never checked, so an unknown type
    // throws only when a token is present.
    if (authToken == null) return null;
    // Builds "<user>:<token>", followed by a space and the password when there is one; e.g. type
    // 0, token "t" and no password give "USER:t".
    String header = userForAuthType(authType) + ":" + authToken + formatPassword(password);
    // flag 2: encode without line wrapping
    return ("Basic " + Base64.encodeToString(header.getBytes(UTF8_CHARSET), 2));
  }

  private static String userForAuthType(final int authType) {
    switch (authType) {
      case 0:
        return "USER";
      case 1:
        return "FOREIGN+PUBLIC";
      default:
        throw new IllegalArgumentException("Unknown auth type " + authType);
    }
  }

  private static String formatPassword(final String password) {
    return password == null ? "" : (" " + password);
  }

}
