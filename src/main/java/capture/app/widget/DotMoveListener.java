/*
 * Callbacks for fast-scroller dot moves, reported as a sectioned index with an offset, and for
 * scroll speed.
 */
package capture.app.widget;

import capture.app.widget.sectioned.SectionedIndex;

public interface DotMoveListener {
	void dotMovedToIndexPath(SectionedIndex indexPath, int offset);

	void scrollFastScrollerAtSpeed(int speed);
}
