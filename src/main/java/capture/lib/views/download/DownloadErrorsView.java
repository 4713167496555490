/*
 * Contract for the failed-downloads screen: a title plus parallel lists of ids and error
 * descriptions.
 */
package capture.lib.views.download;

import java.util.List;

public interface DownloadErrorsView {

    void populateErrorImages(List<Long> ids, List<String> errorDescriptions);

    void setTitle(String title);
}
