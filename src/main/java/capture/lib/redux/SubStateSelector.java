/*
 * Selects the object at one position of a StateGroup's sub-state array, where the group comes from
 * another selector. Going through context.select caches the group for other selectors in the same
 * pass.
 */
package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * SubStateSelector selects the sub-state at a given index of the StateGroup returned by another
 * selector.
 */
public final class SubStateSelector<T> implements Selector<T> {
  private final Selector groupSelector;
  private final int subStateIndex;
  private final int hash;

  public SubStateSelector(Selector groupSelector, int subStateIndex) {
    this.groupSelector = groupSelector;
    this.subStateIndex = subStateIndex;
    // Hash and equality cover both the group selector and the index, so each pair is a single
    // cache key in SelectorContext.
    this.hash = Objects.hashCode(SubStateSelector.class, groupSelector, subStateIndex);
  }

  @Override
  public T selectDerivedState(SelectorContext context) {
    // The index reads the group's subStates array directly, so an index outside it throws
    // ArrayIndexOutOfBoundsException.
    return (T) ((StateGroup) context.select(groupSelector)).getSubState(subStateIndex);
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (obj.getClass() != SubStateSelector.class) {
      return false;
    }
    SubStateSelector other = (SubStateSelector) obj;
    return hash == other.hash && subStateIndex == other.subStateIndex && groupSelector.equals(
        other.groupSelector);
  }
}
