/*
 * Mutable holder for one value; the field starts null until assigned.
 */
package capture.lib.util;

public class Box<T> {
    public T value;
}
