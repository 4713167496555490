package capture.lib.util;

import java.util.ArrayList;
import java.util.List;

public abstract class Convert {

  public interface Converter {
    Object convert(Object object);
  }


  /**
   * Returns a new list with one converted element per input, in iteration order.
   */
  public static List map(Iterable objects, Converter converter) {
    List result = new ArrayList();

    for (Object object : objects) {
      result.add(converter.convert(object));
    }

    return result;
  }
}
