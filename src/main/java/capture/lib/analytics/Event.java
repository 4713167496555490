/*
 * Holds an event name and its parameters while the tracker buffers them for replay.
 */
package capture.lib.analytics;

import java.util.Map;

class Event {
    public final String event;
    public final Map attrs;

    Event(String event, Map attrs) {
        this.event = event;
        this.attrs = attrs;
    }
}
