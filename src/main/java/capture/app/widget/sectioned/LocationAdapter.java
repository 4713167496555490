/*
 * Gives a per-section item count and the trips array for that section.
 */
package capture.app.widget.sectioned;

import capture.lib.util.SparseArray;

public interface LocationAdapter {
    int getItemCount(int section);
    SparseArray getTrips(int section);
}
