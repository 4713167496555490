/*
 * Sums the per-month group-id counts into one map covering the whole grouping. It wraps the given
 * month grouping in GroupIdToItemCountByMonthSelector, which produces one CountGroup per month,
 * and then folds those counts together.
 */
package capture.lib.state.derived;

import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Within a MonthGrouping, collect all unique GroupIds and provide the count of how many files each
 * unique Group contains.  Provide a mapping of GroupId->count.
 */
public class GroupIdToItemCountSelector extends MappingSelector<FileGrouping.BasicGrouping<CountGroup>,
        HashMap<UUID,Integer>> {

    public GroupIdToItemCountSelector(Selector<FileGrouping.BasicGrouping> monthGroupingSelector) {
        super(new GroupIdToItemCountByMonthSelector(monthGroupingSelector));
    }

    @Override
    public HashMap<UUID, Integer> map(FileGrouping.BasicGrouping<CountGroup> countGrouping) {
        HashMap<UUID,Integer> countMap = new HashMap<>();
        // For example, months {A=2, B=1} and {A=3} give {A=5, B=1}; an empty grouping yields an
        // empty map, and a group id that appears in no month is absent rather than zero.
        for (CountGroup group : countGrouping.iterGroups()) {
            for (Map.Entry<UUID,Integer> entry : group.counts.entrySet()) {
                Integer currentTotal = countMap.get(entry.getKey());
                if (currentTotal != null) {
                    countMap.put(entry.getKey(), currentTotal + entry.getValue());
                } else {
                    countMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return countMap;
    }
}
