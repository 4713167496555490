/*
 * Grid cell operations used by CofferMoveItemBinder to show the thumbnail, selection and duration.
 */
package capture.lib.views.coffer;

import capture.lib.media.Image;

public interface CofferMoveItemView {
	void setImage(Image image);
	void setSelected(boolean selected);
	void setVideoDurationText(String text);
}
