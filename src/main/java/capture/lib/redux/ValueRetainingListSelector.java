package capture.lib.redux;

import capture.lib.util.Identifiable;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A selector that retains the identity of equal items in the list selected by another selector.
 *
 * <p>The returned list stays reference-equal to the previous one when the new list holds no new
 * values, only equal ones, so selectors downstream of ValueRetainingListSelector are not
 * re-evaluated needlessly.
 */
public class ValueRetainingListSelector<T> implements Selector<List<T>> {
  private final Selector<? extends List<T>> selector;
  private final int hash;

  /**
   * A null selector is rejected here so that hashCode and equals can use it without null checks.
   */
  public ValueRetainingListSelector(final Selector<? extends List<T>> selector) {
    if (selector == null) {
      throw new IllegalArgumentException("selector was null");
    }
    this.selector = selector;
    // The hash is computed once, because the wrapped selector never changes after construction.
    hash = Objects.hashCode(getClass(), selector);
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (obj.getClass() != getClass()) {
      return false;
    }
    final ValueRetainingListSelector other = (ValueRetainingListSelector) obj;
    // The cached hashes are compared first, so unequal selectors usually fail without calling
    // selector.equals.
    return this.hash == other.hash && this.selector.equals(other.selector);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<T> selectDerivedState(final SelectorContext context) {
    final List prevResult = (List) context.selectPrev(this);
    final List result = (List) context.select(selector);
    // On the first evaluation there is nothing to retain, so the upstream list is passed through.
    if (prevResult == null) {
      return result;
    }
    // If the upstream list is the same reference as last time, the previous output is still valid
    // and is returned unchanged.
    if (result != context.selectPrev(selector)) {
      // Index the old list by id.
      final Map<Long, Identifiable<?>> oldResultsById = new HashMap<>();
      for (final Identifiable<?> item : (List<Identifiable<?>>) prevResult) {
        // Items are looked up by id, so an item whose id appears more than once keeps only the
        // last one.
        oldResultsById.put(item.getId(), item);
      }
      // Choose the best item from the new list.
      int retainedCount = 0;
      final ImmutableList.Builder<Identifiable<?>> retainedListBuilder = ImmutableList.builder();
      for (Identifiable<?> item : (List<Identifiable<?>>) result) {
        final Identifiable<?> oldItem = oldResultsById.get(item.getId());
        // An equal old item replaces the new one, so downstream reference checks see no change for
        // it.
        if (oldItem != null && oldItem != item && oldItem.equals(item)) {
          // Prefer the old item if it's equal to the new one.
          item = oldItem;
          retainedCount++;
        } else if (oldItem == item) {
          retainedCount++;
        }
        retainedListBuilder.add(item);
      }
      final List<Identifiable<?>> retainedList = retainedListBuilder.build();
      // Keep the old list if every old item was retained at the same index, or if the lists are
      // equal under List#equals.
      if (retainedCount != prevResult.size() || !sameIndexes(retainedList, prevResult)) {
        if (retainedList.equals(prevResult)) {
          return prevResult;
        }
        return (List<T>) retainedList;
      }
    }
    return prevResult;
  }

  private boolean sameIndexes(final List<Identifiable<?>> a, final List<Identifiable<?>> b) {
    if (a.size() != b.size()) {
      return false;
    }
    for (int i = 0; i < a.size(); i++) {
      if (a.get(i).getId() != b.get(i).getId()) {
        return false;
      }
    }
    return true;
  }

  public static <T> ValueRetainingListSelector<T> retainValues(final Selector<? extends List<T>> selector) {
    return new ValueRetainingListSelector<>(selector);
  }
}
