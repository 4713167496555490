/*
 * Derives a value from three input selectors. selectDerivedState fetches this selector's last
 * result and each input's current and previous value from the SelectorContext, reuses the last
 * result when all three inputs are the same instances, and otherwise calls the subclass's map.
 * Equality and the hash fixed in the constructor cover the concrete class and the three inputs.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

@SuppressWarnings("checkstyle:MagicNumber")
public abstract class MappingSelector3<T1, T2, T3, TResult> implements Selector<TResult> {
  private final Selector<? extends T1> selector1;
  private final Selector<? extends T2> selector2;
  private final Selector<? extends T3> selector3;
  private final int hash;

  public MappingSelector3(Selector<? extends T1> selector1,
                          Selector<? extends T2> selector2,
                          Selector<? extends T3> selector3) {
    if (selector1 == null) {
      throw new IllegalArgumentException("selector1 was null");
    }
    if (selector2 == null) {
      throw new IllegalArgumentException("selector2 was null");
    }
    if (selector3 == null) {
      throw new IllegalArgumentException("selector3 was null");
    }
    this.selector1 = selector1;
    this.selector2 = selector2;
    this.selector3 = selector3;

    // Computed once; including getClass() keeps different subclasses over the same inputs apart in
    // most cases.
    hash = Objects.hashCode(getClass(), selector1, selector2, selector3);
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
    MappingSelector3 selector = (MappingSelector3) o;
    return hash == selector.hash
        && selector1.equals(selector.selector1)
        && selector2.equals(selector.selector2)
        && selector3.equals(selector.selector3);
  }

  @Override
  public TResult selectDerivedState(SelectorContext context) {
    final TResult prev = context.selectPrev(this);
    final T1 value1 = context.select(selector1);
    final T2 value2 = context.select(selector2);
    final T3 value3 = context.select(selector3);

    // A null prev or any input that is a different instance, even an equal one, sends control on
    // to map; all three inputs were already selected above.
    if (prev != null
        && value1 == context.selectPrev(selector1)
        && value2 == context.selectPrev(selector2)
        && value3 == context.selectPrev(selector3)) {
      return prev;
    }
    final TResult mapped = map(value1, value2, value3);
    // map must return non-null; an equal result is swapped for the old instance so downstream
    // identity checks still pass.
    if (mapped.equals(prev)) {
      // Value is same as previous value so we can just return it.
      return prev;
    }
    return mapped;
  }

  public abstract TResult map(T1 value1,
                              T2 value2,
                              T3 value3);
}
