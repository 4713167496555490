/*
 * Checks AsyncResult chaining: steps run on the executor given to them, or else on the current
 * executor of the thread that added them; an error skips plain steps until except handles it; all
 * waits for every input and gathers the errors. It also checks that ExpensiveValueLookupQueue
 * shares one lookup per key while honouring each request's cancellation token. Each test creates
 * results itself and completes them with setValue or setError, so the test controls the order of
 * completion.
 */
package capture.lib.util.async;

import capture.lib.util.ExceptionUtil;
import capture.lib.util.ExpensiveValueLookupQueue;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AsyncResultTest {

    @Test
    public void chainRunsStepsOnTheirExecutors() throws Exception {
        // Naming the pool's thread makes the first step's thread visible in the result string.
        ExecutorService pool = Executors.newSingleThreadExecutor(r -> new Thread(r, "pool"));
        try {
            AsyncResult<String> source = new AsyncResult<>();
            AsyncResult<String> chain = source
                    .then(v -> v + ":" + Thread.currentThread().getName(), pool)
                    .thenAsync(v -> AsyncResult.onExecutor(pool, () -> v.length()))
                    .then(n -> "len " + n);
            // No step runs before the source has a value.
            assertFalse(chain.isDone());

            source.setValue("a");
            // a, a colon and pool give a:pool, length 6, which the last step turns into len 6.
            assertEquals("len 6", chain.getValue());
        } finally {
            pool.shutdown();
        }
    }

    /** A step added without an executor runs on the current executor of the thread that added it. */
    @Test
    public void stepWithoutExecutorRunsOnTheAddingThreadsExecutor() throws Exception {
        // The executor is set after the pool is created, because the pool needs the factory first.
        CurrentExecutorSettingThreadFactory factory = new CurrentExecutorSettingThreadFactory("worker");
        ExecutorService workers = Executors.newSingleThreadExecutor(factory);
        factory.setExecutor(workers);
        try {
            AsyncResult<String> source = new AsyncResult<>();
            // The step is added while running on workers, so it is expected to run on a worker
            // thread even though source completes on the test thread.
            AsyncResult<String> chain = AsyncResult.onExecutorAsync(workers,
                    () -> source.then(v -> v + " on " + Thread.currentThread().getName()));
            // Gives the worker time to attach the step before source gets its value.
            Thread.sleep(50);
            source.setValue("x");   // completed on the test thread
            assertEquals("x on worker-1", chain.getValue());
        } finally {
            workers.shutdown();
        }
    }

    @Test
    public void errorSkipsStepsUntilExcept() throws Exception {
        List<String> ran = new ArrayList<>();
        // The supplier throws straight away on the synchronous executor, so the chain starts out
        // failed.
        AsyncResult<Integer> result = AsyncResult.<Integer>onExecutor(SynchronousExecutor.instance, () -> {
                    throw new IOException("offline");
                })
                .then(v -> {
                    ran.add("then");
                    return v + 1;
                })
                .except(e -> e instanceof IOException ? -1 : 0);

        assertEquals(Integer.valueOf(-1), result.getValue());
        assertTrue(ran.isEmpty());

        AsyncResult<Object> failed = AsyncResult.ofError(new IllegalStateException("boom"));
        try {
            failed.getValue();
            fail("expected ExecutionException");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        assertFalse(failed.hasValue());
        // A failed result stays failed: trySetValue returns false and no value appears.
        assertFalse(failed.trySetValue("late"));
    }

    @Test
    public void allWaitsForEveryResultAndCollectsErrors() throws Exception {
        AsyncResult<String> a = new AsyncResult<>();
        AsyncResult<String> b = new AsyncResult<>();
        // c completes on its own after the given delay, without the test setting it.
        AsyncResult<Void> c = AsyncResult.delay(0.01);
        AsyncResult<Void> all = AsyncResult.all(Arrays.asList(a, b, c));

        IOException first = new IOException("first");
        a.setError(first);
        // all stays pending after a fails, since b has not finished yet.
        assertFalse(all.isDone());
        b.setError(new IOException("second"));
        try {
            all.getValue();
            fail("expected ExecutionException");
        } catch (ExecutionException e) {
            // Both errors are gathered into a MultiException, whose main cause is expected to be
            // a's error, the first one both in list order and in time.
            assertTrue(e.getCause() instanceof MultiException);
            assertSame(first, ExceptionUtil.unwrapThrowableMainCause(e));
        }
        // c must also have finished by the time all completed.
        assertTrue(c.hasValue());

        // waitFor completes with the given results themselves, in argument order, even though both
        // failed.
        AsyncResult<?>[] done = AsyncResult.waitFor(a, b).getValue();
        assertSame(b, done[1]);
    }

    /** The first commit's lookup queue shares one lookup per key and cancels requests on their token. */
    @Test
    public void lookupQueueSharesLookupsAndCancelsRequests() throws Exception {
        final List<AsyncResult<String>> lookups = new ArrayList<>();
        ExpensiveValueLookupQueue<String, String> queue = new ExpensiveValueLookupQueue<String, String>(2, 1) {
            @Override
            protected AsyncResult<String> performLookup(String key, CancellationToken ct) {
                AsyncResult<String> lookup = new AsyncResult<>();
                lookups.add(lookup);
                return lookup;
            }

            @Override
            protected boolean isRetryableError(Throwable error) {
                // No error is retried.
                return false;
            }
        };
        CancellationToken cancelled = new CancellationToken();
        AsyncResult<String> first = queue.lookupValue("k", 0, CancellationToken.none);
        AsyncResult<String> second = queue.lookupValue("k", 0, cancelled);
        // Two requests for key k share a single lookup.
        assertEquals(1, lookups.size());

        // Cancelling the second request's token before the lookup finishes should fail only that
        // request with CancellationException, while the first still gets v.
        cancelled.cancel();
        lookups.get(0).setValue("v");
        assertEquals("v", first.getValue());
        try {
            second.getValue();
            fail("expected cancellation");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof CancellationException);
        }
    }
}
