package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * Base for a selector of which there is one per key (for example a state class): instances of the
 * same subclass over equal keys are equal, so they share one cached value in a SelectorContext.
 */
public abstract class SingletonSelector<T> implements Selector<T> {
  private final Object key;
  private final int hash;

  protected SingletonSelector(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key was null");
    }
    this.key = key;
    // The hash is computed once from the class and the key. The key must not change while in use,
    // or equal selectors could land in different buckets.
    hash = Objects.hashCode(getClass(), key);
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
    // The classes must match exactly, so two subclasses over the same key stay distinct and are
    // cached apart.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    return key.equals(((SingletonSelector) obj).key);
  }
}
