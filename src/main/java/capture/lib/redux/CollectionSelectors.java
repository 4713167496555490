package capture.lib.redux;

import capture.lib.util.SparseArray;

import java.util.Collection;

/**
 * Contains selectors for computing certain attributes of collections
 */
public abstract class CollectionSelectors {

  /**
   * {@link MappingSelector} that computes the number of elements in the input collection
   */
  private static class CollectionSizeSelector extends MappingSelector {

    CollectionSizeSelector(Selector selector) {
      super(selector);
    }

    @Override
    public Object map(Object input) {
      return map((Collection) input);
    }

    public Integer map(Collection input) {
      // A null input throws NullPointerException; the input must be a Collection or the cast above
      // fails.
      return input.size();
    }
  }

  /**
   * Creates a {@link Selector} instance which will compute the number of items in the incoming state,
   * maps it to an {@link Integer} and tracks changes
   *
   * @param inputSelector Selector fetching the collection for which size should be computed
   *
   * @return A new {@link MappingSelector} instance - uses {@link MappingSelector#selectDerivedState(SelectorContext)}
   */
  public static Selector<Integer> collectionSize(Selector inputSelector) {
    return new CollectionSizeSelector(inputSelector);
  }

  /**
   * {@link MappingSelector} that computes the number of elements in the input collection
   */
  private static class SparseArraySizeSelector extends MappingSelector {

    public SparseArraySizeSelector(Selector selector) {
      super(selector);
    }

    @Override
    public Object map(Object input) {
      return map((SparseArray) input);
    }

    public Integer map(SparseArray input) {
      return input.size();
    }
  }

  /**
   * Creates a {@link Selector} instance which will compute the number of items in the incoming state,
   * maps it to an {@link Integer} and tracks changes
   *
   * @param inputSelector Selector fetching the collection for which size should be computed
   *
   * @return A new {@link MappingSelector} instance
   */
  public static Selector<Integer> sparseArraySize(Selector inputSelector) {
    return new SparseArraySizeSelector(inputSelector);
  }

  /**
   * Interface for defining a filtering operator for a {@link SparseArray} type
   */
  public interface IntKeyMapFilter<T> {

    /**
     * @param key Key of the entry that is currently being visited
     * @param value Value of the entry that is currently being visited
     *
     * @return Whether the entry should included in the output
     */
    boolean include(int key, T value);
  }

  /**
   * {@link MappingSelector} implementation which filters elements from a collection using the given filter
   */
  private static class SparseArrayFilteringSelector extends MappingSelector2 {

    SparseArrayFilteringSelector(Selector selector, IntKeyMapFilter input) {
      // The filter is wrapped in a ConstSelector so it takes part in equality; selectors built
      // with equal filters compare equal.
      super(selector, new ConstSelector(input));
    }

    @Override
    public Object map(Object input, Object second) {
      return map((SparseArray) input, (IntKeyMapFilter) second);
    }

    public SparseArray map(SparseArray input, IntKeyMapFilter second) {
      SparseArray.Builder builder = SparseArray.builder();

      boolean changed = false;

      for (SparseArray.Entry e : (Iterable<SparseArray.Entry>) input.entries()) {
        if (second.include(e.key, e.value)) {
          builder.put(e.key, e.value);
        } else {
          changed = true;
        }
      }

      // When nothing was removed the input instance itself is returned, keeping reference identity
      // for change detection.
      return changed ? builder.build() : input;
    }

  }

  /**
   * Composes a {@link Selector} which filters a {@link SparseArray} using the given {@link IntKeyMapFilter}.
   * The input is returned unchanged if no entry was filtered out
   *
   * @param collectionSelector Selector to obtain the incoming state to apply filters to
   * @param input Filter to apply. Note that only one filter can be applied per selector
   *
   * @return A {@link Selector} instance that returns the filtered {@link SparseArray}
   */
  public static <T> Selector<SparseArray<T>> filter(Selector<? extends SparseArray<T>> collectionSelector, IntKeyMapFilter<T> input) {
    return new SparseArrayFilteringSelector(collectionSelector, input);
  }

  /**
   * Interface for defining a filtering operator for a {@link SparseArray} type
   */
  public interface IntKeyMapDataFilter {

    /**
     * @param key Key of the entry that is currently being visited
     * @param value Value of the entry that is currently being visited
     * @param data Data payload associated with the filtering
     *
     * @return Whether the entry should included in the output
     */
    boolean include(int key, Object value, Object data);
  }

