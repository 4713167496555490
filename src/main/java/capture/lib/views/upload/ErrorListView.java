/*
 * Receives the failing syncs an error list should display.
 */
package capture.lib.views.upload;

import capture.lib.util.SparseArray;

public interface ErrorListView {

    void setErrorList(SparseArray errors);
}
