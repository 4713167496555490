/*
 * Adapts a selector and a callback into an update-coordinator updater that runs the callback when
 * the selected value first appears or changes.
 */
package capture.lib.services;

import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;

import com.google.common.base.Objects;

public class SimpleUpdater implements UpdateCoordinator.Updater {
    private final Selector selector;
    private final OnInitOrChange action;

    public SimpleUpdater(Selector selector, OnInitOrChange action) {
        this.selector = selector;
        this.action = action;
    }
    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        Object prevState = context.selectPrev(selector);
        Object state = context.select(selector);
        // Uses equals, not identity. A null previous value counts as initial, so a selector that
        // stays null triggers the action on every pass.
        if (prevState == null || !Objects.equal(prevState, state)) {
            return () -> action.onInitOrChange(prevState, state);
        }
        return UpdateCoordinator.noop;
    }

    public interface OnInitOrChange {
        void onInitOrChange(Object prevState, Object state);
    }
}
