/*
 * Gates Braze tracking behind the persisted wasAnalyticsEnabled setting, and holds back events,
 * the analytics id and user attributes while tracking is off or the SDK has not started. The
 * buffered data is flushed once, through maybeTrackCachedEventsAndInfo, after BrazeService reports
 * that it is both enabled and started. The lock guards the cached fields and the reads and writes
 * of that setting, and calls into BrazeService are made outside it.
 */
package capture.lib.analytics;

import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsTracker {

    private final Object lock = new Object();
    /**
     * Set once the flush has run, so later calls to maybeTrackCachedEventsAndInfo do nothing.
     */
    private boolean hasTrackedCachedEventsAndInfo;
    private List<Event> cachedEvents = new ArrayList<>();
    private String cachedAnalyticsId;
    private ImmutableMap cachedAttrs;
    private final AppSettingsService appSettingsService;
    private final BrazeService brazeService;

    public AnalyticsTracker(AppSettingsService settingsService, BrazeService brazeService) {
        appSettingsService = settingsService;
        this.brazeService = brazeService;
    }

    public void enableAnalyticsIfItWasEnabledBeforeShutdown() {
        if (shouldTrack()) {
            enableAnalytics();
        }
    }

    protected void maybeInitSdk() {
        brazeService.maybeInit();
    }

    private boolean shouldTrack() {
        synchronized (lock) {
            return appSettingsService.getBoolean("wasAnalyticsEnabled", false);
        }
    }

    /**
     * Returns early when the stored value already matches, so enabling twice does not repeat SDK
     * init; disabling only stores false.
     */
    void setAnalyticsEnabled(boolean isEnabled) {
        synchronized (lock) {
            if (isEnabled == appSettingsService.getBoolean("wasAnalyticsEnabled", false)) {
                return;
            }
            appSettingsService.edit().setBoolean("wasAnalyticsEnabled", isEnabled).commit();
        }
        // Called after the lock is released so SDK initialization never runs while holding it.
        if (isEnabled) {
            enableAnalytics();
        }
    }

    private void enableAnalytics() {
        maybeInitSdk();
    }

    public void maybeTrackCachedEventsAndInfo() {
        if (!hasTrackedCachedEventsAndInfo && brazeService.isEnabled() && brazeService.hasStarted()) {
            trackCachedEventsAndInfo();
        }
    }

    private void trackCachedEventsAndInfo() {
        // Cached events are tracked before the cached id and user attributes are set.
        trackCachedEvents();

        String cachedAnalyticsId;
        ImmutableMap cachedAttrs;
        // The id and attributes are taken and cleared under the lock, so a concurrent setter
        // either lands before this snapshot or is cached afresh after it.
        synchronized (lock) {
            cachedAnalyticsId = this.cachedAnalyticsId;
            cachedAttrs = this.cachedAttrs;
            this.cachedAnalyticsId = null;
            this.cachedAttrs = null;
            hasTrackedCachedEventsAndInfo = true;
        }
        if (cachedAnalyticsId != null) {
            brazeService.setAnalyticsId(cachedAnalyticsId);
        }
        if (cachedAttrs != null) {
            brazeService.setAnalyticsUserAttributes(cachedAttrs);
        }
    }

    private void trackCachedEvents() {
        List eventsToTrack;
        // The list is swapped for a fresh one under the lock and replayed outside it, so events
        // cached during the replay go into the new list instead of changing the one being
        // iterated.
        synchronized (lock) {
            if (cachedEvents.isEmpty()) {
                return;
            }
            eventsToTrack = cachedEvents;
            cachedEvents = new ArrayList<>();
        }
        for (Event event : (List<Event>) eventsToTrack) {
            doTrackEvent(event.event, event.attrs);
        }
    }

    /**
     * Tracks the analytics event with the given parameters.
     */
    void trackAnalyticsEvent(String event, Map eventParams) {
        if (appSettingsService.getBoolean("logBrazeEvents", false)) {
            Logger.debug("trackAnalyticsEvent: " + event
                    + (!eventParams.isEmpty() ? ", params: " + eventParams : ""));
        }
        // Both conditions are needed; otherwise the event is buffered, even when tracking is on
        // but the SDK has not started yet.
        if (shouldTrack() && brazeService.hasStarted()) {
            doTrackEvent(event, eventParams);
        } else {
            synchronized (lock) {
                // Cap cached events at 256
                if (cachedEvents.size() < 256) {
                    // The 257th and any later events are discarded, while the oldest ones are
                    // kept.
                    cachedEvents.add(new Event(event, eventParams));
                }
            }
        }
    }

    protected void doTrackEvent(String event, Map eventParams) {
        brazeService.trackEvent(event, eventParams);
    }

    void setAnalyticsId(String analyticsId) {

        // Unlike events, this checks only the setting and not whether the SDK has started; while
        // tracking is off, each call overwrites the cached id, so only the latest id is flushed.
        if (shouldTrack()) {
            doSetAnalyticsId(analyticsId);
        } else {
            synchronized (lock) {
                cachedAnalyticsId = analyticsId;
            }
        }
    }

    protected void doSetAnalyticsId(String analyticsId) {
        brazeService.setAnalyticsId(analyticsId);
    }

    void setAnalyticsUserAttributes(ImmutableMap attr) {
        if (shouldTrack()) {
            doSetAnalyticsUserAttributes(attr);
        } else {
            synchronized (lock) {
                cachedAttrs = attr;
            }
        }
    }

    protected void doSetAnalyticsUserAttributes(Map attr) {
    }
}
