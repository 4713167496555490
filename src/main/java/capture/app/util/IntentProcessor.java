package capture.app.util;

import android.content.Intent;

/**
 * Functional interface which takes an Intent.
 *
 */
@FunctionalInterface
public interface IntentProcessor {
  /**
   * Receives the Intent itself and may modify it in place; there is no return value.
   */
  void handle(Intent i);
}