  /**
   * {@link MappingSelector} implementation which filters elements from a collection using the given filter and data payload
   */
  private static class SparseArrayDataFilteringSelector extends MappingSelector3 {

    SparseArrayDataFilteringSelector(Selector collectionSelector, Selector dataSelector, IntKeyMapDataFilter input) {
      super(collectionSelector, dataSelector, new ConstSelector(input));
    }

    @Override
    public Object map(Object input, Object data, Object filter) {
      return map((SparseArray) input, data, (IntKeyMapDataFilter) filter);
    }

    public SparseArray map(SparseArray input, Object data, IntKeyMapDataFilter filter) {
      SparseArray.Builder builder = SparseArray.builder();

      boolean changed = false;

      for (SparseArray.Entry e : (Iterable<SparseArray.Entry>) input.entries()) {
        if (filter.include(e.key, e.value, data)) {
          builder.put(e.key, e.value);
        } else {
          changed = true;
        }
      }

      // Returns the input instance unchanged when every entry passed the filter.
      return changed ? builder.build() : input;
    }

  }

  /**
   * @see #filter(Selector, IntKeyMapFilter)
   */
  public static Selector filter(Selector inputSelector, Selector dataSelector, IntKeyMapDataFilter input) {
    return new SparseArrayDataFilteringSelector(inputSelector, dataSelector, input);
  }

  /**
   * Counts the entries of a SparseArray that the filter accepts; an empty array counts 0.
   */
  private static class SparseArrayEntryCounterSelector extends MappingSelector2 {

    SparseArrayEntryCounterSelector(Selector selector, IntKeyMapFilter input) {
      super(selector, new ConstSelector(input));
    }

    @Override
    public Object map(Object input, Object filter) {
      return map((SparseArray) input, (IntKeyMapFilter) filter);
    }

    public Integer map(SparseArray input, IntKeyMapFilter filter) {
      int count = 0;

      for (SparseArray.Entry entry : (Iterable<SparseArray.Entry>) input.entries()) {
        if (filter.include(entry.key, entry.value)) {
          count++;
        }
      }
      return count;
    }
  }

  /**
   * Returns a selector yielding the number of entries of the input accepted by the filter.
   */
  public static <T> Selector<Integer> count(Selector<? extends SparseArray<T>> input, IntKeyMapFilter<T> filter) {
    return new SparseArrayEntryCounterSelector(input, filter);
  }

  /**
   * Folds one SparseArray entry into the running value and returns the new running value.
   */
  public interface SparseArrayReducer {
    Object reduce(int key, Object item, Object current);
  }

  private static class SparseArrayReducerSelector extends MappingSelector3 {

    SparseArrayReducerSelector(Selector selector, SparseArrayReducer reducer, Object initial) {
      // ConstSelector.constant rejects null, so the initial value cannot be null.
      super(selector, ConstSelector.constant(reducer), ConstSelector.constant(initial));
    }

    @Override
    public Object map(Object input, Object reducer, Object value) {
      return map((SparseArray) input, (SparseArrayReducer) reducer, value);
    }

    /**
     * Entries are folded in the order entries() yields them; an empty array returns the initial
     * value.
     */
    public Object map(SparseArray input, SparseArrayReducer reducer, Object value) {
      for (SparseArray.Entry entry : (Iterable<SparseArray.Entry>) input.entries()) {
        value = reducer.reduce(entry.key, entry.value, value);
      }
      return value;
    }
  }

  public static Selector reduce(Selector input, Object initial, SparseArrayReducer reducer) {
    return new SparseArrayReducerSelector(input, reducer, initial);
  }

  /**
   * {@link MappingSelector} used to check if a collection is empty or not
   */
  private static class EmptyCollectionSelector extends MappingSelector2 {

    public EmptyCollectionSelector(Selector collection, boolean empty) {
      super(collection, ConstSelector.constant(empty));
    }

    @Override
    public Object map(Object input, Object empty) {
      return map((Collection) input, (Boolean) empty);
    }

    public Boolean map(Collection input, Boolean empty) {
      // With empty=false this yields true for a non-empty collection; a null input throws
      // NullPointerException.
      return input.isEmpty() == empty;
    }
  }

  /**
   * Produces a {@link Selector} which checks if the input is non-empty.
   *
   * @param inputSelector Collection to be checked
   *
   * @return A {@link Selector} instance which only returns true if input is non-empty
   */
  public static Selector<Boolean> isNotEmpty(Selector inputSelector) {
    return new EmptyCollectionSelector(inputSelector, false);
  }
}
