/*
 * Remembers items registered as not yet synced so the first check after they sync can trigger an
 * animation. A positive check schedules the id's removal after 100 ms on a single background
 * thread; during that window checks still return true.
 */
package capture.lib.views.photos;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ItemUploadedAnimationManager {
  /**
   * Synchronized because removals run on the executor thread while registrations and checks come
   * from callers.
   */
  private Set<Long> unsyncedItemIds = Collections.synchronizedSet(new HashSet<>());
  final private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  public void registerUnsynced(long itemId) {
    unsyncedItemIds.add(itemId);
  }

  /**
   * Each positive check schedules its own removal; a missing id returns false without scheduling.
   */
  public boolean shouldRunAnimationForSyncedItem(long itemId) {
    if (!unsyncedItemIds.contains(itemId)) {
      return false;
    }
    // Forget the item after a short delay.
    executor.schedule(
        () -> {
          unsyncedItemIds.remove(itemId);
        },
        100,
        TimeUnit.MILLISECONDS);
    return true;
  }
}
