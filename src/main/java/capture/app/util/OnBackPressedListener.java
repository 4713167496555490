package capture.app.util;

/**
 * A functional interface whose sole method is intended to intercept backpress events.
 *
 */
@FunctionalInterface
public interface OnBackPressedListener {

  /**
   * Intercepts a backpress action. An class implementing this method should respond to a backpress by returning true
   * (which causes the system to ignore the back press,) or return false which lets the system react as usual to the
   * backpress action.
   */
  boolean onInterceptBackPressed();
}
