package capture.lib.util.async;

import capture.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The outcome of an operation that completes later: a value or an error, set once. Callbacks and
 * chained steps run on the executor given; without one, on the current executor of the thread
 * that adds them (see CurrentExecutorSettingThreadFactory), or on the completing thread when that
 * thread has none.
 */
public class AsyncResult<T> {
    /**
     * One daemon thread serves every delay, so pending delays never keep the JVM alive. Delayed
     * results complete on it, along with their synchronous callbacks.
     */
    private static final ScheduledExecutorService timer = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "AsyncResult-delay");
        thread.setDaemon(true);
        return thread;
    });

    private final Object lock = new Object();
    private boolean done;
    private T value;
    private Throwable error;
    /**
     * Callbacks waiting for completion, in the order added. This is set to null on completion, and
     * that is safe because onComplete only adds while done is false under the lock.
     */
    private ArrayList<Runnable> pending = new ArrayList<>();

    public AsyncResult() {
    }

    /**
     * The executor for callbacks added without one: the adding thread's current executor.
     */
    private static Executor defaultExecutor() {
        // This is looked up when the callback is added, not when the result completes.
        Executor current = CurrentExecutorSettingThreadFactory.getCurrentExecutor();
        return current != null ? current : SynchronousExecutor.instance;
    }

    public static <T> AsyncResult<T> of(T value) {
        AsyncResult<T> result = new AsyncResult<>();
        result.setValue(value);
        return result;
    }

    public static <T> AsyncResult<T> ofError(Throwable error) {
        AsyncResult<T> result = new AsyncResult<>();
        result.setError(error);
        return result;
    }

    /**
     * Runs the callable on the executor; its return value or exception completes the result.
     */
    public static <T> AsyncResult<T> onExecutor(Executor executor, final Callable<T> callable) {
        final AsyncResult<T> result = new AsyncResult<>();
        // If the executor refuses the task, the result completes with that error instead of the
        // error being thrown to the caller.
        try {
            executor.execute(() -> {
                T value;
                try {
                    value = callable.call();
                } catch (Throwable t) {
                    result.setError(t);
                    return;
                }
                // setValue is outside the try, so a failure of setValue itself is not turned into
                // a second completion through setError.
                result.setValue(value);
            });
        } catch (RuntimeException e) {
            result.setError(e);
        }
        return result;
    }

    /**
     * Runs the callable on the executor; the result completes as the result it returns does.
     */
    public static <T> AsyncResult<T> onExecutorAsync(Executor executor, final Callable<AsyncResult<T>> callable) {
        final AsyncResult<T> result = new AsyncResult<>();
        try {
            executor.execute(() -> runAsync(callable, result));
        } catch (RuntimeException e) {
            result.setError(e);
        }
        return result;
    }

    /**
     * Calls the callable now; an exception it throws becomes the error of the result.
     */
    public static <T> AsyncResult<T> wrapAsync(Callable<AsyncResult<T>> callable) {
        AsyncResult<T> result = new AsyncResult<>();
        runAsync(callable, result);
        return result;
    }

    private static <T> void runAsync(Callable<AsyncResult<T>> callable, AsyncResult<T> target) {
        AsyncResult<T> inner;
        try {
            inner = callable.call();
        } catch (Throwable t) {
            target.setError(t);
            return;
        }
        // A callable that returns null counts as a null value, not an error.
        if (inner == null) {
            target.setValue(null);
        } else {
            inner.setCompletionTarget(target);
        }
    }

    /**
     * A result that gets a null value after the given number of seconds.
     */
    public static AsyncResult<Void> delay(double seconds) {
        final AsyncResult<Void> result = new AsyncResult<>();
        // The delay is truncated to whole milliseconds, so 0.0019 seconds waits 1 ms.
        timer.schedule(() -> result.setValue(null), (long) (seconds * 1000), TimeUnit.MILLISECONDS);
        return result;
    }

    /**
     * Completes with a null value once every result has a value, or with an error once all have
     * completed and any failed: that error alone, or a MultiException for several.
     */
    public static <T> AsyncResult<T> all(AsyncResult<?>... results) {
        final AsyncResult<T> all = new AsyncResult<>();
        // The errors are read from each input in input order. The callback is synchronous, so the
        // result completes on the thread that completes the last input.
        waitFor(results).setCallback((AsyncResult<?>[] completed, Throwable ignored) -> {
            ArrayList<Throwable> errors = new ArrayList<>();
            for (AsyncResult<?> result : completed) {
                if (result.getError() != null) {
                    errors.add(result.getError());
                }
            }
            // With no inputs this completes at once with a null value.
            if (errors.isEmpty()) {
                all.setValue(null);
            } else if (errors.size() == 1) {
                all.setError(errors.get(0));
            } else {
                all.setError(new MultiException(errors));
            }
        }, SynchronousExecutor.instance);
        return all;
    }

    public static <T> AsyncResult<T> all(Collection<? extends AsyncResult<?>> results) {
        return all(results.toArray(new AsyncResult<?>[0]));
    }

    /**
     * Completes, never with an error, once every result has completed; the value is the results
     * in the order given.
     */
    public static AsyncResult<AsyncResult<?>[]> waitFor(AsyncResult<?>... results) {
        // The array is copied so later changes to the caller's array cannot alter the reported
        // results.
        final AsyncResult<?>[] copy = results.clone();
        final AsyncResult<AsyncResult<?>[]> all = new AsyncResult<>();
        if (copy.length == 0) {
            all.setValue(copy);
            return all;
        }
        // Inputs can complete on different threads, so the count is decremented under a lock, and
        // only the decrement that reaches zero completes the result. A result listed twice is
        // counted twice.
        final int[] remaining = {copy.length};
        for (AsyncResult<?> result : copy) {
            result.setCallback((value, error) -> {
                boolean last;
                synchronized (remaining) {
                    last = --remaining[0] == 0;
                }
                if (last) {
                    all.setValue(copy);
                }
            }, SynchronousExecutor.instance);
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    public static <R extends AsyncResult<?>> AsyncResult<R[]> waitFor(List<R> results) {
        return (AsyncResult<R[]>) (AsyncResult<?>) waitFor(results.toArray(new AsyncResult<?>[0]));
    }

    public void setValue(T value) {
        complete(value, null);
    }

    public void setError(Throwable error) {
        // A null error would read as a successful completion, so it is refused.
        if (error == null) {
            throw new IllegalArgumentException("error must not be null");
        }
        complete(null, error);
    }

    /**
     * Sets the value unless the result has already completed; returns whether it was set.
     */
    public boolean trySetValue(T value) {
        return tryComplete(value, null);
    }

    private void complete(T value, Throwable error) {
        // Completing twice throws; trySetValue is for callers that may race.
        if (!tryComplete(value, error)) {
            throw new IllegalStateException("AsyncResult already completed");
        }
    }

    private boolean tryComplete(T value, Throwable error) {
        ArrayList<Runnable> toRun;
        synchronized (lock) {
            if (done) {
                return false;
            }
            this.done = true;
            this.value = value;
            this.error = error;
            // Callbacks run outside the lock, so a synchronous callback that blocks or waits does
            // not hold this result's lock.
            toRun = pending;
            pending = null;
            lock.notifyAll();
        }
        for (Runnable runnable : toRun) {
            runnable.run();
        }
        return true;
    }

    /**
     * Runs the runnable on the executor once completed (at once if already completed).
     */
    private void onComplete(final Runnable runnable, final Executor executor) {
        Runnable dispatch = () -> {
            try {
                executor.execute(runnable);
            } catch (RuntimeException e) {
                Logger.exception(e, "AsyncResult: executor refused a callback");
            }
        };
        synchronized (lock) {
            if (!done) {
                pending.add(dispatch);
                return;
            }
        }
        dispatch.run();
    }

    public boolean isDone() {
        synchronized (lock) {
            return done;
        }
    }

    public boolean hasValue() {
        synchronized (lock) {
            return done && error == null;
        }
    }

    /**
     * The error, or null when not completed or completed with a value.
     */
    public Throwable getError() {
        synchronized (lock) {
            return error;
        }
    }

    /**
     * Waits for completion and returns the value; an error is thrown wrapped in an
     * ExecutionException.
     */
    public T getValue() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            while (!done) {
                lock.wait();
            }
            if (error != null) {
                throw new ExecutionException(error);
            }
            return value;
        }
    }

    public AsyncResult<T> setCallback(Callback<? super T> callback) {
        return setCallback(callback, defaultExecutor());
    }

    /**
     * Calls the callback on the executor with the value or the error once completed.
     */
    public AsyncResult<T> setCallback(final Callback<? super T> callback, Executor executor) {
        onComplete(() -> {
            T v;
            Throwable e;
            // These are read under the lock so the values written by the completing thread are
            // visible here.
            synchronized (lock) {
                v = value;
                e = error;
            }
            try {
                callback.invoke(v, e);
            } catch (RuntimeException ex) {
                Logger.exception(ex, "AsyncResult: callback threw");
            }
        }, executor);
        return this;
    }

    /**
     * Like setCallback, but returns a result that completes as this one does after the callback
     * has run.
     */
    public AsyncResult<T> snoop(Callback<? super T> callback) {
        return snoop(callback, defaultExecutor());
    }

    public AsyncResult<T> snoop(final Callback<? super T> callback, Executor executor) {
        final AsyncResult<T> next = new AsyncResult<>();
        setCallback((v, e) -> {
            try {
                callback.invoke(v, e);
            } finally {
                next.copyFrom(v, e);
            }
        }, executor);
        return next;
    }

    /**
     * Passes this result's outcome on to the target once completed.
     */
    public void setCompletionTarget(final AsyncResult<? super T> target) {
        // This is synchronous, so the target completes on the same thread. A target that has
        // already completed makes copyFrom throw, and that exception is logged.
        setCallback(target::copyFrom, SynchronousExecutor.instance);
    }

    private void copyFrom(T v, Throwable e) {
        if (e != null) {
            setError(e);
        } else {
            setValue(v);
        }
    }

    /**
     * Maps the value with the function; an error of this result, or thrown by the function, is
     * passed on.
     */
    public <R> AsyncResult<R> then(Function<? super T, ? extends R> function) {
        return then(function, defaultExecutor());
    }

    public <R> AsyncResult<R> then(final Function<? super T, ? extends R> function, Executor executor) {
        final AsyncResult<R> next = new AsyncResult<>();
        setCallback((v, e) -> {
            if (e != null) {
                next.setError(e);
                return;
            }
            R mapped;
            try {
                mapped = function.call(v);
            } catch (Throwable t) {
                next.setError(t);
                return;
            }
            next.setValue(mapped);
        }, executor);
        return next;
    }

    /**
     * Like then, where the function returns a result whose outcome becomes the outcome of the
     * chain (a null result gives a null value).
     */
    public <R> AsyncResult<R> thenAsync(Function<? super T, ? extends AsyncResult<R>> function) {
        return thenAsync(function, defaultExecutor());
    }

    public <R> AsyncResult<R> thenAsync(final Function<? super T, ? extends AsyncResult<R>> function, Executor executor) {
        final AsyncResult<R> next = new AsyncResult<>();
        setCallback((v, e) -> {
            if (e != null) {
                next.setError(e);
                return;
            }
            runAsync(() -> function.call(v), next);
        }, executor);
        return next;
    }

    /**
     * Turns an error into the value the function returns for it; a value is passed on as is.
     */
    public AsyncResult<T> except(Function<Throwable, ? extends T> function) {
        return except(function, defaultExecutor());
    }

    public AsyncResult<T> except(final Function<Throwable, ? extends T> function, Executor executor) {
        final AsyncResult<T> next = new AsyncResult<>();
        setCallback((v, e) -> {
            if (e == null) {
                next.setValue(v);
                return;
            }
            T recovered;
            try {
                recovered = function.call(e);
            } catch (Throwable t) {
                next.setError(t);
                return;
            }
            next.setValue(recovered);
        }, executor);
        return next;
    }

    /**
     * Logs the error, if any, with the message.
     */
    public AsyncResult<T> logException(final String message) {
        // Logging happens on the completing thread, whatever executor the caller has.
        setCallback((v, e) -> {
            if (e != null) {
                Logger.exception(e, message);
            }
        }, SynchronousExecutor.instance);
        return this;
    }

    /**
     * Marks the outcome as not needed by the caller.
     */
    public void ignore() {
    }
}
