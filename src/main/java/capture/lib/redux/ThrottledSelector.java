package capture.lib.redux;

import com.google.common.base.Objects;

/**
 * ThrottledSelector wraps another selector and only recalculates it when the output of tickSelector
 * changes. Useful for deriving state that doesn't change frequently from state that does change
 * often.
 */
public final class ThrottledSelector<T> implements Selector<T> {
  private final Selector<? extends T> selector;
  private final Selector tickSelector;
  private final int hash;

  public ThrottledSelector(Selector<? extends T> selector, Selector tickSelector) {
    this.selector = selector;
    this.tickSelector = tickSelector;
    this.hash = Objects.hashCode(ThrottledSelector.class, selector, tickSelector);
  }

  @Override
  public T selectDerivedState(SelectorContext context) {
    T result = context.selectPrev(this);
    Number currentTick = (Number) context.select(tickSelector);
    // The tick selector must return a Number. The cached result is kept until the tick value
    // changes by equals().
    if (result != null && currentTick.equals(context.selectPrev(tickSelector))) {
      return result;
    } else {
      // The wrapped selector runs only when the tick changes or on first use, so it may lag the
      // newest state between ticks.
      return context.select(selector);
    }
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    // Also rejects null. The cached hash is not compared, unlike the other selectors.
    if (!(obj instanceof ThrottledSelector)) {
      return false;
    }
    ThrottledSelector that = (ThrottledSelector) obj;
    return this.selector.equals(that.selector) && this.tickSelector.equals(that.tickSelector);
  }
}
