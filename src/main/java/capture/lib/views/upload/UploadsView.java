/*
 * Screen contract for the uploads summary that UploadsBinder drives: counts, connection type, the
 * weekly chart map with labels, serieLabels and series keys, and the error list, each called only
 * when its input changes.
 */
package capture.lib.views.upload;

import capture.lib.platform.NetworkConnectionType;
import capture.lib.util.SparseArray;

import java.util.HashMap;

public interface UploadsView {
    void setNumberOfItemsOnDevice(Integer numOnDevice);
    void setNumberOfItemsUploaded(Integer numUploads);
    void setNumberOfItemsQueued(Integer numQueued);
    void setConnection(NetworkConnectionType type);
    void showErrorList(boolean show);
    void populateErrorList(SparseArray errors, SparseArray errorCountByType);
    void showNoErrorCelebration();
    void populateChart(HashMap<String, Object> uploadsStats);
    void showErrorToggle(int errorCount, int errorTypesCount);
}
