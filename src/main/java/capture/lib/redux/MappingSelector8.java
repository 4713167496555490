package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * Caches a value derived from eight input selectors, keeping the previous instance whenever
 * neither the inputs nor the result changed.
 */
public abstract class MappingSelector8 implements Selector {
  private final Selector selector1;
  private final Selector selector2;
  private final Selector selector3;
  private final Selector selector4;
  private final Selector selector5;
  private final Selector selector6;
  private final Selector selector7;
  private final Selector selector8;
  private final int hash;

  public MappingSelector8(
      Selector selector1,
      Selector selector2,
      Selector selector3,
      Selector selector4,
      Selector selector5,
      Selector selector6,
      Selector selector7,
      Selector selector8)
  {
    if (selector1 == null) throw new IllegalArgumentException("selector1 was null");
    if (selector2 == null) throw new IllegalArgumentException("selector2 was null");
    if (selector3 == null) throw new IllegalArgumentException("selector3 was null");
    if (selector4 == null) throw new IllegalArgumentException("selector4 was null");
    if (selector5 == null) throw new IllegalArgumentException("selector5 was null");
    if (selector6 == null) throw new IllegalArgumentException("selector6 was null");
    if (selector7 == null) throw new IllegalArgumentException("selector7 was null");
    if (selector8 == null) throw new IllegalArgumentException("selector8 was null");
    this.selector1 = selector1;
    this.selector2 = selector2;
    this.selector3 = selector3;
    this.selector4 = selector4;
    this.selector5 = selector5;
    this.selector6 = selector6;
    this.selector7 = selector7;
    this.selector8 = selector8;
    // Computed once from the final selector fields. getClass() is included so different subclasses
    // built on the same eight inputs get distinct hashes.
    this.hash =
        Objects.hashCode(getClass(), selector1, selector2, selector3, selector4, selector5, selector6, selector7, selector8);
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
    MappingSelector8 o = (MappingSelector8) other;
    // Only the exact same concrete class can be equal. Matching the cached hash first avoids eight
    // selector comparisons for most unequal objects.
    return hash == o.hash
        && selector1.equals(o.selector1)
        && selector2.equals(o.selector2)
        && selector3.equals(o.selector3)
        && selector4.equals(o.selector4)
        && selector5.equals(o.selector5)
        && selector6.equals(o.selector6)
        && selector7.equals(o.selector7)
        && selector8.equals(o.selector8);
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
    Object input8 = context.select(selector8);
    // All eight inputs are selected up front. Reuse needs a non-null prev1 and each input
    // identical by reference to its previous value; equal copies still recompute.
    if (prev1 != null
        && input1 == context.selectPrev(selector1)
        && input2 == context.selectPrev(selector2)
        && input3 == context.selectPrev(selector3)
        && input4 == context.selectPrev(selector4)
        && input5 == context.selectPrev(selector5)
        && input6 == context.selectPrev(selector6)
        && input7 == context.selectPrev(selector7)
        && input8 == context.selectPrev(selector8))
    {
      return prev1;
    }
    Object out = map(input1, input2, input3, input4, input5, input6, input7, input8);
    // An equal result is replaced by prev1 so callers comparing references see no change. map must
    // not return null, or this line throws.
    return out.equals(prev1) ? prev1 : out;
  }

  public abstract Object map(
      Object input1,
      Object input2,
      Object input3,
      Object input4,
      Object input5,
      Object input6,
      Object input7,
      Object input8);
}
