/*
 * Holds application state in an AtomicReference and applies StateFunctions with compare-and-set
 * retries, notifying listeners after each committed change. Per-thread transactions buffer
 * functions: dispatches inside one update a thread-local working state and are recorded, and
 * endTransaction commits them as a single dispatch only if setTransactionSuccessful was called.
 * Calls go beginTransaction, dispatch, optionally setTransactionSuccessful, then endTransaction.
 */
package capture.lib.redux;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ReduxStore<S extends StateGroup> {

  /**
   * One transaction per thread; other threads keep seeing only committed state.
   */
  private final ThreadLocal<Transaction> currentTransaction = new ThreadLocal<Transaction>();
  private final Object listenersLock = new Object();
  private final AtomicReference<StateGroup> state;
  /**
   * Copy-on-write: replaced whole under listenersLock, so dispatch can iterate a snapshot without
   * locking.
   */
  private volatile UpdateListener[] listeners = new UpdateListener[0];
  /**
   * May be null; only consulted after a lost compare-and-set.
   */
  private final Delegate delegate;

  private Transaction getTransaction() {
    return currentTransaction.get();
  }

  public ReduxStore(Delegate delegate, StateGroup initialState) {
    this.delegate = delegate;
    this.state = new AtomicReference<>(initialState);
  }

  public ReduxStore(StateGroup initialState) {
    this.delegate = null;
    this.state = new AtomicReference<>(initialState);
  }

  /**
   * Inside a transaction this returns the thread's uncommitted working state.
   */
  public S getState() {
    Transaction txn = getTransaction();
    if (txn != null) {
      return (S) txn.currentState;
    }
    return (S) state.get();
  }

  /**
   * Replaces state without notifying listeners.
   */
  public void unsafeSetState(StateGroup state) {
    if (getTransaction() != null) {
      throw new RuntimeException("can't replace state during active transaction");
    }
    this.state.set(state);
  }

  /**
   * A listener already present by reference keeps its slot. Example: [a, b] plus b gives newLength
   * 2 and insertAt 1, so b is rewritten in place; [a, b] plus c gives length 3 with c at index 2.
   */
  public void subscribe(UpdateListener listener) {
    synchronized (listenersLock) {
      int newLength = listeners.length + 1;
      int insertAt = newLength - 1;
      for (int i = 0; i < listeners.length; i++) {
        if (listeners[i] == listener) {
          newLength = listeners.length;
          insertAt = i;
          break;
        }
      }
      UpdateListener[] newListeners = new UpdateListener[newLength];
      System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
      newListeners[insertAt] = listener;
      listeners = newListeners;
    }
  }

  /**
   * Removes the listener matched by reference; returns without change when it is absent.
   */
  public void unsubscribe(UpdateListener listener) {
    synchronized (listenersLock) {
      int indexOf = -1;
      for (int i = 0; i < listeners.length; i++) {
        if (listeners[i] == listener) {
          indexOf = i;
          break;
        }
      }
      if (indexOf < 0) {
        return;
      }
      UpdateListener[] newListeners = new UpdateListener[listeners.length - 1];
      int insertAt = 0;
      for (int i = 0; i < listeners.length; i++) {
        if (i != indexOf) {
          newListeners[insertAt] = listeners[i];
          insertAt++;
        }
      }
      listeners = newListeners;
    }
  }

  public void beginTransaction() {
    if (getTransaction() != null) {
      throw new UnsupportedOperationException("already active transaction");
    }
    currentTransaction.set(new Transaction(state.get()));
  }

  public void setTransactionSuccessful() {
    Transaction transaction = getTransaction();
    if (transaction == null) {
      throw new UnsupportedOperationException("no active transaction");
    }
    transaction.successful = true;
  }

  /**
   * The thread-local is cleared before dispatch so the commit takes the direct path instead of
   * appending to itself; an unsuccessful transaction's functions are discarded.
   */
  public void endTransaction() {
    Transaction transaction = getTransaction();
    if (transaction == null) {
      throw new UnsupportedOperationException("no active transaction");
    }
    currentTransaction.set(null);
    if (transaction.successful) {
      dispatch(transaction);
    }
  }

  public S dispatch(StateFunction func) {
    Transaction active = getTransaction();
    if (active != null) {
      active.append(func);
      return (S) active.currentState;
    }
    // func may run several times when other threads win the race, and the first time it returns
    // the state unchanged, nothing is stored or notified.
    while (true) {
      StateGroup prevState = state.get();
      StateGroup newState = (StateGroup) func.update(prevState);
      if (newState == prevState) {
        return (S) prevState;
      }
      if (state.compareAndSet(prevState, newState)) {
        // Listeners run on the dispatching thread, using the array as it was at this moment.
        UpdateListener[] listeners = this.listeners;
        for (UpdateListener listener : listeners) {
          listener.stateUpdated(newState);
        }
        return (S) newState;
      }
      if (delegate != null) {
        delegate.maybeSleepAfterMutationRace();
      }
    }
  }

  public S dispatch(Action action) {
    return dispatch((StateFunction) state -> ((StateGroup) state).reduce(action));
  }


  /**
   * Records the functions dispatched within one transaction and acts as a single StateFunction on
   * commit.
   */
  private static class Transaction implements StateFunction {
    boolean successful;
    final ArrayList funcs = new ArrayList();
    final StateGroup initialState;
    StateGroup currentState;

    Transaction(StateGroup initialState) {
      this.initialState = currentState = initialState;
    }

    public void append(StateFunction func) {
      currentState = (StateGroup) func.update(currentState);
      funcs.add(func);
    }

    @Override
    public Object update(Object oldState) {
      StateGroup state = (StateGroup) oldState;
      // If the committed state is still the one seen at beginTransaction, the precomputed result
      // is reused; otherwise the recorded functions are replayed. Example: begun at S0 with f then
      // g, another thread commits S1, so the commit yields g(f(S1)).
      if (state == initialState) {
        return currentState;
      }
      for (StateFunction func : (ArrayList<StateFunction>) funcs) {
        state = (StateGroup) func.update(state);
      }
      return state;
    }
  }

  public interface StateFunction {
    Object update(Object oldState);
  }

  public interface UpdateListener {
    void stateUpdated(StateGroup state);
  }

  public interface Delegate {
    void maybeSleepAfterMutationRace();
  }
}
