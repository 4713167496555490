/*
 * Checks the memoising selector framework: a SelectorContext evaluates selectors against one state
 * and keeps their values, and a context built from the previous context's values reuses or
 * replaces them. The tests follow when mapping is skipped, when the previous result instance is
 * kept, how map and filter selectors drop entries, and how boolean combinators and constants
 * evaluate. The last test reads the persistent card section from the initial state.
 */
package capture.lib.redux;

import capture.lib.actions.UndoActions;
import capture.lib.state.State;
import capture.lib.state.TimeState;
import capture.lib.state.UndoState;
import capture.lib.state.derived.cards.CardListSelector;
import capture.lib.state.derived.cards.CardSection;
import capture.lib.util.SparseArray;

import com.google.common.collect.ImmutableSet;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class SelectorTest {

    /** Copies the undoable object deletes into a new list on every map call, and counts the calls. */
    private static final class UndoDeletesList extends MappingSelector<UndoState, List<Long>> {
        /**
         * Counts map calls so tests can tell a skipped mapping from a repeated one.
         */
        int calls;

        UndoDeletesList() {
            super(UndoState.selector);
        }

        @Override
        public List<Long> map(UndoState undo) {
            calls++;
            // A new list on every call means an equal result is still a new instance, so
            // assertSame shows when the selector kept its previous value.
            return new ArrayList<>(undo.undoableObjectDeletes);
        }
    }

    /** Keeps the even values of its input map and leaves the odd ones out. */
    private static final class EvenValues extends MapMappingSelector<String, Integer, Integer> {
        EvenValues(Selector<Map<String, Integer>> input) {
            super(input);
        }

        @Override
        protected Integer map(String key, Integer value) {
            // Returning null drops the key from the output map, so an entry whose value becomes
            // odd leaves the result.
            return value % 2 == 0 ? value : null;
        }
    }

    /** The next update's context: this one's values become the previous values. */
    private static SelectorContext next(SelectorContext context, StateGroup state) {
        // Passing the previous values map is what lets a selector compare against, and reuse, its
        // last result.
        return new SelectorContext(context.values, state);
    }

    @Test
    public void mappingIsSkippedWhileTheInputIsTheSameInstance() {
        State state = State.createInitialState();
        UndoDeletesList selector = new UndoDeletesList();
        SelectorContext first = new SelectorContext(new HashMap(), state);
        List<Long> before = first.select(selector);

        // Only the time changes, so UndoState stays the same instance and the mapping is not
        // called again; calls stays at 1.
        State timeChanged = (State) state.reduce(new TimeState.Actions.SetCurrentTime(10));

        assertSame(before, next(first, timeChanged).select(selector));
        assertEquals(1, selector.calls);
    }

    @Test
    public void equalResultKeepsThePreviousInstanceAndNewResultReplacesIt() {
        State state = State.createInitialState();
        UndoDeletesList selector = new UndoDeletesList();
        SelectorContext first = new SelectorContext(new HashMap(), state);
        List<Long> before = first.select(selector);

        // Adding an empty set of deletes gives an input the selector maps again (calls becomes 2),
        // but the list it produces is equal, so the earlier instance comes back.
        State sameDeletes = (State) state.reduce(new UndoActions.AddObjectDeletes(ImmutableSet.of()));
        SelectorContext second = next(first, sameDeletes);
        assertSame(before, second.select(selector));
        assertEquals(2, selector.calls);

        State oneDelete = (State) sameDeletes.reduce(new UndoActions.AddObjectDeletes(ImmutableSet.of(7L)));
        // With 7 added the mapped list differs, so the new list replaces the old one.
        assertEquals(Collections.singletonList(7L), next(second, oneDelete).select(selector));
    }

    @Test
    public void mapEntriesLeftOutStayOutAsTheInputChanges() {
        Map<String, Integer>[] input = new Map[]{Map.of("a", 1, "b", 2)};
        // The selector reads the array cell on each evaluation, so the test can swap the input
        // between updates while the State itself never changes.
        Selector<Map<String, Integer>> inputSelector = c -> input[0];
        EvenValues selector = new EvenValues(inputSelector);
        State state = State.createInitialState();
        SelectorContext first = new SelectorContext(new HashMap(), state);
        assertEquals(Map.of("b", 2), first.select(selector));

        input[0] = Map.of("a", 1, "b", 2, "c", 4);
        SelectorContext second = next(first, state);
        assertEquals(Map.of("b", 2, "c", 4), second.select(selector));

        // b turns from 2 to 3, so it is dropped and only c remains: {b=2, c=4} becomes {c=4}.
        input[0] = Map.of("a", 1, "b", 3, "c", 4);
        assertEquals(Map.of("c", 4), next(second, state).select(selector));
    }

    @Test
    public void timeSelectorKeepsItsValueUntilAPeriodHasPassed() {
        // Trace: at time 10 the value is 10; at 69, 59 later, it stays 10; at 70, 60 later, it
        // becomes 70.
        State state = (State) State.createInitialState().reduce(new TimeState.Actions.SetCurrentTime(10));
        SelectorContext context = new SelectorContext(new HashMap(), state);
        assertEquals(10.0, context.select(TimeState.minuteSelector), 0.0);

        state = (State) state.reduce(new TimeState.Actions.SetCurrentTime(69));
        context = next(context, state);
        assertEquals(10.0, context.select(TimeState.minuteSelector), 0.0);

        state = (State) state.reduce(new TimeState.Actions.SetCurrentTime(70));
        assertEquals(70.0, next(context, state).select(TimeState.minuteSelector), 0.0);
    }

    @Test
    public void selectorReturningNullIsRejected() {
        SelectorContext context = new SelectorContext(new HashMap(), State.createInitialState());
        // A selector that yields null makes select throw, and requireKnown throws for a selector
        // this context has not yet evaluated.
        assertThrows(RuntimeException.class, () -> context.select(c -> null));
        assertThrows(RuntimeException.class, () -> context.requireKnown(TimeState.minuteSelector));
    }

    @Test
    public void booleanCombinatorsAndConditional() {
        SelectorContext context = new SelectorContext(new HashMap(), State.createInitialState());
        Selector<Boolean> yes = BooleanSelectors.trueSelector;
        Selector<Boolean> no = BooleanSelectors.falseSelector;

        assertFalse(context.select(BooleanSelectors.and(yes, no)));
        assertTrue(context.select(BooleanSelectors.or(no, yes)));
        assertTrue(context.select(BooleanSelectors.not(no)));
        assertTrue(context.select(BooleanSelectors.all(false, no, no)));
        // With a true condition, conditional yields the given selector's value "a"; with a false
        // one, the plain fallback "b".
        assertEquals("a", context.select(BooleanSelectors.conditional(yes, ConstSelector.constant("a"), "b")));
        assertEquals("b", context.select(BooleanSelectors.conditional(no, ConstSelector.constant("a"), "b")));
    }

    @Test
    public void filterHandsBackItsInputWhenNothingIsRemoved() {
        SparseArray<String> input = SparseArray.<String>builder().put(1, "a").put(2, "bb").build();
        SelectorContext context = new SelectorContext(new HashMap(), State.createInitialState());

        // A filter that keeps every entry returns the same input instance; one that keeps values
        // longer than one character leaves only key 2.
        assertSame(input, context.select(CollectionSelectors.filter(ConstSelector.constant(input), (key, value) -> true)));
        SparseArray<String> filtered =
                context.select(CollectionSelectors.filter(ConstSelector.constant(input), (key, value) -> value.length() > 1));
        assertEquals(1, filtered.size());
        assertEquals("bb", filtered.get(2));
    }

    @Test
    public void persistentCardSectionIsASwimlaneWithoutUnreadIndicators() {
        SelectorContext context = new SelectorContext(new HashMap(), State.createInitialState());
        // Evaluated against the initial state, so the section's display flags do not depend on any
        // loaded cards.
        CardSection section = context.select(CardListSelector.sectionPersistentSelector);

        assertTrue(section.showAsSwimlane);
        assertFalse(section.showUnreadIndicators);
    }
}
