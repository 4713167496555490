/*
 * Lets a type report the id it substitutes for a given view id.
 */
package capture.app.util;

public interface HasTransposedIds {

  int getTransposedId(int id);
}
