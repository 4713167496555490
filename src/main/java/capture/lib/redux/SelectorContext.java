package capture.lib.redux;

import java.util.HashMap;

/**
 * Per-update cache of selector results; values becomes the previous-values map of the next context
 * once an update succeeds.
 */
public class SelectorContext {
  final HashMap values = new HashMap();
  private final HashMap prevValues;

  public SelectorContext(HashMap prevValues, StateGroup rootState) {
    this.prevValues = prevValues;
    // Seeds the root selector with the given state, so RootSelector.selectDerivedState can find it
    // through requireKnown.
    values.put(rootState.getRootSelector(), rootState);
  }

  /** Return the value this selector returned last time select() was called. */
  public <T> T selectPrev(Selector<T> selector) {
    return (T) prevValues.get(selector);
  }

  /**
   * Return the value this selector returned last time select() was called. If the selector was
   * never evaluated before, return the defaultValue parameter.
   */
  public <T> T selectPrev(Selector<T> selector, T defaultValue) {
    // Null is rejected because a null lookup result is the signal for "never evaluated", so a null
    // default could not be told apart.
    if (defaultValue == null) throw new IllegalArgumentException("defaultValue was null");

    T r = (T) prevValues.get(selector);
    if (r != null) return r;

    return defaultValue;
  }

  /**
   * Return the current value of selector. If the value was not previously cached, calls
   * selector.selectDerivedState() to calculate the value.
   */
  public <T> T select(Selector<T> selector) {
    T r = (T) values.get(selector);
    // A null entry means "not yet computed"; selectors may never return null, or the cache could
    // not hold them.
    if (r == null) {
      r = selector.selectDerivedState(this);
      if (r == null) {
        throw new RuntimeException("selector returned null value: " + selector);
      }
      values.put(selector, r);
    }
    return r;
  }

  /**
   * Return the current value of selector. If a value has not already been calculated, throw a
   * RuntimeException.
   */
  public <T> T requireKnown(Selector<T> selector) {
    T r = (T) values.get(selector);
    if (r == null) {
      throw new RuntimeException("required value missing for selector: " + selector);
    }
    return r;
  }
}
