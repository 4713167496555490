/*
 * Marker interface for actions that declares no methods.
 */
package capture.lib.redux;

public interface Action {
}
