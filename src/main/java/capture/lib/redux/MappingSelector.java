/*
 * Provides memoizing derived-state selectors. The abstract class reads one source selector through
 * a SelectorContext and turns its value into a result with map. Static factories adapt plain
 * Mapping functions of one to twelve inputs without a hand-written subclass. Each factory wraps
 * the mapping in a ConstSelector and passes it, after the source selectors, to the MappingSelector
 * class with one more input, overriding its raw Object map to cast the arguments and call the
 * mapping. In selectDerivedState the previous result is reused when the input is
 * reference-identical to its previous value, and also when a freshly mapped result equals the
 * previous one. Equality and hash codes combine the concrete runtime class with the input
 * selectors.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * Subclasses supply only map; this class does the reading, the reuse checks and the identity
 * handling around it. TSource is the input value type and TResult the derived value handed back
 * from selectDerivedState.
 */
public abstract class MappingSelector<TSource, TResult> implements Selector<TResult>
{
    /**
     * The single upstream selector whose current value feeds map; it is never null once
     * constructed and takes part in both equals and hashCode.
     */
    private final Selector<? extends TSource> selector;
    /**
     * Cached hash of the runtime class and the input selector; both are fixed at construction, so
     * computing it once keeps hashCode cheap and lets equals reject a mismatch before comparing
     * selectors.
     */
    private final int hash;

    public MappingSelector(Selector<? extends TSource> selector)
    {
        // Rejected up front so that equals, hashCode and selectDerivedState can dereference the
        // field without further checks.
        if(selector == null)
        {
            throw new IllegalArgumentException("selector was null");
        }
        this.selector = selector;
        // Guava's Objects.hashCode hashes its arguments as an array, so the class is mixed in: two
        // different subclasses over the same input selector usually get different hashes, in line
        // with the exact class check in equals.
        this.hash = Objects.hashCode(this.getClass(), selector);
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    /**
     * Two selectors are equal only when they have exactly the same runtime class and equal input
     * selectors; a subclass instance never equals its parent, even over the same input.
     */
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
        MappingSelector that = (MappingSelector)obj;
        // Equal objects must have equal hashes, so comparing the cached hashes first rules out
        // most unequal pairs without calling the input selector's equals.
        return this.hash == that.hash
                && this.selector.equals(that.selector);
    }

    /**
     * Reads the previous result of this selector and the current input value from the context,
     * then either reuses the previous result or computes a new one through map. Example: if the
     * input yields the same list instance as on the last call, map is skipped and the old result
     * comes back unchanged.
     */
    @Override
    public TResult selectDerivedState(SelectorContext context)
    {
        // A null here means there is nothing to reuse, so the first selection always goes on to
        // map.
        TResult prevProps = context.selectPrev(this);
        // The input is selected before the reuse check, so it is read on every call, even when the
        // previous result ends up being returned.
        TSource props = context.select(selector);

        // Input unchanged since the last selection: reuse the previous result.
        if(prevProps != null && props == context.selectPrev(selector))
        {
            // The check above compares by reference, not equals: an input that is a new but equal
            // object does not stop here and still runs map.
            return prevProps;
        }

        // map must return a non-null value, because the equals call on the next line would throw
        // NullPointerException on null.
        TResult state = map(props);
        // When the recomputed result equals the previous one, the old instance is returned
        // instead, so anything comparing results by reference sees no change. Example: the input
        // list is rebuilt with the same items, map builds an equal result, and prevProps is what
        // comes back.
        if(state.equals(prevProps))
        {
            return prevProps;
        }

        // Only the first result, or one that differs by equals from the previous result, reaches
        // this return.
        return state;
    }

    /**
     * Transformation from the input value to the result. Its output is reused whenever the input
     * reference is unchanged, so anything else it reads is not re-read on those calls.
     */
    public abstract TResult map(TSource param);

