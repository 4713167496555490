package capture.lib.views.misc;

import capture.lib.state.SelectionState;
import capture.lib.state.StateStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/***
 * Selects multiple selectable items at once.
 * Also takes care of accumulating the selections so that they can be read from a single selection state.
 */
public class MultipleSelectionHelper {
    private final StateStore stateStore;
    private final int selectionStateIndex;

    public MultipleSelectionHelper(StateStore stateStore, int selectionStateIndex) {
        this.stateStore = stateStore;
        this.selectionStateIndex = selectionStateIndex;
    }

    /**
     * Sends one batched Add or Remove for all ids at the selection index given at construction.
     */
    private void setMultipleSelected(Set<Long> selectedIds, boolean selected) {
        long[] idsArray = selectedIds.stream().mapToLong(i -> i).toArray();
        stateStore.dispatch(selected
                ? new SelectionState.SelectionAction.Add(this.selectionStateIndex, idsArray)
                : new SelectionState.SelectionAction.Remove(this.selectionStateIndex, idsArray));
    }

    /***
     * Applies a multiple selection of the given items to the current selection.
     *
     * - when there is no current selection...
     *   -> all given items are selected.
     *
     * - when more than 1 of the given items is already selected and some of them are not...
     *   -> the missing items are added to the selection.
     *
     * - when more than 1 of the given items is already selected and all of them are...
     *   -> every other item is removed from the selection.
     *
     * - otherwise...
     *   -> the selection is replaced with the given items.
     *
     * @param idArray the item IDs we want to select.
     * @param selection the current selection; it is modified when the selection is replaced.
     * @return the given item IDs as a set.
     */
    public Set<Long> selectedOnMultipleSelection(long[] idArray, Set<Long> selection) {
        // When there's no current selection, just select all items.
        if (selection.size() == 0) {
            // Duplicate ids in idArray collapse into a set.
            Set<Long> selectables = Arrays.stream(idArray).boxed().collect(Collectors.toSet());
            setMultipleSelected(selectables, true);
            return selectables;
        }

        Set<Long> selectables = Arrays.stream(idArray).boxed().collect(Collectors.toSet());

        // How many items are already selected in those items?
        Set<Long> selectedItemsInIds = new HashSet<>(selectables);
        // Keeps only the given items that are already selected.
        selectedItemsInIds.retainAll(selection);

        // If there are already 2 or more items selected in the selectables,
        // then the selection is extended or narrowed down to them.
        if (selectedItemsInIds.size() > 1) {
            Set<Long> addingIds = new HashSet<>(selectables);
            addingIds.removeAll(selection);
            // For example, with 1, 2 and 3 given and 1 and 2 selected, only 3 is added.
            if (addingIds.size() > 0) {
                // Some items are not selected yet, add them to the selection.
                setMultipleSelected(addingIds, true);
            } else {
                // All items are selected already, remove everything else from the selection.
                Set<Long> remainingIds = new HashSet<>(selection);
                remainingIds.removeAll(selectables);
                // Here every given item is already selected, so only the ones outside that set are
                // removed.
                setMultipleSelected(remainingIds, false);
            }
            return selectables;
        }

        // At most 1 of the items is selected, perform replacement.
        selection.removeAll(selectables);
        setMultipleSelected(selection, false);
        setMultipleSelected(selectables, true);
        return selectables;
    }
}
