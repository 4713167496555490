package capture.lib.util;

import capture.lib.logger.Logger;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import java.util.concurrent.Executor;

/**
 * A service whose work is one long-running process on the executor: startService runs it,
 * stopService cancels it and completes once it has returned.
 */
public abstract class ProcessService {
    private final Executor executor;
    private final Object lock = new Object();
    private CancellationToken cancellationToken;
    private AsyncResult<Void> processResult;

    protected ProcessService(Executor executor) {
        this.executor = executor;
    }

    /**
     * The process should return once the token is cancelled; the result of stopService waits for
     * that.
     */
    protected abstract void runProcess(CancellationToken cancellationToken) throws Exception;

    /**
     * Starts the process unless it is already running.
     */
    public AsyncResult<Void> startService() {
        synchronized (lock) {
            // A process that ended by itself leaves processResult set, so later calls return its
            // finished result and do not run it again.
            if (processResult == null) {
                // The lambda holds this token, not the field, so later starts and stops cannot
                // swap the token of a running process.
                final CancellationToken ct = new CancellationToken();
                cancellationToken = ct;
                processResult = AsyncResult.onExecutor(executor, () -> {
                    runProcess(ct);
                    return null;
                });
                processResult.logException("process of " + getClass().getSimpleName() + " failed");
            }
            return processResult;
        }
    }

    /**
     * Cancels the process; the result completes once it has returned.
     */
    public AsyncResult<Void> stopService() {
        AsyncResult<Void> result;
        synchronized (lock) {
            if (processResult == null) {
                return AsyncResult.of(null);
            }
            cancellationToken.cancel();
            result = processResult;
            // Cleared before the process has returned, so a startService after this call starts a
            // new process beside the one still ending.
            processResult = null;
            cancellationToken = null;
        }
        // Failures of the process, cancellation included, are logged at debug level and mapped to
        // null.
        return result.except(e -> {
            Logger.debug("process stopped: " + e);
            return null;
        });
    }
}