    /**
     * Adapts a one-argument Mapping into a selector without a subclass. The mapping is wrapped in
     * a ConstSelector and passed as a second input, so it travels through the same
     * select-and-compare path as the real input and reaches map as its last argument.
     */
    public static <TSource, TResult> Selector<TResult> map(Selector<? extends TSource> source, Mapping<TSource, TResult> mapping)
    {
        // MappingSelector2 is used as a raw type, so its inherited map is seen with erased Object
        // parameters, and the anonymous subclass overrides that erased signature.
        return new MappingSelector2(
            source,
            new ConstSelector(mapping))
        {
            // Receives the source value first and the value of the ConstSelector second, in the
            // order the selectors were passed to the constructor.
            @Override
            public Object map(Object source, Object property)
            {
                // Casts to type variables are erased and unchecked, so nothing is verified at this
                // point; a value of the wrong type would only surface as ClassCastException inside
                // the mapping, where it is used as a concrete type.
                return _map((TSource)source, (Mapping<TSource, TResult>)property);
            }

            // Typed helper that restores the generic types, so the mapping call compiles against
            // Mapping without further casts.
            private TResult _map(TSource source, Mapping<TSource, TResult> property)
            {
                return property.map(source);
            }
        };
    }

    /**
     * Two-input form: both source selectors plus the ConstSelector-wrapped mapping go to
     * MappingSelector3, whose map receives them in that order.
     */
    public static <T1, T2, TResult> Selector<TResult> map(
            Selector<? extends T1> selector1,
            Selector<? extends T2> selector2,
            Mapping2<T1, T2, TResult> mapping)
    {
        return new MappingSelector3(
            selector1,
            selector2,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(Object param1, Object param2, Object mapping)
            {
                // param1 carries the value of selector1 and param2 that of selector2; swapping the
                // selectors at the call site swaps the arguments the Mapping2 sees.
                return _map((T1)param1, (T2)param2, (Mapping2<T1, T2, TResult>)mapping);
            }

            private TResult _map(T1 param1, T2 param2, Mapping2<T1, T2, TResult> mapping)
            {
                return mapping.map(param1, param2);
            }
        };
    }

    /**
     * Three-input form built on MappingSelector4; the wrapped mapping is the fourth and last
     * input.
     */
    public static <T1, T2, T3, TResult> Selector<TResult> map(
            Selector<? extends T1> selector1,
            Selector<? extends T2> selector2,
            Selector<? extends T3> selector3,
            Mapping3<T1, T2, T3, TResult> mapping)
    {
        return new MappingSelector4(
            selector1,
            selector2,
            selector3,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(Object param1, Object param2, Object param3, Object mapping)
            {
                // Same erased-cast bridge as the smaller arities, here for three values and a
                // Mapping3.
                return _map((T1)param1, (T2)param2, (T3)param3, (Mapping3<T1, T2, T3, TResult>)mapping);
            }

            private TResult _map(T1 param1, T2 param2, T3 param3, Mapping3<T1, T2, T3, TResult> mapping)
            {
                return mapping.map(param1, param2, param3);
            }
        };
    }

    /**
     * Four-input form on MappingSelector5, keeping the sources in argument order ahead of the
     * wrapped mapping.
     */
    public static <T1, T2, T3, T4, TResult> Selector<TResult> map(
        Selector<? extends T1> selector1,
        Selector<? extends T2> selector2,
        Selector<? extends T3> selector3,
        Selector<? extends T4> selector4,
        Mapping4<T1, T2, T3, T4, TResult> mapping)
    {
        return new MappingSelector5(
            selector1,
            selector2,
            selector3,
            selector4,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(Object param1, Object param2, Object param3, Object param4, Object mapping)
            {
                return _map((T1)param1, (T2)param2, (T3)param3, (T4) param4, (Mapping4<T1, T2, T3, T4, TResult>)mapping);
            }

            private TResult _map(T1 param1, T2 param2, T3 param3, T4 param4, Mapping4<T1, T2, T3, T4, TResult> mapping)
            {
                return mapping.map(param1, param2, param3, param4);
            }
        };
    }

