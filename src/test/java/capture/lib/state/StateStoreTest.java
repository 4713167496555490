/*
 * Checks how StateStore dispatches actions and how the root State reduces them. An action changes
 * only the sub-state that handles it, leaving the others as the same instances, and a changed
 * state raises the generation by one and notifies subscribers. An action no sub-state handles
 * leaves the state and listeners alone. Transactions apply their dispatches only when marked
 * successful, and ObjectsChanged reductions that sync and timeline state react to are checked
 * through the changed helper.
 */
package capture.lib.state;

import capture.lib.actions.ObjectActions;
import capture.lib.actions.SyncActions;
import capture.lib.actions.TimelineActions;
import capture.lib.actions.UndoActions;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.redux.Action;
import capture.lib.redux.StateGroup;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.SparseArray;

import com.google.common.collect.ImmutableSet;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StateStoreTest {

    /**
     * Follows one dispatch: only the undo sub-state changes, timeline stays the same instance,
     * generation goes up by one, and the listener gets exactly the new state.
     */
    @Test
    public void dispatchReducesTheHandlingSubStateAndNotifiesListeners() {
        StateStore store = new StateStore(State.createInitialState());
        State initial = store.getState();
        List<StateGroup> updates = new ArrayList<>();
        store.subscribe(updates::add);

        State next = store.dispatch(new UndoActions.AddObjectDeletes(ImmutableSet.of(5L)));

        assertEquals(ImmutableSet.of(5L), next.undo.undoableObjectDeletes);
        assertSame(initial.timeline, next.timeline);
        assertEquals(initial.generation + 1, next.generation);
        assertSame(next, store.getState());
        assertEquals(Collections.singletonList(next), updates);
    }

    @Test
    public void unhandledActionKeepsTheStateAndNotifiesNobody() {
        StateStore store = new StateStore(State.createInitialState());
        State initial = store.getState();
        List<StateGroup> updates = new ArrayList<>();
        store.subscribe(updates::add);

        // An anonymous Action that no sub-state handles returns the very same state and notifies
        // no listener.
        assertSame(initial, store.dispatch(new Action() {}));
        assertTrue(updates.isEmpty());
    }

    @Test
    public void actionReachesSubStatesOfNestedGroupsByIndex() {
        StateStore store = new StateStore(State.createInitialState());
        State initial = store.getState();

        // The ALBUM index sends the selection to albumSelection inside the nested selection group,
        // leaving photosSelection and the view state as the same instances.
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

        // Inside a transaction, getState already shows each dispatch, but ending it without
        // setTransactionSuccessful restores the state from before it and notifies nobody.
        store.beginTransaction();
        store.dispatch(new UndoActions.AddObjectDeletes(ImmutableSet.of(1L)));
        assertEquals(ImmutableSet.of(1L), store.getState().undo.undoableObjectDeletes);
        store.endTransaction();
        assertSame(initial, store.getState());
        assertTrue(updates.isEmpty());

        store.beginTransaction();
        store.dispatch(new UndoActions.AddObjectDeletes(ImmutableSet.of(1L)));
        store.dispatch(new UndoActions.AddObjectDeletes(ImmutableSet.of(2L)));
        // When marked successful, both dispatches are kept together and listeners get one update
        // for the whole transaction.
        store.setTransactionSuccessful();
        store.endTransaction();
        assertEquals(ImmutableSet.of(1L, 2L), store.getState().undo.undoableObjectDeletes);
        assertEquals(1, updates.size());
        assertFalse(initial == store.getState());
    }

    /**
     * Wraps a single change in a ChangeSet and reduces the state directly, so no store or listener
     * is involved.
     */
    private static State changed(State state, ChangeSet.Change change) {
        ChangeSet changes = new ChangeSet();
        changes.addChange(change);
        return (State) state.reduce(new ObjectActions.ObjectsChanged(changes));
    }

    @Test
    public void eventUpsyncSettingAloneChangesTheSyncState() {
        // The sync state is initialised first, so the settings change below is applied to it.
        State state = (State) State.createInitialState().reduce(new SyncActions.Initialize(new SparseArray(), null,
                new int[16], new int[16], new SparseArray(), false));
        SettingObject.Builder setting = new SettingObject.Builder();
        setting.parent = 1L;
        setting.id = 1460L;
        setting.value = "true";

        // Creating setting 1460 with the value "true" is enough to turn isEventUpsyncEnabled on.
        assertTrue(changed(state, new ChangeSet.Change(new SettingObject(setting), null)).sync.isEventUpsyncEnabled);
    }

    /**
     * Every file built here has the same ids and fields, so two calls differ only in their flags.
     */
    private static FileObject file(int flags) {
        FileObject.Builder builder = new FileObject.Builder();
        builder.parent = 2L;
        builder.owner = 3L;
        builder.id = 100L;
        builder.dirPath = "DCIM";
        builder.name = "IMG_0001.jpg";
        builder.assetId = "content://media/external/images/media/1";
        builder.creationTime = 1_700_000_000;
        builder.flags = flags;
        return new FileObject(builder);
    }

    @Test
    public void failedDownloadGivesANewTimelineStateAndLeavesTheOldOneAlone() {
        State state = (State) State.createInitialState().reduce(new TimelineActions.Initialize(null,
                new FileGrouping.Grouping(), 0, 0, 0, 0, new HashSet<>(), SparseArray.of()));

        // The file's flags go from 0 to 0x20000, which adds file 100 to failedDownloadFileIds.
        State next = changed(state, new ChangeSet.Change(file(0x20000), file(0)));

        // Reduce returns a new state, so the state it started from keeps an empty set.
        assertEquals(Set.of(), state.timeline.failedDownloadFileIds);
        assertEquals(Set.of(100L), next.timeline.failedDownloadFileIds);
    }
}
