package capture.lib;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows whether the app is in the foreground and visible, as the platform reports it through
 * setAppInForeground and setAppVisible, and tells listeners of each change.
 */
public class LifecycleManager {
    public interface Listener {
        void appInForegroundChanged(boolean isInForeground);

        void appVisibleChanged(boolean isVisible);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean inForeground;
    private volatile boolean visible;

    /**
     * Adds the listener, which hears of the next change; the current state is not reported to it,
     * as listeners add themselves before they are fully built (SimpleAnalytics' constructor).
     */
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isAppCurrentlyInForeground() {
        return inForeground;
    }

    public boolean isAppCurrentlyVisible() {
        return visible;
    }

    public void setAppInForeground(boolean inForeground) {
        synchronized (this) {
            if (this.inForeground == inForeground) {
                return;
            }
            this.inForeground = inForeground;
        }
        for (Listener listener : listeners) {
            listener.appInForegroundChanged(inForeground);
        }
    }

    public void setAppVisible(boolean visible) {
        synchronized (this) {
            if (this.visible == visible) {
                return;
            }
            this.visible = visible;
        }
        for (Listener listener : listeners) {
            listener.appVisibleChanged(visible);
        }
    }
}
