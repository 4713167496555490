/*
 * Provides a generic helper that applies a converter to each element of an iterable and returns
 * the results in a new list, in iteration order.
 */
package capture.lib.util;

import java.util.ArrayList;
import java.util.List;

public abstract class Convert {

  public interface Converter<A, B> {
    B convert(A object);
  }


  public static <A, B> List<B> map(Iterable<A> objects, Converter<A, B> converter) {
    List<B> result = new ArrayList<>();

    for (A object : objects) {
      result.add(converter.convert(object));
    }

    return result;
  }
}
