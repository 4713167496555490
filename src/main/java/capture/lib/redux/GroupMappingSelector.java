/*
 * Derives a grouping by running the subclass's map on each group of an input grouping, with an
 * argument taken from a second selector. It keeps object identity stable wherever it can: it
 * returns the previous result when neither input nor argument changed, and it reuses earlier group
 * instances that are unchanged or equal. Groups are mapped through ParallelUtil.parallelMap.
 * Groups that map to an empty result are dropped, and the rest go to makeGrouping.
 */
package capture.lib.redux;

import capture.lib.state.derived.FileGrouping.AbstractGroup;
import capture.lib.state.derived.FileGrouping.AbstractGrouping;
import capture.lib.util.ParallelUtil;
import capture.lib.util.SparseArray;

import com.google.common.base.Objects;

import java.util.List;

/**
 * Base class for creating pure map operators that act on {@link AbstractGroup} sets
 */
public abstract class GroupMappingSelector<TGrouping extends AbstractGrouping> implements Selector<TGrouping> {
  private final Selector inputSelector;
  private final Selector argSelector;
  private final int hash;

  protected GroupMappingSelector(Selector inputSelector, Selector argSelector) {
    this.inputSelector = inputSelector;
    this.argSelector = argSelector;

    // The hash includes the concrete class, so two different subclasses over the same selectors
    // hash differently.
    this.hash = Objects.hashCode(getClass(), inputSelector, argSelector);
  }

  @Override
  public TGrouping selectDerivedState(SelectorContext context) {

    AbstractGrouping<AbstractGroup<Object>> prev = context.selectPrev(this);
    AbstractGrouping<AbstractGroup<Object>> input = (AbstractGrouping<AbstractGroup<Object>>) context.select(inputSelector);
    AbstractGrouping<AbstractGroup<Object>> inputPrev = (AbstractGrouping<AbstractGroup<Object>>) context.selectPrev(inputSelector);

    Object arg = context.select(argSelector);
    Object argPrev = context.selectPrev(argSelector);

     /* nothing has changed since last time around */
    if(prev != null && input == inputPrev && arg == argPrev) {
      return (TGrouping) prev;
    }

    // Per-group reuse is only valid when the argument instance is unchanged; a new argument remaps
    // every group even when its input instance is the same.
    final boolean compareSelf = prev != null && arg == argPrev;

     /* map every input group in parallel, reusing previous results where possible */
    List<AbstractGroup<Object>> groups = ParallelUtil.parallelMap(input.toList(), (group) -> {
      // If the input group for this id is the same instance as last time, its previous output is
      // reused; this is null if the group was dropped before, and such nulls are skipped below.
      if(compareSelf && inputPrev.groupForKey(group.getId()) == group) {
        return prev.groupForKey(group.getId());
      }
      AbstractGroup<Object> next = map(group, arg);

       /* looks like it didn't change compared to the last input */
      if(prev != null) {
        AbstractGroup<Object> prevGroup = prev.groupForKey(group.getId());
        // An equal new group is swapped for the previous instance so later identity checks see no
        // change.
        if(next.equals(prevGroup)) {
          return prevGroup;
        }
      }
      // A group that maps to zero entries becomes null and is left out.
      return next.size() > 0 ? next : null;
    });


    SparseArray<AbstractGroup<Object>> groupSparseArray = new SparseArray<>();
    for(int j = 0, length = groups.size(); j < length; j++) {
      AbstractGroup<Object> group = groups.get(j);
      if(group != null) {
        groupSparseArray.put(group.getId(), group);
      }
    }

     /* keep the previous grouping if every group is still the same instance */
    if(prev != null && prev.groupCount() == groupSparseArray.size()) {
      // Counts same-instance groups; for example, if the previous result had 3 groups and all 3
      // new ones are identical, the count is 3 and the previous grouping is returned.
      int equal = 0;
      for(AbstractGroup<Object> v: groupSparseArray.values()) {
        equal += (v == prev.groupForKey(v.getId())) ? 1 : 0;
      }
      if(equal == prev.groupCount()) {
        return (TGrouping) prev;
      }
    }

    /* delegate creation to subclass */
    return makeGrouping(groupSparseArray);
  }


  public abstract TGrouping makeGrouping(SparseArray<AbstractGroup<Object>> data);

  /**
   * Called from the parallelMap lambda, once for each group whose previous output was not reused.
   */
  public abstract AbstractGroup<Object> map(AbstractGroup<Object> group, Object arg);

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (object == null) {
      return false;
    }
    if (object.getClass() != getClass()) {
      return false;
    }

    GroupMappingSelector check = (GroupMappingSelector) object;
    return inputSelector.equals(check.inputSelector) &&
        argSelector.equals(check.argSelector);
  }
}
