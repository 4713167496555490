/*
 * Derives a value from nine input selectors and memoizes it through a SelectorContext.
 * selectDerivedState reads this selector's previous result and the nine current input values,
 * returns the previous result when all nine inputs are identical references to their previous
 * values, and otherwise calls map. A freshly mapped value that equals the previous one is dropped
 * in favour of the old instance. equals and hashCode are built from the runtime class and the nine
 * selectors.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

public abstract class MappingSelector9<T1, T2, T3, T4, T5, T6, T7, T8, T9, TResult> implements Selector<TResult> {
  private final Selector<? extends T1> selector1;
  private final Selector<? extends T2> selector2;
  private final Selector<? extends T3> selector3;
  private final Selector<? extends T4> selector4;
  private final Selector<? extends T5> selector5;
  private final Selector<? extends T6> selector6;
  private final Selector<? extends T7> selector7;
  private final Selector<? extends T8> selector8;
  private final Selector<? extends T9> selector9;
  private final int hash;

  public MappingSelector9(
      Selector<? extends T1> selector1,
      Selector<? extends T2> selector2,
      Selector<? extends T3> selector3,
      Selector<? extends T4> selector4,
      Selector<? extends T5> selector5,
      Selector<? extends T6> selector6,
      Selector<? extends T7> selector7,
      Selector<? extends T8> selector8,
      Selector<? extends T9> selector9)
  {
    // Rejects null selectors up front with IllegalArgumentException; later code dereferences them
    // without checks.
    if (selector1 == null) throw new IllegalArgumentException("selector1 was null");
    if (selector2 == null) throw new IllegalArgumentException("selector2 was null");
    if (selector3 == null) throw new IllegalArgumentException("selector3 was null");
    if (selector4 == null) throw new IllegalArgumentException("selector4 was null");
    if (selector5 == null) throw new IllegalArgumentException("selector5 was null");
    if (selector6 == null) throw new IllegalArgumentException("selector6 was null");
    if (selector7 == null) throw new IllegalArgumentException("selector7 was null");
    if (selector8 == null) throw new IllegalArgumentException("selector8 was null");
    if (selector9 == null) throw new IllegalArgumentException("selector9 was null");
    this.selector1 = selector1;
    this.selector2 = selector2;
    this.selector3 = selector3;
    this.selector4 = selector4;
    this.selector5 = selector5;
    this.selector6 = selector6;
    this.selector7 = selector7;
    this.selector8 = selector8;
    this.selector9 = selector9;
    // One hash over the class and all nine selectors, computed once because every input to it is
    // final.
    this.hash =
        Objects.hashCode(getClass(), selector1, selector2, selector3, selector4, selector5, selector6, selector7, selector8, selector9);
  }

  /**
   * Constant-time hash from the cached field, consistent with equals below.
   */
  @Override @SuppressWarnings("EqualsHashCode")
  public int hashCode() {
    return hash;
  }

  /**
   * Equal only for another instance of exactly the same runtime class whose nine selectors are
   * pairwise equal.
   */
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
    MappingSelector9 o = (MappingSelector9) other;
    // Hashes are compared first so unequal instances usually fail before the nine selector equals
    // calls.
    return hash == o.hash
        && selector1.equals(o.selector1)
        && selector2.equals(o.selector2)
        && selector3.equals(o.selector3)
        && selector4.equals(o.selector4)
        && selector5.equals(o.selector5)
        && selector6.equals(o.selector6)
        && selector7.equals(o.selector7)
        && selector8.equals(o.selector8)
        && selector9.equals(o.selector9);
  }

  @Override
  public TResult selectDerivedState(SelectorContext context) {
    // Previous result of this selector; when null the memo check below fails and map always runs.
    TResult prev1 = context.selectPrev(this);
    // All nine inputs are selected before any is compared.
    T1 input1 = context.select(selector1);
    T2 input2 = context.select(selector2);
    T3 input3 = context.select(selector3);
    T4 input4 = context.select(selector4);
    T5 input5 = context.select(selector5);
    T6 input6 = context.select(selector6);
    T7 input7 = context.select(selector7);
    T8 input8 = context.select(selector8);
    T9 input9 = context.select(selector9);
    // Comparison is by reference only, so an input rebuilt as an equal object still triggers map.
    if (prev1 != null
        && input1 == context.selectPrev(selector1)
        && input2 == context.selectPrev(selector2)
        && input3 == context.selectPrev(selector3)
        && input4 == context.selectPrev(selector4)
        && input5 == context.selectPrev(selector5)
        && input6 == context.selectPrev(selector6)
        && input7 == context.selectPrev(selector7)
        && input8 == context.selectPrev(selector8)
        && input9 == context.selectPrev(selector9))
    {
      // Every input unchanged and a prior result exists, so the cached value is reused.
      return prev1;
    }
    TResult out = map(input1, input2, input3, input4, input5, input6, input7, input8, input9);
    // Example: input 5 changed, map returns r2 and r2.equals(r) holds, so r is returned to keep
    // references stable; map must not return null, since equals is called on its result.
    return out.equals(prev1) ? prev1 : out;
  }

  /**
   * Computes the result from the nine inputs in constructor order; selectDerivedState calls it
   * only on a cache miss.
   */
  public abstract TResult map(
      T1 input1,
      T2 input2,
      T3 input3,
      T4 input4,
      T5 input5,
      T6 input6,
      T7 input7,
      T8 input8,
      T9 input9);
}
