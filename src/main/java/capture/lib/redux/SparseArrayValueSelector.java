/*
 * Picks the entry at an index from a selected sparse array, falling back to a default value when
 * the array holds nothing there.
 */
package capture.lib.redux;

import capture.lib.util.SparseArray;

public class SparseArrayValueSelector<T> extends MappingSelector3<SparseArray<T>, Long, T, T> {
  public SparseArrayValueSelector(Selector<? extends SparseArray<T>> selector, int ix, T defValue) {
    // The int index is widened to long and wrapped, together with the default, in constant
    // selectors.
    super(selector, ConstSelector.constant((long) ix), ConstSelector.constant(defValue));
  }

  public SparseArrayValueSelector(Selector<? extends SparseArray<T>> selector,
      Selector<Long> ixSelector,
      T defValue) {
    super(selector, ixSelector, ConstSelector.constant(defValue));
  }

  @Override
  public T map(SparseArray<T> input, Long ix, T defaultValue) {
    T r = input.get(ix.longValue());
    return (r != null) ? r : defaultValue;
  }
}
