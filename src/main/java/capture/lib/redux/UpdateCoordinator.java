package capture.lib.redux;

import capture.lib.logger.Logger;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.SynchronousExecutor;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * UpdateCoordinator manages running callbacks whenever the state they depend on changes. S is the
 * type of the state it watches.
 */
public class UpdateCoordinator<S> {
  private final Executor updateExecutor;
  private final Executor workExecutor;
  private final ReduxStore store;
  private final UpdateListener updateListener = new UpdateListener();
  private final Delegate delegate;

  private StateGroup lastReceivedState;

  private Updater[] updaters = new Updater[0];
  private boolean isAsyncUpdateScheduled;
  private boolean isAsyncUpdateSuspended;
  private final Object lock = new Object();

  /** The global generation counter is increased whenever the state or the updaters change. */
  private int generation;

  /**
   * The updaters registered at the time of the last successful update. Only callbacks of these
   * updaters are run.
   */
  private final HashSet<Updater> activeUpdaters = new HashSet<Updater>();

  /** The map of state used to calculate all active callbacks during the last successful update. */
  private HashMap lastSelectedValues = new HashMap();

  /**
   * The lastSelectedRoot is the top-level state that the last sucessful update was operating with.
   */
  private StateGroup lastSelectedRoot;

  /**
   * The generation that the last successful update was computed for. An update only succeeds if
   * no other update finished since it started.
   */
  private int lastUpdatedGeneration;

  private double lastAsyncUpdateScheduleTime;

  /**
   * Recycles scheduledUpdates lists between updates; guarded by lock.
   */
  private final Stack updaterListFreelist = new Stack();

  /** A simple Runnable that does nothing. Updaters return it when there is nothing to run. */
  public static final Runnable noop = () -> {};

  /**
   * Updaters are Selectors that return the Runnable to execute for a state. They need to implement
   * the equals()/hashCode() contract so they can be used as keys in the various states that are
   * tracked. Before an update is executed, all the updaters are evaluated and the resulting
   * Runnables are kept around until the update is actually executed. Updaters returning 'noop' are
   * skipped.
   */
  public interface Updater extends Selector<Runnable> {}

  private class UpdateListener implements ReduxStore.UpdateListener {
    @Override
    public void stateUpdated(StateGroup newState) {
      synchronized (lock) {
        lastReceivedState = newState;
        // Bumping generation marks the new state as unprocessed so isUpdateNeeded becomes true.
        generation++;
      }
      maybeScheduleAsyncUpdate();
    }
  }

  public interface Delegate {
    double getCurrentTimeSeconds();
    double getUpdateIntervalSeconds();
    void sleepSeconds(double s) throws InterruptedException;
  }

  public static class DefaultDelegate implements Delegate {
    @Override
    public double getCurrentTimeSeconds() {
      // nanoTime has an arbitrary origin, so values are only meaningful as differences.
      return System.nanoTime() / 1e9;
    }

    @Override
    public void sleepSeconds(double s) throws InterruptedException {
      long millis = (long) (1000 * s);
      if (millis >= 0) {
        Thread.sleep(millis);
      } else {
        // A negative interval is logged rather than thrown, so callers continue.
        Logger.exception(new IllegalArgumentException("Cannot sleep " + millis + "ms!"),
            "Was told to sleep " + s + " seconds");
      }
    }

    @Override
    public double getUpdateIntervalSeconds() {
      return 0.1;
    }
  }

  public UpdateCoordinator(ReduxStore store, Executor updateExecutor, Executor workExecutor,
      Delegate delegate) {
    this.store = store;
    this.updateExecutor = updateExecutor;
    this.workExecutor = workExecutor;
    this.delegate = delegate;
    // Subscribes and schedules the first update, so construction can already trigger work on
    // workExecutor.
    resume();
  }

  /**
   * Create a SelectorContext object that re-uses the same state that the last active callback
   * used.
   */
  public SelectorContext createActiveSelectorContext() {
    synchronized (lock) {
      StateGroup selectedRootState = lastSelectedRoot;
      if (selectedRootState == null) {
        selectedRootState = store.getState();
      }
      // Reusing lastSelectedValues lets selectPrev see the values from the last update that ran.
      return new SelectorContext(lastSelectedValues, selectedRootState);
    }
  }

