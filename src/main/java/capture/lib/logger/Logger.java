package capture.lib.logger;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Static logging front end; everything goes to the current LoggerDelegate, or to standard error
 * when none is set.
 */
public final class Logger {
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;

    /**
     * A spam-protected message with the same key is logged at most once per this many milliseconds.
     */
    private static final long SPAM_INTERVAL_MILLIS = 60000;

    /**
     * Used when no delegate is set or setDelegate gets null. It prints every level and drops
     * exception reports.
     */
    private static final LoggerDelegate defaultDelegate = new LoggerDelegate() {
        @Override
        public void outputMessage(int level, String message) {
            System.err.println(message);
        }

        @Override
        public void reportException(Throwable e) {
        }
    };

    /**
     * volatile so that a delegate set on one thread is seen by logging calls on other threads.
     */
    private static volatile LoggerDelegate delegate = defaultDelegate;
    /**
     * Guarded by its own monitor. Entries are only added or overwritten.
     */
    private static final HashMap<String, Long> spamTimes = new HashMap<>();

    private Logger() {
    }

    public static LoggerDelegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(LoggerDelegate newDelegate) {
        delegate = newDelegate != null ? newDelegate : defaultDelegate;
    }

    public static void debug(String message) {
        delegate.outputMessage(DEBUG, message);
    }

    public static void info(String message) {
        delegate.outputMessage(INFO, message);
    }

    public static void warning(String message) {
        delegate.outputMessage(WARNING, message);
    }

    public static void error(String message) {
        delegate.outputMessage(ERROR, message);
    }

    /**
     * Logs the message and the exception as an error and reports the exception; a null exception
     * logs the message alone.
     */
    public static void exception(Throwable e, String message) {
        // The delegate is read once so that the message and the report reach the same delegate,
        // even if setDelegate runs in between.
        LoggerDelegate d = delegate;
        if (e == null) {
            d.outputMessage(ERROR, message);
            return;
        }
        d.outputMessage(ERROR, message + ": " + e);
        d.reportException(e);
    }

    /**
     * Logs the messages as warnings unless a message with an equal key was logged less than a
     * minute ago.
     */
    public static void spamProtected(Object[] key, String... messages) {
        // deepToString compares keys by content, so two separate arrays holding the same items
        // share one entry.
        String k = Arrays.deepToString(key);
        long now = System.currentTimeMillis();
        synchronized (spamTimes) {
            Long last = spamTimes.get(k);
            // A gap under 60000 ms suppresses the messages. For example, after a log at t=0, a
            // call at t=59999 is dropped and one at t=60000 logs again.
            if (last != null && now - last < SPAM_INTERVAL_MILLIS) {
                return;
            }
            // The time is stored under the lock before any output, so concurrent callers with the
            // same key log only once.
            spamTimes.put(k, now);
        }
        // Output happens outside the lock, so a slow delegate does not hold up other callers.
        for (String message : messages) {
            delegate.outputMessage(WARNING, message);
        }
    }
}
