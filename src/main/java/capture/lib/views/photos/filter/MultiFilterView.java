/*
 * Container that FilterBinder toggles between the people filter and the no-connection state.
 */
package capture.lib.views.photos.filter;

public interface MultiFilterView {
    void showPeopleFilter(boolean show);
    void showNoConnection(boolean show);
}
