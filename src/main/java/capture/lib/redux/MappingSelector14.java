/*
 * Maps fourteen input selectors to one derived value and avoids recomputing it when the inputs are
 * unchanged. selectDerivedState pulls this selector's last result and each input's current and
 * previous value from the SelectorContext; when every input is the same instance as last time it
 * returns the old result, otherwise it calls the subclass's map and still keeps the old result if
 * the new one equals it. Identity as a selector is the concrete class plus the fourteen inputs,
 * hashed once in the constructor.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

@SuppressWarnings("checkstyle:MagicNumber")
public abstract class MappingSelector14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, TResult> implements Selector<TResult> {
  /**
   * Fourteen inputs kept in constructor order; selectorN becomes argument valueN of map.
   */
  private final Selector<? extends T1> selector1;
  private final Selector<? extends T2> selector2;
  private final Selector<? extends T3> selector3;
  private final Selector<? extends T4> selector4;
  private final Selector<? extends T5> selector5;
  private final Selector<? extends T6> selector6;
  private final Selector<? extends T7> selector7;
  private final Selector<? extends T8> selector8;
  private final Selector<? extends T9> selector9;
  private final Selector<? extends T10> selector10;
  private final Selector<? extends T11> selector11;
  private final Selector<? extends T12> selector12;
  private final Selector<? extends T13> selector13;
  private final Selector<? extends T14> selector14;
  /**
   * Hash of getClass() and the fourteen inputs, computed once and reused by hashCode and equals.
   */
  private final int hash;

  public MappingSelector14(Selector<? extends T1> selector1,
                           Selector<? extends T2> selector2,
                           Selector<? extends T3> selector3,
                           Selector<? extends T4> selector4,
                           Selector<? extends T5> selector5,
                           Selector<? extends T6> selector6,
                           Selector<? extends T7> selector7,
                           Selector<? extends T8> selector8,
                           Selector<? extends T9> selector9,
                           Selector<? extends T10> selector10,
                           Selector<? extends T11> selector11,
                           Selector<? extends T12> selector12,
                           Selector<? extends T13> selector13,
                           Selector<? extends T14> selector14) {
    // All fourteen arguments are checked, lowest number first, before any field is written; a null
    // input would otherwise fail later inside equals or context.select instead of at construction.
    if (selector1 == null) {
      throw new IllegalArgumentException("selector1 was null");
    }
    if (selector2 == null) {
      throw new IllegalArgumentException("selector2 was null");
    }
    if (selector3 == null) {
      throw new IllegalArgumentException("selector3 was null");
    }
    if (selector4 == null) {
      throw new IllegalArgumentException("selector4 was null");
    }
    if (selector5 == null) {
      throw new IllegalArgumentException("selector5 was null");
    }
    if (selector6 == null) {
      throw new IllegalArgumentException("selector6 was null");
    }
    if (selector7 == null) {
      throw new IllegalArgumentException("selector7 was null");
    }
    if (selector8 == null) {
      throw new IllegalArgumentException("selector8 was null");
    }
    if (selector9 == null) {
      throw new IllegalArgumentException("selector9 was null");
    }
    if (selector10 == null) {
      throw new IllegalArgumentException("selector10 was null");
    }
    if (selector11 == null) {
      throw new IllegalArgumentException("selector11 was null");
    }
    if (selector12 == null) {
      throw new IllegalArgumentException("selector12 was null");
    }
    if (selector13 == null) {
      throw new IllegalArgumentException("selector13 was null");
    }
    if (selector14 == null) {
      throw new IllegalArgumentException("selector14 was null");
    }
    this.selector1 = selector1;
    this.selector2 = selector2;
    this.selector3 = selector3;
    this.selector4 = selector4;
    this.selector5 = selector5;
    this.selector6 = selector6;
    this.selector7 = selector7;
    this.selector8 = selector8;
    this.selector9 = selector9;
    this.selector10 = selector10;
    this.selector11 = selector11;
    this.selector12 = selector12;
    this.selector13 = selector13;
    this.selector14 = selector14;

    // The runtime class is part of the hash, so two subclasses over the same inputs usually hash
    // apart; Guava's Objects.hashCode is order-sensitive, so input positions matter too.
    hash = Objects.hashCode(getClass(), selector1, selector2, selector3, selector4, selector5, selector6, selector7,
        selector8, selector9, selector10, selector11, selector12, selector13, selector14);
  }

  /**
   * Cheap per call because the value was fixed in the constructor.
   */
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
    // Exact class comparison: different subclasses are never equal, even over the same inputs.
    if (o.getClass() != getClass()) {
      return false;
    }
    // The raw type is enough here, since only the private fields are read and the class check
    // already passed.
    MappingSelector14 selector = (MappingSelector14) o;
    // Equal hashes are necessary for equality, so comparing them first rejects most non-equal
    // selectors before the fourteen equals calls run.
    return hash == selector.hash
        && selector1.equals(selector.selector1)
        && selector2.equals(selector.selector2)
        && selector3.equals(selector.selector3)
        && selector4.equals(selector.selector4)
        && selector5.equals(selector.selector5)
        && selector6.equals(selector.selector6)
        && selector7.equals(selector.selector7)
        && selector8.equals(selector.selector8)
        && selector9.equals(selector.selector9)
        && selector10.equals(selector.selector10)
        && selector11.equals(selector.selector11)
        && selector12.equals(selector.selector12)
        && selector13.equals(selector.selector13)
        && selector14.equals(selector.selector14);
  }

  @Override
  public TResult selectDerivedState(SelectorContext context) {
    // prev comes from the context for this very selector; a null prev disables the shortcut. All
    // fourteen inputs are selected before anything is compared, so none of them is skipped on a
    // call whose result ends up reused.
    final TResult prev = context.selectPrev(this);
    final T1 value1 = context.select(selector1);
    final T2 value2 = context.select(selector2);
    final T3 value3 = context.select(selector3);
    final T4 value4 = context.select(selector4);
    final T5 value5 = context.select(selector5);
    final T6 value6 = context.select(selector6);
    final T7 value7 = context.select(selector7);
    final T8 value8 = context.select(selector8);
    final T9 value9 = context.select(selector9);
    final T10 value10 = context.select(selector10);
    final T11 value11 = context.select(selector11);
    final T12 value12 = context.select(selector12);
    final T13 value13 = context.select(selector13);
    final T14 value14 = context.select(selector14);

    // Reference comparison is deliberate: it costs one pointer check per input and depends on
    // inputs returning the same instance when unchanged. If value3 is a different object from last
    // time, map runs even if it equals the old one; if all fourteen match, prev is returned and
    // map is not called.
    if (prev != null
        && value1 == context.selectPrev(selector1)
        && value2 == context.selectPrev(selector2)
        && value3 == context.selectPrev(selector3)
        && value4 == context.selectPrev(selector4)
        && value5 == context.selectPrev(selector5)
        && value6 == context.selectPrev(selector6)
        && value7 == context.selectPrev(selector7)
        && value8 == context.selectPrev(selector8)
        && value9 == context.selectPrev(selector9)
        && value10 == context.selectPrev(selector10)
        && value11 == context.selectPrev(selector11)
        && value12 == context.selectPrev(selector12)
        && value13 == context.selectPrev(selector13)
        && value14 == context.selectPrev(selector14)) {
      return prev;
    }
    // map's result must be non-null, because the next line calls equals on it.
    final TResult mapped = map(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10,
        value11, value12, value13, value14);
    // An equal result is replaced by the old instance, so any selector built on this one sees no
    // identity change and can reuse its own result. With a null prev, mapped.equals(null) is false
    // under the equals contract and mapped is returned.
    if (mapped.equals(prev)) {
      // Value is same as previous value so we can just return it.
      return prev;
    }
    return mapped;
  }

  /**
   * Combines the fourteen current input values into the derived result; any state it reads outside
   * its arguments is invisible to the change check in selectDerivedState.
   */
  public abstract TResult map(T1 value1,
                              T2 value2,
                              T3 value3,
                              T4 value4,
                              T5 value5,
                              T6 value6,
                              T7 value7,
                              T8 value8,
                              T9 value9,
                              T10 value10,
                              T11 value11,
                              T12 value12,
                              T13 value13,
                              T14 value14);
}
