/*
 * Reports notification show and remove events to BackendAnalytics along two paths. Immediate shows
 * are de-duplicated per analytics tag within an hour using in-memory times, and a remove is
 * reported only for a tag shown that way. Delayed shows are kept as due times in the
 * delayedNotificationTimesByIdentifier app setting. selectDerivedState watches that map against
 * the current minute, reporting and clearing entries whose time has passed, while a remove before
 * an entry's due time deletes it so its show is never sent.
 */
package capture.lib.analytics;

import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.NotificationIdentifier;
import capture.lib.state.SettingsState;
import capture.lib.state.TimeState;
import capture.lib.util.TimeUtil;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NotificationAnalyticsHelper implements UpdateCoordinator.Updater {

    /**
     * Selects the delayed-times setting, and defaults to an empty map.
     */
    private static Selector notificationTimesSelector = SettingsState.appSetting(
            "delayedNotificationTimesByIdentifier", ImmutableMap.of());

    private final BackendAnalytics backendAnalytics;
    private final AppSettingsService appSettingsService;

    /**
     * Cached minimum due time, recomputed only when the selected map changes; an empty map sets it
     * to Double.MAX_VALUE, so no flush is attempted.
     */
    private double earliestDelayedNotificationTimestamp;

    /** Used to ensure backend acks remain 'in sync' with notifications shown and removed */
    private HashMap tagTimes = new HashMap();

    public NotificationAnalyticsHelper(
            BackendAnalytics backendAnalytics,
            AppSettingsService appSettingsService) {
        this.backendAnalytics = backendAnalytics;
        this.appSettingsService = appSettingsService;
    }

    public void maybeTagNotificationShow(String notificationIdentifier) {
        String tag = NotificationIdentifier.analyticsTypeFromIdentifier(notificationIdentifier);
        maybeTagWithType(tag);
    }

    private void maybeTagWithType(String tag) {
        if (tagTimes.containsKey(tag)) {
            double originalTimestamp = (Double) tagTimes.get(tag);
            // Skips a repeat within the hour: shown at 1000 s, a call at 4000 s is dropped because
            // 1000 + 3600 > 4000, while a call at 4700 s is reported and restamped.
            if (originalTimestamp + TimeUnit.HOURS.toSeconds(1) > TimeUtil.currentTimeSeconds()) {
                return;
            }
        }
        tagTimes.put(tag, TimeUtil.currentTimeSeconds());
        backendAnalytics.notificationShow(tag);
    }

    public void maybeTagNotificationRemove(String notificationIdentifier) {
        String tag = NotificationIdentifier.analyticsTypeFromIdentifier(notificationIdentifier);
        Map delayedTimes = appSettingsService.getMap("delayedNotificationTimesByIdentifier", ImmutableMap.of());
        // A tag with a delayed entry takes this branch even if tagTimes also holds it, so no
        // remove is reported for it here.
        if (delayedTimes.containsKey(tag)) {
            // The entry is deleted only when its due time has not yet passed, which cancels the
            // pending show.
            if (!((double) delayedTimes.get(tag) < TimeUtil.currentTimeSeconds())) {
                Map newTimes = new HashMap(delayedTimes);
                newTimes.remove(tag);
                appSettingsService.edit()
                        .setMap("delayedNotificationTimesByIdentifier", newTimes)
                        .apply();
            }
        } else {
            if (tagTimes.containsKey(tag)) {
                tagTimes.remove(tag);
                backendAnalytics.notificationRemove(tag);
            }
        }
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        double currentTime = selectorContext.select(TimeState.minuteSelector);
        Map notificationTimes = (Map) selectorContext.select(notificationTimesSelector);

        if (!Objects.equals(notificationTimes, selectorContext.selectPrev(notificationTimesSelector))) {
            double earliest = Double.MAX_VALUE;
            for (Object anyTime : notificationTimes.values()) {
                if (!(anyTime instanceof Double)) {
                    Logger.warning("Time value stored in DELAYED_NOTIFICATION_TIMES_BY_IDENTIFIER"
                            + " is not a Double, it is: " + anyTime.getClass());
                } else {
                    earliest = Math.min(earliest, (Double)anyTime);
                }
            }
            this.earliestDelayedNotificationTimestamp = earliest;
        }

        // Due times at or before the current minute let the flush through: an earliest time of 600
        // against a minute of 660 proceeds, while 700 returns noop.
        if (earliestDelayedNotificationTimestamp > currentTime) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            // Starts from the stored setting rather than the selected snapshot, so only keys
            // reported here are removed from what is written back.
            Map newTimes = new HashMap(appSettingsService.getMap("delayedNotificationTimesByIdentifier", ImmutableMap.of()));
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>)notificationTimes.entrySet()) {
                if (!(entry.getValue() instanceof Double)) {
                    Logger.warning("Time value stored in DELAYED_NOTIFICATION_TIMES_BY_IDENTIFIER is not a Double");
                    continue;
                }

                double time = (double)entry.getValue();
                String eventType = entry.getKey();
                // Strictly earlier only: an entry equal to the current minute passes the earliest
                // check, yet it waits for a later minute.
                if (time < currentTime) {
                    backendAnalytics.notificationShow(eventType);
                    newTimes.remove(eventType);
                }
            }
            // Compared with the selected snapshot; an unchanged map is not written back.
            if (!newTimes.equals(notificationTimes)) {
                appSettingsService.edit()
                        .setMap("delayedNotificationTimesByIdentifier", newTimes)
                        .commit();
            }
        };
    }
}
