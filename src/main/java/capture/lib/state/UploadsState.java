/*
 * Keeps two flags for the uploads view: whether it has been initialized and whether its error list
 * is shown. Reducers update them by copying the current state into a Builder, changing one field
 * and building a new state.
 */
package capture.lib.state;

import capture.lib.actions.UploadsAction;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;

public class UploadsState {
    public static final Selector<UploadsState> selector = new SubStateSelector<>(ViewStateGroup.selector, ViewStateGroup.UPLOADS_VIEW_INDEX);
    public static Selector<Boolean> showErrorListSelector = new MappingSelector<UploadsState, Boolean>(UploadsState.selector) {
        @Override
        public Boolean map(UploadsState state) {
            return state.showErrorList;
        }
    };

    public final boolean isInitialized;
    public final boolean showErrorList;

    public UploadsState() {
        this.isInitialized = false;
        this.showErrorList = false;
    }

    public UploadsState(Builder builder) {
        builder.validate();
        this.isInitialized = builder.isInitialized;
        this.showErrorList = builder.showErrorList;
    }

    @Reducer
    public UploadsState onInitialize(UploadsAction.Initialize action) {
        // Always builds a new state, even when already initialized; showErrorList is carried over.
        Builder builder = new Builder(this);
        builder.isInitialized = true;
        return new UploadsState(builder);
    }

    @Reducer
    public UploadsState onToggleShowErrorList(UploadsAction.SetShowErrorList action) {
        // Returns the same instance when the flag already matches, so repeated requests produce no
        // new state.
        if (this.showErrorList == action.showErrorList) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.showErrorList = action.showErrorList;
        return new UploadsState(builder);
    }

    private static class Builder {
        boolean isInitialized;
        boolean showErrorList;

        /**
         * Starts from every field of an existing state, so a reducer sets only what it changes.
         */
        Builder(UploadsState from) {
            this.isInitialized = from.isInitialized;
            this.showErrorList = from.showErrorList;
        }

        void validate() {
        }
    }
}
