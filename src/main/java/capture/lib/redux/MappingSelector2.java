/*
 * Derives a value from two input selectors, calling the subclass's map only when either input
 * returns a different instance than before, and returning the previous result when the new one
 * equals it. Equality and the constructor-cached hash cover the concrete class and both inputs.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

@SuppressWarnings("checkstyle:MagicNumber")
public abstract class MappingSelector2<T1, T2, TResult> implements Selector<TResult> {
  private final Selector<? extends T1> selector1;
  private final Selector<? extends T2> selector2;
  private final int hash;

  public MappingSelector2(Selector<? extends T1> selector1,
                          Selector<? extends T2> selector2) {
    if (selector1 == null) {
      throw new IllegalArgumentException("selector1 was null");
    }
    if (selector2 == null) {
      throw new IllegalArgumentException("selector2 was null");
    }
    this.selector1 = selector1;
    this.selector2 = selector2;

    hash = Objects.hashCode(getClass(), selector1, selector2);
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (o.getClass() != getClass()) {
      return false;
    }
    MappingSelector2 selector = (MappingSelector2) o;
    return hash == selector.hash
        && selector1.equals(selector.selector1)
        && selector2.equals(selector.selector2);
  }

  @Override
  public TResult selectDerivedState(SelectorContext context) {
    final TResult prev = context.selectPrev(this);
    final T1 value1 = context.select(selector1);
    final T2 value2 = context.select(selector2);

    // Example: if value1 is the same object as last time but value2 is a new equal copy, the
    // reference check fails and map runs.
    if (prev != null
        && value1 == context.selectPrev(selector1)
        && value2 == context.selectPrev(selector2)) {
      return prev;
    }
    final TResult mapped = map(value1, value2);
    // map must return non-null; keeping prev for an equal result preserves its identity for
    // selectors built on this one.
    if (mapped.equals(prev)) {
      // Value is same as previous value so we can just return it.
      return prev;
    }
    return mapped;
  }

  public abstract TResult map(T1 value1,
                              T2 value2);
}