    /**
     * Five-input form on MappingSelector6; as in every overload here, the number of source
     * selectors equals the number of parameters of the matching Mapping variant.
     */
    public static <T1, T2, T3, T4, T5, TResult> Selector<TResult> map(
            Selector<? extends T1> selector1,
            Selector<? extends T2> selector2,
            Selector<? extends T3> selector3,
            Selector<? extends T4> selector4,
            Selector<? extends T5> selector5,
            Mapping5<T1, T2, T3, T4, T5, TResult> mapping)
    {
        return new MappingSelector6(
            selector1,
            selector2,
            selector3,
            selector4,
            selector5,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(
                    Object param1,
                    Object param2,
                    Object param3,
                    Object param4,
                    Object param5,
                    Object mapping)
            {
                return _map(
                        (T1)param1,
                        (T2)param2,
                        (T3)param3,
                        (T4)param4,
                        (T5)param5,
                        (Mapping5<T1, T2, T3, T4, T5, TResult>)mapping);
            }

            private TResult _map(
                    T1 param1,
                    T2 param2,
                    T3 param3,
                    T4 param4,
                    T5 param5,
                    Mapping5<T1, T2, T3, T4, T5, TResult> mapping)
            {
                return mapping.map(param1, param2, param3, param4, param5);
            }
        };
    }

    /**
     * Six-input form on MappingSelector7. The generic types T1 to T6 are checked only at this call
     * site; inside, each value travels as Object until the casts below.
     */
    public static <T1, T2, T3, T4, T5, T6, TResult> Selector<TResult> map(
            Selector<? extends T1> selector1,
            Selector<? extends T2> selector2,
            Selector<? extends T3> selector3,
            Selector<? extends T4> selector4,
            Selector<? extends T5> selector5,
            Selector<? extends T6> selector6,
            Mapping6<T1, T2, T3, T4, T5, T6, TResult> mapping)
    {
        return new MappingSelector7(
            selector1,
            selector2,
            selector3,
            selector4,
            selector5,
            selector6,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(
                    Object param1,
                    Object param2,
                    Object param3,
                    Object param4,
                    Object param5,
                    Object param6,
                    Object mapping)
            {
                return _map(
                        (T1)param1,
                        (T2)param2,
                        (T3)param3,
                        (T4)param4,
                        (T5)param5,
                        (T6)param6,
                        (Mapping6<T1, T2, T3, T4, T5, T6, TResult>)mapping);
            }

            private TResult _map(
                    T1 param1,
                    T2 param2,
                    T3 param3,
                    T4 param4,
                    T5 param5,
                    T6 param6,
                    Mapping6<T1, T2, T3, T4, T5, T6, TResult> mapping)
            {
                return mapping.map(param1, param2, param3, param4, param5, param6);
            }
        };
    }

    /**
     * Seven-input form on MappingSelector8, with the wrapped mapping in eighth position.
     */
    public static <T1, T2, T3, T4, T5, T6, T7, TResult> Selector<TResult> map(
            Selector<? extends T1> selector1,
            Selector<? extends T2> selector2,
            Selector<? extends T3> selector3,
            Selector<? extends T4> selector4,
            Selector<? extends T5> selector5,
            Selector<? extends T6> selector6,
            Selector<? extends T7> selector7,
            Mapping7<T1, T2, T3, T4, T5, T6, T7, TResult> mapping)
    {
        return new MappingSelector8(
            selector1,
            selector2,
            selector3,
            selector4,
            selector5,
            selector6,
            selector7,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(
                    Object param1,
                    Object param2,
                    Object param3,
                    Object param4,
                    Object param5,
                    Object param6,
                    Object param7,
                    Object mapping)
            {
                return _map(
                        (T1)param1,
                        (T2)param2,
                        (T3)param3,
                        (T4)param4,
                        (T5)param5,
                        (T6)param6,
                        (T7)param7,
                        (Mapping7<T1, T2, T3, T4, T5, T6, T7, TResult>)mapping);
            }

            private TResult _map(
                    T1 param1,
                    T2 param2,
                    T3 param3,
                    T4 param4,
                    T5 param5,
                    T6 param6,
                    T7 param7,
                    Mapping7<T1, T2, T3, T4, T5, T6, T7, TResult> mapping)
            {
                return mapping.map(param1, param2, param3, param4, param5, param6, param7);
            }
        };
    }

