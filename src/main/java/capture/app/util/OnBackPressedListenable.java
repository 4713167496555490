package capture.app.util;

/**
 * Interface for activities that can be configured to update their behavior on a backpress action.
 *
 */
public interface OnBackPressedListenable {

  /**
   * Adds the given onBackPressedListener on top of the stack.
   */
  void pushOnBackPressedListenable(OnBackPressedListener onBackPressedListener);

  /**
   * Removes the topmost onBackPressedListener from the stack.
   */
  void popOnBackPressedListenable();

}
