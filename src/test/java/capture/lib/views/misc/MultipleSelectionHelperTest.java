/*
 * Checks how MultipleSelectionHelper.selectedOnMultipleSelection changes the selection that a real
 * StateStore keeps under selection id 0. Each test seeds the store with an Add action, hands the
 * helper a group of ids together with a snapshot of the current selection, and then reads the
 * selection back through the selector. The three cases cover a group that is partly selected, one
 * that is fully selected, and one with at most one member selected.
 */
package capture.lib.views.misc;

import static org.junit.Assert.assertEquals;

import capture.lib.redux.SelectorContext;
import capture.lib.state.SelectionState;
import capture.lib.state.State;
import capture.lib.state.StateStore;

import com.google.common.collect.ImmutableSet;

import org.junit.Test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MultipleSelectionHelperTest {

    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own store and no
     * selection carries over from another test.
     */
    private final StateStore store = new StateStore(State.createInitialState());
    /**
     * The helper, the Add action and the selector all use selection id 0. With any other id, a
     * test would seed or read a different selection from the one the helper changes.
     */
    private final MultipleSelectionHelper helper = new MultipleSelectionHelper(store, 0);

    private Set<Long> selection() {
        // Copying into a HashSet gives a snapshot that later dispatches leave alone. Set equality
        // lets it compare equal to an ImmutableSet with the same members.
        return new HashSet<Long>(new SelectorContext(new HashMap(), store.getState()).select(SelectionState.selector(0)).selection);
    }

    private void select(long... ids) {
        store.dispatch(new SelectionState.SelectionAction.Add(0, ids));
    }

    @Test
    public void partlySelectedItemsAreAddedToTheSelection() {
        // Two of the group's three ids, 1 and 2, are selected, so 3 is added. The 9 lies outside
        // the group and stays.
        select(1, 2, 9);
        helper.selectedOnMultipleSelection(new long[]{1, 2, 3}, selection());
        assertEquals(ImmutableSet.of(1L, 2L, 3L, 9L), selection());
    }

    @Test
    public void fullySelectedItemsNarrowTheSelectionDownToThem() {
        // Every id in the group {1, 2} is already selected, so 3 and 4 are dropped.
        select(1, 2, 3, 4);
        helper.selectedOnMultipleSelection(new long[]{1, 2}, selection());
        assertEquals(ImmutableSet.of(1L, 2L), selection());
    }

    @Test
    public void atMostOneSelectedItemReplacesTheSelection() {
        // Only 1 of the group {1, 2, 3} is selected, so 5 is dropped and the selection becomes
        // exactly the group.
        select(1, 5);
        helper.selectedOnMultipleSelection(new long[]{1, 2, 3}, selection());
        assertEquals(ImmutableSet.of(1L, 2L, 3L), selection());
    }
}
