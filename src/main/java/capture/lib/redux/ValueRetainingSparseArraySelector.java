package capture.lib.redux;

import capture.lib.util.SparseArray;

import com.google.common.base.Objects;

/**
 * A selector that retains the identity of equal values in the sparse array selected by another
 * selector.
 *
 * <p>The returned sparse array stays reference-equal to the previous one when the new array holds
 * no new values, only equal ones, so selectors downstream of ValueRetainingSparseArraySelector are
 * not re-evaluated needlessly.
 */
public class ValueRetainingSparseArraySelector<T> implements Selector<SparseArray<T>> {
  private final Selector<? extends SparseArray<T>> selector;
  private final int hash;

  public ValueRetainingSparseArraySelector(final Selector<? extends SparseArray<T>> selector) {
    if (selector == null) {
      throw new IllegalArgumentException("selector was null");
    }
    this.selector = selector;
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
    final ValueRetainingSparseArraySelector other = (ValueRetainingSparseArraySelector) obj;
    return this.hash == other.hash && this.selector.equals(other.selector);
  }

  @Override
  @SuppressWarnings("unchecked")
  public SparseArray<T> selectDerivedState(final SelectorContext context) {
    final SparseArray prevResult = (SparseArray) context.selectPrev(this);
    final SparseArray result = (SparseArray) context.select(selector);
    if (prevResult == null) {
      // On the first evaluation there is nothing to retain, so the upstream array is passed
      // through.
      return result;
    }
    // If the upstream array is unchanged by reference, the previous output is returned as is.
    if (result != context.selectPrev(selector)) {
      final SparseArray.Builder builder = SparseArray.builder();
      // Choose the best objects from the new array.
      int retainedCount = 0;
      for (final SparseArray.Entry entry : (Iterable<SparseArray.Entry>) result.entries()) {
        Object value = entry.value;
        final Object oldValue = prevResult.get(entry.key);
        // For each key, an equal old value replaces the new one to keep its identity.
        if (oldValue != null && oldValue != value && oldValue.equals(value)) {
          // Prefer the old value if it's equal to the new one.
          value = oldValue;
          retainedCount++;
        } else if (oldValue == value) {
          retainedCount++;
        }
        builder.put(entry.key, value);
      }
      // The old array is kept in either of two cases. In the first, every old entry was retained
      // and the sizes match, so the key sets are the same. In the second, the rebuilt contents
      // equal the old array. Otherwise a newly built array is returned.
      if (retainedCount == prevResult.size() && result.size() == prevResult.size()
          || builder.equalToArray(prevResult)) {
        return prevResult;
      }
      return builder.build();
    }
    return prevResult;
  }

  public static <T> ValueRetainingSparseArraySelector<T> retainValues(final Selector<? extends SparseArray<T>> selector) {
    return new ValueRetainingSparseArraySelector<>(selector);
  }
}
