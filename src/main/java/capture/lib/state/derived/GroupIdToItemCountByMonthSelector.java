/*
 * For each month group of a file grouping, counts files by group id and produces a CountGroup with
 * the same key. GroupMappingSelector calls map for each group and makeGrouping to collect the
 * CountGroups. The second input is TimelineState.dummySelector, and map ignores its value.
 */
package capture.lib.state.derived;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.GroupMappingSelector;
import capture.lib.redux.Selector;
import capture.lib.state.TimelineState;
import capture.lib.util.SparseArray;

import java.util.HashMap;
import java.util.UUID;

/**
 * From a MonthGrouping, create a CountGrouping that maps GroupIds to a count of the number of files that have
 * that groupId within that month
 */
class GroupIdToItemCountByMonthSelector extends GroupMappingSelector<FileGrouping.BasicGrouping<CountGroup>> {

    GroupIdToItemCountByMonthSelector(Selector<FileGrouping.BasicGrouping> groupingSelector) {
        // Only the grouping supplies data; the dummy value is passed through to map and never
        // read.
        super(groupingSelector, TimelineState.dummySelector);
    }

    @Override
    public FileGrouping.AbstractGroup map(FileGrouping.AbstractGroup fileGroup, Object dummy) {
        return map((FileGrouping.Group) fileGroup, dummy);
    }

    public CountGroup map(FileGrouping.Group fileGroup, Object dummy) {
        HashMap<UUID, Integer> counts = new HashMap<>();
        for (FileObject file : fileGroup) {
            UUID groupId = file.getGroupId();
            // Files without a group id are skipped; for example, files with group ids A, A, B and
            // null give {A=2, B=1}.
            if (groupId != null) {
                if (counts.containsKey(groupId)) {
                    counts.put(groupId, counts.get(groupId) + 1);
                } else {
                    counts.put(groupId, 1);
                }
            }
        }
        return new CountGroup(fileGroup.key, counts);
    }

    @Override
    public FileGrouping.BasicGrouping<CountGroup> makeGrouping(SparseArray trimmedGroups) {
        return new FileGrouping.BasicGrouping<>(trimmedGroups);
    }
}
