/*
 * Lip surface offering people and places grids, a clear control and a lip position.
 */
package capture.lib.views.photos.filter;

import capture.lib.views.LipView;

public interface SearchLipView extends LipView {
    void showPeopleGrid();
    void showPlacesGrid();
    void setClearVisible(boolean show);
    void setLipPosition(int pos);
}
