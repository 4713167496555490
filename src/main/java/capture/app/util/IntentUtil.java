package capture.app.util;

import android.content.Intent;
import android.util.Pair;

import com.google.common.primitives.Booleans;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.util.Arrays;

/**
 * General utility functions and classes for working with Intents.
 *
 */
public class IntentUtil {

  /**
   * Key-value pair that can be written to an Intent as an extra. Per-type descendants implement how the value is
   * written.
   *
   */
  public static abstract class Extra<T> extends Pair<String, T> {
    protected Extra(String key, T type) {
      super(key, type);
    }

    /**
     * Calls Intent.putExtra with this key and value on intent and returns it.
     */
    public abstract Intent addToIntent(Intent i);
  }

  /**
   * Extras which contain a variable amount of Integer arguments. If there is only one argument it is put as a single
   * value, otherwise the values are put as an int array.
   */
  public static class IntegerExtra extends Extra<Integer[]> {
    public IntegerExtra(String key, Integer... val) {
      super(key, val);
    }

    @Override
    public Intent addToIntent(Intent i) {
      // An empty array falls to second[0] and throws ArrayIndexOutOfBoundsException, so at least
      // one value is required.
      if (second.length > 1) {
        // Ints.toArray unboxes each element, so a null entry throws NullPointerException.
        return i.putExtra(first, Ints.toArray(Arrays.asList(second)));
      }
      // A single value is stored as a plain int, so readers must use getIntExtra for one value and
      // getIntArrayExtra for several.
      return i.putExtra(first, second[0]);
    }
  }

  /**
   * Extras which contain a variable amount of Boolean arguments. If there is only one argument it is put as a single
   * value, otherwise the values are put as a boolean array.
   */
  public static class BooleanExtra extends Extra<Boolean[]> {
    public BooleanExtra(String key, Boolean... val) {
      super(key, val);
    }

    @Override
    public Intent addToIntent(Intent i) {
      if (second.length > 1) {
        return i.putExtra(first, Booleans.toArray(Arrays.asList(second)));
      }
      // One value is stored as a plain boolean, several as a boolean array; readers must pick the
      // matching getter.
      return i.putExtra(first, second[0]);
    }
  }

  /**
   * Extras which contain a variable amount of Long arguments. If there is only one argument it is put as a single
   * value, otherwise the values are put as a long array.
   */
  public static class LongExtra extends Extra<Long[]> {
    public LongExtra(String key, Long... val) {
      super(key, val);
    }

    @Override
    public Intent addToIntent(Intent i) {
      if (second.length > 1) {
        return i.putExtra(first, Longs.toArray(Arrays.asList(second)));
      }
      // One value is stored as a plain long, several as a long array; readers must pick the
      // matching getter.
      return i.putExtra(first, second[0]);
    }
  }

  /**
   * Extras which contain a variable amount of String arguments, put as a String array.
   */
  public static class StringExtra extends Extra<String[]> {
    public StringExtra(String key, String... val) {
      super(key, val);
    }

    @Override
    public Intent addToIntent(Intent i) {
      // Always stored as a String array, even for a single value.
      return i.putExtra(first, second);
    }
  }

  /**
   * Extra which contains a serializable object.
   */
  public static class SerializableExtra extends Extra<Serializable> {
    public SerializableExtra(String key, Serializable val) {
      super(key, val);
    }

    @Override
    public Intent addToIntent(Intent i) {
      return i.putExtra(first, second);
    }
  }

  /**
   * Writes each extra in extras to intent using their respective addToIntent functions.
   */
  public static void putExtras(Intent i, Extra... extras) {
    // Extras are written in order, so a later extra with the same key overwrites an earlier one.
    for (Extra e : extras) {
      e.addToIntent(i);
    }
  }

}