    /**
     * Eight-input form on MappingSelector9, the sources followed by the wrapped mapping.
     */
    public static <T1, T2, T3, T4, T5, T6, T7, T8, TResult> Selector<TResult> map(
            Selector<? extends T1> selector1,
            Selector<? extends T2> selector2,
            Selector<? extends T3> selector3,
            Selector<? extends T4> selector4,
            Selector<? extends T5> selector5,
            Selector<? extends T6> selector6,
            Selector<? extends T7> selector7,
            Selector<? extends T8> selector8,
            Mapping8<T1, T2, T3, T4, T5, T6, T7, T8, TResult> mapping)
    {
        return new MappingSelector9(
            selector1,
            selector2,
            selector3,
            selector4,
            selector5,
            selector6,
            selector7,
            selector8,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(
                    Object param1,
                    Object param2,
                    Object param3,
                    Object param4,
                    Object param5,
                    Object param6,
                    Object param7,
                    Object param8,
                    Object mapping)
            {
                return _map(
                        (T1)param1,
                        (T2)param2,
                        (T3)param3,
                        (T4)param4,
                        (T5)param5,
                        (T6)param6,
                        (T7)param7,
                        (T8)param8,
                        (Mapping8<T1, T2, T3, T4, T5, T6, T7, T8, TResult>)mapping);
            }

            private TResult _map(
                    T1 param1,
                    T2 param2,
                    T3 param3,
                    T4 param4,
                    T5 param5,
                    T6 param6,
                    T7 param7,
                    T8 param8,
                    Mapping8<T1, T2, T3, T4, T5, T6, T7, T8, TResult> mapping)
            {
                return mapping.map(param1, param2, param3, param4, param5, param6, param7, param8);
            }
        };
    }

    /**
     * Nine-input form built on MappingSelector10: the nine sources become its selector1 to
     * selector9 and the wrapped mapping its selector10. Its constructor checks each in order, so a
     * null selector4 here throws IllegalArgumentException with the message selector4 was null.
     */
    public static <T1, T2, T3, T4, T5, T6, T7, T8, T9, TResult> Selector<TResult> map(
            Selector<? extends T1> selector1,
            Selector<? extends T2> selector2,
            Selector<? extends T3> selector3,
            Selector<? extends T4> selector4,
            Selector<? extends T5> selector5,
            Selector<? extends T6> selector6,
            Selector<? extends T7> selector7,
            Selector<? extends T8> selector8,
            Selector<? extends T9> selector9,
            Mapping9<T1, T2, T3, T4, T5, T6, T7, T8, T9, TResult> mapping)
    {
        // Each factory overload declares its own anonymous class, and MappingSelector10.equals
        // requires identical runtime classes, so selectors from this overload only equal others
        // made by this overload, and only when all ten inputs, including the ConstSelector, are
        // equal.
        return new MappingSelector10(
            selector1,
            selector2,
            selector3,
            selector4,
            selector5,
            selector6,
            selector7,
            selector8,
            selector9,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(
                    Object param1,
                    Object param2,
                    Object param3,
                    Object param4,
                    Object param5,
                    Object param6,
                    Object param7,
                    Object param8,
                    Object param9,
                    Object mapping)
            {
                // MappingSelector10.selectDerivedState calls this only after its reuse check
                // fails, passing the ten selected values in selector order, the last being what
                // the ConstSelector yields.
                return _map(
                        (T1)param1,
                        (T2)param2,
                        (T3)param3,
                        (T4)param4,
                        (T5)param5,
                        (T6)param6,
                        (T7)param7,
                        (T8)param8,
                        (T9)param9,
                        (Mapping9<T1, T2, T3, T4, T5, T6, T7, T8, T9, TResult>)mapping);
            }

            private TResult _map(
                    T1 param1,
                    T2 param2,
                    T3 param3,
                    T4 param4,
                    T5 param5,
                    T6 param6,
                    T7 param7,
                    T8 param8,
                    T9 param9,
                    Mapping9<T1, T2, T3, T4, T5, T6, T7, T8, T9, TResult> mapping)
            {
                return mapping.map(param1, param2, param3, param4, param5, param6, param7, param8, param9);
            }
        };
    }

