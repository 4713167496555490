/*
 * Computes a derived value from fifteen input selectors and skips the computation when no input
 * has changed. Each call to selectDerivedState asks the SelectorContext for this selector's
 * previous result and for every input's current and previous value; identical inputs return the
 * previous result, changed ones go through the subclass's map. A new result that equals the
 * previous one is dropped in favour of the previous instance, so its identity stays stable across
 * calls. Two instances are equal when they share a concrete class and all fifteen inputs are
 * equal.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

@SuppressWarnings("checkstyle:MagicNumber")
public abstract class MappingSelector15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, TResult> implements Selector<TResult> {
  /**
   * Fifteen inputs in constructor order; selectorN feeds argument valueN of map, so reordering
   * constructor arguments reorders map's arguments too.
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
  private final Selector<? extends T15> selector15;
  /**
   * Constructor-time hash over the class and every input; relies on the inputs' hash codes staying
   * the same afterwards.
   */
  private final int hash;

  public MappingSelector15(Selector<? extends T1> selector1,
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
                           Selector<? extends T14> selector14,
                           Selector<? extends T15> selector15) {
    // Every argument is checked before any is stored, from selector1 to selector15, so the
    // exception reports the first null in that order and an instance with a null input is never
    // created.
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
    if (selector15 == null) {
      throw new IllegalArgumentException("selector15 was null");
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
    this.selector15 = selector15;

    // Hashing getClass() with the inputs keeps different subclasses over identical inputs apart in
    // most cases; the fifteen inputs are mixed in order, so their positions count.
    hash = Objects.hashCode(getClass(), selector1, selector2, selector3, selector4, selector5, selector6, selector7,
        selector8, selector9, selector10, selector11, selector12, selector13, selector14, selector15);
  }

  /**
   * Returns the cached value; no hashing work happens here.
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
    // Exact class equality, not instanceof, so a selector is only ever equal to another instance
    // of its own concrete subclass.
    if (o.getClass() != getClass()) {
      return false;
    }
    // Raw cast, fine because the classes already match and only the private fields are read.
    MappingSelector15 selector = (MappingSelector15) o;
    // The hash check is one int comparison and rejects most mismatches; only equal hashes lead to
    // the fifteen equals calls on the inputs.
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
        && selector14.equals(selector.selector14)
        && selector15.equals(selector.selector15);
  }

  @Override
  public TResult selectDerivedState(SelectorContext context) {
    // The context supplies this selector's previous result; when it is null the reuse check below
    // cannot pass. All fifteen inputs are selected unconditionally, so each input is evaluated on
    // every call, whether or not the result is reused.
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
    final T15 value15 = context.select(selector15);

    // Each input is compared with its own previous value by reference, and && stops at the first
    // mismatch. Example: with fourteen inputs unchanged and value15 replaced by an equal copy, the
    // check fails at the last step and map still runs; only when all fifteen are the same
    // instances is prev returned unchanged.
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
        && value14 == context.selectPrev(selector14)
        && value15 == context.selectPrev(selector15)) {
      return prev;
    }
    // Reached on a first round or when any input changed identity; map must return non-null since
    // equals is called on its result.
    final TResult mapped = map(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10,
        value11, value12, value13, value14, value15);
    // Returning prev for an equal result keeps one instance over time, which lets selectors that
    // read this one take their own identity shortcut. If prev is null, mapped.equals(null) is
    // false by the equals contract, so mapped is returned.
    if (mapped.equals(prev)) {
      // Value is same as previous value so we can just return it.
      return prev;
    }
    return mapped;
  }

  /**
   * Combines the fifteen current input values, given in constructor order. Only these arguments
   * are tracked for change; a result that depends on other state is not recomputed when only that
   * state changes.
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
                              T14 value14,
                              T15 value15);
}
