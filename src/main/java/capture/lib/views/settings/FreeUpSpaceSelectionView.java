package capture.lib.views.settings;

import capture.lib.util.Identifiable;
import java.util.List;

/** FreeUpSpaceSelectionView contains the views that are required to bind controls from the
 * platform lib-code */
public interface FreeUpSpaceSelectionView {

    void setSliderMax(int sliderMax);
    void setSliderPos(int sliderPos);
    void setSliderText(String sliderText);
    /**
     * Raw list, the elements are the items passed to each item binder.
     */
    void setItems(List<Identifiable> items);
    void setSliderSectionVisible(boolean visible);
    void setDeleteButtonEnabled(boolean enabled);
    void setSumSizeText(String sumSizeText);
    void setProgressSpinnerVisible(boolean visible);
    void showPreview();
    void navigateUp();
}
