/*
 * Narrows a selection's stored ids to those of items present in the given item list, and wraps the
 * result in an immutable Selection.
 */
package capture.lib.state.derived;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.state.SelectionState;
import capture.lib.state.SelectionStateIndex;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimpleSelectionSelector {

  public static class Selection {
    public final ImmutableSet<Long> ids;

    private Selection(ImmutableSet<Long> ids) {
      this.ids = ids;
    }

    /**
     * Shared instance returned for every empty selection.
     */
    public static final Selection empty = new Selection(ImmutableSet.of());
  }

  public static Selector selectionSelector(@SelectionStateIndex int selectionIndex, Selector itemListSelector) {
    return new MappingSelector2<ImmutableSet<Long>, List<FileObject>, Selection>(
        SelectionState.selectionSelector(selectionIndex), itemListSelector) {
      @Override
      public Selection map(ImmutableSet<Long> selectedIds, List<FileObject> items) {
        // No selected ids gives the shared empty Selection without scanning the items.
        if (selectedIds.size() == 0) {
          return Selection.empty;
        }

        // Ids missing from the item list are dropped: selected {1, 2, 9} with items 1, 2 and 3
        // gives {1, 2}.
        Set<Long> selectedItemIds = new HashSet<>();
        for (FileObject item : items) {
          if (selectedIds.contains(item.id)) {
            selectedItemIds.add(item.id);
          }
        }
        return new Selection(ImmutableSet.copyOf(selectedItemIds));
      }
    };
  }

}
