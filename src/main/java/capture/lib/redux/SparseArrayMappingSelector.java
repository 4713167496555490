/*
 * Derives a sparse array by passing each entry of another selector's sparse array through map(),
 * keeping as much of the previous result as it can. Identical input returns the previous result
 * outright. Entries whose input value equals the previous one reuse their old mapped value. When
 * no key is added, dropped or changed, the previous result object itself is returned, so its
 * identity stays the same.
 */
package capture.lib.redux;

import capture.lib.util.SparseArray;

import com.google.common.base.Objects;

public abstract class SparseArrayMappingSelector<V, R> implements Selector<SparseArray<R>> {
  private final Selector selector;
  private final int hash;

  protected SparseArrayMappingSelector(Selector selector) {
    if (selector == null) throw new IllegalArgumentException("selector was null");
    this.selector = selector;
    // Selectors act as cache keys in SelectorContext, so two instances of the same subclass over
    // an equal input selector must hash and compare equal.
    hash = Objects.hashCode(getClass(), selector);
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
    SparseArrayMappingSelector other = (SparseArrayMappingSelector) obj;
    return hash == other.hash && selector.equals(other.selector);
  }

  @Override
  public SparseArray<R> selectDerivedState(SelectorContext context) {
    SparseArray<R> prevResult = (SparseArray) context.selectPrev(this);
    SparseArray input = (SparseArray) context.select(selector);
    SparseArray prevInput = (SparseArray) context.selectPrev(selector);

    // The same input object as last time means there is nothing to remap.
    if (prevResult != null && input == prevInput) {
      return prevResult;
    }

    SparseArray.Builder r = SparseArray.builder();
    // A size change alone forces a new array, e.g. previous input {1:a,2:b} and input {1:a}.
    boolean needNewValues = prevResult == null || input.size() != prevInput.size();
    for (SparseArray.Entry entry : (Iterable<SparseArray.Entry>) input.entries()) {
      if (prevResult != null) {
        Object prevValue = prevInput.get(entry.key);
        if (entry.value.equals(prevValue)) {
          int key = entry.key;
          // Unchanged input value: reuse the previously mapped value instead of mapping again
          if (prevResult.get(key) != null) {
            r.put(key, prevResult.get(key));
          }
          continue;
        }
      }

      R value = map(entry.key, (V) entry.value);
      // A null mapping drops the key from the result; dropping a key the old result held sets
      // needNewValues.
      if (value == null) {
        if (prevResult != null && prevResult.get(entry.key) != null) {
          needNewValues = true;
        }
        continue;
      }

      if (prevResult != null) {
        R prevResultValue = prevResult.get(entry.key);
        // An equal mapped value keeps the old object, so the previous result can still be
        // returned.
        if (value.equals(prevResultValue)) {
          value = prevResultValue;
        } else {
          needNewValues = true;
        }
      }

      r.put(entry.key, value);
    }

    if (needNewValues) {
      return r.build();
    } else {
      return prevResult;
    }
  }

  protected abstract R map(int key, V value);
}
