/*
 * Derives one value from four input selectors and memoizes it against a SelectorContext.
 * selectDerivedState reads this selector's previous result and the inputs' current values, and
 * calls the subclass's map only when some input changed by reference. Equality and hashing cover
 * the runtime class plus the four selectors.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

public abstract class MappingSelector4<T1, T2, T3, T4, TResult> implements Selector<TResult> {
  private final Selector<? extends T1> selector1;
  private final Selector<? extends T2> selector2;
  private final Selector<? extends T3> selector3;
  private final Selector<? extends T4> selector4;
  /**
   * Computed once in the constructor from the class and the four final selector fields, then
   * returned by hashCode.
   */
  private final int hash;

  public MappingSelector4(
      Selector<? extends T1> selector1,
      Selector<? extends T2> selector2,
      Selector<? extends T3> selector3,
      Selector<? extends T4> selector4)
  {
    if (selector1 == null) throw new IllegalArgumentException("selector1 was null");
    if (selector2 == null) throw new IllegalArgumentException("selector2 was null");
    if (selector3 == null) throw new IllegalArgumentException("selector3 was null");
    if (selector4 == null) throw new IllegalArgumentException("selector4 was null");
    this.selector1 = selector1;
    this.selector2 = selector2;
    this.selector3 = selector3;
    this.selector4 = selector4;
    this.hash = Objects.hashCode(getClass(), selector1, selector2, selector3, selector4);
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
    // Comparing the cached hashes first lets most unequal pairs fail before any selector's equals
    // runs.
    MappingSelector4 o = (MappingSelector4) other;
    return hash == o.hash
        && selector1.equals(o.selector1)
        && selector2.equals(o.selector2)
        && selector3.equals(o.selector3)
        && selector4.equals(o.selector4);
  }

  @Override
  public TResult selectDerivedState(SelectorContext context) {
    TResult prev1 = context.selectPrev(this);
    T1 input1 = context.select(selector1);
    T2 input2 = context.select(selector2);
    T3 input3 = context.select(selector3);
    T4 input4 = context.select(selector4);
    // Inputs are compared by reference, not by equals; a null previous result always forces map to
    // run.
    if (prev1 != null
        && input1 == context.selectPrev(selector1)
        && input2 == context.selectPrev(selector2)
        && input3 == context.selectPrev(selector3)
        && input4 == context.selectPrev(selector4))
    {
      return prev1;
    }
    TResult out = map(input1, input2, input3, input4);
    // When map builds a new but equal value, the old instance is returned so readers comparing by
    // reference see no change; map must not return null, since equals is called on its result.
    return out.equals(prev1) ? prev1 : out;
  }

  public abstract TResult map(T1 input1, T2 input2, T3 input3, T4 input4);
}
