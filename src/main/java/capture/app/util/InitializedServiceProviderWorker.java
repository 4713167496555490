package capture.app.util;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import capture.app.App;
import capture.app.AppLaunchedHelper;
import capture.app.libimpl.ServiceProviderImpl;
import capture.lib.logger.Logger;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.TimeoutException;

/**
 * Wrapper that gives a worker access to an initialized ServiceProvider. If an initialized ServiceProvider isn't
 * available, it keeps the work request enqueued and tries again later.
 *
 */
public abstract class InitializedServiceProviderWorker extends ListenableWorker {
  private final String workerName;
  private SettableFuture futureResult;

  public InitializedServiceProviderWorker(Context context, WorkerParameters params) {
    super(context, params);
    workerName = getClass().getSimpleName();
  }

  /**
   * Will only be invoked if an initialized ServiceProvider is available.
   */
  protected abstract Result doWork(ServiceProviderImpl sp);

  @SuppressLint("RestrictedApi") // getBackgroundExecutor()
  @Override public final ListenableFuture<Result> startWork() {
    Logger.info("startWork " + workerName);
    // A new future per startWork call, so a rescheduled run never reuses a completed one.
    futureResult = SettableFuture.create();
    // Runs off the calling thread so the blocking wait below never holds up startWork; the
    // returned future is completed exactly once on every path, including thrown errors.
    getBackgroundExecutor().execute(() -> {
      try {
        Context ctx = getApplicationContext();

        // Wait up to a minute for initialization.
        ServiceProviderImpl sp;
        try {
          // 1000 * 60 is 60,000 ms. Returning retry on a timeout or interrupt keeps the request
          // enqueued instead of failing it.
          sp = App.getApp(ctx).waitForInitializedServiceProvider(1000 * 60);
        } catch (InterruptedException e) {
          // Interrupted while waiting. Retry later.
          Logger.warning(workerName + ": interrupted while waiting for initialized ServiceProvider");
          futureResult.set(Result.retry());
          return;
        } catch (TimeoutException e) {
          // Initialization didn't finish in time. Retry later.
          Logger.warning(workerName + ": timed out while waiting for initialized ServiceProvider");
          futureResult.set(Result.retry());
          return;
        }

        // Only reached once the ServiceProvider is initialized, so doWork and this notification
        // always see a ready provider.
        AppLaunchedHelper.notifyAppLaunched(sp, "scheduled work");

        Result result = doWork(sp);
        futureResult.set(result);
      } catch (Throwable t) {
        // Any Throwable from doWork fails the future rather than leaving it unset, which would
        // leave the work hanging.
        futureResult.setException(t);
      }
    });
    return futureResult;
  }

  @Override public void onStopped() {
    Logger.info("onStopped " + workerName);
    super.onStopped();
  }
}
