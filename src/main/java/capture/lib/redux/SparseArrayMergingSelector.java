/*
 * Merges the sparse arrays of two or more selectors into one array, adding them in constructor
 * order. When each input is the same object as in the previous selection, the previous merged
 * array is returned unchanged.
 */
package capture.lib.redux;

import capture.lib.util.SparseArray;

import com.google.common.base.Objects;

import java.util.Arrays;

public class SparseArrayMergingSelector<T> implements Selector<SparseArray<T>> {
  private final Selector[] selectors;
  private final int hash;

  public SparseArrayMergingSelector(Selector... selectors) {
    if (selectors == null || selectors.length < 2) {
      throw new IllegalArgumentException("Need at least to selectors whose output to merge");
    }

    this.selectors = selectors;
    // Hash and equality follow the selector array element by element, so the same selectors in
    // another order form a different key.
    hash = Objects.hashCode(getClass(), Arrays.hashCode(selectors));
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
    if (obj.getClass() != getClass()) {
      return false;
    }
    SparseArrayMergingSelector other = (SparseArrayMergingSelector) obj;
    return hash == other.hash && Arrays.equals(selectors, other.selectors);
  }

  @Override
  public SparseArray<T> selectDerivedState(SelectorContext context) {
    SparseArray<T> prevResult = (SparseArray) context.selectPrev(this);
    SparseArray.Builder r = SparseArray.builder();
    boolean needNewValues = (prevResult == null);
    for (Selector selector : selectors) {
      SparseArray values = (SparseArray<Object>) context.select(selector);
      // One changed input makes the whole merge be rebuilt; every input is still selected so the
      // builder holds all entries.
      if (prevResult != null && values != context.selectPrev(selector)) {
        needNewValues = true;
      }
      r.putAll(values);
    }
    if (needNewValues) {
      return r.build();
    } else {
      return prevResult;
    }
  }
}
