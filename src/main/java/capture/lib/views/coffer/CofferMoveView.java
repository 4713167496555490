/*
 * Operations CofferMoveBinder drives on the move screen: item list, overlay, move button, preview,
 * move start and leaving.
 */
package capture.lib.views.coffer;

import capture.lib.util.Identifiable;

import java.util.List;

public interface CofferMoveView {

	void setItems(List<Identifiable> items);
	void setLearnMoreOverlayVisible(boolean visible);
	void setMoveButtonEnabled(boolean enabled);
	void showPreview();
	void moveToCoffer();
	void navigateUp();
}