    /**
     * Ten-input form built on MappingSelector11, which checks all eleven inputs for null and
     * compares all eleven by reference before reusing its previous result.
     */
    public static <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, TResult> Selector<TResult> map(
            Selector<? extends T1> selector1,
            Selector<? extends T2> selector2,
            Selector<? extends T3> selector3,
            Selector<? extends T4> selector4,
            Selector<? extends T5> selector5,
            Selector<? extends T6> selector6,
            Selector<? extends T7> selector7,
            Selector<? extends T8> selector8,
            Selector<? extends T9> selector9,
            Selector<? extends T10> selector10,
            Mapping10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, TResult> mapping)
    {
        // The wrapped mapping lands in selector11, the last slot, matching the final mapping
        // parameter of the override below.
        return new MappingSelector11(
                selector1,
                selector2,
                selector3,
                selector4,
                selector5,
                selector6,
                selector7,
                selector8,
                selector9,
                selector10,
                new ConstSelector(mapping))
        {
            @Override
            public Object map(
                    Object param1,
                    Object param2,
                    Object param3,
                    Object param4,
                    Object param5,
                    Object param6,
                    Object param7,
                    Object param8,
                    Object param9,
                    Object param10,
                    Object mapping)
            {
                return _map(
                        (T1)param1,
                        (T2)param2,
                        (T3)param3,
                        (T4)param4,
                        (T5)param5,
                        (T6)param6,
                        (T7)param7,
                        (T8)param8,
                        (T9)param9,
                        (T10)param10,
                        (Mapping10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, TResult>) mapping);
            }

            private TResult _map(
                    T1 param1,
                    T2 param2,
                    T3 param3,
                    T4 param4,
                    T5 param5,
                    T6 param6,
                    T7 param7,
                    T8 param8,
                    T9 param9,
                    T10 param10,
                    Mapping10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, TResult> mapping)
            {
                return mapping.map(param1, param2, param3, param4, param5, param6, param7, param8, param9, param10);
            }
        };
    }

    /**
     * Eleven-input form on MappingSelector12, sources first and the wrapped mapping last.
     */
    public static <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, TResult> Selector<TResult> map(
        Selector<? extends T1> selector1,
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
        Mapping11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, TResult> mapping)
    {
        return new MappingSelector12(
            selector1,
            selector2,
            selector3,
            selector4,
            selector5,
            selector6,
            selector7,
            selector8,
            selector9,
            selector10,
            selector11,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(
                    Object param1,
                    Object param2,
                    Object param3,
                    Object param4,
                    Object param5,
                    Object param6,
                    Object param7,
                    Object param8,
                    Object param9,
                    Object param10,
                    Object param11,
                    Object mapping)
            {
                return _map(
                        (T1)param1,
                        (T2)param2,
                        (T3)param3,
                        (T4)param4,
                        (T5)param5,
                        (T6)param6,
                        (T7)param7,
                        (T8)param8,
                        (T9)param9,
                        (T10)param10,
                        (T11)param11,
                        (Mapping11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, TResult>)mapping);
            }

            private TResult _map(
                    T1 param1,
                    T2 param2,
                    T3 param3,
                    T4 param4,
                    T5 param5,
                    T6 param6,
                    T7 param7,
                    T8 param8,
                    T9 param9,
                    T10 param10,
                    T11 param11,
                    Mapping11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, TResult> mapping)
            {
                return mapping.map(param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11);
            }
        };
    }

