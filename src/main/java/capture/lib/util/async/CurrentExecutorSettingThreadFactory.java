package capture.lib.util.async;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes named threads that know the executor they belong to; setupCurrentThread runs first on
 * each new thread.
 */
public class CurrentExecutorSettingThreadFactory implements ThreadFactory {
    private static final ThreadLocal<Executor> currentExecutor = new ThreadLocal<>();

    private final String name;
    private final AtomicInteger count = new AtomicInteger();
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
     * The executor of the calling thread, or null on a thread no such factory made.
     */
    public static Executor getCurrentExecutor() {
        return currentExecutor.get();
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
        thread.setDaemon(true);
        return thread;
    }
}
