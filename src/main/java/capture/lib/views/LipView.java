/*
 * Interface for a view whose lip can be opened or closed.
 */
package capture.lib.views;

public interface LipView {
    void openLip();

    void closeLip();
}
