/*
 * Callback for a Scrollable's offset and its old and new first SectionedIndex.
 */
package capture.app.widget;

import capture.app.widget.sectioned.SectionedIndex;

public interface ScrollListener {
	void onScroll(Scrollable scrollable, int offsetY, SectionedIndex oldFirstIndex, SectionedIndex newFirstIndex);
}
