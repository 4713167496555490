/*
 * Selects the possibly empty collection stored under a key in a Guava Multimap, taking the
 * multimap and the key from two input selectors.
 */
package capture.lib.redux;

import com.google.common.collect.Multimap;

import java.util.Collection;

public class MultimapValueSelector extends MappingSelector2 {
  public Collection map(Multimap multimap, Object key) {
    return multimap.get(key);
  }

  private MultimapValueSelector(Selector root, Selector key) {
    super(root, key);
  }

  public static Selector multimapValueSelector(Selector root, Selector key) {
    return new MultimapValueSelector(root, key);
  }

  /**
   * Casts the first input to Multimap, so a non-Multimap value throws ClassCastException.
   */
  @Override
  public Object map(Object input1, Object input2) {
    return map((Multimap) input1, input2);
  }
}
