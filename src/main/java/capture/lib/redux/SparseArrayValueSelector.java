package capture.lib.redux;

import capture.lib.util.SparseArray;

public class SparseArrayValueSelector extends MappingSelector3<SparseArray, Long, Object> {
  public SparseArrayValueSelector(Selector<SparseArray> selector, int ix, Object defValue) {
    // The int index is widened to long, matching the Long index used by the selector form.
    super(selector, ConstSelector.constant((long) ix), ConstSelector.constant(defValue));
  }

  public SparseArrayValueSelector(Selector<SparseArray> selector,
      Selector<Long> ixSelector,
      Object defValue) {
    super(selector, ixSelector, ConstSelector.constant(defValue));
  }

  @Override
  public Object map(SparseArray input, Long ix, Object defaultValue) {
    // A missing key falls back to defValue; ConstSelector supplies both index and default as fixed
    // inputs.
    Object r = input.get(ix.longValue());
    return (r != null) ? r : defaultValue;
  }
}
