/*
 * Memoizes a value mapped from five input selectors. On each selectDerivedState call it fetches
 * this selector's last result and the inputs' current values from the SelectorContext, reuses the
 * last result when nothing changed, and otherwise calls map. Two instances of the same subclass
 * over equal selectors are equal and hash alike.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

public abstract class MappingSelector5<T1, T2, T3, T4, T5, TResult> implements Selector<TResult> {
  private final Selector<? extends T1> selector1;
  private final Selector<? extends T2> selector2;
  private final Selector<? extends T3> selector3;
  private final Selector<? extends T4> selector4;
  private final Selector<? extends T5> selector5;
  private final int hash;

  public MappingSelector5(
      Selector<? extends T1> selector1,
      Selector<? extends T2> selector2,
      Selector<? extends T3> selector3,
      Selector<? extends T4> selector4,
      Selector<? extends T5> selector5)
  {
    // All five inputs must be non-null, because equals and selectDerivedState use them without
    // checks.
    if (selector1 == null) throw new IllegalArgumentException("selector1 was null");
    if (selector2 == null) throw new IllegalArgumentException("selector2 was null");
    if (selector3 == null) throw new IllegalArgumentException("selector3 was null");
    if (selector4 == null) throw new IllegalArgumentException("selector4 was null");
    if (selector5 == null) throw new IllegalArgumentException("selector5 was null");
    this.selector1 = selector1;
    this.selector2 = selector2;
    this.selector3 = selector3;
    this.selector4 = selector4;
    this.selector5 = selector5;
    // The runtime class is part of the hash, so two subclasses built on the same selectors hash
    // differently.
    this.hash = Objects.hashCode(getClass(), selector1, selector2, selector3, selector4, selector5);
  }

  @Override @SuppressWarnings("EqualsHashCode")
  public int hashCode() {
    return hash;
  }

  @Override @SuppressWarnings("EqualsUsesHashCode")
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (other.getClass() != getClass()) {
      return false;
    }
    MappingSelector5 o = (MappingSelector5) other;
    // The cached hash is checked before the five selector equals calls as a cheap early exit.
    return hash == o.hash
        && selector1.equals(o.selector1)
        && selector2.equals(o.selector2)
        && selector3.equals(o.selector3)
        && selector4.equals(o.selector4)
        && selector5.equals(o.selector5);
  }

  @Override
  public TResult selectDerivedState(SelectorContext context) {
    TResult prev1 = context.selectPrev(this);
    T1 input1 = context.select(selector1);
    T2 input2 = context.select(selector2);
    T3 input3 = context.select(selector3);
    T4 input4 = context.select(selector4);
    T5 input5 = context.select(selector5);
    // Each input is checked against its own previous value by ==; && stops at the first mismatch,
    // so later selectPrev calls are skipped.
    if (prev1 != null
        && input1 == context.selectPrev(selector1)
        && input2 == context.selectPrev(selector2)
        && input3 == context.selectPrev(selector3)
        && input4 == context.selectPrev(selector4)
        && input5 == context.selectPrev(selector5))
    {
      return prev1;
    }
    TResult out = map(input1, input2, input3, input4, input5);
    // An equal result keeps the previous instance, which keeps the reference check upstream of
    // this selector true next time; the result of map must be non-null.
    return out.equals(prev1) ? prev1 : out;
  }

  public abstract TResult map(T1 input1, T2 input2, T3 input3, T4 input4, T5 input5);
}
