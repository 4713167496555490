/*
 * Callback that reports a position and a count when a selection changes.
 */
package capture.app.photos;

public interface SelectionListener {

    void onSelectionChanged(int position, int count);
}
