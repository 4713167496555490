package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * {@link Selector} implementation that will always return a given value regardless of the input state
 */
public final class ConstSelector<T> implements Selector<T> {
  private final int hash;
  private final T value;

  public ConstSelector(T value) {
    // Null is rejected because equals calls value.equals and would fail on a null value.
    if ((value) == null)
      throw new IllegalArgumentException("Value can not be null!");
    this.hash = Objects.hashCode(getClass(), value);
    this.value = value;
  }

  public T selectDerivedState(SelectorContext input) {
    return value;
  }

  public int hashCode() {
    return hash;
  }

  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (!(object instanceof ConstSelector))
      return false;

    ConstSelector check = (ConstSelector) object;

    // Compares values by equals, so two constants with equal values are interchangeable as cache
    // keys.
    return hash == check.hash && value.equals(check.value);
  }

  /**
   * Returns a {@link Selector} instance which always returns the given value
   *
   * @param input Value the selector should always return
   * @return An {@link Selector} instance that always returns the given value regardless of state
   */
  public static <T> Selector<T> constant(T input) {
    return new ConstSelector<>(input);
  }
}
