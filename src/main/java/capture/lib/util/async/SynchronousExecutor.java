package capture.lib.util.async;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the calling thread.
 */
public final class SynchronousExecutor implements Executor {
    public static final SynchronousExecutor instance = new SynchronousExecutor();

    private SynchronousExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        // An exception from the task reaches the caller of execute directly.
        command.run();
    }
}
