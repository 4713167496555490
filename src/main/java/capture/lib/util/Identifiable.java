/*
 * Declares a single accessor for an object's long ID; T appears in no member.
 */
package capture.lib.util;

public interface Identifiable<T> {
    long getId();
}
