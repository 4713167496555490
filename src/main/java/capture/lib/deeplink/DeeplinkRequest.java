/*
 * Holds a resolved deep link: its destination, parameters, originating URI and an optional
 * analytics event name. Every factory ends in the four-argument of, which keeps only parameters
 * whose keys the destination declares and freezes them in an ImmutableMap. A null destination
 * marks the shared none value, which isInvalid reports. getUri rebuilds a capture-app URI from the
 * destination path and the kept parameters.
 */
package capture.lib.deeplink;

import capture.lib.util.UriHelper;

import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * this class represents a deep-link request for us to do something.
 */
public class DeeplinkRequest {
  public final Destination destination; // what page to go to
  public final ImmutableMap parameters; // any additional parameters that we parsed from the request
  public final URI originalUri;
  public final String analyticsEvent;   // optional analytics event name to log (may be null)

  /**
   * The destination is null and the parameters are empty, so parse callers test isInvalid instead
   * of checking for null.
   */
  public static final DeeplinkRequest none = DeeplinkRequest.of(null);

  private DeeplinkRequest(Destination destination, ImmutableMap parameters, URI originalUri, String analyticsEvent) {
    this.destination = destination;
    this.parameters = parameters;
    this.originalUri = originalUri;
    this.analyticsEvent = analyticsEvent;
  }

  public boolean isInvalid() {
    return this.destination == null;
  }


  public static DeeplinkRequest of(Destination destination) {
    return of(destination, null, null, null);
  }


  public static DeeplinkRequest of(Destination destination, Destination.Param parameterName, Object parameterValue) {
    // The value is turned into a string, so a null value becomes "null".
    ImmutableMap<String, String> parameters = ImmutableMap.of(parameterName.parser.key, String.valueOf(parameterValue));
    return of(destination, parameters, null);
  }


  public static DeeplinkRequest of(Destination destination, Map parameters, URI originalUri) {
    return of(destination, parameters, originalUri, null);
  }


  /*
    This will strip out any unknown parameters.
  */
  public static DeeplinkRequest of(Destination destination, Map parameters, URI originalUri, String analyticsEvent) {
    if (parameters == null) {
      parameters = ImmutableMap.of();

    } else {
      // The caller's map is copied, so removing entries during filtering leaves the original
      // unchanged.
      parameters = new HashMap(parameters);
      Iterator iterator = parameters.entrySet().iterator();

      // The labeled continue keeps a key once it matches a declared param; for example, with only
      // ALBUM_UUID declared, a "source" key is removed.
      outerLoop:
      while (iterator.hasNext()) {
        String key = (String) ((Map.Entry) iterator.next()).getKey();

        for (Object param : destination.params) {
          if (((Destination.Param) param).parser.key.equals(key)) {
            continue outerLoop;
          }
        }

        iterator.remove();
      }
    }

    // Guava's copyOf rejects null keys or values in the filtered map.
    return new DeeplinkRequest(destination, ImmutableMap.copyOf(parameters), originalUri, analyticsEvent);
  }


  public String getUri() {
    StringBuilder sb = new StringBuilder();
    sb.append("capture-app://");
    sb.append(destination.path);

    int parameterIndex = 0;
    // Parameters follow the map's iteration order; the first is prefixed with "?" and later ones
    // with "&", while keys are written unencoded and values are percent-encoded.
    Iterator<String> iterator = parameters.keySet().iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      sb.append(parameterIndex == 0 ? "?" : "&");
      sb.append(key);
      sb.append("=");
      sb.append(UriHelper.percentEncode((String) parameters.get(key)));
      parameterIndex += 1;
    }

    return sb.toString();
  }
}
