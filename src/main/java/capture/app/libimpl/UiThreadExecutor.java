package capture.app.libimpl;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each task on the main (UI) thread: at once when already on it, so that a caller blocking
 * the main thread on UI work (UpdateCoordinator.updateSynchronously during the init) does not wait
 * on itself; from any other thread the task is posted.
 */
public class UiThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        // When run inline, a task can run ahead of tasks posted earlier that have not run yet.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            command.run();
        } else {
            // Returns at once; the task runs later on the main looper, in posting order.
            handler.post(command);
        }
    }
}
