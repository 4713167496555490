package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * Derives one value from four input selectors and keeps the prior result instance whenever the
 * inputs or the result are unchanged.
 */
public abstract class MappingSelector4 implements Selector {
  private final Selector selector1;
  private final Selector selector2;
  private final Selector selector3;
  private final Selector selector4;
  private final int hash;

  public MappingSelector4(
      Selector selector1,
      Selector selector2,
      Selector selector3,
      Selector selector4)
  {
    if (selector1 == null) throw new IllegalArgumentException("selector1 was null");
    if (selector2 == null) throw new IllegalArgumentException("selector2 was null");
    if (selector3 == null) throw new IllegalArgumentException("selector3 was null");
    if (selector4 == null) throw new IllegalArgumentException("selector4 was null");
    this.selector1 = selector1;
    this.selector2 = selector2;
    this.selector3 = selector3;
    this.selector4 = selector4;
    // Computed once, which is safe because the selectors are final; getClass() keeps subclasses
    // over the same inputs from hashing alike.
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
    MappingSelector4 o = (MappingSelector4) other;
    return hash == o.hash
        && selector1.equals(o.selector1)
        && selector2.equals(o.selector2)
        && selector3.equals(o.selector3)
        && selector4.equals(o.selector4);
  }

  @Override
  public Object selectDerivedState(SelectorContext context) {
    Object prev1 = context.selectPrev(this);
    Object input1 = context.select(selector1);
    Object input2 = context.select(selector2);
    Object input3 = context.select(selector3);
    Object input4 = context.select(selector4);
    // Inputs are compared by reference, so an equal but new input object still runs map. A null
    // previous value always recomputes.
    if (prev1 != null
        && input1 == context.selectPrev(selector1)
        && input2 == context.selectPrev(selector2)
        && input3 == context.selectPrev(selector3)
        && input4 == context.selectPrev(selector4))
    {
      return prev1;
    }
    Object out = map(input1, input2, input3, input4);
    // An equal result returns the old reference, so downstream reference checks see no change. map
    // must not return null.
    return out.equals(prev1) ? prev1 : out;
  }

  public abstract Object map(Object input1, Object input2, Object input3, Object input4);
}
