package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * Base for a selector derived from fifteen child selectors; subclasses supply map() and the result
 * is reused while all inputs are unchanged.
 */
@SuppressWarnings("checkstyle:MagicNumber")
public abstract class MappingSelector15 implements Selector {
  private final Selector selector1;
  private final Selector selector2;
  private final Selector selector3;
  private final Selector selector4;
  private final Selector selector5;
  private final Selector selector6;
  private final Selector selector7;
  private final Selector selector8;
  private final Selector selector9;
  private final Selector selector10;
  private final Selector selector11;
  private final Selector selector12;
  private final Selector selector13;
  private final Selector selector14;
  private final Selector selector15;
  private final int hash;

  public MappingSelector15(Selector selector1,
                           Selector selector2,
                           Selector selector3,
                           Selector selector4,
                           Selector selector5,
                           Selector selector6,
                           Selector selector7,
                           Selector selector8,
                           Selector selector9,
                           Selector selector10,
                           Selector selector11,
                           Selector selector12,
                           Selector selector13,
                           Selector selector14,
                           Selector selector15) {
    // Every child is checked for null so the other methods can use the fields directly.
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

    // The class joins the hash so distinct subclasses over the same children hash differently,
    // consistent with the class test in equals().
    hash = Objects.hashCode(getClass(), selector1, selector2, selector3, selector4, selector5, selector6, selector7,
        selector8, selector9, selector10, selector11, selector12, selector13, selector14, selector15);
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
    // Requires exactly the same class; a subclass instance with identical children is still
    // unequal.
    if (o.getClass() != getClass()) {
      return false;
    }
    MappingSelector15 selector = (MappingSelector15) o;
    // The cached hash is compared first, skipping the fifteen child equals() calls for most
    // non-matching selectors.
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
  public Object selectDerivedState(SelectorContext context) {
    // Previous derived value of this selector; null means none was recorded, which forces a fresh
    // map() call.
    final Object prev = context.selectPrev(this);
    final Object value1 = context.select(selector1);
    final Object value2 = context.select(selector2);
    final Object value3 = context.select(selector3);
    final Object value4 = context.select(selector4);
    final Object value5 = context.select(selector5);
    final Object value6 = context.select(selector6);
    final Object value7 = context.select(selector7);
    final Object value8 = context.select(selector8);
    final Object value9 = context.select(selector9);
    final Object value10 = context.select(selector10);
    final Object value11 = context.select(selector11);
    final Object value12 = context.select(selector12);
    final Object value13 = context.select(selector13);
    final Object value14 = context.select(selector14);
    final Object value15 = context.select(selector15);

    // Children are compared by identity with their previous values; if any object was replaced,
    // even by an equal one, map() is called again.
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
      // All fifteen inputs are the same objects as before, so the earlier result is returned and
      // map() is not called.
      return prev;
    }
    // Arguments reach map() in constructor order, so value15 always comes from selector15.
    final Object mapped = map(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10,
        value11, value12, value13, value14, value15);
    // map() must not return null, or this throws; an equal result is replaced by prev so the
    // returned object stays the same instance and dependants see no change.
    if (mapped.equals(prev)) {
      // Value is same as previous value so we can just return it.
      return prev;
    }
    return mapped;
  }

  public abstract Object map(Object value1,
                             Object value2,
                             Object value3,
                             Object value4,
                             Object value5,
                             Object value6,
                             Object value7,
                             Object value8,
                             Object value9,
                             Object value10,
                             Object value11,
                             Object value12,
                             Object value13,
                             Object value14,
                             Object value15);
}
