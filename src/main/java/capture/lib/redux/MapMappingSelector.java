package capture.lib.redux;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Base class for creating {@link Selector} implementations that will re-map the entry values of a {@link Map} instance
 */
public abstract class MapMappingSelector<K, V, R> implements Selector<Map<K, R>> {

  private final Selector selector;
  private final int hash;

  protected MapMappingSelector(Selector selector) {
    if (selector == null)
      throw new IllegalArgumentException("selector was null");
    this.selector = selector;

    this.hash = Objects.hashCode(getClass(), selector);
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null) {
      return false;
    }

    if (object.getClass() != getClass()) {
      return false;
    }

    MapMappingSelector check = (MapMappingSelector) object;
    return hash == check.hash && selector.equals(check.selector);
  }

  @Override
  public Map<K, R> selectDerivedState(SelectorContext input) {

    Map<Object, Object> prev = (Map) input.selectPrev(this);
    Map<Object, Object> next = (Map) input.select(selector);
    Map<Object, Object> oldState = (Map) input.selectPrev(selector);

    // The input map instance is unchanged, so the previous result is still valid.
    if(prev != null && next == oldState) {
      return (Map) prev;
    }

    Map<Object, Object> result = prev;
    ImmutableMap.Builder<Object, Object> builder = ImmutableMap.builder();

    // A size change counts as a change up front, since removed keys would not show up in the loop
    // below.
    boolean changed = prev != null && next.size() == oldState.size() ? false : true;
    for(Map.Entry<Object, Object> entry : next.entrySet()) {
      Object key = entry.getKey();
      Object value = entry.getValue();

      // The input value equals the old one, so the previous mapped value is copied over without
      // calling map.
      if(prev != null && value.equals(oldState.get(key))) {
        if(prev.get(key) != null)
          builder.put(key, prev.get(key));
        continue;
      }

      value = map((K) key, (V) value);
      if(value == null) {
        // A null mapping leaves the entry out; with no other change and an equal size the previous
        // result is still returned, unless it held the entry.
        if(prev != null && prev.containsKey(key))
          changed = true;
        continue;
      }

      if(prev != null) {
        Object prevValue = prev.get(key);
        if(value.equals(prevValue)) {
          // An equal result keeps the previous instance so identity checks downstream still see no
          // change.
          value = prevValue;
        } else {
          changed = true;
        }
      }

      builder.put(key, value);
    }
    if(changed) {
      result = builder.build();
    }
    return (Map) result;
  }

  /**
   * Maps a single entry value of the input map
   *
   * @param key Key of the entry
   * @param value Value of the entry
   * @return The mapped value, or null to leave the entry out
   */
  protected abstract R map(K key, V value);
}
