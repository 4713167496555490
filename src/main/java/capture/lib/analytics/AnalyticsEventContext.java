/*
 * Collects parameter values for one ContextEvent and, on commit, sends them as a name-keyed map
 * through SimpleAnalytics, then notifies an optional handler once the asynchronous send finishes.
 * A context built with a null event does nothing: setters and increments have no effect, getters
 * return null or 0, and commit sends nothing.
 */
package capture.lib.analytics;

import capture.lib.logger.Logger;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEventContext {

    public interface OnCommitHandler {
        void onCommit(Analytics analytics, AnalyticsEventContext context);
    }

    /**
     * Fixed at construction; when false, params stays null, so every accessor checks this flag
     * before touching the map.
     */
    private final boolean valid;
    private ContextEvent event;
    private OnCommitHandler commitCallback;

    private HashMap<EventParameter, Object> params;

    AnalyticsEventContext(ContextEvent event) {
        valid = event != null;
        this.event = event;
        if (valid) {
            params = new HashMap<>();
        }
    }

    /**
     * Compares by identity, and a context without an event never matches, not even against null.
     */
    boolean isOfType(ContextEvent other) {
        return (valid && this.event == other);
    }

    void commit(final SimpleAnalytics analytics) {
        if (valid && event != null) {
            ImmutableMap.Builder<String, Object> eventParams = ImmutableMap.builder();
            for (Map.Entry<EventParameter, Object> entry : this.params.entrySet()) {
                // Null-valued entries are skipped, so a parameter set to a null string is left out
                // of the sent map rather than sent as null.
                if (entry.getValue() != null) {
                    eventParams.put(entry.getKey().name, entry.getValue());
                }
            }
            analytics.doTrackEventAsync(event.name, eventParams.build())
                    .setCallback((result, exception) -> {
                        // The callback runs whether or not the send failed; a failure is only
                        // logged, and the handler still runs afterwards.
                        if (exception != null) {
                            Logger.exception(exception, "Failed to commit " + event);
                        }
                        // Read once into a local so the null check and the call see the same
                        // handler.
                        OnCommitHandler handler = commitCallback;
                        if (handler != null) {
                            handler.onCommit(analytics, AnalyticsEventContext.this);
                        }
                    });
        }
    }

    public void setOnCommitHandler(OnCommitHandler handler) {
        commitCallback = handler;
    }

    public final String stringValue(EventParameter param) {
        if (valid) {
            return (String) params.get(param);
        }
        return null;
    }

    public final long longValue(EventParameter param) {
        if (valid) {
            Object value = params.get(param);
            if (value != null) {
                return (Long) value;
            }
        }
        // A parameter never set yields 0, so increment starts from zero on a fresh context: two
        // calls to increment(p) leave 2L.
        return 0;
    }

    public final void set(EventParameter param, String value) {
        if (valid) {
            params.put(param, value);
        }
    }

    public final void set(EventParameter param, boolean value) {
        if (valid) {
            params.put(param, value);
        }
    }

    public final void set(EventParameter param, long value) {
        if (valid) {
            params.put(param, value);
        }
    }

    public final void increment(EventParameter param, long amount) {
        if (valid) {
            long currentValue = this.longValue(param);
            params.put(param, currentValue + amount);
        }
    }

    public final void increment(EventParameter param) {
        if (valid) {
            long currentValue = this.longValue(param);
            params.put(param, currentValue + 1);
        }
    }
}
