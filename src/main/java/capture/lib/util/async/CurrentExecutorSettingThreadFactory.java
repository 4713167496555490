package capture.lib.util.async;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes named threads that know the executor they belong to; setupCurrentThread runs first on
 * each new thread. AsyncResult and CancellationToken run callbacks added without an executor on
 * the adding thread's current executor.
 */
public class CurrentExecutorSettingThreadFactory implements ThreadFactory {
    /**
     * Per thread; threads from newThread set it before running their task, and other threads only
     * through setCurrentExecutor.
     */
    private static final ThreadLocal<Executor> currentExecutor = new ThreadLocal<>();

    private final String name;
    private final AtomicInteger count = new AtomicInteger();
    /**
     * Read on each new thread as it starts, so set it before the first thread runs; a thread
     * started earlier gets a null current executor.
     */
    private volatile Executor executor;

    public CurrentExecutorSettingThreadFactory(String name) {
        this.name = name;
    }

    /**
     * The executor whose threads this factory makes; set once the executor exists.
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * The executor of the calling thread, or null on a thread no such factory made and none was
     * set for.
     */
    public static Executor getCurrentExecutor() {
        return currentExecutor.get();
    }

    /**
     * Makes the executor the calling thread's current executor, for a thread that no factory made
     * (the platform's UI thread, with its UI thread executor).
     */
    public static void setCurrentExecutor(Executor executor) {
        currentExecutor.set(executor);
    }

    /**
     * Called on each new thread before it runs anything.
     */
    public void setupCurrentThread() {
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Thread thread = new Thread(() -> {
            currentExecutor.set(executor);
            setupCurrentThread();
            runnable.run();
        }, name + "-" + count.incrementAndGet());
        // Daemon threads, so pending work here never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}
