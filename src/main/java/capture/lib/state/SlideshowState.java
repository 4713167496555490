/*
 * Holds the slideshow sub-state at position 3 of the view state group: a tick counter and the
 * current item id. Both reducers copy the current values into Builder, change one and return a new
 * instance, so even an identical repeated action yields a new state.
 */
package capture.lib.state;

import capture.lib.actions.SlideshowActions;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;

public class SlideshowState {
    public final long updateTick;
    public final long currentItemId;

    // Sub-state index 3 within the view state group
    public static final Selector<SlideshowState> selector =
            new SubStateSelector<>(ViewStateGroup.selector, 3);

    public static Selector currentItemIdSelector =
            MappingSelector.map(selector, input -> input.currentItemId);

    public SlideshowState() {
        this.updateTick = 0;
        // -1 stands for no current item until a SetCurrentItem arrives.
        this.currentItemId = -1;
    }

    public SlideshowState(Builder builder) {
        this.updateTick = builder.updateTick;
        this.currentItemId = builder.currentItemId;
    }

    @Reducer
    public SlideshowState onUpdateTick(SlideshowActions.UpdateTick action) {
        Builder b = new Builder(this);
        // Each UpdateTick adds one, for example 0 to 1; the action's contents are not read.
        b.updateTick++;
        return new SlideshowState(b);
    }

    @Reducer
    public SlideshowState onSetCurrentItem(SlideshowActions.SetCurrentItem action) {
        Builder b = new Builder(this);
        b.currentItemId = action.fileId;
        return new SlideshowState(b);
    }

    private static final class Builder {
        long updateTick;
        long currentItemId;

        Builder(SlideshowState copyFrom) {
            this.updateTick = copyFrom.updateTick;
            this.currentItemId = copyFrom.currentItemId;
        }
    }
}
