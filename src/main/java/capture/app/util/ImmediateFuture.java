/*
 * Wraps an already available value in a ListenableFuture. Both get methods return it at once and
 * ignore any timeout, and every listener is handed straight to its executor. The future always
 * reports itself done and never cancelled.
 */
package capture.app.util;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * A Future which returns immediately, for callers that have a result ready.
 */
public class ImmediateFuture<T> implements ListenableFuture {

  private final T value;

  public static <T> ListenableFuture of(T value) {
    return new ImmediateFuture<>(value);
  }

  public ImmediateFuture(T value) {
    this.value = value;
  }

  @Override public void addListener(Runnable runnable, Executor executor) {
    executor.execute(runnable);
  }

  @Override public T get() {
    return value;
  }

  @Override public T get(long timeout, TimeUnit unit) {
    return value;
  }

  @Override public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  @Override public boolean isCancelled() {
    return false;
  }

  @Override public boolean isDone() {
    return true;
  }
}
