package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * Caches a value derived from seven input selectors, returning the prior instance while inputs and
 * result stay the same.
 */
public abstract class MappingSelector7 implements Selector {
  private final Selector selector1;
  private final Selector selector2;
  private final Selector selector3;
  private final Selector selector4;
  private final Selector selector5;
  private final Selector selector6;
  private final Selector selector7;
  private final int hash;

  public MappingSelector7(
      Selector selector1,
      Selector selector2,
      Selector selector3,
      Selector selector4,
      Selector selector5,
      Selector selector6,
      Selector selector7)
  {
    if (selector1 == null) throw new IllegalArgumentException("selector1 was null");
    if (selector2 == null) throw new IllegalArgumentException("selector2 was null");
    if (selector3 == null) throw new IllegalArgumentException("selector3 was null");
    if (selector4 == null) throw new IllegalArgumentException("selector4 was null");
    if (selector5 == null) throw new IllegalArgumentException("selector5 was null");
    if (selector6 == null) throw new IllegalArgumentException("selector6 was null");
    if (selector7 == null) throw new IllegalArgumentException("selector7 was null");
    this.selector1 = selector1;
    this.selector2 = selector2;
    this.selector3 = selector3;
    this.selector4 = selector4;
    this.selector5 = selector5;
    this.selector6 = selector6;
    this.selector7 = selector7;
    // Computed once, since every selector field is final. getClass() is included so distinct
    // subclasses over the same seven selectors hash differently.
    this.hash =
        Objects.hashCode(getClass(), selector1, selector2, selector3, selector4, selector5, selector6, selector7);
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
    MappingSelector7 o = (MappingSelector7) other;
    // Equality needs the exact same class and equal selectors in the same positions. The hash
    // comparison is a cheap early reject.
    return hash == o.hash
        && selector1.equals(o.selector1)
        && selector2.equals(o.selector2)
        && selector3.equals(o.selector3)
        && selector4.equals(o.selector4)
        && selector5.equals(o.selector5)
        && selector6.equals(o.selector6)
        && selector7.equals(o.selector7);
  }

  @Override
  public Object selectDerivedState(SelectorContext context) {
    Object prev1 = context.selectPrev(this);
    Object input1 = context.select(selector1);
    Object input2 = context.select(selector2);
    Object input3 = context.select(selector3);
    Object input4 = context.select(selector4);
    Object input5 = context.select(selector5);
    Object input6 = context.select(selector6);
    Object input7 = context.select(selector7);
    // Every input is selected first, then compared by reference with its previous value. A null
    // prev1, meaning no usable earlier result, always recomputes.
    if (prev1 != null
        && input1 == context.selectPrev(selector1)
        && input2 == context.selectPrev(selector2)
        && input3 == context.selectPrev(selector3)
        && input4 == context.selectPrev(selector4)
        && input5 == context.selectPrev(selector5)
        && input6 == context.selectPrev(selector6)
        && input7 == context.selectPrev(selector7))
    {
      return prev1;
    }
    Object out = map(input1, input2, input3, input4, input5, input6, input7);
    // Returning prev1 for an equal result keeps downstream reference checks quiet. A null result
    // from map throws NullPointerException here.
    return out.equals(prev1) ? prev1 : out;
  }

  public abstract Object map(
      Object input1,
      Object input2,
      Object input3,
      Object input4,
      Object input5,
      Object input6,
      Object input7);
}
