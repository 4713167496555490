/*
 * Keeps the listeners of a Scrollable and passes each scroll to every one of them in the order
 * they were added. Adding a listener twice makes it run twice, and remove drops only one of those
 * entries.
 */
package capture.app.widget;

import capture.app.widget.sectioned.SectionedIndex;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractScrollable implements Scrollable {

    protected List<ScrollListener> scrollListeners = new ArrayList<>();

    @Override
    public void addScrollListener(ScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public void removeScrollListener(ScrollListener listener) {
        scrollListeners.remove(listener);
    }

    /**
     * Used when the caller has no visible range to report, so listeners get
     * SectionedIndex.UNDEFINED for both the first and the last item.
     */
    protected void fireOnScroll(int delta) {
        for (ScrollListener l : scrollListeners) {
            l.onScroll(this, delta, SectionedIndex.UNDEFINED, SectionedIndex.UNDEFINED);
        }
    }

    protected void fireOnScroll(int delta, SectionedIndex firstVisibleItem, SectionedIndex lastVisibleItem) {
        for (ScrollListener l : scrollListeners) {
            l.onScroll(this, delta, firstVisibleItem, lastVisibleItem);
        }
    }
}