    /**
     * Twelve-input form on MappingSelector13, the largest arity offered here; because every
     * factory returns a Selector, a selector built by one overload can itself be passed as an
     * input to another.
     */
    public static <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, TResult> Selector<TResult> map(
        Selector<? extends T1> selector1,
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
        Mapping12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, TResult> mapping)
    {
        return new MappingSelector13(
            selector1,
            selector2,
            selector3,
            selector4,
            selector5,
            selector6,
            selector7,
            selector8,
            selector9,
            selector10,
            selector11,
            selector12,
            new ConstSelector(mapping))
        {
            @Override
            public Object map(
                    Object param1,
                    Object param2,
                    Object param3,
                    Object param4,
                    Object param5,
                    Object param6,
                    Object param7,
                    Object param8,
                    Object param9,
                    Object param10,
                    Object param11,
                    Object param12,
                    Object mapping)
            {
                return _map(
                        (T1)param1,
                        (T2)param2,
                        (T3)param3,
                        (T4)param4,
                        (T5)param5,
                        (T6)param6,
                        (T7)param7,
                        (T8)param8,
                        (T9)param9,
                        (T10)param10,
                        (T11)param11,
                        (T12)param12,
                        (Mapping12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, TResult>)mapping);
            }

            private TResult _map(
                    T1 param1,
                    T2 param2,
                    T3 param3,
                    T4 param4,
                    T5 param5,
                    T6 param6,
                    T7 param7,
                    T8 param8,
                    T9 param9,
                    T10 param10,
                    T11 param11,
                    T12 param12,
                    Mapping12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, TResult> mapping)
            {
                return mapping.map(param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11, param12);
            }
        };
    }

    /**
     * Single-method interfaces, so each Mapping variant can be given as a lambda or method
     * reference; Mapping takes the one source value.
     */
    public interface Mapping<TSource, TResult>
    {
        TResult map(TSource source);
    }

    /**
     * Parameters are numbered from T0 while factory selectors are numbered from 1: param0 receives
     * the value of selector1 and param1 that of selector2.
     */
    public interface Mapping2<T0, T1, TResult>
    {
        TResult map(T0 param0, T1 param1);
    }

    public interface Mapping3<T0, T1, T2, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2);
    }

    public interface Mapping4<T0, T1, T2, T3, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2, T3 param3);
    }

    /**
     * Used by the five-input factory, with param4 receiving the value of selector5.
     */
    public interface Mapping5<T0, T1, T2, T3, T4, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2, T3 param3, T4 param4);
    }

    public interface Mapping6<T0, T1, T2, T3, T4, T5, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2, T3 param3, T4 param4, T5 param5);
    }

    public interface Mapping7<T0, T1, T2, T3, T4, T5, T6, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2, T3 param3, T4 param4, T5 param5, T6 param6);
    }

    public interface Mapping8<T0, T1, T2, T3, T4, T5, T6, T7, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2, T3 param3, T4 param4, T5 param5, T6 param6, T7 param7);
    }

    public interface Mapping9<T0, T1, T2, T3, T4, T5, T6, T7, T8, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2, T3 param3, T4 param4, T5 param5, T6 param6, T7 param7, T8 param8);
    }

    public interface Mapping10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2, T3 param3, T4 param4, T5 param5, T6 param6, T7 param7, T8 param8, T9 param9);
    }

    public interface Mapping11<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2, T3 param3, T4 param4, T5 param5, T6 param6, T7 param7, T8 param8, T9 param9, T10 param10);
    }

    /**
     * Used by the twelve-input factory; param11 receives the value of selector12, the last source.
     */
    public interface Mapping12<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, TResult>
    {
        TResult map(T0 param0, T1 param1, T2 param2, T3 param3, T4 param4, T5 param5, T6 param6, T7 param7, T8 param8, T9 param9, T10 param10, T11 param11);
    }
}
