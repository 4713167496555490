/*
 * Holds per-UUID integer counts under a numeric key, exposed as a grouping group whose id is that
 * key and whose size is always one.
 */
package capture.lib.state.derived;

import java.util.HashMap;
import java.util.UUID;

class CountGroup implements FileGrouping.AbstractGroup {
  final HashMap<UUID, Integer> counts;
  private final int key;

  CountGroup(int key, HashMap<UUID, Integer> counts) {
    this.key = key;
    this.counts = counts;
  }

  @Override
  public long getId() {
    return key;
  }

  @Override
  public int size() {
    return 1;
  }
}
