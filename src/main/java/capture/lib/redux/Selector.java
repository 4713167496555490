/*
 * Computes a derived value of type T from a selector context.
 */
package capture.lib.redux;

public interface Selector<T> {
  T selectDerivedState(SelectorContext context);
}