  /**
   * Create a SelectorContext that takes into account the last selector values for all active
   * callbacks from the last state, but the newest state the store knows about.
   */
  public SelectorContext createNewestSelectorContext() {
    synchronized (lock) {
      return new SelectorContext(lastSelectedValues, store.getState());
    }
  }

  /** Subscribe to the store and schedule an update for its current state. */
  public void resume() {
    store.subscribe(updateListener);
    synchronized (lock) {
      lastReceivedState = store.getState();
      generation++;
      isAsyncUpdateSuspended = false;
    }
    maybeScheduleAsyncUpdate();
  }

  /** Add an update callback selector to the list of active callback updaters. */
  public void addUpdater(Updater updater) {
    synchronized (lock) {
      doAddUpdater(updater);
      generation++;
    }
    maybeScheduleAsyncUpdate();
  }

  /** Add multiple updater callback selectors at once. */
  public void addUpdaters(Updater... updators) {
    synchronized (lock) {
      for (Updater updater : updators) {
        doAddUpdater(updater);
      }
      generation++;
    }
    maybeScheduleAsyncUpdate();
  }

  private void doAddUpdater(Updater toAdd) {
    for (Updater updater : updaters) {
      // Duplicates are found by identity, so an equal but distinct updater is added again.
      if (updater == toAdd) {
        return;
      }
    }
    Updater[] newUpdaters = new Updater[updaters.length + 1];
    System.arraycopy(updaters, 0, newUpdaters, 0, updaters.length);
    newUpdaters[newUpdaters.length - 1] = toAdd;
    // The array is replaced, never mutated, so doUpdate can iterate its snapshot outside the lock.
    updaters = newUpdaters;
  }

  /** Remove a specific updater from the list of active updaters. */
  public void removeUpdater(Updater updater) {
    synchronized (lock) {
      doRemoveUpdater(updater);
      // Removal does not schedule an update; stale runnables are filtered later through
      // activeUpdaters.
      generation++;
    }
  }

  /** Remove multiple updaters at once. */
  public void removeUpdaters(Updater... updaters) {
    synchronized (lock) {
      for (Updater updater : updaters) {
        doRemoveUpdater(updater);
      }
      generation++;
    }
  }

  private void doRemoveUpdater(Updater toRemove) {
    int found = -1;
    for (int i = 0; i < updaters.length; ++i) {
      if (updaters[i] == toRemove) {
        found = i;
        break;
      }
    }
    if (found < 0) {
      return;
    }

    Updater[] newUpdaters = new Updater[updaters.length - 1];
    int j = 0;
    for (int i = 0; i < updaters.length; ++i) {
      if (i == found) {
        continue;
      }
      newUpdaters[j++] = updaters[i];
    }
    updaters = newUpdaters;
  }

  /**
   * Run the updaters for the current state and block until they have run. Logs a warning if this
   * takes longer than 500ms.
   */
  public void updateSynchronously() {
    final int currentGeneration;
    synchronized (lock) {
      currentGeneration = generation;
    }
    try {
      Stopwatch sw = Stopwatch.createStarted();
      // An explicit generation makes a lost race retry until this generation is covered.
      AsyncResult result = doUpdate(currentGeneration);
      result.getValue();
      if (sw.elapsed(TimeUnit.MILLISECONDS) > 500) {
        Logger.warning("updateSynchronously() took longer than expected: " + sw);
      }
    } catch (Exception e) {
      throw new RuntimeException("doUpdate was interrupted", e);
    }
  }

  /**
   * Returns true if the UpdateCoordinator has seen an update that it did not process yet. Must be
   * called while holding *lock*.
   */
  private boolean isUpdateNeeded() {
    // With no updaters nothing runs, even if the state changed.
    return updaters.length > 0 && generation != lastUpdatedGeneration;
  }

