package capture.lib.redux;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Attach it to fields in a StateGroup to make them discoverable as sub-states, and indicating the
 * order of the sub-states.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SubState {
  /**
   * Indices set sub-state order; they should match the order of the subStates array passed to the
   * constructor.
   */
  int index();
}
