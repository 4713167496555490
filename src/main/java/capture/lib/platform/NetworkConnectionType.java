/*
 * Names the three network connection states getNetworkConnection can return.
 */
package capture.lib.platform;

public enum NetworkConnectionType {
    WIFI, MOBILE, NO_CONNECTION
}
