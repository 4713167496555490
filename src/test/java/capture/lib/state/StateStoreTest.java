package capture.lib.state;

import capture.lib.actions.UndoActions;
import capture.lib.redux.Action;
import capture.lib.redux.StateGroup;

import com.google.common.collect.ImmutableSet;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StateStoreTest {

    @Test
    public void dispatchReducesTheHandlingSubStateAndNotifiesListeners() {
        StateStore store = new StateStore(State.createInitialState());
        State initial = store.getState();
        List<StateGroup> updates = new ArrayList<>();
        store.subscribe(updates::add);

        // Only the undo sub-state handles this action. Every other sub-state keeps its instance,
        // and generation goes up by one.
        State next = store.dispatch(new UndoActions.AddObjectDeletes(ImmutableSet.of(5L)));

        assertEquals(ImmutableSet.of(5L), next.undo.undoableObjectDeletes);
        assertSame(initial.timeline, next.timeline);
        assertEquals(initial.generation + 1, next.generation);
        assertSame(next, store.getState());
        // Each dispatch that changes the state sends exactly one update, carrying the new state.
        assertEquals(Collections.singletonList(next), updates);
    }

    @Test
    public void unhandledActionKeepsTheStateAndNotifiesNobody() {
        StateStore store = new StateStore(State.createInitialState());
        State initial = store.getState();
        List<StateGroup> updates = new ArrayList<>();
        store.subscribe(updates::add);

        // An action that no reducer handles returns the same instance and sends no update.
        assertSame(initial, store.dispatch(new Action() {}));
        assertTrue(updates.isEmpty());
    }

    @Test
    public void actionReachesSubStatesOfNestedGroupsByIndex() {
        StateStore store = new StateStore(State.createInitialState());
        State initial = store.getState();

        // SetSelection with the ALBUM index reaches albumSelection inside the selection group. The
        // sibling photosSelection and the view keep their instances.
        State next = store.dispatch(
                new SelectionState.SelectionAction.SetSelection(SelectionStateIndex.ALBUM, 3L, 4L));

        assertEquals(ImmutableSet.of(3L, 4L), next.selection.albumSelection.selection);
        assertSame(initial.selection.photosSelection, next.selection.photosSelection);
        assertSame(initial.view, next.view);
    }

    @Test
    public void transactionIsAppliedOnlyWhenMarkedSuccessful() {
        StateStore store = new StateStore(State.createInitialState());
        State initial = store.getState();
        List<StateGroup> updates = new ArrayList<>();
        store.subscribe(updates::add);

        // Inside a transaction getState already shows the dispatched changes. Ending without
        // setTransactionSuccessful puts back the state from beginTransaction, and nothing is sent.
        store.beginTransaction();
        store.dispatch(new UndoActions.AddObjectDeletes(ImmutableSet.of(1L)));
        assertEquals(ImmutableSet.of(1L), store.getState().undo.undoableObjectDeletes);
        store.endTransaction();
        assertSame(initial, store.getState());
        assertTrue(updates.isEmpty());

        store.beginTransaction();
        store.dispatch(new UndoActions.AddObjectDeletes(ImmutableSet.of(1L)));
        store.dispatch(new UndoActions.AddObjectDeletes(ImmutableSet.of(2L)));
        // Once marked successful, both dispatches are kept: {1} then {2} accumulate to {1, 2}.
        // Listeners get a single update for the whole transaction.
        store.setTransactionSuccessful();
        store.endTransaction();
        assertEquals(ImmutableSet.of(1L, 2L), store.getState().undo.undoableObjectDeletes);
        assertEquals(1, updates.size());
        assertFalse(initial == store.getState());
    }
}
