/*
 * Memoizing derived-state selector over ten input selectors. Subclasses implement map, and
 * selectDerivedState reads all ten inputs from a SelectorContext. It reuses the previous result
 * when every input is reference-identical to its previous value; otherwise it maps and keeps the
 * old instance if the new result equals it. Equality and the cached hash combine the runtime class
 * with the ten selectors.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

public abstract class MappingSelector10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, TResult> implements Selector<TResult>
{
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
    /**
     * Hash of the runtime class plus all ten selectors, fixed at construction because every field
     * it covers is final.
     */
    private final int hash;

    public MappingSelector10(Selector<? extends T1> selector1, Selector<? extends T2> selector2, Selector<? extends T3> selector3, Selector<? extends T4> selector4, Selector<? extends T5> selector5, Selector<? extends T6> selector6, Selector<? extends T7> selector7, Selector<? extends T8> selector8, Selector<? extends T9> selector9, Selector<? extends T10> selector10)
    {
        // The null checks run in parameter order, so when selector3 and selector7 are both null
        // the exception names selector3.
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
        this.hash = Objects.hashCode(this.getClass(), selector1, selector2, selector3, selector4, selector5, selector6, selector7, selector8, selector9, selector10);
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
        MappingSelector10 that = (MappingSelector10)obj;
        // Hash first as a cheap reject, then each selector pair by equals in order, stopping at
        // the first mismatch; exact class equality was already required above.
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
                && this.selector10.equals(that.selector10);
    }

    @Override
    public TResult selectDerivedState(SelectorContext context)
    {
        // A null here means there is no earlier result to reuse, so map always runs.
        TResult prevState = context.selectPrev(this);
        // All ten inputs are selected before any comparison, so each one is read on every call,
        // even when the previous result is returned.
        T1 props1 = context.select(selector1);
        T2 props2 = context.select(selector2);
        T3 props3 = context.select(selector3);
        T4 props4 = context.select(selector4);
        T5 props5 = context.select(selector5);
        T6 props6 = context.select(selector6);
        T7 props7 = context.select(selector7);
        T8 props8 = context.select(selector8);
        T9 props9 = context.select(selector9);
        T10 props10 = context.select(selector10);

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
                && props10 == context.selectPrev(selector10))
        {
            // The && chain short-circuits: once one input differs, selectPrev is not called for
            // the inputs after it. Comparison is by reference, so a new but equal value counts as
            // changed. Example: if only props4 is a new instance, the check fails at props4 and
            // map runs with all ten values.
            return prevState;
        }

        // map receives the values in selector order and must not return null, because its result
        // is dereferenced by equals next.
        TResult state = map(props1, props2, props3, props4, props5, props6, props7, props8, props9, props10);
        // An equal recomputed result is swapped for the previous instance, so downstream reference
        // checks see no change.
        if(state.equals(prevState))
        {
            return prevState;
        }

        return state;
    }

    /**
     * Function of the ten inputs; it is skipped whenever none of them changed reference, so state
     * outside its arguments is not re-read on those calls.
     */
    public abstract TResult map(T1 props1, T2 props2, T3 props3, T4 props4, T5 props5, T6 props6, T7 props7, T8 props8, T9 props9, T10 props10);
}
