package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * Selector derived from eleven input selectors, with the same caching and equality rules as
 * MappingSelector applied input by input. The two-to-one factory in MappingSelector uses it for
 * ten sources, with the mapping as the eleventh input.
 */
public abstract class MappingSelector11 implements Selector
{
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
    /**
     * Cached once in the constructor; every field is final, so the value cannot go stale.
     */
    private final int hash;

    public MappingSelector11(Selector selector1, Selector selector2, Selector selector3, Selector selector4, Selector selector5, Selector selector6, Selector selector7, Selector selector8, Selector selector9, Selector selector10, Selector selector11)
    {
        // Each input is checked separately so the message names the null one; equals and
        // selectDerivedState use every input unchecked.
        if(selector1 == null)
        {
            throw new IllegalArgumentException("selector1 was null");
        }
        if(selector2 == null)
        {
            throw new IllegalArgumentException("selector2 was null");
        }
        if(selector3 == null)
        {
            throw new IllegalArgumentException("selector3 was null");
        }
        if(selector4 == null)
        {
            throw new IllegalArgumentException("selector4 was null");
        }
        if(selector5 == null)
        {
            throw new IllegalArgumentException("selector5 was null");
        }
        if(selector6 == null)
        {
            throw new IllegalArgumentException("selector6 was null");
        }
        if(selector7 == null)
        {
            throw new IllegalArgumentException("selector7 was null");
        }
        if(selector8 == null)
        {
            throw new IllegalArgumentException("selector8 was null");
        }
        if(selector9 == null)
        {
            throw new IllegalArgumentException("selector9 was null");
        }
        if(selector10 == null)
        {
            throw new IllegalArgumentException("selector10 was null");
        }
        if(selector11 == null)
        {
            throw new IllegalArgumentException("selector11 was null");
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
        // Class plus all eleven inputs in order. Since equals compares by position, the same
        // selectors in another order do not compare equal unless the swapped ones are equal
        // themselves.
        this.hash = Objects.hashCode(this.getClass(), selector1, selector2, selector3, selector4, selector5, selector6, selector7, selector8, selector9, selector10, selector11);
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        if(obj.getClass() != getClass())
        {
            return false;
        }
        MappingSelector11 that = (MappingSelector11)obj;
        // Cheap hash rejection first, then input equality position by position.
        return this.hash == that.hash
                && this.selector1.equals(that.selector1)
                && this.selector2.equals(that.selector2)
                && this.selector3.equals(that.selector3)
                && this.selector4.equals(that.selector4)
                && this.selector5.equals(that.selector5)
                && this.selector6.equals(that.selector6)
                && this.selector7.equals(that.selector7)
                && this.selector8.equals(that.selector8)
                && this.selector9.equals(that.selector9)
                && this.selector10.equals(that.selector10)
                && this.selector11.equals(that.selector11);
    }

    @Override
    public Object selectDerivedState(SelectorContext context)
    {
        Object prevState = context.selectPrev(this);
        // All eleven inputs are selected before the reuse check, so each is evaluated on every
        // call, even when the previous result is returned.
        Object props1 = context.select(selector1);
        Object props2 = context.select(selector2);
        Object props3 = context.select(selector3);
        Object props4 = context.select(selector4);
        Object props5 = context.select(selector5);
        Object props6 = context.select(selector6);
        Object props7 = context.select(selector7);
        Object props8 = context.select(selector8);
        Object props9 = context.select(selector9);
        Object props10 = context.select(selector10);
        Object props11 = context.select(selector11);

        // Inputs unchanged since the last selection: reuse the previous result.
        if(prevState != null
                && props1 == context.selectPrev(selector1)
                && props2 == context.selectPrev(selector2)
                && props3 == context.selectPrev(selector3)
                && props4 == context.selectPrev(selector4)
                && props5 == context.selectPrev(selector5)
                && props6 == context.selectPrev(selector6)
                && props7 == context.selectPrev(selector7)
                && props8 == context.selectPrev(selector8)
                && props9 == context.selectPrev(selector9)
                && props10 == context.selectPrev(selector10)
                && props11 == context.selectPrev(selector11))
        {
            return prevState;
        }

        // Reached when no previous result exists or any input changed by identity. A single new
        // input reference is enough to rerun map, even if its value is equal.
        Object state = map(props1, props2, props3, props4, props5, props6, props7, props8, props9, props10, props11);
        // A null from map throws NullPointerException here. An equal result returns the old
        // instance so dependents see the same reference.
        if(state.equals(prevState))
        {
            return prevState;
        }

        return state;
    }

    /**
     * Arguments follow the order of the constructor's selectors. Must return a non-null value.
     */
    public abstract Object map(Object props1, Object props2, Object props3, Object props4, Object props5, Object props6, Object props7, Object props8, Object props9, Object props10, Object props11);
}
