/*
 * Lets callers switch a container's layout requests off and on.
 */
package capture.app.widget;

public interface LayoutSuppressibleLayout {
  void suppressLayout(final boolean suppress);
}
