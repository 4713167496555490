/*
 * Keeps a set of long ids and an active flag for each of the four selection contexts in
 * SelectionStateIndex. Every action carries a context index, and each reducer returns this when it
 * differs from its own, so a dispatched action changes at most one of the four instances held by
 * SelectionStateGroup. Reducers also return this when the result would equal the current state;
 * otherwise they build a new instance with a fresh ImmutableSet. selector and selectionSelector
 * give access to one context's state and to its set.
 */
package capture.lib.state;

import capture.lib.redux.Action;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;

import java.util.HashSet;
import java.util.Set;

public class SelectionState {
    public final ImmutableSet selection;
    public final boolean active;

    /**
     * Fixed for the instance's lifetime and passed on to every new instance, so a state keeps
     * answering to the same context.
     */
    @SelectionStateIndex
    private final int index;

    private static final Selector<SelectionState> photosSelector =
            new SubStateSelector<>(SelectionStateGroup.selector, SelectionStateIndex.PHOTOS);
    private static final Selector<SelectionState> createAlbumSelector =
            new SubStateSelector<>(SelectionStateGroup.selector, SelectionStateIndex.CREATE_ALBUM);
    private static final Selector<SelectionState> selectMediaSelector =
            new SubStateSelector<>(SelectionStateGroup.selector, SelectionStateIndex.SELECT_MEDIA);
    private static final Selector<SelectionState> albumSelector =
            new SubStateSelector<>(SelectionStateGroup.selector, SelectionStateIndex.ALBUM);

    /**
     * Returns one of four cached selectors, so the same index always gives the same object; any
     * other value throws IllegalArgumentException.
     */
    public static Selector<SelectionState> selector(@SelectionStateIndex int stateIndex) {
        switch (stateIndex) {
            case SelectionStateIndex.PHOTOS:
                return photosSelector;
            case SelectionStateIndex.CREATE_ALBUM:
                return createAlbumSelector;
            case SelectionStateIndex.SELECT_MEDIA:
                return selectMediaSelector;
            case SelectionStateIndex.ALBUM:
                return albumSelector;
            default:
                throw new IllegalArgumentException("Invalid stateIndex was supplied: " + stateIndex);
        }
    }

    /**
     * Unlike selector, builds a new mapping selector on every call.
     */
    public static Selector selectionSelector(@SelectionStateIndex int stateIndex) {
        return MappingSelector.map(
        		selector(stateIndex),
                input -> input.selection);
    }

    /**
     * Each context starts empty and inactive.
     */
    SelectionState(@SelectionStateIndex int index) {
        this(ImmutableSet.of(), false, index);
    }

    private SelectionState(ImmutableSet selection, boolean active, @SelectionStateIndex int index) {
        this.selection = selection;
        this.active = active;
        this.index = index;
    }

    public static abstract class SelectionAction implements Action {
        final int stateIndex;

        SelectionAction(@SelectionStateIndex int stateIndex) {
            this.stateIndex = stateIndex;
        }

        /**
         * Replaces the whole selection; repeated ids collapse into one entry.
         */
        public static class SetSelection extends SelectionAction {
            final long[] selectedIds;

            public SetSelection(@SelectionStateIndex int stateIndex, long... selectedIds) {
                super(stateIndex);
                this.selectedIds = selectedIds;
            }
        }

        public static class Add extends SelectionAction {
            final long[] selectedIds;

            public Add(@SelectionStateIndex int stateIndex, long... selectedIds) {
                super(stateIndex);
                this.selectedIds = selectedIds;
            }
        }

        public static class Remove extends SelectionAction {
            final long[] unselectedIds;

            public Remove(@SelectionStateIndex int stateIndex, long... unselectedIds) {
                super(stateIndex);
                this.unselectedIds = unselectedIds;
            }
        }

        public static class Cancel extends SelectionAction {
            public Cancel(@SelectionStateIndex int stateIndex) {
                super(stateIndex);
            }
        }

        public static class Activate extends SelectionAction {
            public Activate(@SelectionStateIndex int stateIndex) {
                super(stateIndex);
            }
        }
    }

    @Reducer
    public SelectionState onSetSelection(SelectionAction.SetSelection action) {
        if (action.stateIndex != index) {
            return this;
        }

        // Set equality ignores order, so SetSelection(PHOTOS, 3, 1) on a selection of {1, 3}
        // returns this.
        ImmutableSet selection = ImmutableSet.copyOf(Longs.asList(action.selectedIds));
        if (selection.equals(this.selection)) {
            return this;
        }
        return new SelectionState(selection, active, index);
    }

    @Reducer
    public SelectionState onAdd(SelectionAction.Add action) {
        if (action.stateIndex != index) {
            return this;
        }

        Set set = new HashSet(selection);
        // addAll reports whether any id was new: adding 2 and 3 to {1, 2} gives {1, 2, 3}, while
        // adding 1 alone returns this. The active flag is left as it is.
        boolean changed = set.addAll(Longs.asList(action.selectedIds));
        if (!changed) {
            return this;
        }
        return new SelectionState(ImmutableSet.copyOf(set), active, index);
    }

    @Reducer
    public SelectionState onRemove(SelectionAction.Remove action) {
        if (action.stateIndex != index) {
            return this;
        }

        Set set = new HashSet(selection);
        // Removing only ids that are absent returns this; removing every id leaves an empty set
        // but keeps active unchanged.
        boolean changed = set.removeAll(Longs.asList(action.unselectedIds));
        if (!changed) {
            return this;
        }
        return new SelectionState(ImmutableSet.copyOf(set), active, index);
    }

    @Reducer
    public SelectionState onCancel(SelectionAction.Cancel action) {
        // An empty, inactive state has nothing to clear; otherwise Cancel both empties the
        // selection and deactivates it.
        if ((action.stateIndex != index) || (selection.isEmpty() && !active)) {
            return this;
        }

        return new SelectionState(ImmutableSet.of(), false, index);
    }

    @Reducer
    public SelectionState onActivate(SelectionAction.Activate action) {
        // Activating keeps the current selection and does nothing if already active.
        if ((action.stateIndex != index) || (active)) {
            return this;
        }

        return new SelectionState(selection, true, index);
    }
}