  /**
   * Schedule an asynchronous update to run the updaters for the latest state. At most one
   * asynchronous update is scheduled at a time; when it completes, another one is scheduled if
   * the state or the updaters changed in the meantime. Updates are spaced at least by the
   * delegate's update interval.
   */
  private void maybeScheduleAsyncUpdate() {
    synchronized (lock) {
      // At most one async update is in flight; its completion callback calls this again to pick up
      // later changes.
      if (isAsyncUpdateScheduled || isAsyncUpdateSuspended) {
        return;
      }
      if (!isUpdateNeeded()) {
        return;
      }
      isAsyncUpdateScheduled = true;
    }

    workExecutor.execute(() -> {
      double now = delegate.getCurrentTimeSeconds();
      double updateIntervalSeconds = delegate.getUpdateIntervalSeconds();
      // Sleeps only for the rest of the interval. With 0.1s interval and 0.03s elapsed it sleeps
      // 0.07s.
      double s = updateIntervalSeconds - (now - lastAsyncUpdateScheduleTime);
      // Touched only from the work task, which runs at most once at a time, so it is not under
      // lock.
      lastAsyncUpdateScheduleTime = now;
      if (s > 0.0) {
        try {
          delegate.sleepSeconds(s);
        } catch (InterruptedException ignored) {}
      }

      try {
        // Caller generation 0 never exceeds lastUpdatedGeneration, so a lost race here is not
        // retried; the callback reschedules instead.
        final AsyncResult result = doUpdate(0);
        result.setCallback((v, error) -> {
          synchronized (lock) {
            isAsyncUpdateScheduled = false;
          }
          maybeScheduleAsyncUpdate();
        }, SynchronousExecutor.instance);
      } catch (Throwable e) {
        // The flag must be cleared even on failure, or no async update would ever be scheduled
        // again.
        Logger.exception(e, "error performing update");
        synchronized (lock) {
          isAsyncUpdateScheduled = false;
        }
      }
    });
  }

  /**
   * Perform one update of all registered (and thus active) updaters. Nothing is done if no update
   * is needed.
   */
  private AsyncResult doUpdate(final int callerGeneration) {
    final StateGroup newState;
    final SelectorContext sc;
    final int startingGeneration;
    final int updateGenerationAtStart;
    final Updater[] updatersAtStart;
    final ArrayList scheduledUpdates;
    synchronized (lock) {
      if (!isUpdateNeeded()) {
        return AsyncResult.of(null);
      }

      newState = lastReceivedState;
      sc = new SelectorContext(lastSelectedValues, newState);
      startingGeneration = generation;
      updateGenerationAtStart = lastUpdatedGeneration;
      updatersAtStart = updaters;
      if (updaterListFreelist.size() > 0) {
        scheduledUpdates = (ArrayList) updaterListFreelist.pop();
      } else {
        scheduledUpdates = new ArrayList();
      }
    }

    // Compute the list of Runnable's of updaters we want to run for this state.
    // *scheduledUpdates* is a ArrayList where every 2 entries are [Updater, Runnable]
    for (Updater updater : updatersAtStart) {
      // Selectors are evaluated outside the lock, so state and updater changes may race with this;
      // the generation check below decides.
      Runnable r = sc.select(updater);
      if (r != noop) {
        scheduledUpdates.add(updater);
        scheduledUpdates.add(r);
      }
    }

    final AsyncResult result = new AsyncResult();
    updateExecutor.execute(() -> {
      final boolean success;
      final boolean requestAgain;
      synchronized (lock) {
        // Succeeds only if no other update was committed since this one started; otherwise its
        // selected values are stale.
        success = (lastUpdatedGeneration == updateGenerationAtStart);
        if (success) {
          lastSelectedRoot = newState;
          lastSelectedValues = sc.values;
          lastUpdatedGeneration = startingGeneration;
          activeUpdaters.clear();
          // Uses current updaters, not the snapshot, so updaters removed meanwhile are skipped
          // below.
          Collections.addAll(activeUpdaters, updaters);

          requestAgain = false;
        } else {
          // Another update finished first; only retry if it did not cover the caller's generation
          requestAgain = (callerGeneration > lastUpdatedGeneration);

          scheduledUpdates.clear();
          updaterListFreelist.push(scheduledUpdates);
        }
      }

      if (success) {
        for (int i = 0; i < scheduledUpdates.size(); i += 2) {
          Updater updater = (Updater) scheduledUpdates.get(i);
          Runnable updaterRunnable = (Runnable) scheduledUpdates.get(i + 1);

          // Some of the updaters could have been removed since they were selected
          if (activeUpdaters.contains(updater)) {
            try {
              updaterRunnable.run();
            } catch (Throwable e) {
              Logger.exception(e, "error running updater");
            }
          }
        }
        synchronized (lock) {
          scheduledUpdates.clear();
          updaterListFreelist.push(scheduledUpdates);
        }
        result.setValue(null);
        return;
      }

      if (requestAgain) {
        // The retry computes a fresh snapshot and completes the original result when it finishes.
        doUpdate(callerGeneration).setCompletionTarget(result);
      } else {
        result.setValue(null);
      }
    });
    return result;
  }
}
