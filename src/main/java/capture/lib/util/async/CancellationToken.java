package capture.lib.util.async;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Lets an operation be asked to stop. Listeners are told once, when cancel is first called, or at
 * once when added to a token already cancelled.
 */
public class CancellationToken {
    /**
     * A token that is never cancelled; cancel() on it does nothing and it keeps no listeners.
     */
    public static final CancellationToken none = new CancellationToken() {
        // The shared none token never changes state, so isCancellationRequested on it is always
        // false.
        @Override
        public void cancel() {
        }

        // Listeners are dropped, so they are never called, not even on a later cancel.
        @Override
        public void addListener(Listener listener, Executor executor) {
        }
    };

    public interface Listener {
        void onCancelled(CancellationToken token);
    }

    private static final class Registration {
        final Listener listener;
        final Executor executor;

        Registration(Listener listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }
    }

    /**
     * The lock that orders cancel against addListener and removeListener; guarded by itself.
     */
    private final ArrayList<Registration> listeners = new ArrayList<>();
    /**
     * Volatile so isCancellationRequested and throwIfCancellationRequested see a cancel without
     * taking the lock.
     */
    private volatile boolean cancelled;

    public void cancel() {
        ArrayList<Registration> toNotify;
        synchronized (listeners) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            // Copied and cleared under the lock, then notified outside it. A listener that blocks
            // on another thread using this token then cannot deadlock, and a second cancel
            // notifies no one.
            toNotify = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Registration registration : toNotify) {
            notify(registration);
        }
    }

    public boolean isCancellationRequested() {
        return cancelled;
    }

    public void throwIfCancellationRequested() {
        if (cancelled) {
            throw new CancellationException();
        }
    }

    /**
     * The listener is told on the calling thread's current executor, or on the cancelling thread
     * when it has none.
     */
    public void addListener(Listener listener) {
        Executor current = CurrentExecutorSettingThreadFactory.getCurrentExecutor();
        addListener(listener, current != null ? current : SynchronousExecutor.instance);
    }

    public void addListener(Listener listener, Executor executor) {
        Registration registration = new Registration(listener, executor);
        synchronized (listeners) {
            // Checked under the lock, so each registration is either queued before cancel copies
            // the list or notified below, never both and never neither.
            if (!cancelled) {
                listeners.add(registration);
                return;
            }
        }
        notify(registration);
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            // Compares by identity and removes every registration of that listener; after cancel
            // the list is already empty.
            listeners.removeIf(registration -> registration.listener == listener);
        }
    }

    private void notify(final Registration registration) {
        // The executor chooses the thread; with SynchronousExecutor the listener runs on the
        // thread that cancelled or added it.
        registration.executor.execute(() -> registration.listener.onCancelled(this));
    }
}
