package capture.lib.util;

import capture.lib.logger.Logger;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Observes when an item with a known id is displayed over two seperate bounds of a parent view.
 * Items that are displayed partially, with only a single bounds, will be reported as hidden until
 * they are completely shown (top and bottom bounds).
 *
 * A fully-displayed item (top and bottom bounds) has to be visible in top and bottom bounds for at
 * least three seconds to receive a true state for that item.
 *
 */
public class DisplayedItemObserver {
    /**
     * Ids here are boxed longs; the sets are guarded by this object's lock, as the timer thread uses them too.
     */
    private final HashSet currentlyVisible = new HashSet();
    private final HashSet waitingForDelayedNotification = new HashSet();
    /**
     * Remember a half seen from an earlier update, so an item seen top first then bottom later
     * counts as full.
     */
    private final HashSet topDisplayedMissingBottomIds = new HashSet();
    private final HashSet bottomDisplayedMissingTopIds = new HashSet();
    private final Timer timer;
    private final OnFullyDisplayedListener listener;

    /**
     * Interested in being notified when an item has been fully displayed for 3 seconds.
     * The "full" comes from an item being present on the Top and Bottom of a parent container.
     */
    public interface OnFullyDisplayedListener {
        /**
         * Called when an item has been fully displayed for 3 seconds.
         * @param id Id of the item that was fully displayed for 3 seconds.
         */
        void onDisplayedForThreeSeconds(long id);
    }

    /**
     * Creates the displayed-items tracker.
     * @param listener After a 3 second fully-displayed item.
     */
    public DisplayedItemObserver(OnFullyDisplayedListener listener) {
        this.listener = listener;
        timer = new Timer();
    }

    /**
     * Determines if an item is in a transition state where it might be known to be shown fully.
     * @param id Id of the item to test.
     * @return If the item is ready to be known as being shown fully or not.
     */
    public synchronized boolean isPendingNotification(long id) {
        return waitingForDelayedNotification.contains(id);
    }

    /**
     * Updates if an item is known to be fully visible or not.
     * @param id Id of the item in question.
     * @param isVisible If the item is visible at all.
     * @param isTopDisplayed If the item is visible from the top of the screen.
     * @param isBottomDisplayed If the item is visible from the bottom of the screen.
     */
    public synchronized void updateVisibility(final long id, boolean isVisible, boolean isTopDisplayed, boolean isBottomDisplayed) {
        // Once the second, two-second wait has started, updates are ignored, so the notification
        // fires even if the item scrolls away.
        if (isPendingNotification(id)) {
            return;
        }
        // Hiding clears all partial state, so both halves must be seen again after the item
        // reappears.
        if (!isVisible) {
            currentlyVisible.remove(id);
            topDisplayedMissingBottomIds.remove(id);
            bottomDisplayedMissingTopIds.remove(id);
            return;
        }
        boolean hasBottom = isBottomDisplayed || bottomDisplayedMissingTopIds.contains(id);
        boolean hasTop = isTopDisplayed || topDisplayedMissingBottomIds.contains(id);
        if (hasTop && hasBottom) {
            currentlyVisible.add(id);
            // Drops cancelled tasks from the timer queue; scheduled tasks are never cancelled
            // here, so each full update adds another check.
            timer.purge();
            try {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        maybeNotifyFullyDisplayed(id);
                    }
                }, 1000);
            } catch(IllegalStateException ex) {
                Logger.exception(ex, "Failed to schedule maybeNotifyFullyDisplayed()!");
            }
        } else {
            if (isTopDisplayed) {
                topDisplayedMissingBottomIds.add(id);
            }
            if (isBottomDisplayed) {
                bottomDisplayedMissingTopIds.add(id);
            }
        }
    }

    // If the item is still visible after the first delay, we wait two more seconds before notifying the listener.
    private synchronized void maybeNotifyFullyDisplayed(long id) {
        // The one-second check requires the item still marked visible; hiding it within that
        // second drops this attempt.
        if (currentlyVisible.contains(id)) {
            waitingForDelayedNotification.add(id);
            timer.purge();
            try {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        doNotify(id);
                    }
                }, 2000);
            }
            catch(IllegalStateException ex) {
                Logger.exception(ex, "Failed to schedule doNotify()!");
            }
        }
    }

    // Runs on a timer thread after maybeNotifyFullyDisplayed() is called.
    private void doNotify(long id) {
        // Runs on the timer thread, so the listener is called off the caller's thread.
        synchronized (this) {
            waitingForDelayedNotification.remove(id);
        }
        listener.onDisplayedForThreeSeconds(id);
    }
}
