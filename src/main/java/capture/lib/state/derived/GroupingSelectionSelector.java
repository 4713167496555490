package capture.lib.state.derived;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.state.SelectionState;
import capture.lib.state.SelectionStateIndex;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;

/**
 * To be used to get the selected IDs from a SelectionState that are present within a
 * groupingSelector.
 */
public class GroupingSelectionSelector extends MappingSelector2<ImmutableSet, FileGrouping.Grouping,
        ImmutableSet> {

    public GroupingSelectionSelector(Selector<FileGrouping.Grouping> groupingSelector,
                                     @SelectionStateIndex int selectionIndex) {
        super(SelectionState.selectionSelector(selectionIndex), groupingSelector);
    }

    @Override
    public ImmutableSet map(ImmutableSet selectedIds, FileGrouping.Grouping grouping) {
        // Result keeps grouping iteration order and only selected ids that actually appear in the
        // grouping, so stale selections drop out.
        ImmutableSet.Builder<Long> builder = ImmutableSet.builder();
        for (FileObject file : grouping) {
            if (selectedIds.contains(file.id)) {
                builder.add(file.id);
            }
        }
        return builder.build();
    }

    /**
     * To be used to get SelectionState in the form of outer group IDs within a groupingSelector.
     *
     * All outer groups must have all of their children selected in order be included in the
     * selection state.
     */
    public static class Selection {
        public final ImmutableSet ids;
        public final ImmutableSet groupKeys;

        public static final Selection empty = new Selection(
                ImmutableSet.of(), ImmutableSet.of());

        private Selection(ImmutableSet ids,
                          ImmutableSet groupKeys) {
            this.ids = ids;
            this.groupKeys = groupKeys;
        }

    }

    /**
     * Get SelectionState in the form of outer group IDs within a groupingSelector, without
     * instantiating a GroupingSelectionSelector.
     */
    public static Selector selectionSelector(Selector groupingSelector,
                                             @SelectionStateIndex final int selectionIndex) {

        return new MappingSelector2<ImmutableSet, FileGrouping.Grouping, Selection>(
                SelectionState.selectionSelector(selectionIndex), groupingSelector
        ) {
            @Override
            public Selection map(ImmutableSet selectedIds, FileGrouping.Grouping grouping) {

                // Returning the shared empty instance keeps the result equal across recomputations
                // when nothing is selected.
                if (selectedIds.size() == 0 || grouping.groupCount() == 0) {
                    return Selection.empty;
                }

                HashSet<Object> groupKeys = new HashSet<>();
                HashSet<Long> appliedSelectionIds = new HashSet<>();
                for (FileGrouping.Group group : grouping.iterGroups()) {
                    // Once every selected id has been seen, later groups cannot contain more
                    // selected files, so the scan stops. Groups after that point are never
                    // checked, so a fully selected group reached after the break is left out of
                    // groupKeys.
                    if (appliedSelectionIds.size() == selectedIds.size()) {
                        break;
                    }

                    boolean allChildrenSelected = true;
                    for (FileObject file : group) {
                        if (selectedIds.contains(file.id)) {
                            appliedSelectionIds.add(file.id);
                        } else {
                            allChildrenSelected = false;
                        }
                    }
                    // A group joins groupKeys only when every file in it is selected; an empty
                    // group also qualifies.
                    if (allChildrenSelected) {
                        groupKeys.add(group.key);
                    }

                }
                return new Selection(ImmutableSet.copyOf(appliedSelectionIds),
                        ImmutableSet.copyOf(groupKeys));
            }
        };

    }


}
